/*
 * Scanner overlay that dims everything outside the camera framing rectangle and, inside it, draws
 * either a captured result bitmap or a live viewfinder. The live viewfinder is a border, a
 * horizontal laser line whose alpha pulses, and dots for candidate points fed in through
 * addPossibleResultPoint. While live, each draw schedules the next one for the frame area 80 ms
 * later, so the animation runs until drawResultBitmap sets a bitmap. drawViewfinder clears the
 * bitmap and restarts it. The candidate-point list is shared between the caller of
 * addPossibleResultPoint and onDraw, and both lock on the list object.
 */
package com.valrolia.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import jim.h.common.android.zxinglib.camera.CameraManager;

public final class CustomViewfinderView extends View {

    /**
     * Alpha steps for the laser line: onDraw uses one per frame and wraps, so with an 80 ms delay
     * the eight steps give a pulse of about 640 ms.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private static final long ANIMATION_DELAY = 80L;
    private static final int CURRENT_POINT_OPACITY = 0xA0;
    private static final int MAX_RESULT_POINTS = 20;

    /**
     * Colours are ARGB; the mask and the result background differ only in alpha, and the result
     * one makes the area outside the frame darker once a bitmap is shown.
     */
    private final int maskColor = 0x60000000;
    private final int resultColor = 0xB0000000;
    private final int frameColor = 0xFF000000;
    private final int laserColor = 0xFFff0000;
    private final int resultPointColor = 0xc0ffff00;
    private int scannerAlpha = 0;
    
    private final Paint paint = new Paint();
    private Bitmap resultBitmap;
    
    /**
     * Points gathered since the last draw; onDraw swaps in a fresh list and keeps the old one as
     * lastPossibleResultPoints, so each batch is drawn large once and then small once.
     */
    private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>(5);
    private List<ResultPoint> lastPossibleResultPoints = null;

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
	public void onDraw(Canvas canvas) {
        if ( CameraManager.get() == null)
        {
            return; // not ready yet, early draw before done configuring
        }

        // Without a framing rectangle nothing is drawn and no redraw is scheduled, so the
        // animation resumes only after some later invalidate.
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            return;
        }
        
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands cover the area outside the frame: above, left, right and below. The +1
        // offsets treat frame.right and frame.bottom as inside the frame.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
            
        } else {

 
            paint.setColor(frameColor);
            canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
            canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
            canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
            canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);
            
 
            paint.setColor(laserColor);
            paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
            // For example, index 7 becomes (7 + 1) % 8 = 0 and the pulse starts over.
            scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
            int middle = frame.height() / 2 + frame.top;
            canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

         
            Rect previewFrame = CameraManager.get().getFramingRectInPreview();
            // Points come in preview coordinates and are scaled into the frame; for example, a
            // 600-pixel-wide frame over a 300-pixel preview gives scaleX 2, so x = 50 lands at
            // frame.left + 100.
            float scaleX = frame.width() / (float) previewFrame.width();
            float scaleY = frame.height() / (float) previewFrame.height();


            List<ResultPoint> currentPossible = possibleResultPoints;
            List<ResultPoint> currentLast = lastPossibleResultPoints;
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                // The list is replaced before drawing, so points added during this draw go into
                // the new list and are shown on the next frame.
                possibleResultPoints = new ArrayList<ResultPoint>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(CURRENT_POINT_OPACITY);
                paint.setColor(resultPointColor);
                synchronized (currentPossible) {
                    for (ResultPoint point : currentPossible) {
                        canvas.drawCircle(frame.left + (int) (point.getX() * scaleX),
                        				frame.top + (int) (point.getY() * scaleY),
                                6.0f, paint);
                    }
                }
            }
            if (currentLast != null) {
                paint.setAlpha(CURRENT_POINT_OPACITY / 2);
                paint.setColor(resultPointColor);
                synchronized (currentLast) {
                    for (ResultPoint point : currentLast) {
                        canvas.drawCircle(frame.left + (int) (point.getX() * scaleX),
                        				frame.top + (int) (point.getY() * scaleY),
                                3.0f, paint);
                    }
                }
            }

           
            // Only the frame region is invalidated, and only on the live branch, which is why
            // showing a result bitmap stops the animation.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
        }
    }


    public void drawViewfinder() {
        // invalidate() has to be called on the UI thread, so this method and drawResultBitmap
        // belong there too.
        resultBitmap = null;
        invalidate();
    }

  
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

 
    public void addPossibleResultPoint(ResultPoint point) {
        List<ResultPoint> points = possibleResultPoints;
        synchronized (points) {
            points.add(point);
            int size = points.size();
            // With MAX_RESULT_POINTS at 20, adding the 21st point clears the first 11 and keeps
            // the 10 newest.
            if (size > MAX_RESULT_POINTS) {
                // trim it
                points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
            }
        }
    }
}
