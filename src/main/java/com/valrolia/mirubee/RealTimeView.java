/*
 * Draws a half-donut gauge whose wedge length and colour follow the value given to setValor.
 * onMeasure builds an oval twice the view's height, so only its top half shows, plus a smaller
 * oval centred on the bottom edge. onDraw converts the value to degrees and a colour, then paints
 * the background half-disc, the value wedge and a white inner half-disc that leaves a ring. The
 * direction flag picks both the scale and where the wedge starts.
 */
package com.valrolia.mirubee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RealTimeView extends View {

	   private Paint slicePaint;
	    private Float fValor;
	    private float fMax;
	    private int colorFons;
	    private RectF rectCirculo;
	    private RectF rectDibujoF;
	    private Rect rectDibujo;
	    private int parentWidth;
	    private int parentHeight;
	    private Bitmap bitmapFondoCirculo;
	    private boolean direction;

	    public RealTimeView(Context context) {
	        super(context);
	        init(null, 0);
	    }

	    public RealTimeView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(attrs, 0);
	    }

	    public RealTimeView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        init(attrs, defStyle);
	    }

	    private void init(AttributeSet attrs, int defStyle) {
	        final TypedArray a = getContext().obtainStyledAttributes(
	                attrs, R.styleable.RealTimeView, defStyle, 0);
	        a.recycle();

	        slicePaint = new Paint();
	        slicePaint.setAntiAlias(true);
	        slicePaint.setDither(true);

	        slicePaint.setStyle(Paint.Style.FILL);

	        colorFons = getResources().getColor(R.color.PuntsSlide);

	        bitmapFondoCirculo = BitmapFactory.decodeResource(getResources(), R.drawable.rodona2);
	    }

	    private static int ColorInterpolate(int fromColor, int toColor, float amount) {
	       return Utils.getColor(fromColor,toColor,amount);
	    }

	    /**
	     * Thresholds are thirds of fMax applied to the absolute value: the first third is green,
	     * the middle third blends green to yellow, the top third blends yellow to red, and
	     * anything above fMax is red. With fMax 3000 and a value of 1500, the blend amount is
	     * (1500-1000)/1000 = 0.5.
	     */
	    private static int getColor(Float fValor, float fMax) {
	    	int color;
	    	try {
					if (fValor == null) {
						color = Color.parseColor("#ffffff");
	            } else if (Math.abs(fValor) > fMax) {
	            	color = Color.parseColor("#ff0000");
	            } else if (Math.abs(fValor) <= fMax / 3) {
	            	color = Color.parseColor("#a9d70b");
	            } else if (Math.abs(fValor) <= (fMax / 3) * 2) {
	                color = ColorInterpolate(Color.parseColor("#a9d70b"), Color.parseColor("#f9c802"), ((Math.abs(fValor) - (fMax / 3)) / (fMax / 3)));
	            } else {
	                color = ColorInterpolate(Color.parseColor("#f9c802"), Color.parseColor("#ff0000"), ((Math.abs(fValor) - (fMax / 3) * 2) / (fMax / 3)));
	            }

	        } catch (Exception ex) {
	        	color = Color.parseColor("#ffffff");
	        }
	    	
	    	return color;
	    }

	    /**
	     * Maps the value linearly onto 0 to 180 degrees, capped at 180, so 1500 of 3000 gives 90;
	     * negative values give negative degrees.
	     */
	    private static int CalcularGrados(Float fValor, float fMax) {
	        try {
	            if (fValor == null)
	                return 0;
	            if (fValor > fMax)
	                return 180;
	            else
	                return (int) ((fValor * 180) / fMax);

	        } catch (Exception ex) {
	             return 90;
	        }
	    }

	    @SuppressLint("DrawAllocation")
		@Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);    
	        
	        // In direction mode the colour scale uses half of fMax, so colour thresholds stay the
	        // same in both modes while the angle scale doubles. Before setValor, fValor is null,
	        // so the wedge is empty and white.
	        DrawHalfDonut(canvas, CalcularGrados(fValor, fMax), getColor(fValor,(direction?fMax/2:fMax)));
	        
	    }

	    /**
	     * The white inner half-disc must be drawn last, over the wedge, to cut out the ring. A
	     * start angle of 180 is the left end and 270 is the top centre.
	     */
	    private void DrawHalfDonut(Canvas canvas, int iGrados, int color) {

	        slicePaint.setColor(colorFons);
	        canvas.drawArc(rectCirculo, 180f, 180f,true, slicePaint);                
	        slicePaint.setColor(color);
	        canvas.drawArc(rectCirculo, direction?270f:180f, iGrados, true, slicePaint);        
	        slicePaint.setColor(Color.parseColor("#ffffff"));        
	        canvas.drawArc(rectDibujoF,180f,180f,true, slicePaint);  
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
	        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
	        // The doubled height puts the oval's centre on the bottom edge, so arcs from 180 to
	        // 360 degrees fill the view.
	        rectCirculo = new RectF(0,0,parentWidth,parentHeight*2);
	        rectDibujo = new Rect(0,0,parentWidth,parentHeight);
	        // The hole's diameter is two thirds of the width; for width 300 the radius is 100 and
	        // the oval spans x 50 to 250.
	        int diametro = Math.round(parentWidth/1.5f);
	        int radio = diametro/2;
	        int top = parentHeight - radio;
	        int left = parentWidth/2 - radio;
	        rectDibujoF = new RectF(left, top, left+diametro, parentHeight+radio);
	        setMeasuredDimension(parentWidth,parentHeight);
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }

	    public Float getValor() {
	        return fValor;
	    }

	    /**
	     * fMax is 6000 in direction mode and 3000 otherwise, with larger values for the flavor the
	     * FLAVOR check matches; no invalidate is called here.
	     */
	    public void setValor(Float fValor, boolean dir) {
	        this.fValor = fValor;
	        this.direction = dir; 
	        if (this.direction){
	        	fMax = 6000f;
	        	
	            if (BuildConfig.FLAVOR.contains("alfanar"))
	                fMax = 16666f;
	        }else{
	        	fMax = 3000f;
	        	if (BuildConfig.FLAVOR.contains("alfanar"))
	                fMax = 8333f;
	        }         
	    }
}
