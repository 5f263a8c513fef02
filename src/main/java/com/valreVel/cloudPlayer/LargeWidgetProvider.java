/*
 * Home screen widget that only supplies the large default layout to BaseWidgetProvider.
 */
package com.valreVel.cloudPlayer;

import androidx.annotation.LayoutRes;

import unnamed.BaseWidgetProvider;

public class LargeWidgetProvider extends BaseWidgetProvider {
    @LayoutRes
    @Override
    public int getLayoutId() {
        return R.layout.widget_large_default;
    }
}
