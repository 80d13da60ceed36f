package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the material-preference library's SwitchPreference (the library is not served here):
 * hands on to the framework's android.preference.SwitchPreference.
 */
public class SwitchPreference extends android.preference.SwitchPreference {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
