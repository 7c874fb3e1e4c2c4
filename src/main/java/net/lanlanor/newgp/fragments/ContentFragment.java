/*
 * Builds a pull-to-refresh list whose row 0 is an empty ContentItem that stands for the header,
 * then asks a ContentRefreshListener for the first page at once. That listener loads pages and
 * answers the handler, which turns each JSON array into ContentItems added after the header. A
 * click on a content row reports a play of that item's id through ContentApi.
 */
package net.lanlanor.newgp.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.activities.adapter.MainViewPager;
import net.lanlanor.newgp.content.ContentAdapter;
import net.lanlanor.newgp.content.ContentApi;
import net.lanlanor.newgp.content.ContentRefreshListener;
import net.lanlanor.newgp.content.PullToRefreshLayout;
import net.lanlanor.newgp.content.PullableListView;
import net.lanlanor.newgp.model.ContentItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recommended-content page of MainActivity's pager: the header row (shortcuts, search) and
 * the content items, reloaded by pulling down and extended by pulling up. The first load starts
 * when the page is made.
 */
public class ContentFragment extends Fragment {

	private PullToRefreshLayout refreshLayout;
	private ContentAdapter contentAdapter;

	// 17: a page of items (arg1 0 = refresh from the start, 1 = more), 34: loading failed
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 17:
				// A fresh load clears the list and puts the header placeholder back first, so row
				// 0 stays the header. For example, a refresh with 3 items leaves 4 rows, and a
				// further page of 3 makes 7.
				if (msg.arg1 == 0) {
					contentAdapter.clear();
					contentAdapter.addItem(new ContentItem());
				}
				JSONArray array = (JSONArray) msg.obj;
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.optJSONObject(i);
					ContentItem item = new ContentItem();
					// Missing keys read as 0 or an empty string; the "up" and "down" keys fill
					// upCount and downCount.
					item.id = jo.optInt("id");
					item.title = jo.optString("title");
					item.summary = jo.optString("summary");
					item.imageUrl = jo.optString("imageurl");
					item.playFlag = jo.optInt("playflag");
					item.playtimes = jo.optInt("playtimes");
					item.upCount = jo.optInt("up");
					item.downCount = jo.optInt("down");
					contentAdapter.addItem(item);
				}
				contentAdapter.notifyDataSetChanged();
				// Both outcomes end the pull animation, so a failed load does not leave the layout
				// refreshing.
				refreshLayout.refreshFinish();
				break;
			case 34:
				refreshLayout.refreshFinish();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.maintab_content, container, false);
		refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.content_refresh_layout);
		final PullableListView listView = (PullableListView) view.findViewById(R.id.content_list);

		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		// The header placeholder is present before any data arrives.
		items.add(new ContentItem());
		contentAdapter = new ContentAdapter(getActivity(), items,
				(MainViewPager) getActivity().findViewById(R.id.maintab_viewpager));
		listView.setAdapter(contentAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 is the header row, which has no item id to report.
				if (position > 0) {
					new ContentApi(getActivity()).reportPlaytimes(((ContentItem) contentAdapter.getItem(position)).id);
				}
			}
		});

		ContentRefreshListener refreshListener = new ContentRefreshListener(getActivity(), handler, listView);
		refreshLayout.setOnRefreshListener(refreshListener);
		// Starts the first load directly, without waiting for a pull gesture.
		refreshListener.onRefresh(refreshLayout, 0);
		return view;
	}
}
