/*
 * Animation that lowers RealTimeLineView.scroll by toSumSc pixels from the value captured by
 * initialize, invalidating the view on each frame.
 */
package com.valrolia.mirubee;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ScrollAnimation extends Animation{
	private int sumSc = 0;
    private int toSumSc = 48;
    private RealTimeLineView rtlv = null;

    public ScrollAnimation (RealTimeLineView rtlv) {
        this.rtlv = rtlv;
    }
   
    public void setToSumSc(int toSumSc) {
        this.toSumSc = toSumSc;
    }

    public void initialize() {
        sumSc = rtlv.scroll;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // At interpolatedTime 1, with sumSc -104 and toSumSc 104, scroll ends at -208.
        rtlv.scroll = this.sumSc - (int)(this.toSumSc * interpolatedTime);
        rtlv.invalidate();
    }
}
