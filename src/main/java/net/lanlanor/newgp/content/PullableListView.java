package net.lanlanor.newgp.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView inside PullToRefreshLayout: it can be pulled down when its first row is fully shown,
 * and pulled up when its last row is fully shown.
 */
public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		View first = getChildAt(0);
		return getCount() == 0 || getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		View last = getChildAt(getChildCount() - 1);
		return getCount() > 0 && getLastVisiblePosition() == getCount() - 1 && last != null
				&& last.getBottom() <= getHeight();
	}
}
