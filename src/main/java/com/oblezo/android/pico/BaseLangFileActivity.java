package com.oblezo.android.pico;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.oblezo.android.pico.resource.LayoutManager;

/**
 * Base of the chat screens: applies the server's language file (LayoutManager) to the layouts and menus it shows,
 * keeps the options menu so that a screen can rebuild it (clearMenu, inflateMenu, addToMenu, getMenuItem), sets a
 * custom action bar view and its icon, and, when set, starts an intent on the action bar's home button.
 */
public class BaseLangFileActivity extends BaseToolbarActivity {

    private Menu menu;

    private Intent intentClass;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        LayoutManager.layoutParser(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), layoutResID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (intentClass != null) {
                startActivity(intentClass);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** @return true while the screen has no options menu yet */
    public boolean noMenu() {
        return menu == null;
    }

    public void clearMenu() {
        if (menu != null) {
            menu.clear();
        }
    }

    /** Adds the menu resource's items; into an empty menu, with the language file's titles. */
    public void inflateMenu(int menuRes) {
        if (menu != null) {
            boolean empty = menu.size() == 0;
            getMenuInflater().inflate(menuRes, menu);
            if (empty) {
                LayoutManager.menuParser(menu, menuRes);
            }
        }
    }

    public MenuItem getMenuItem(int id) {
        return menu != null ? menu.findItem(id) : null;
    }

    public void addToMenu(int id, int titleRes, int iconRes) {
        if (menu != null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes).setIcon(iconRes);
        }
    }

    /**
     * Shows a layout in the action bar.
     *
     * @param displayOptions ActionBar.DISPLAY_* flags
     * @param showCustom     whether the custom view is shown
     * @return the inflated view
     */
    public View setActionBarCustomLayout(int layoutRes, int displayOptions, boolean showCustom) {
        View view = LayoutManager.inflateAndParse(layoutRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(view);
            actionBar.setDisplayOptions(displayOptions | (showCustom ? ActionBar.DISPLAY_SHOW_CUSTOM : 0));
        }
        return view;
    }

    public void setActionBarIcon(int drawableRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(drawableRes);
        }
    }

    public void setActionBarIcon(byte[] photo) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(photo, 0, photo.length)));
        }
    }

    public void setActionBarIconGone() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    /** The intent started when the action bar's home button is pressed. */
    public void setIntentClass(Intent intent) {
        this.intentClass = intent;
    }
}
