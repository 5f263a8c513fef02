/*
 * AllPlayButtonView variant that shows the black image while not connected; the checked image and
 * the animation are inherited.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.R2;

public class AllPlayBlackButtonView extends AllPlayButtonView {
    public AllPlayBlackButtonView(Context context) {
        super(context);
    }

    public AllPlayBlackButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showNormalImage() {
        setImageResource(R2.Drawable2.btn_allplay_normal_black);
    }
}
