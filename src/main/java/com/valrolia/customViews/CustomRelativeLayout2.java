/*
 * Sizes itself so its height is a fixed proportion of the width it is given, writing that height
 * into its own layout params as well as into the measured size.
 */
package com.valrolia.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CustomRelativeLayout2 extends RelativeLayout {
	
	private int parentHeight;
	private int parentWidth;
	
	public CustomRelativeLayout2(Context context) {
		super(context);
	}
	

	public CustomRelativeLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomRelativeLayout2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		// Height is 70% of the width
		parentHeight = Math.round(parentWidth * 0.7f);
		
		ViewGroup.LayoutParams parms = getLayoutParams();
        parms.height = parentHeight;
        
        requestLayout();
		
        setMeasuredDimension(parentWidth, parentHeight); 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	
}
