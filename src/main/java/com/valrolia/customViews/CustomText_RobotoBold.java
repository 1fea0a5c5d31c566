/*
 * Text view that always draws its text in the Roboto-Bold.ttf asset typeface; each of the three
 * constructors, including the attribute one used by layout inflation, sets that font after the
 * superclass is built.
 */
package com.valrolia.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomText_RobotoBold extends AppCompatTextView
{
	public CustomText_RobotoBold(Context context)
	{
		super(context);
	
		setCustomFont(context);
	}
	
	public CustomText_RobotoBold(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	
		setCustomFont(context);

	}

	public CustomText_RobotoBold(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setCustomFont(context);

	}
	

	
	private void setCustomFont(Context ctx)
    {
		// The asset name must match a file in the assets folder exactly; if no such font exists,
		// createFromAsset throws and the view is not built.
		Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Bold.ttf");
		setTypeface(tf);
	}

}
