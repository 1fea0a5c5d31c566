/*
 * Draws a donut chart. setEnergy supplies per-slice sweep angles in degrees with matching colours,
 * and onDraw fills one pie wedge per non-zero angle, starting at the top. It then paints a white
 * circle over the centre to hollow the pie out. onMeasure records a square size taken from the
 * measured width, and drawing uses those stored dimensions, inset on every side by a legend
 * margin. Nothing is drawn until setEnergy has supplied a non-empty array.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class EnergyView extends View {
    private int mExampleColor = Color.RED;
    private float mExampleDimension = 0;
    private Drawable mExampleDrawable;
    /**
     * The paint and path are allocated once in init and reset for each slice, so onDraw does not
     * allocate them.
     */
    private Paint slicePaint;
    private Path path;
    private RectF rectF;
    private int parentHeight;
    private int parentWidth;
    private float[] scaleDegree;
    private int[] lt_color;
    private int parentWidthActivity;

    public EnergyView(Context context) {
        super(context);
        init(null, 0);
    }

    public EnergyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public EnergyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setParentWidthActivity(int parentWidthActivity) {
        this.parentWidthActivity = parentWidthActivity;
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.EnergyView, defStyle, 0);

        // No styled attribute is read; the array is recycled right away.
        a.recycle();

        slicePaint = new Paint();
        slicePaint.setAntiAlias(true);
        slicePaint.setDither(true);
        slicePaint.setStyle(Paint.Style.FILL);

        path = new Path();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        DrawDonut(canvas);
    }

    private void DrawDonut(Canvas canvas){

        try{

            if (this.scaleDegree != null && this.scaleDegree.length > 0){

                int height = this.parentHeight;
                int width = this.parentWidth;
                float density = getResources().getDisplayMetrics().density;

                // The inset is the legend dimension plus 10 px, applied to all four sides. For a
                // 300 px width and a 40 px legend, the inset is 50 and the bounds run from 50 to
                // 250.
                int incrementX = (int)(getResources().getDimension(R.dimen.legend_w) + 10);

                int width_aux = this.parentWidth - incrementX*2;

                float startX = incrementX;
                float startY = incrementX;
                float stopX = width - incrementX;
                float stopY = height - incrementX;


                rectF = new RectF(startX, startY, stopX, stopY);
                // Since we are drawing with an arc, we start with the right (the x-axis) and move clockwise.
                // We have to adjust this to start at the top, so we subtract 90 degrees

                float lastSlice = 270;

                slicePaint.setStyle(Paint.Style.FILL);
                for(int i=0; i<scaleDegree.length; i++){
                    // Zero sweeps are skipped, so they neither draw nor advance the angle.
                    // lt_color must be at least as long as scaleDegree; otherwise the index error
                    // is swallowed by the catch and drawing stops.
                    if (scaleDegree[i] != 0){
                        slicePaint.setColor(lt_color[i]);
                        path.reset();
                        path.addArc(rectF, lastSlice, scaleDegree[i]);
                        // The line to the centre closes the arc into a wedge, so filling the path
                        // gives a pie slice.
                        path.lineTo(rectF.centerX(), rectF.centerY());
                        canvas.drawPath(path, slicePaint);
                        lastSlice = lastSlice + scaleDegree[i];
                    }
                }
                path.reset();
                slicePaint.setColor(Color.parseColor("#ffffff"));
                slicePaint.setStyle(Paint.Style.FILL);
                // The hole radius is 26% of the inset width. With a 300 px width and an inset of
                // 50, width_aux is 200 and the radius is 52 px.
                int R = (int)(width_aux * 0.52 / 2);

                path.addCircle(rectF.centerX(), rectF.centerY() , R, Path.Direction.CW);
                canvas.drawPath(path, slicePaint);
                path.reset();

            }
        }catch (Exception e){}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height copies width, so the stored size is square whatever the height spec says.
        parentHeight = parentWidth;
        this.setMeasuredDimension(parentWidth, parentHeight);

        // super.onMeasure then sets the measured size again from the specs. parentWidth and
        // parentHeight still hold the square size that drawing uses.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The arrays are kept by reference, so later changes made by the caller show up on the next
     * draw.
     */
    public void setEnergy(float[] scaleDegree, int[] lt_color) {

        this.scaleDegree = scaleDegree;
        this.lt_color = lt_color;

    }
}
