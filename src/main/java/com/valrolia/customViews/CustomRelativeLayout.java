/*
 * Keeps its measured height equal to the width it is given, so a 600 px width also gives a 600 px
 * height, which is written into its own layout params as well. Callers add child views tagged with
 * an integer control value so that only the highest-tagged views stay shown. AddCustomView accepts
 * or rejects a view against the stored maximum and calls ClearCustomViews to take down
 * lower-tagged ones. getCustomWidth and getCustomHeight report the side length from the last
 * measure pass.
 */
package com.valrolia.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CustomRelativeLayout extends RelativeLayout {
	/**
	 * The highest control value this layout has accepted so far; each instance starts at 0.
	 */
	private Integer itMaxim;
	/**
	 * Every accepted view with its control value. Entries are never removed from this list, so
	 * views already taken off the layout are checked again on later clears.
	 */
	private List<Capsula> myList;
	private int parentHeight;
	private int parentWidth;
	
	public CustomRelativeLayout(Context context) {
		super(context);
		myList = new ArrayList<Capsula>();
		InicialitzarControl();
	}
	

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		myList = new ArrayList<Capsula>();
		InicialitzarControl();
	}
	
	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myList = new ArrayList<Capsula>();
		InicialitzarControl();
	}
	
	private void InicialitzarControl(){
		if (itMaxim == null){
			itMaxim = 0;
		}
	}
	
	private class Capsula{
		public Capsula(View vista, Integer cont){
			this.view = vista;
			this.control = cont;
		}
		
		public View view;
		public Integer control;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = parentWidth;
		
		ViewGroup.LayoutParams parms = getLayoutParams();
        parms.height = parentHeight;
        
        requestLayout();
		
        setMeasuredDimension(parentWidth, parentHeight); 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Views whose control is below this layout's maximum are ignored. An accepted view first
	 * removes earlier views with a lower control, then is added and raises the maximum.
	 */
	public void AddCustomView(View vista, RelativeLayout.LayoutParams parms, int control){
		if (control >= itMaxim){
			myList.add(new Capsula(vista, control));
			ClearCustomViews(control);
			super.addView(vista, parms);
			itMaxim = control;
		}
	}
	
	/**
	 * Removes from this layout each recorded view whose control is lower than the argument,
	 * provided a view with its id is still found among the descendants. With views tagged 2 and
	 * then 5 added, the call for 5 removes the view tagged 2, and a later view tagged 3 is
	 * rejected.
	 */
	public void ClearCustomViews(int control){
		for (Capsula capsula : myList) {
			if (capsula.control < control){
				View vista = capsula.view;
				View found = super.findViewById(vista.getId());
				if (found != null) {
					super.removeView(vista);
				}
			}
		}

	}
	
	
	public int getCustomWidth(){
		return parentWidth;
	}
	
	public int getCustomHeight(){
		return parentHeight;
	}
}
