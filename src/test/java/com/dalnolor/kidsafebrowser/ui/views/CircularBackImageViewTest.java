/*
 * Checks that a CircularBackImageView fills a round GradientDrawable background with a colour
 * taken from the image set on it. The image can be set as a Bitmap or as a BitmapDrawable. Each
 * view keeps its own colour, and a drawable that isn't a bitmap leaves the background as it was.
 */
package com.dalnolor.kidsafebrowser.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircularBackImageViewTest {

    // Palette works on 5-bit channels: these colours come back unchanged.
    private static final int RED = 0xFFF80000;
    private static final int BLUE = 0xFF0000F8;

    /**
     * Fills a 32×32 bitmap with one colour, so the palette can only find that colour.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Casts the background to GradientDrawable, so this throws ClassCastException if the view was
     * given any other kind of background.
     */
    private static int backgroundColor(CircularBackImageView view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void eachViewTakesItsOwnImagesPaletteColourForItsRoundBackground() {
        Application app = RuntimeEnvironment.getApplication();
        CircularBackImageView red = new CircularBackImageView(app);
        CircularBackImageView blue = new CircularBackImageView(app);

        red.setImageBitmap(solid(RED));
        blue.setImageDrawable(new BitmapDrawable(app.getResources(), solid(BLUE)));

        assertEquals(RED, backgroundColor(red));
        assertEquals(BLUE, backgroundColor(blue));

        // A ColorDrawable holds no bitmap, so no palette colour can be found; assertSame shows the
        // same background object stays in place, with no new background made.
        Drawable before = blue.getBackground();
        blue.setImageDrawable(new ColorDrawable(Color.GREEN));
        assertSame(before, blue.getBackground());
    }
}
