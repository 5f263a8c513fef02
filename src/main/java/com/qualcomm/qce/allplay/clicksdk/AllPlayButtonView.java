/*
 * Image button that shows the player connection state and opens a device picker dialog when
 * clicked. While attached, each instance is registered in a shared static list and with the
 * controller, and it leaves the list on detach. Checked-state and animation changes are posted to
 * the view's queue, so they run on the UI thread in the order they were called. Subclasses change
 * the look by overriding the show methods.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.Vector;

import unnamed.AllPlayController;
import unnamed.AllPlayDeviceDialog;
import unnamed.R2;

public class AllPlayButtonView extends ImageButton implements View.OnClickListener {

    private Context context;
    private AllPlayDeviceDialog dialog;
    protected int state;
    /**
     * Shared by all buttons; being a Vector, its adds and removes are synchronized.
     * getAllPlayButtonViews returns this same list, not a copy.
     */
    static Vector<AllPlayButtonView> instances=new Vector<AllPlayButtonView>();

    public AllPlayButtonView(Context context) {
        super(context);
        setupContext(context);
        state=0;
        updateImage();
    }

    public AllPlayButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContext(context);
        state=0;
        updateImage();
    }

    private void setupContext(Context context) {
        this.context = context;
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is built on the activity, not on the toolbar's dark theme overlay around it,
        // so its texts read on its background. It is kept so that detaching can dismiss it.
        Context owner = context;
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        // The dialog reference is replaced on each click, so only the latest dialog is dismissed
        // on detach.
        dialog = AllPlayDeviceDialog.getInstance(owner);
        dialog.scheduleShow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        instances.add(this);
        AllPlayController.getInstance().attachButton(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        instances.remove(this);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on every drawable state change, such as pressed or focused, so the shown image
        // follows it.
        invalidate();
    }

    public static Vector<AllPlayButtonView> getAllPlayButtonViews() {
        return instances;
    }

    /**
     * Can be called from any thread; the change itself runs later on the UI thread.
     */
    public void setCheckedState(final boolean checked) {
        this.post(new Runnable() {
            public void run() {

                applyCheckedState(checked);
            }
        });
    }

    public void startAnimation() {
        this.post(new Runnable() {
            public void run() {
                Drawable bg=getBackground();
                // If a background animation is already running, nothing changes, so repeated calls
                // do not restart it.
                if (bg != null && bg instanceof AnimationDrawable) {
                    AnimationDrawable anim = (AnimationDrawable) bg;
                    if (anim != null && anim.isRunning()) return;
                }
                // The foreground image is cleared so that only the animated background shows while
                // it runs.
                setImageResource(0);
                showBackgroundAnimation();
                Drawable bg2=getBackground();
                if (bg2 != null && bg2 instanceof AnimationDrawable) {
                    AnimationDrawable anim2 = (AnimationDrawable) bg2;
                    if (anim2 != null) anim2.start();
                }
            }
        });
    }

    public void stopAnimation() {
        this.post(new Runnable() {
            public void run() {
                Drawable bg=getBackground();
                if (bg != null && bg instanceof AnimationDrawable) {
                    AnimationDrawable anim = (AnimationDrawable) bg;
                    // The background is removed only if the animation was running; updateImage
                    // then restores the image for the current connection state in every case.
                    if (anim != null && anim.isRunning()) {
                        anim.stop();
                        setBackgroundResource(0);
                    }
                }
                updateImage();
            }
        });
    }

    private void applyCheckedState(boolean checked) {
        if (checked) {
            // The checked image is shown only when no background is set; unchecking calls
            // stopAnimation, which posts a further update.
            if (getBackground() == null) {
                showCheckedImage();
            }
        } else {
            stopAnimation();
        }
    }

    /**
     * A connected controller gives the checked image; otherwise the subclass's normal image is
     * shown.
     */
    protected void updateImage() {
        if (AllPlayController.getInstance().isConnected()) {
            showCheckedImage();
        } else {
            showNormalImage();
        }
    }

    protected void showCheckedImage() {
        setImageResource(R2.Drawable2.btn_allplay_checked);
    }

    protected void showNormalImage() {
        setImageResource(R2.Drawable2.btn_allplay_normal_white);
    }

    protected void showBackgroundAnimation() {
        setBackgroundResource(R2.Drawable2.allplay_button_anim);
    }
}
