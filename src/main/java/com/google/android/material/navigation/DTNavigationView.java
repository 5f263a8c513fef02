/*
 * Extends NavigationView so that a tap on a non-checkable menu item runs that item's action
 * directly through the menu, bypassing the presenter's own click listener. During construction,
 * hookMenuPresenter uses reflection to read the presenter, its menu and its click listener into
 * fields. It then puts interceptingClickListener in the listener's place. Checkable items, and
 * views with no item data, are still forwarded to the saved listener. Exceptions during state
 * restore are logged instead of thrown.
 */
package com.google.android.material.navigation;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.android.material.internal.NavigationMenuItemView;

import java.lang.reflect.Field;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import com.google.android.material.internal.NavigationMenuPresenter;

public class DTNavigationView extends NavigationView {

    /**
     * Filled by hookMenuPresenter; each stays null if reflection fails before reaching it.
     */
    private MenuBuilder itemClickHandler=null;
    private NavigationMenuPresenter menuPresenter=null;
    private OnClickListener originalClickListener=null;

    // Non-checkable items are performed directly; the rest go to the original listener
    private final OnClickListener interceptingClickListener=new OnClickListener() {
        public void onClick(View v) {
            // The cast assumes that only menu item views are wired to this listener.
            MenuItemImpl item=((NavigationMenuItemView)v).getItemData();
            if (item==null || item.isCheckable()) originalClickListener.onClick(v);
            else
                itemClickHandler.performItemAction(item,menuPresenter,0);
        }
    };

    public DTNavigationView(Context context) {
        this(context, null);
    }

    public DTNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Placed after super, since the reflective reads need the superclass fields as its
        // constructor left them.
        hookMenuPresenter();
    }




    /**
     * Reads fields presenter, menu and onClickListener by name. Any failure is only logged, and the listener is left in
     * place if the failure comes before the final set.
     */
    private void hookMenuPresenter() {
        try {
            Field menuPresenterField=NavigationView.class.getDeclaredField("presenter");
            menuPresenterField.setAccessible(true);
            menuPresenter=(NavigationMenuPresenter)menuPresenterField.get(this);

            Field menuItemClickHandlerField=NavigationMenuPresenter.class.getDeclaredField("menu");
            menuItemClickHandlerField.setAccessible(true);
            itemClickHandler=(MenuBuilder)menuItemClickHandlerField.get(menuPresenter);

            Field clickListenerField=NavigationMenuPresenter.class.getDeclaredField("onClickListener");
            clickListenerField.setAccessible(true);
            originalClickListener=(OnClickListener)clickListenerField.get(menuPresenter);
            // The original listener is saved before it is replaced, because
            // interceptingClickListener forwards to it.
            clickListenerField.set(menuPresenter,interceptingClickListener);

        }
        catch (Exception e) {
            Log.e("DTNavigationView","reflect error",e);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        try {
            // An exception from the superclass restore is logged and dropped, so the view keeps
            // its current state.
            super.onRestoreInstanceState(state);
        }
        catch (Exception e) {
            Log.e("DTNavigationView","onRestoreInstanceState error",e);
        }
    }
}
