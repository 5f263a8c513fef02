/*
 * Action bar variant of AllPlayButtonView that changes only what is drawn for the checked, normal
 * and animated states.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import com.qualcomm.qce.allplay.clicksdk.AllPlayButtonView;

/**
 * Extended view of AllPlayButtonView
 * 
 */
public class AllPlayActionBarButton extends AllPlayButtonView {

    public AllPlayActionBarButton(Context context) {
        super(context);
    }

    /**
     * This two-argument constructor lets the button be inflated from an XML layout with its
     * attributes.
     */
    public AllPlayActionBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Shows the checked image
    @Override
    public void showCheckedImage() {
        this.setImageResource(R2.Drawable2.btn_allplay_actionbar_checked);
    }

    // Shows the normal image
    @Override
    public void showNormalImage() {
        this.setImageResource(R2.Drawable2.btn_allplay_actionbar_normal_gray);
    }

    // Shows the background animation
    @Override
    public void showBackgroundAnimation() {
        // Sets the background rather than the image, so the animation plays behind whichever
        // checked or normal image is showing.
        this.setBackgroundResource(R2.Drawable2.allplay_actionbar_button_anim);
    }
}
