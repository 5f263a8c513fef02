/*
 * Positions a FloatingActionButton inside a CoordinatorLayout and hides or shows it as an anchored
 * AppBarLayout or bottom sheet moves. Each layout pass goes through layoutChildWithDependents,
 * which settles visibility from the dependencies first. The parent then lays the button out, and
 * the button is shifted outward by its shadow padding where it touches an edge. Dependency changes
 * go through updateVisibilityForDependent. The rect given to the parent for dodging is the
 * button's bounds shrunk by that same shadow padding.
 */
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

import com.google.android.material.internal.DescendantOffsetUtils;
import com.google.android.material.R;
import androidx.core.view.ViewCompat;

public class DTFloatingActionButtonBehavior extends CoordinatorLayout.Behavior {
    /**
     * Defaults to true in both constructors; the attribute constructor reads it from the first
     * entry of the behavior styleable and falls back to true.
     */
    private boolean autoHideEnabled;
    /**
     * Handed to each hide and show call this behavior makes.
     */
    private FloatingActionButton.OnVisibilityChangedListener visibilityListener;
    /**
     * Created on the first app bar check and reused afterwards, so repeated layout passes do not
     * allocate; its contents are overwritten on each use.
     */
    private Rect tempRect;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The cast assumes the behavior is attached only to a FloatingActionButton; any other view
        // throws ClassCastException here and in the two overrides below.
        return layoutChildWithDependents(parent, (FloatingActionButton) child, layoutDirection);
    }

    @Override
    public boolean getInsetDodgeRect(CoordinatorLayout parent, View child, Rect rect) {
        return getFabInsetRect(parent, (FloatingActionButton) child, rect);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateVisibilityForDependent(parent, (FloatingActionButton) child, dependency);
    }

    public DTFloatingActionButtonBehavior() {
        this.autoHideEnabled = true;
    }

    public DTFloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The array is recycled right after the single read, as a TypedArray must be once its
        // values have been taken.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton_Behavior_Layout);
        this.autoHideEnabled = a.getBoolean(0, true);
        a.recycle();
    }

    @Override
    public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams lp) {
        // lp.dodgeInsetEdges is set only while it is still 0, so a value given in the layout is kept.
        if (lp.dodgeInsetEdges == 0) {
            lp.dodgeInsetEdges = 80;
        }
    }

    /**
     * Returns false on every branch, telling the parent this call changed no size or position,
     * only visibility; app bars are checked before bottom sheets.
     */
    public boolean updateVisibilityForDependent(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            updateFabForAppBar(parent, (AppBarLayout) dependency, child);
            return false;
        } else if (!isBottomSheetDependent(dependency)) {
            return false;
        } else {
            updateFabForBottomSheet(dependency, child);
            return false;
        }
    }

    /**
     * True only for CoordinatorLayout params whose getBehavior() result is a BottomSheetBehavior. Any other
     * params type gives false.
     */
    private static boolean isBottomSheetDependent(View dependency) {
        ViewGroup.LayoutParams lp = dependency.getLayoutParams();
        if (!(lp instanceof CoordinatorLayout.LayoutParams)) {
            return false;
        }
        return ((CoordinatorLayout.LayoutParams) lp).getBehavior() instanceof BottomSheetBehavior;
    }

    /**
     * All three must hold: auto-hide is on, lp.getAnchorId() equals the dependency's id, and the user-set
     * visibility is 0.
     */
    private boolean shouldUpdateFabVisibility(View dependency, FloatingActionButton child) {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        return this.autoHideEnabled && lp.getAnchorId() == dependency.getId() && child.getUserSetVisibility() == 0;
    }

    /**
     * Returns true only when it actually called hide or show, which layoutChildWithDependents uses
     * to stop scanning the remaining dependencies.
     */
    private boolean updateFabForAppBar(CoordinatorLayout parent, AppBarLayout appBarLayout, FloatingActionButton child) {
        if (!shouldUpdateFabVisibility(appBarLayout, child)) {
            return false;
        }
        if (this.tempRect == null) {
            this.tempRect = new Rect();
        }
        Rect rect = this.tempRect;
        // Fills rect with the app bar's bounds in the parent's coordinate space, so any offset of
        // the app bar is included.
        DescendantOffsetUtils.getDescendantRect(parent, appBarLayout, rect);
        // The app bar's bottom edge is checked against the app bar's minimum height. For example,
        // bottom 200 is compared as 200, whatever the button's own translation.
        if (rect.bottom <= appBarLayout.getMinimumHeightForVisibleOverlappingContent()) {
            child.hide(this.visibilityListener, false);
            return true;
        }
        child.show(this.visibilityListener, false);
        return true;
    }

    private boolean updateFabForBottomSheet(View bottomSheet, FloatingActionButton child) {
        if (!shouldUpdateFabVisibility(bottomSheet, child)) {
            return false;
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // Hides once the sheet's top is above half the button's height plus its top margin; height
        // 56 and topMargin 16 give 28 + 16 = 44, so a top of 40 hides and a top of 44 shows.
        if (bottomSheet.getTop() < (child.getHeight() / 2) + lp.topMargin) {
            child.hide(this.visibilityListener, false);
            return true;
        }
        child.show(this.visibilityListener, false);
        return true;
    }

    public boolean layoutChildWithDependents(CoordinatorLayout parent, FloatingActionButton child, int layoutDirection) {
        // Dependencies are scanned in the parent's order, and the scan stops at the first one
        // whose check called hide or show, so later ones are not consulted in that pass.
        List<View> dependencies = parent.getDependencies(child);
        int i = 0;
        int count = dependencies.size();
        while (true) {
            if (i >= count) {
                break;
            }
            View dependency = dependencies.get(i);
            // For a view that is not an AppBarLayout, the && skips updateFabForBottomSheet unless
            // the view has a BottomSheetBehavior.
            if (dependency instanceof AppBarLayout ? updateFabForAppBar(parent, (AppBarLayout) dependency, child) : isBottomSheetDependent(dependency) && updateFabForBottomSheet(dependency, child)) {
                break;
            } else {
                i++;
            }
        }
        // Visibility is settled before the parent's layout, and the edge offset comes after it
        // because it reads the laid-out left, top, right and bottom.
        parent.onLayoutChild(child, layoutDirection);
        offsetFabToEdge(parent, child);
        // Returning true tells the parent that this behavior has laid out the child.
        return true;
    }

    public boolean getFabInsetRect(CoordinatorLayout parent, FloatingActionButton child, Rect rect) {
        Rect shadowPadding = child.shadowPadding;
        // Bounds 0,0,100,100 with a padding of 4 on each side give 4,4,96,96.
        rect.set(child.getLeft() + shadowPadding.left, child.getTop() + shadowPadding.top, child.getRight() - shadowPadding.right, child.getBottom() - shadowPadding.bottom);
        return true;
    }

    private void offsetFabToEdge(CoordinatorLayout parent, FloatingActionButton fab) {
        Rect shadowPadding = fab.shadowPadding;
        // Runs only when the shadow padding has a positive center on both axes. Right is checked
        // before left and bottom before top; for example, parent width 1080, rightMargin 16 and
        // right 1064 meet 1064 >= 1064, so the button moves right by the right padding.
        if (shadowPadding != null && shadowPadding.centerX() > 0 && shadowPadding.centerY() > 0) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            int offsetX = 0;
            int offsetY = 0;
            if (fab.getRight() >= parent.getWidth() - lp.rightMargin) {
                offsetX = shadowPadding.right;
            } else if (fab.getLeft() <= lp.leftMargin) {
                offsetX = -shadowPadding.left;
            }
            if (fab.getBottom() >= parent.getHeight() - lp.bottomMargin) {
                offsetY = shadowPadding.bottom;
            } else if (fab.getTop() <= lp.topMargin) {
                offsetY = -shadowPadding.top;
            }
            if (offsetY != 0) {
                ViewCompat.offsetTopAndBottom(fab, offsetY);
            }
            if (offsetX != 0) {
                ViewCompat.offsetLeftAndRight(fab, offsetX);
            }
        }
    }
}
