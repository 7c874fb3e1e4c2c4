package net.lanlanor.newgp.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import net.lanlanor.newgp.R;

/**
 * Google search box opened from the content page's header. The optional extra "googletodayhot"
 * (comma list) fills the list of today's hot searches; tapping one searches it. An empty box
 * searches the first hot entry.
 */
public class GoogleSearchActivity extends Activity {

	private EditText searchEdit;
	private String[] hotWords = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_search);
		searchEdit = (EditText) findViewById(R.id.google_search_edit);
		String googletodayhot = getIntent().getStringExtra("googletodayhot");
		if (googletodayhot != null && !"".equals(googletodayhot)) {
			hotWords = googletodayhot.split(",");
			searchEdit.setHint(hotWords[0]);
		}
		ListView hotList = (ListView) findViewById(R.id.google_search_hotlist);
		hotList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, hotWords));
		hotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				search(hotWords[position]);
			}
		});
		findViewById(R.id.google_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = searchEdit.getText().toString().trim();
				if ("".equals(text) && hotWords.length > 0) {
					text = hotWords[0];
				}
				search(text);
			}
		});
	}

	private void search(String text) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(text)));
		startActivity(intent);
	}
}
