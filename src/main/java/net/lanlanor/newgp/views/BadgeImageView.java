package net.lanlanor.newgp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A ImageView with a red badge at its top right: a dot for count 0, else the count. */
public class BadgeImageView extends ImageView {

	private int badgeCount = 0;
	private boolean badgeVisible = false;

	public BadgeImageView(Context context) {
		super(context);
	}

	public BadgeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBadgeCount(int count) {
		badgeCount = count;
		invalidate();
	}

	public void setBadgeVisible(boolean visible) {
		badgeVisible = visible;
		invalidate();
	}

	public boolean isBadgeVisible() {
		return badgeVisible;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (badgeVisible) {
			BadgeTextView.drawBadge(this, canvas, badgeCount);
		}
	}
}
