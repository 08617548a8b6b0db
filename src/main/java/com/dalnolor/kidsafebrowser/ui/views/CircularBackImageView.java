package com.dalnolor.kidsafebrowser.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalnolor.kidsafebrowser.R;

/**
 * Image view whose background shape is recoloured from each bitmap it is given.
 */
public class CircularBackImageView extends AppCompatImageView {
	public CircularBackImageView(Context context) {
		super(context);
	}
	public CircularBackImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CircularBackImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		i1.b_2 palette = i1.b_2.b(bm).a();

		// The bookmark_background resource must be a shape drawable, or this cast throws
		// ClassCastException.
		GradientDrawable drawable = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.bookmark_background);
		drawable.setColor(palette.h(Color.WHITE));
		setBackgroundDrawable(drawable);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Only bitmap drawables recolour the background. Any other drawable keeps whatever
		// background was last set.
		if (drawable instanceof BitmapDrawable) {
			i1.b_2 palette = i1.b_2.b(((BitmapDrawable) drawable).getBitmap()).a();

			GradientDrawable background = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.bookmark_background);
			background.setColor(palette.h(Color.WHITE));
			setBackgroundDrawable(background);
		}

	}
}
