package com.selsafen.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.jiotell.dialer.app.R;

/**
 * Builds square letter tiles; the paint, canvas, bounds and one-char buffer are shared, so one
 * provider draws one tile at a time.
 */
public final class LetterTileProvider {

    public final TextPaint paint = new TextPaint();
    public final Rect textBounds = new Rect();
    public final Canvas canvas = new Canvas();
    public final char[] letterBuffer = new char[1];
    public final int fontSize;
    // Contains the various colors that can be used for the tile's background color.
    private final TypedArray colors;
    public final Bitmap defaultAvatar;
    /**
     * Constructor to allow {@link Context} to be captured
     */
    public LetterTileProvider(Context context) {
        final Resources res = context.getResources();

        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        // The color array is held open until pickColor recycles it.
        colors = res.obtainTypedArray(R.array.letter_tile_colors);

        fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        defaultAvatar = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
    }

    // The color array is recycled after the lookup, so a provider picks one color only.
    public final int pickColor(String displayName) {
        // String.hashCode() is stable, so the same key always maps to the same color.
        final int color = Math.abs(displayName.hashCode()) % 8;
        try {
            return colors.getColor(color, Color.BLACK);
        } finally {
            // Recycling here means a second pickColor call on the same provider reads a recycled
            // array; callers create a new provider per tile.
            colors.recycle();
        }
    }
}
