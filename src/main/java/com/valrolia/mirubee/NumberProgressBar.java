package com.valrolia.mirubee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Horizontal progress bar with its percentage written on the bar: the reached part in the reached
 * colour, then the text "NN%", then the unreached part in grey. Progress runs from 0 to 100. The
 * text takes the reached colour too. Sizes are fixed in dp and sp, and nothing is read from XML
 * attributes.
 */
public class NumberProgressBar extends View {

    private static final int MAX_PROGRESS = 100;

    private static final int DEFAULT_REACHED_COLOR = Color.rgb(66, 145, 241);
    private static final int DEFAULT_UNREACHED_COLOR = Color.rgb(204, 204, 204);
    private static final float DEFAULT_REACHED_BAR_HEIGHT_DP = 2f;
    private static final float DEFAULT_UNREACHED_BAR_HEIGHT_DP = 1f;
    private static final float DEFAULT_TEXT_SIZE_SP = 10f;
    private static final float DEFAULT_TEXT_OFFSET_DP = 3f;

    private int progress = 0;
    private int reachedBarColor = DEFAULT_REACHED_COLOR;

    private float reachedBarHeight;
    private float unreachedBarHeight;
    private float textOffset;

    private Paint reachedPaint;
    private Paint unreachedPaint;
    private Paint textPaint;

    private final RectF reachedRect = new RectF();
    private final RectF unreachedRect = new RectF();

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedBarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_REACHED_BAR_HEIGHT_DP, getResources().getDisplayMetrics());
        unreachedBarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_UNREACHED_BAR_HEIGHT_DP, getResources().getDisplayMetrics());
        textOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_TEXT_OFFSET_DP, getResources().getDisplayMetrics());
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_TEXT_SIZE_SP, getResources().getDisplayMetrics());

        reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        reachedPaint.setColor(reachedBarColor);

        unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unreachedPaint.setColor(DEFAULT_UNREACHED_COLOR);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(reachedBarColor);
        textPaint.setTextSize(textSize);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Must be called on the UI thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getReachedBarColor() {
        return reachedBarColor;
    }

    /**
     * Colours the reached part and the percentage text.
     */
    public void setReachedBarColor(int reachedBarColor) {
        this.reachedBarColor = reachedBarColor;
        reachedPaint.setColor(reachedBarColor);
        textPaint.setColor(reachedBarColor);
        invalidate();
    }

    /**
     * Width comes from the parent. Height wraps the text and the thicker bar unless the layout
     * fixes it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(textPaint.measureText("100%"));
        int width = resolveSize(Math.max(minWidth, getSuggestedMinimumWidth()), widthMeasureSpec);

        float textHeight = textPaint.descent() - textPaint.ascent();
        int contentHeight = (int) Math.ceil(Math.max(textHeight, Math.max(reachedBarHeight, unreachedBarHeight)));
        int minHeight = getPaddingTop() + getPaddingBottom() + contentHeight;
        int height = resolveSize(Math.max(minHeight, getSuggestedMinimumHeight()), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float available = right - left;
        if (available <= 0)
            return;

        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float centerY = getHeight() / 2f;

        // The text sits just after the reached part; at 100% it ends at the right edge.
        float barsWidth = Math.max(0f, available - textWidth - 2 * textOffset);
        float reachedWidth = barsWidth * progress / MAX_PROGRESS;
        float textStart = left + reachedWidth + (progress > 0 ? textOffset : 0f);

        if (reachedWidth > 0) {
            reachedRect.set(left, centerY - reachedBarHeight / 2f, left + reachedWidth, centerY + reachedBarHeight / 2f);
            canvas.drawRect(reachedRect, reachedPaint);
        }

        float textBaseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, textStart, textBaseline, textPaint);

        float unreachedStart = textStart + textWidth + textOffset;
        if (unreachedStart < right) {
            unreachedRect.set(unreachedStart, centerY - unreachedBarHeight / 2f, right, centerY + unreachedBarHeight / 2f);
            canvas.drawRect(unreachedRect, unreachedPaint);
        }
    }
}
