package net.lanlanor.newgp.content;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture frame in the 16:9 shape of the content pictures: it fills the width it is given and
 * takes the matching height, whatever the picture loaded into it (Glide crops it to fit).
 */
public class ScaleImageView extends ImageView {

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, width * 9 / 16);
	}
}
