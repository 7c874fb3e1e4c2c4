/*
 * Draws a red circle in a view's top-right corner. Its count and visible fields are set by the
 * three Badge views, which call draw after their own content is drawn.
 */
package net.lanlanor.newgp.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** The red badge the Badge* views draw at their top right: a dot for count 0, else the count. */
class Badge {
	int count = 0;
	boolean visible = false;

	void draw(View view, Canvas canvas) {
		if (!visible) {
			return;
		}
		float density = view.getResources().getDisplayMetrics().density;
		// With a count the circle has an 8 dp radius so the number fits, otherwise 4 dp. At
		// density 2 that is 16 px or 8 px.
		float radius = (count > 0 ? 8 : 4) * density;
		// Placing the centre one radius in from the right edge and one radius down from the top
		// keeps the circle just touching both edges.
		float cx = view.getWidth() - radius;
		float cy = radius;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		canvas.drawCircle(cx, cy, radius, paint);
		if (count > 0) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(10 * density);
			paint.setTextAlign(Paint.Align.CENTER);
			// Counts above 99 are shown as "99+". The baseline sits 4 dp below the centre so the
			// 10 dp text appears roughly centred vertically. A zero or negative count draws only
			// the dot.
			canvas.drawText(count > 99 ? "99+" : String.valueOf(count), cx, cy + 4 * density, paint);
		}
	}
}
