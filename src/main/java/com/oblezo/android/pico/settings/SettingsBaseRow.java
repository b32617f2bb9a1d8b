package com.oblezo.android.pico.settings;

import android.view.View;

/**
 * A row of the settings list: its layout, and how it fills a view of that layout.
 */
public abstract class SettingsBaseRow
{
  private final int layoutId;

  public SettingsBaseRow(int layoutId)
  {
    this.layoutId = layoutId;
  }

  public int getLayoutId()
  {
    return layoutId;
  }

  public abstract void setRow(View convertView);
}
