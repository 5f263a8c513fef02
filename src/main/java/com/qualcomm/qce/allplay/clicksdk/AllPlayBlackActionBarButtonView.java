/*
 * Action bar button whose only change is the black normal-state image; everything else comes from
 * AllPlayActionBarButton.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.AllPlayActionBarButton;
import unnamed.R2;

public class AllPlayBlackActionBarButtonView extends AllPlayActionBarButton {
    public AllPlayBlackActionBarButtonView(Context context) {
        super(context);
    }

    public AllPlayBlackActionBarButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showNormalImage() {
        setImageResource(R2.Drawable2.btn_allplay_actionbar_normal_black);
    }
}
