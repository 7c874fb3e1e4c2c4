/*
 * Shows feedback cases as swipeable rows with a delete action and a badge. getView fills a
 * recycled row through ViewHolder, splits the "date time" string across two views and sets the
 * click handlers. Tapping the content opens FeedbackDialogActivity for that case; tapping delete
 * asks FeedbackApi to delete it and closes the row. The answer arrives on deleteHandler, which
 * removes the matching case from the list shared with FeedbackListActivity and refreshes.
 * SwipeListener tracks open rows in openLayout and openLayouts so that opening or dragging one row
 * closes the others.
 */
package net.lanlanor.newgp.activities.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.model.FeedbackItem;
import net.lanlanor.newgp.views.BadgeTextView;
import net.lanlanor.newgp.views.SlideLayout;

public class FeedbackListAdapter extends BaseAdapter {
	private ArrayList<FeedbackItem> items;
	private Context context;
	/**
	 * Rows currently opened by a swipe; onOpen empties it before adding the new row.
	 */
	private Set<SlideLayout> openLayouts = new HashSet<SlideLayout>();
	// 要删除的反馈
	FeedbackItem pendingItem = null;
	/**
	 * The row opened most recently; onClose clears it when that same row closes.
	 */
	public SlideLayout openLayout = null;

	/**
	 * 删除反馈返回的处理类
	 */
	Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 删除成功，数据原位置移除，刷新adapter
			case 1:
				// This removes from the list passed in by FeedbackListActivity, so that activity's
				// items shrink too. arg1 is the deleted case's id, so each answer removes its own case.
				for (FeedbackItem item : items) {
					// The loop does not stop at the first match, so if case ids repeat, the last
					// matching item is removed.
					if (item.getCaseId() == msg.arg1) pendingItem = item;
				}
				items.remove(pendingItem);
				notifyDataSetChanged();
				break;
			}
		}
	};

	public FeedbackListAdapter(ArrayList<FeedbackItem> items, Context context) {
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the position itself as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.maintab_feedback_listitem, null);
			holder = new ViewHolder();
			holder.contentLayout = (LinearLayout) view.findViewById(R.id.ll_feedback_content);
			holder.titleView = (BadgeTextView)view.findViewById(R.id.feedback_list_title);
			holder.dateView = (TextView)view.findViewById(R.id.feedback_list_date);
			holder.timeView = (TextView)view.findViewById(R.id.feedback_list_time);
			holder.deleteLayout = (LinearLayout) view.findViewById(R.id.ll_feedback_del);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		final FeedbackItem item = items.get(position);
		final int caseId = item.getCaseId();
		holder.titleView.setText(item.getTitle());
		String timeText = item.getCreateTime();
		// Expects a space between date and time: for "A B" the date view gets "A" and the time
		// view gets "B". Without a space, indexOf returns -1 and substring(0, -1) throws.
		int index = timeText.indexOf(" ");
		holder.dateView.setText(timeText.substring(0,index).trim());
		holder.timeView.setText(timeText.substring(index+1).trim());
		
		// Listeners are set again on every bind, so a recycled row always carries the current
		// item's case id.
		holder.contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FeedbackDialogActivity.class);
				intent.putExtra("caseid", caseId);
				context.startActivity(intent);
			}
		});
		
		// 状态为1时显示角标
		if (item.getStatus() == 1) {
			// Status 1 shows the badge and any other status hides it; the else branch also resets
			// a recycled row that last showed one.
			holder.titleView.setBadgeCount(0);
			holder.titleView.setBadgeVisible(true);
		} else {
			holder.titleView.setBadgeVisible(false);
		}
		
		//删除案例并移除
		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
			// The delete view's parent must be the SlideLayout row for the cast that closes it to
			// work.
			@Override
			public void onClick(View v) {
				
				// deleteHandler finds the item to remove by the case id its answer carries.
				new FeedbackApi(context).deleteFeedback(caseId, deleteHandler, 1);
				((SlideLayout) v.getParent()).close();
				// Recorded after the request is sent; deleteHandler later replaces it with the
				// item matching the answer's case id.
				pendingItem = item;
			}

		});
		
		((SlideLayout) view).setOnStateChangeListener(new SwipeListener());
		return view;
	}
	
	static class ViewHolder{
		public LinearLayout contentLayout;
		public BadgeTextView titleView;
		public TextView dateView;
		public TextView timeView;
		public LinearLayout deleteLayout;
	}
	
	
	class SwipeListener implements SlideLayout.SlideListener{

		@Override
		public void onOpen(SlideLayout layout) {
			
			// Remembered so that a drag started on a different row can close this one.
			openLayout = layout;
				
			// Closes every row opened earlier, so at most one row stays open.
			if (openLayouts.size() > 0){
	    		for (SlideLayout s : openLayouts) {
	    			s.close();
	    			openLayouts.remove(s);
	    		}
	    	}
			openLayouts.add(layout);
		}

		@Override
		public void onDragStart(SlideLayout layout) {
			
			// Starting a drag on another row closes the open one first; dragging the open row
			// itself leaves it alone.
			if (openLayout != null && openLayout != layout){
				openLayout.close();
			}
		}

		@Override
		public void onClose(SlideLayout layout) {
			// Removing a row that is not in the set changes nothing; the size check only skips the
			// call when the set is empty.
			if (openLayouts.size() > 0){
				openLayouts.remove(layout);
			}
			
			// Cleared only when the closing row is the tracked one, so closing an older row keeps
			// the current reference.
			if (openLayout == layout){
				openLayout = null;
			}
		}
	}
	
}
