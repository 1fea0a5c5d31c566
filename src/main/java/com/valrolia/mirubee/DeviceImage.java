/*
 * A TextView that draws device icons as glyphs from a font asset. Each constructor applies the
 * typeface, and setText(String) turns an image file name into the matching glyph.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class DeviceImage extends TextView {

    public DeviceImage(Context context) {
        super(context);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "MirubeeSet.ttf");
        this.setTypeface(font);

    }

    public DeviceImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "MirubeeSet.ttf");
        this.setTypeface(font);
    }

    public DeviceImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "MirubeeSet.ttf");
        this.setTypeface(font);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setText(String img) {
        // "foo.png" becomes the key "foo", and an unknown key falls back to the glyph stored under
        // "16". Only a String argument reaches this overload; other CharSequence values go to
        // TextView's setText and skip the lookup.
        String key = img.replace(".png", "");

        String glyph = Constants.imageDevicesKey.get(key);
        String def = Constants.imageDevicesKey.get("16");
        super.setText(glyph==null ? def:glyph);
    }
}
