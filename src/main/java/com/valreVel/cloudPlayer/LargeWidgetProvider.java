package com.valreVel.cloudPlayer;

import androidx.annotation.LayoutRes;

import unnamed.BaseWidgetProvider;

public class LargeWidgetProvider extends BaseWidgetProvider {
    @LayoutRes
    @Override
    public int getLayoutId() {
        // This reuses the small widget layout.
        return R.layout.small_widget_layout;
    }
}
