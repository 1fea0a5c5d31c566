/*
 * Sets a bold Roboto typeface, loaded from the app assets, on an AppCompat button. Each of the
 * three constructors applies it, so buttons inflated from XML and buttons built in code look the
 * same. Every instance creates its own Typeface from the asset file.
 */
package com.valrolia.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class CustomButton_RobotoBold extends AppCompatButton {
    public CustomButton_RobotoBold(Context context) {
        super(context);
        setCustomFont(context);
    }
    public CustomButton_RobotoBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }
    public CustomButton_RobotoBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context);
    }
    private void setCustomFont(Context ctx) {
        final Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Bold.ttf");
        setTypeface(tf);
    }
}
