/*
 * Image view that paints a background behind its image, tinted with the image's dominant colour.
 * Both image setters take the same steps: build a Palette from the bitmap, copy the
 * bookmark_background drawable and set its fill colour, falling back to white when no dominant
 * swatch exists.
 */
package com.dalnolor.kidsafebrowser.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.palette.graphics.Palette;

import com.dalnolor.kidsafebrowser.R;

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
		Palette palette = Palette.from(bm).generate();

		// mutate gives this view its own drawable state, so recolouring does not affect other
		// views that use the same resource. The cast requires that resource to be a shape
		// drawable.
		GradientDrawable drawable = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.bookmark_background).mutate();
		drawable.setColor(palette.getDominantColor(Color.WHITE));
		setBackgroundDrawable(drawable);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Drawables that are not bitmaps leave the current background unchanged.
		if (drawable instanceof BitmapDrawable) {
			Palette palette = Palette.from(((BitmapDrawable) drawable).getBitmap()).generate();

			GradientDrawable background = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.bookmark_background).mutate();
			background.setColor(palette.getDominantColor(Color.WHITE));
			setBackgroundDrawable(background);
		}

	}
}
