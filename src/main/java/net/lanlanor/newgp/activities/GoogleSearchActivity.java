/*
 * URL-encodes the typed text and opens a search results page in whichever app handles ACTION_VIEW
 * for it.
 */
package net.lanlanor.newgp.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import net.lanlanor.newgp.R;

/**
 * Google search box opened from the content page's header. The optional extra "googletodayhot"
 * (comma list of today's hot searches) gives the box its hint, the first entry.
 */
public class GoogleSearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_search);
		final EditText searchEdit = (EditText) findViewById(R.id.google_search_edit);
		String googletodayhot = getIntent().getStringExtra("googletodayhot");
		if (googletodayhot != null) {
			// Only the part before the first comma is shown: "a,b,c" gives the hint "a", and a
			// value without commas is used whole.
			searchEdit.setHint(googletodayhot.split(",")[0]);
		}
		findViewById(R.id.google_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uri.encode escapes spaces and reserved characters. An empty field still opens
				// the search with an empty query.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.google.com/search?q=" + Uri.encode(searchEdit.getText().toString()))));
			}
		});
	}
}
