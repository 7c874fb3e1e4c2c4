/*
 * A RadioButton that owns a Badge. The two setters change the badge and trigger a redraw, and
 * onDraw paints the badge after the button.
 */
package net.lanlanor.newgp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RadioButton;

/** A RadioButton with a red badge at its top right: a dot for count 0, else the count. */
public class BadgeRadioButton extends RadioButton {

	private final Badge badge = new Badge();

	public BadgeRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBadgeCount(int count) {
		badge.count = count;
		// Asks for a redraw so the new count appears without waiting for another change to the
		// view.
		invalidate();
	}

	public void setBadgeVisible(boolean visible) {
		badge.visible = visible;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super.onDraw so the badge sits on top of the button and its text.
		badge.draw(this, canvas);
	}
}
