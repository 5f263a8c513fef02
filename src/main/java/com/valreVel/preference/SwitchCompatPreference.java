/*
 * A CheckBoxPreference whose widget layout is replaced with a fixed resource after construction.
 * The shorter constructors delegate to the three-argument one, so every constructor path ends in
 * applyWidgetLayout.
 */
package com.valreVel.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class SwitchCompatPreference extends CheckBoxPreference
{
    public SwitchCompatPreference(Context context)
    {
        this(context, null);
    }

    public SwitchCompatPreference(Context context, AttributeSet attrs)
    {
        // The platform checkbox preference style is the default, so unstyled attributes resolve as
        // for a plain CheckBoxPreference.
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

    public SwitchCompatPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Called after super so the layout overrides any widget layout the style set.
        applyWidgetLayout();
    }
    
    /**
     * The four-argument super constructor exists only from Lollipop onward.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwitchCompatPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyWidgetLayout();
    }
    
    private void applyWidgetLayout()
    {
        // switch-style widget layout resource
        setWidgetLayoutResource(2131493043);
    }
}
