package net.lanlanor.newgp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** A TextView with a red badge at its top right: a dot for count 0, else the count. */
public class BadgeTextView extends TextView {

	private int badgeCount = 0;
	private boolean badgeVisible = false;

	public BadgeTextView(Context context) {
		super(context);
	}

	public BadgeTextView(Context context, AttributeSet attrs) {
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
			drawBadge(this, canvas, badgeCount);
		}
	}

	/** Shared by the three badge views. */
	static void drawBadge(View view, Canvas canvas, int count) {
		float density = view.getResources().getDisplayMetrics().density;
		float radius = (count > 0 ? 8 : 4) * density;
		float cx = view.getWidth() - radius;
		float cy = radius;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		canvas.drawCircle(cx, cy, radius, paint);
		if (count > 0) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(10 * density);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(count > 99 ? "99+" : String.valueOf(count), cx, cy + 4 * density, paint);
		}
	}
}
