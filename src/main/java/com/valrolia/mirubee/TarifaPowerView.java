/*
 * Draws a bar chart of monthly power values on a Canvas. The axes use fixed insets of 40 px left,
 * 20 px top and right and 30 px bottom. Four value labels run from MaxPowerValue down to zero, and
 * each month gets one bar scaled against MaxPowerValue. onMeasure records the size used for all
 * coordinates, and setMonthPowers stores the list and recomputes the scale that onDraw later
 * reads.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.valrolia.model.MonthPower;

import java.util.ArrayList;

/**
 * Bar chart of monthly power values.
 */
public class TarifaPowerView extends View {

    private Drawable mExampleDrawable;

    private int parentWidth, parentHeight;

    private TextPaint slicePaint;

    private ArrayList<MonthPower> monthPowers = null;

    /**
     * Top of the value axis; stays 3000 until setMonthPowers, which replaces it with the largest
     * value or falls back to 3000.
     */
    private Float MaxPowerValue = 3000f;

    public TarifaPowerView(Context context) {
        super(context);
        init(null, 0);
    }

    public TarifaPowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TarifaPowerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TarifaPowerView, defStyle, 0);
        a.recycle();
        //Pintura para los ejes, textos y barras
        slicePaint = new TextPaint();
        slicePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        slicePaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        slicePaint.setColor(Color.parseColor("#000000"));
        canvas.drawLine(40, parentHeight - 30, parentWidth - 20, parentHeight - 30, slicePaint);
        canvas.drawLine(40, 20, 40, parentHeight - 30, slicePaint);
        if (monthPowers != null) {
            // The plot height (parentHeight - 50) is split into three bands, giving four labels.
            // With MaxPowerValue 3000 and parentHeight 350 they read 3000, 2000, 1000 and 0 at y
            // 20, 120, 220 and 320, the last on the baseline.
            Float ValueSegmento = MaxPowerValue / 3f;
            int nHeight = (parentHeight - 30 - 20) / 3;
            for (int i = 0; i < 4; i++) {
                canvas.drawText(((Float) Utils.myRound(MaxPowerValue - (ValueSegmento * i), 2)).toString(), 10, 20 + (i * nHeight), slicePaint);
            }

            slicePaint.setColor(Color.parseColor("#0ca7ea"));
            int nFor = monthPowers.size();

            // Slot width per month; the zero case avoids dividing by the size of an empty list.
            int nAnchoQuesito = nFor > 0 ? (parentWidth - 20 - 40) / nFor : 0;
            for (int i = 0; i < nFor; i++) {
                // Multiplying before dividing spreads the rounding; with width 460 and four months
                // the slots start at 40, 140, 240 and 340.
                int left = 40 + (i * (parentWidth - 20 - 40) / nFor);
                // Bar top is the baseline minus the value scaled to the plot height: value 1500 of
                // 3000 with parentHeight 350 gives 320 - 150 = 170.
                int nAlturaQuesito = parentHeight - 30 - (int) (monthPowers.get(i).getValue() * (parentHeight - 30 - 20) / MaxPowerValue);
                canvas.drawLine(left, parentHeight - 30 + 5, left, parentHeight - 30 + 20, slicePaint);
                canvas.drawText(monthPowers.get(i).getComplete_month(), left + (nAnchoQuesito / 2), parentHeight - 30 + 15, slicePaint);
                canvas.drawRect(left + 5, nAlturaQuesito, left + nAnchoQuesito - 5, parentHeight - 30, slicePaint);
            }
            if (nFor > 0) {
                // Closing tick at the right end of the axis: (w - 60) * n / n is w - 60, so left
                // equals parentWidth - 20.
                int left = 40 + ((parentWidth - 20 - 40) * nFor / nFor);
                canvas.drawLine(left, parentHeight - 30 + 5, left, parentHeight - 30 + 20, slicePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Carga de los tamaños del componente
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Gets the example drawable.
     *
     * @return The example drawable.
     */
    public Drawable getExampleDrawable() {
        return mExampleDrawable;
    }

    /**
     * Sets the view's example drawable.
     *
     * @param exampleDrawable The example drawable.
     */
    public void setExampleDrawable(Drawable exampleDrawable) {
        mExampleDrawable = exampleDrawable;
    }

    /**
     * Keeps the caller's list and scans it for the maximum: values 1200, 2500 and 800 give 2500. A
     * null or empty list, or one with no value above zero, resets the scale to 3000.
     */
    public void setMonthPowers(ArrayList<MonthPower> array) {
        monthPowers = array;

        MaxPowerValue = 0f;
        if (monthPowers != null) {
            if (monthPowers.size() > 0) {
                for (int i = 0; i < monthPowers.size(); i++) {
                    if (MaxPowerValue < monthPowers.get(i).getValue()) {
                        MaxPowerValue = monthPowers.get(i).getValue();
                    }
                }
            }
        }
        if (MaxPowerValue == 0f) {
            MaxPowerValue = 3000f;
        }
    }
}
