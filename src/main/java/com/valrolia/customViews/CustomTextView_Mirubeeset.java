/*
 * Text view that always draws its text in the MirubeeSet.ttf typeface from the app's assets; each
 * of the three constructors, including the attribute one that layout inflation uses, sets that
 * font once the superclass is built.
 */
package com.valrolia.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextView_Mirubeeset extends AppCompatTextView
{
	public CustomTextView_Mirubeeset(Context context)
	{
		super(context);
	
		setCustomFont(context);
	}
	
	public CustomTextView_Mirubeeset(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	
		setCustomFont(context);

	}

	public CustomTextView_Mirubeeset(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setCustomFont(context);

	}
	

	
	private void setCustomFont(Context ctx)
    {
		// The asset name must match a file in the assets folder exactly; if no such font exists,
		// createFromAsset throws and the view is not built.
		Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "MirubeeSet.ttf");
		setTypeface(tf);
	}

}
