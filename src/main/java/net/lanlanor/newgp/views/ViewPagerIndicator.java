/*
 * Draws one dot for each page of a ViewPager. setViewPager records the current page and listens
 * for page changes, and each change stores the new page and triggers a redraw. onDraw reads the
 * page count from the adapter every time, so the number of dots follows the adapter.
 */
package net.lanlanor.newgp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A row of dots under a ViewPager, one per page, the current page's dot highlighted. */
public class ViewPagerIndicator extends View {

	private ViewPager viewPager;
	private int current = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewPagerIndicator(Context context) {
		super(context);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// Set here so the right dot is highlighted before the first page change.
		current = pager.getCurrentItem();
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				current = position;
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a pager with an adapter is attached. With 0 pages the loop draws
		// nothing.
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		float density = getResources().getDisplayMetrics().density;
		float radius = 3 * density;
		float step = 12 * density;
		// Centres the row of dots. At density 2 the step is 24 px, so 4 dots span 3*24 = 72 px
		// between the first and last centre, and the first dot is at (width - 72)/2.
		float x = (getWidth() - (count - 1) * step) / 2;
		for (int i = 0; i < count; i++) {
			// The current page's dot gets the highlight color and every other dot is light grey.
			// The paint is shared, so its color is set again for each dot.
			paint.setColor(i == current ? Color.rgb(0x1E, 0x88, 0xE5) : Color.LTGRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}
}
