package net.lanlanor.newgp.content;

import android.content.Context;
import android.os.Handler;
import android.widget.ListView;

public class ContentRefreshListener implements PullToRefreshLayout.OnRefreshListener {

	private Context context;
	private Handler handler;
	private ListView listView;

	public ContentRefreshListener(Context context, 
			Handler handler,ListView listView) {
		super();
		this.context = context;
		this.handler = handler;
		this.listView = listView;
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// 从当前已有条数开始继续加载
		int size = 0;
		ContentAdapter contentAdapter = (ContentAdapter)listView.getAdapter();
		if (contentAdapter != null) {
			size = contentAdapter.getCount() - 1;
		}
		ContentApi contentApi = new ContentApi(context);
		// The offset is the number of items already shown: the adapter's row count less the
		// header entry at index 0. A header plus 10 rows gives offset 10. RefreshType 1 marks a
		// load-more.
		contentApi.loadRecommendList(handler, size, 1, 0);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout, int refreshType) {
		// 从头重新加载
		ContentApi contentApi = new ContentApi(context);
		// Restarts at offset 0, passing the layout's refresh type on and 1 as extra.
		contentApi.loadRecommendList(handler, 0, refreshType, 1);
	}

}
