/*
 * Renders each FeedbackMessage as a chat row. Owner 0 uses the user layout; any other owner uses
 * the service layout. The adapter reads the list it was given on every call, so changes that
 * FeedbackDialogActivity makes to that list appear after notifyDataSetChanged. getView inflates a
 * fresh row on each call without reusing the view passed in. getItem and getItemId return fixed
 * values, so the list is the only source of row data.
 */
package net.lanlanor.newgp.activities.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanlanor.newgp.R;

public class FeedbackDialogAdapter extends BaseAdapter {
	
	private ArrayList<FeedbackMessage> items;
	private Context context;
	
	public FeedbackDialogAdapter(ArrayList<FeedbackMessage> items, Context context) {
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view = null;
		FeedbackMessage item = items.get(position);
		// Any non-zero owner, not only 1, falls through to the service branch.
		if (item.getOwner() == 0) {
			view = LayoutInflater.from(context).inflate(R.layout.maintab_feedback_dialogitem_user, null);
			TextView contentText = (TextView)view.findViewById(R.id.feedback_dialog_content);
			TextView dateText = (TextView)view.findViewById(R.id.feedback_dialog_time);
			TextView userText = (TextView)view.findViewById(R.id.feedback_dialog_user);
			ImageView userImg = (ImageView)view.findViewById(R.id.feedback_dialog_img);
			contentText.setText(item.getContent());
			dateText.setText(item.getCreateTime());
			userText.setText("用户");
			userImg.setBackgroundResource(R.drawable.feedback_user);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.maintab_feedback_dialogitem_service, null);
			TextView contentText = (TextView)view.findViewById(R.id.feedback_dialog_content);
			TextView dateText = (TextView)view.findViewById(R.id.feedback_dialog_time);
			TextView userText = (TextView)view.findViewById(R.id.feedback_dialog_user);
			ImageView userImg = (ImageView)view.findViewById(R.id.feedback_dialog_img);
			contentText.setText(item.getContent());
			dateText.setText(item.getCreateTime());
			// Apart from the layout, the label text and icon are the only differences between the
			// two branches.
			userText.setText("客服");
			userImg.setBackgroundResource(R.drawable.feedback_service);
		}
		return view;
	}
	
	
}
