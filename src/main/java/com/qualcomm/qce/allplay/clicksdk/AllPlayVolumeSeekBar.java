/*
 * SeekBar whose touch input can be switched off. While touch is disabled, every touch event is
 * consumed and ignored, so the user cannot drag the bar. Code can still change the progress
 * because setProgress is untouched.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class AllPlayVolumeSeekBar extends SeekBar {
    public interface TouchStateListener {
        public void onTouchStateChanged(boolean touchEnabled);
    }
    private boolean touchEnabled=true;

    public AllPlayVolumeSeekBar(Context context) {
        super(context);
    }

    public AllPlayVolumeSeekBar(Context context , AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AllPlayVolumeSeekBar(Context context , AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled=enabled;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            return super.onTouchEvent(event);
        }
        else {
            // Returning true consumes the event, so it is not passed on to the bar's parent.
            return true;
        }
    }
}
