package com.oblezo.android.pico.ui;

/**
 * The item of an IACPopupMenu that was clicked: its id and title.
 */
public class ACMenuItem {

    private final int id;

    private final String title;

    public ACMenuItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getItemId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
