package com.oblezo.android.pico.ui;

public interface ACOnMenuClickListener {

    /**
     * @return true if the click was consumed
     */
    boolean onMenuItemClick(ACMenuItem item);
}
