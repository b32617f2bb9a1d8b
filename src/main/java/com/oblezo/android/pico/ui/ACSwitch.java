/*
 * Adds nothing to the platform Switch; its two constructors serve creation from code and inflation
 * from layout XML with attributes.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of the settings rows.
 */
public class ACSwitch extends Switch {

    public ACSwitch(Context context) {
        super(context);
    }

    public ACSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
