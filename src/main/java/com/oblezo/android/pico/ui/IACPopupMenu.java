package com.oblezo.android.pico.ui;

import android.content.Context;
import android.view.View;

/**
 * A popup menu of titled items anchored to a view; a click hands the item to an
 * ACOnMenuClickListener.
 */
public abstract class IACPopupMenu {

    protected IACPopupMenu() {
    }

    public static IACPopupMenu create(Context context, View anchor) {
        return new ACPopupMenuV11(context, anchor);
    }

    public abstract void setOnMenuItemClickListener(ACOnMenuClickListener onMenuItemClickListener);

    public abstract void show();

    public abstract void addMenu(int groupId, int itemId, int order, String title);
}
