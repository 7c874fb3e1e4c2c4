/*
 * Builds its four children in code, in the order summary icon, summary text, detail text, detail
 * icon, inside a horizontal row with 12 dp padding. setType only decides whether the detail text
 * is shown. The setters fill in the children, and getDetailTextView gives callers direct access to
 * the detail text for anything else.
 */
package net.lanlanor.newgp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: summary icon and text on the left, an optional detail text and a detail icon
 * on the right. The row itself is the click target.
 */
public class CommonItem extends LinearLayout {

	public enum ItemType {
		/** Summary icon, summary text and detail icon; no detail text. */
		SummaryImgSummaryTxt_DetailImg,
		/** Every part, detail text included. */
		All
	}

	private ImageView summaryImg;
	private TextView summaryText;
	private TextView detailText;
	private ImageView detailImg;

	public CommonItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Making the row clickable lets the whole row take taps and show its pressed state, not
		// only its children.
		setClickable(true);
		// Converts 12 dp to pixels for the current screen, for example 24 px at density 2. The
		// same value is used for the row padding and for the gaps around the texts.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		setPadding(pad, pad, pad, pad);
		summaryImg = new ImageView(context);
		summaryText = new TextView(context);
		summaryText.setPadding(pad, 0, pad, 0);
		detailText = new TextView(context);
		detailText.setPadding(0, 0, pad, 0);
		detailImg = new ImageView(context);
		addView(summaryImg);
		// Width 0 with weight 1 makes the summary text take all the leftover space, which pushes
		// the detail text and icon to the right edge.
		addView(summaryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(detailText);
		addView(detailImg);
		// A new row starts without its detail text until a caller switches it to All.
		setType(ItemType.SummaryImgSummaryTxt_DetailImg);
	}

	public void setType(ItemType type) {
		// GONE rather than INVISIBLE, so a hidden detail text takes up no width.
		detailText.setVisibility(type == ItemType.All ? View.VISIBLE : View.GONE);
	}

	public void setSummaryImg(int resId) {
		summaryImg.setImageResource(resId);
	}

	public void setSummaryText(int resId) {
		summaryText.setText(resId);
	}

	public void setSummaryTextColor(int color) {
		summaryText.setTextColor(color);
	}

	public void setDetailImg(int resId) {
		detailImg.setImageResource(resId);
	}

	public void setDetailTextSize(float size) {
		detailText.setTextSize(size);
	}

	public TextView getDetailTextView() {
		return detailText;
	}
}
