/*
 * Draws a scrolling line chart of recent readings, with fixed y-axis labels from the scale top
 * down to zero on the left. setValor appends each reading to a bounded queue and recomputes the
 * scale. Once the queue is full, each new reading starts a ScrollAnimation, which lowers the
 * public scroll field by desp pixels over 800 ms and invalidates the view; onDraw translates the
 * canvas by scroll before plotting. onMeasure derives desp from the width and hands it to the
 * animation.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

public class RealTimeLineView  extends View {

	public int scroll = 0;
	 private Float fValor = null;
	    private Paint paint;
	    private final int CONST_POSICIONES = 10;
	    private Queue<Float> queueValores = null;

	    private int parentWidth;
	    private int parentHeight;
	    private Integer iMaxValue = null;
	    private AssetManager asset = null;
	    private final View v;
	    private ScrollAnimation scrollAnimation = null;
	    /**
	     * Count of readings dropped from the queue; onDraw shifts every point right by desp per
	     * drop, so the remaining points keep their screen positions when the oldest is removed.
	     */
	    private int ValoresDesempilados = 0;
	    private boolean bPrimeroDesempilado =false;
	    private Integer desp = null;
	    
	    public RealTimeLineView(Context context) {
	        super(context);
	        init();
	        v=this;
	        startAnim();
	    }

	    public RealTimeLineView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init();
	        v=this;
	        startAnim();
	    }

	    public RealTimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
	        super(context, attrs, defStyleAttr);
	        init();
	        v=this;
	        startAnim();
	    }

	    private void init() {
	        scroll = 0;
	        paint = new Paint();
	        paint.setAntiAlias(true);
	        paint.setDither(true);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setStrokeWidth(2);
	        Float f = paint.getTextSize();
	        paint.setTextSize(5+f);
	        // asset is always null here, because field initializers run before the constructor
	        // body calls init; setAsset applies the typeface later.
	        if(asset != null) {
	            paint.setTypeface(Typeface.createFromAsset(asset, "Roboto-Regular.ttf")); 
	        }
	    }
	    
	    public void startAnim(){
	        scrollAnimation = new ScrollAnimation(this);
	        scrollAnimation.setDuration(800);
	        scrollAnimation.setRepeatCount(0);
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
	        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
	        desp = Calcular_Desplazamiento(parentWidth);
	        if(scrollAnimation != null) {
	        	scrollAnimation.setToSumSc(desp);
	        }

	        setMeasuredDimension(parentWidth, parentHeight);
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	    
	    /**
	     * Point spacing: the width minus a 40-pixel margin, split into 10 steps; a 1080-pixel
	     * width gives (1080-40)/10 = 104.
	     */
	    private static int Calcular_Desplazamiento(int parent){
	    	return (parent-40)/10;
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        if(desp == null) {
		    	desp = Calcular_Desplazamiento(parentWidth);
		    }
	        scrollAnimation.setToSumSc(desp);
	
	        paint.setStrokeWidth(2);
	        paint.setColor(Color.parseColor("#898989"));
	        // A reading of 0 maps to y = PixelesAlto+30 and a reading equal to iMaxValue maps to y
	        // = 30; with height 250, PixelesAlto is 210 and the label step is 35.
	        int PixelesAlto = parentHeight-10-30;
	        int PixelesSeparacion = PixelesAlto / 6;
	        
	        if (iMaxValue == null){
	            iMaxValue = 3000;
	            if (BuildConfig.FLAVOR.contains("alfanar")) {
	                iMaxValue = 8333;
	            }
	        }
	        
	        Float fCalcValor = iMaxValue/1f;
	        Float fCalcDesplazamiento = iMaxValue/6f;
	        
	        // Labels step down by iMaxValue/6, so a scale of 3000 reads 3000, 2500 and so on down
	        // to 0.
	        for (int pos=0; pos<7;pos++){ // 7 valores
	            canvas.drawText(Integer.valueOf(Math.round(fCalcValor)).toString(), 20, 10+PixelesSeparacion*pos+20, paint);
	            fCalcValor = fCalcValor - fCalcDesplazamiento;
	        }       
	        
	        canvas.translate(scroll, 0);
	        
	        if (queueValores != null) {
	            paint.setStrokeWidth(4);
	            paint.setColor(Color.parseColor("#3B96C5"));
	            Object[] array = queueValores.toArray();
	            // Point k lands at 90 + desp*(ValoresDesempilados + k - 1) before translation, so
	            // when each animation starts, with scroll at -desp*ValoresDesempilados, the oldest
	            // point sits at screen x 90-desp.
	            int iPos = (desp*ValoresDesempilados)+50 + 40;
	            
	            
	            
	            int valor = PixelesAlto+30- (int)((Float)array[0]*PixelesAlto/iMaxValue);
	            canvas.drawCircle(iPos-desp, valor , 6, paint);
	            
	            if (array.length >= 2){
		            for( int i=1; i<array.length;i++){
		            	int valor2 =PixelesAlto+30- (int)((Float)array[i]*PixelesAlto/iMaxValue);
		            	int valor1 =PixelesAlto+30- (int)((Float)array[i-1]*PixelesAlto/iMaxValue);
		                canvas.drawCircle(iPos, valor2, 6, paint);
		                canvas.drawLine(iPos-desp, valor1, iPos, valor2, paint);
		                iPos += desp;

		            }
	            }
	        }
	    }
	    public Float getValor() {
	        return fValor;
	    }

	    public void setValor(Float fValor) {
	    	this.fValor = fValor;
	       
	        if (queueValores == null)
	            queueValores = new LinkedList<Float>();

	        if (queueValores.size() >= CONST_POSICIONES) {
	        	// The first time the queue is full, nothing is polled, so it grows to 11 readings;
	        	// after that, each insert drops the oldest and bumps ValoresDesempilados, which
	        	// keeps onDraw's offsets matched to scroll.
	        	if (bPrimeroDesempilado){
	        		queueValores.poll();
	    			ValoresDesempilados ++;
	        	}else{
	        		bPrimeroDesempilado = true;
	        	}    			
    			queueValores.add(fValor);
	            iMaxValue = getMaxValue(queueValores);
	            // Captures the current scroll as the animation's start, so successive animations
	            // add up instead of replaying the same range.
	            scrollAnimation.initialize();
	            v.startAnimation(scrollAnimation); 
	        }else {
	     		//Se empila el nuevo valor.
	    		queueValores.add(fValor);
	            iMaxValue = getMaxValue(queueValores);
	            invalidate();	            
			}      
	    }

	    /**
	     * Rounds the largest reading up to a multiple of 600 to use as the scale top: 0 to 600
	     * give 600, 601 gives 1200 and 1750 gives 1800. An empty queue falls back to the flavor
	     * default.
	     */
	    private Integer getMaxValue(Queue<Float> values) {
	        Float output = 0f;
	        Object[] array = values.toArray();
	        if (array.length > 0){
	            for( int i=0; i<array.length;i++)
	            {
	                if (output < ((Float)array[i]))
	                        output = (Float) array[i];
	            }
	            Float fTope = 600f;
	            while (output>fTope){
	                fTope = fTope + 600;
	            }
	            output = fTope;
	        }else {
	            output= 3000f;            
	            if (BuildConfig.FLAVOR.contains("alfanar")) {
	                output = 8333f;
	            }
	        }
	        
	        if (output == 0f){
	            output= 3000f;
	        	if (BuildConfig.FLAVOR.contains("alfanar")) {
	                output = 8333f;
	            }
	        } 
	        return Math.round(output);

	    }

	    public void setAsset(AssetManager asset) {
	        this.asset = asset;
	        if (paint != null)
	            paint.setTypeface(Typeface.createFromAsset(this.asset, "Roboto-Regular.ttf")); 
	    }
}
