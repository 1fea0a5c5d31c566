/*
 * Draws a chart frame: an x axis and a y axis inset by dp margins, hour ticks 0 to 24 in day mode
 * or numbered columns in month and year mode, and five horizontal gridlines labelled with currency
 * or power units. onMeasure stores the spec sizes in parentWidth and parentHeight, which onDraw
 * uses for all geometry, and setParameters supplies the type, period, point list and y maximum
 * read at the next draw. setAsset sets the typeface of both paints. calculatePoint maps data
 * coordinates to pixels, with y measured upward from a baseline.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee_b.FragEnergy;

import java.util.List;

public class LineDataPointsView extends View{
    private Drawable mExampleDrawable;

    private TextPaint mTextPaint;
    private TextPaint mTextPaintSolar;
    private int parentWidth;
    private int parentHeight;
    /**
     * Stored by setParameters; onDraw does not read it.
     */
    private String lineColor;
    private String type = "k"; // k - e (Wh - €)
    private String sFormatFecha = "d";// d - m - y

    /**
     * Replaced only when setParameters gets a non-null list, whose size then becomes MaxPoints.
     */
    private List<LineDataPoints.PointFloatFloat> list_points = null;
    /**
     * Value at the top of the y axis; the five gridlines split it evenly.
     */
    private Float MaxValue = 3000.0f;
    /**
     * Number of columns in month and year mode; 30 until a list is supplied.
     */
    private int MaxPoints = 30;
    private AssetManager asset = null;
    public LineDataPointsView(Context context) {
        super(context);
        init(null, 0);
    }

    public LineDataPointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LineDataPointsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * The styled attributes are obtained and recycled without reading any value, so XML attributes
     * have no effect; only the two paints are set up.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.LineDataPointsView, defStyle, 0);

        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        mTextPaintSolar = new TextPaint();
        mTextPaintSolar.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaintSolar.setTextAlign(Paint.Align.LEFT);

    }
    /**
     * Loads the typeface file from the given assets on every call; onDraw later overwrites the
     * main paint's text size.
     */
    public void setAsset(AssetManager asset){
        this.asset = asset;
        if (mTextPaint != null) {
            mTextPaint.setTypeface(
                    Typeface.createFromAsset(asset, "Eurostib.TTF"));
            mTextPaint.setTextSize(15);
        }

        if (mTextPaintSolar!= null) {
            mTextPaintSolar.setTypeface(
                    Typeface.createFromAsset(asset, "Eurostib.TTF"));
            mTextPaintSolar.setTextSize(15);
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Resources resources=getResources();

        float fSize = 10;
        fSize = Utils.convertDpToPixel(fSize, resources);
        mTextPaint.setStrokeWidth(0);
        mTextPaint.setColor(Color.parseColor("#A3A3A3"));
        mTextPaint.setTextSize(fSize);

        // Left margin for y labels, small right and top margins, and a 30 dp strip at the bottom
        // for x labels; the plot area is the remaining pWidth by pHeight.
        int origin = Math.round(Utils.convertDpToPixel(60, resources));
        int bottom = Math.round(Utils.convertDpToPixel(10, resources));
        int right = Math.round(Utils.convertDpToPixel(10, resources));
        int top = Math.round(Utils.convertDpToPixel(10, resources));
        int bottomText = Math.round(Utils.convertDpToPixel(30, resources));
        int bottomText1 = Math.round(Utils.convertDpToPixel(15, resources));

        int pWidth = parentWidth - right - origin;
        int pHeight = parentHeight - bottomText - top;

        canvas.drawLine(
               origin, parentHeight - bottomText,
               parentWidth - right, parentHeight - bottomText,
                mTextPaint);

        canvas.drawLine(
                origin,
                top,
                origin,
                parentHeight - bottomText,
                mTextPaint);

        //*** EN X
        fSize = 0.6f*fSize;
        mTextPaint.setTextSize(fSize);


        // ----
        if (sFormatFecha == "d") {
            // 25 positions mapping hour h to origin + h*pWidth/24, so hour 12 falls mid-plot; hour
            // 0 draws no gridline because the y axis is there.
            for (int iRay = 0; iRay <= 24; iRay++) {
                int iCsX = origin;
                Point p = LineDataPointsView.calculatePoint(iRay, 1, 24, 1, iCsX, 1, pWidth, 1);

                if (iRay != 0) {
                    canvas.drawLine(
                            p.x, parentHeight - bottomText,
                            p.x, parentHeight - bottomText + 5,
                            mTextPaint);
                    canvas.drawLine(
                            p.x, parentHeight - bottomText,
                            p.x, top,
                            mTextPaint);
                }

                int iOffset = Math.round(Utils.convertDpToPixel(2, resources));
                // Two-digit labels shift further left so they sit roughly centred on the tick.
                if (iRay>=10){
                    iOffset = Math.round(Utils.convertDpToPixel(4, resources));
                }
                canvas.drawText(Integer.valueOf(iRay).toString(), p.x - iOffset, parentHeight - bottomText + bottomText1, mTextPaint);
            }
        }
        else if (sFormatFecha == "m" || sFormatFecha == "y") {
            int iCsX = origin;
            // Integer column width, for example 600 px over 30 points gives 20; the guard avoids
            // dividing by zero when the list is empty.
            int iColumn = MaxPoints > 0 ? pWidth / MaxPoints : 0;

            for (int iRay = 0; iRay < MaxPoints; iRay++) {
                Point p = LineDataPointsView.calculatePoint(iRay, 1, MaxPoints, 1, iCsX, 1, pWidth, 1);
                int iOffset = Math.round(Utils.convertDpToPixel(2.5f, resources));
                if (iRay>=9){
                    iOffset = Math.round(Utils.convertDpToPixel(5, resources));
                }
                // Labels count from 1 and sit mid-column, while ticks mark column left edges; the
                // extra tick after the loop closes the last column at the right end.
                canvas.drawText(Integer.valueOf(iRay + 1).toString(), p.x + iColumn / 2 - iOffset, parentHeight - bottomText + bottomText1, mTextPaint);
                canvas.drawLine(p.x, parentHeight - bottomText + 5, p.x, parentHeight - bottomText + bottomText1, mTextPaint);
            }
            if (MaxPoints > 0 ) {
                Point p = LineDataPointsView.calculatePoint(MaxPoints, 1, MaxPoints, 1, iCsX, 1, pWidth, 1);

                canvas.drawLine(p.x, parentHeight - bottomText + 5, p.x, parentHeight - bottomText + bottomText1, mTextPaint);
            }

        }

        fSize = 10;
        fSize = Utils.convertDpToPixel(fSize, resources);
        mTextPaint.setTextSize(fSize);

        // Fixed axis maximum for one product variant
        if ("vendorhome".contains("partnerco")) {
            MaxValue = 8333.0f;
        }

        // Six labels from 0 to MaxValue in equal steps, for example 0, 600 to 3000 for 3000; each
        // label's y is the baseline minus fY*pHeight/MaxValue, so the top one lands on the top
        // margin.
        float finc = MaxValue / 5;

        for (int i = 0; i <= 5; i++) {
            float fY = finc * i;
            Point p = LineDataPointsView.calculatePoint(1, fY, 1, MaxValue, 1, parentHeight - bottomText, 1, pHeight);
            if (i > 0) {
                canvas.drawLine(origin, p.y, origin - 5, p.y, mTextPaint);
                canvas.drawLine(origin, p.y, parentWidth - right, p.y, mTextPaint);
            }
            String texto = null;
            if(sFormatFecha != "d") {
                // Month and year values can be fractional, so values that are not multiples of 10
                // keep one decimal, for example 0.56 prints as 0.6; day labels are always whole.
                if (fY % 10f == 0){
                    texto = String.format("%.0f", fY);
                }
                else{
                    texto = String.format("%.1f", fY);
                }
            }
            else{
                texto = String.format("%.0f", fY);
            }
            // Cost mode appends the user's currency; otherwise the unit text comes from FragEnergy
            // with the day flag.
            if (type == "e" ){
                texto += " " + SingletonMirubee.getInstance().getUserCurrency();
            }
            else {

                texto += FragEnergy.UnidadesPotencia(sFormatFecha == "d" ? true:false, true);
            }
            // Labels start at the small left margin and drop 4 px to line up with their gridline.
            canvas.drawText(texto, bottom, p.y + 4, mTextPaint);

        }

        canvas.save();

    }

    /**
     * The bar spans from 5 px inside the column's left edge up to the value and down to yOrigin;
     * with no column width it falls back to a fixed 15 px bar.
     */
    private static void drawBar(float x, float y, int xMax, float yMax ,Paint paint, Canvas canvas, int xOrigin, int yOrigin, int width, int height, int columnWidth) {
        Point p = LineDataPointsView.calculatePoint(x, y, xMax, yMax, xOrigin, yOrigin, width, height);
        if (columnWidth>0) {
            canvas.drawRect(p.x + 5, p.y, p.x + columnWidth-5, yOrigin, paint);
        }
        else
        {
            canvas.drawRect(p.x + 5, p.y, p.x + 20, yOrigin, paint);
        }
    }
    /**
     * x scales by width/xMax from xOrigin and y is subtracted from yOrigin so larger values go up;
     * for example x 6 of 24 over 480 px from origin 100 gives 220.
     */
    private static Point calculatePoint(float x, float y, int xMax, float yMax ,  int xOrigin, int yOrigin, int width, int height) {
        Point p = new Point( xOrigin + (int)(x * width / xMax), (yOrigin - (int)(y * height / (yMax))));
        return p;
    }
    /**
     * Draws the mapped point and a line from it to the canvas corner at 0,0.
     */
    private void drawPoint(float x, float y, int xMax, float yMax ,  Paint paint, Canvas canvas, int xOrigin, int yOrigin, int width, int height)
    {
        Point p = LineDataPointsView.calculatePoint(x, y, xMax , yMax, xOrigin, yOrigin, width, height);
        canvas.drawPoint(p.x, p.y, paint);
        canvas.drawLine(p.x, p.y, 0, 0, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Spec sizes are kept whatever the measure mode and are what onDraw lays out against.
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(parentWidth,parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A null list keeps the previous list and column count, while MaxValue, type and period are
     * always replaced; no redraw is requested here.
     */
    public void setParameters(String type, String sFormatFecha, List<LineDataPoints.PointFloatFloat> list_points, Float MaxValue, String lineColor) {
        this.type = type;
        this.sFormatFecha = sFormatFecha;
        if (list_points != null) {
            this.list_points = list_points;
            this.MaxPoints = this.list_points.size();
        }
        this.MaxValue = MaxValue;
        this.lineColor = lineColor;

    }


    /**
     * Gets the example drawable attribute value.
     *
     * @return The example drawable attribute value.
     */
    public Drawable getExampleDrawable() {
        return mExampleDrawable;
    }

    /**
     * Sets the view's example drawable attribute value.
     *
     * @param exampleDrawable The example drawable attribute value to use.
     */
    public void setExampleDrawable(Drawable exampleDrawable) {
        mExampleDrawable = exampleDrawable;
    }

}
