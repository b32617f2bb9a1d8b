/*
 * Binds a settings list row that shows a title, an optional subtitle and a clickable area, with
 * text colors that depend on whether the row is active. The constructors fix the content, and
 * setRow writes all of it onto a view that may be recycled from another row. For that reason each
 * branch sets both a value and its opposite.
 */
package com.oblezo.android.pico.settings;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

public class SettingsPopupRow extends SettingsBaseRow
{
  /**
   * Picks the active or nonactive color pair in setRow, and decides in the constructor whether the
   * listener is kept at all.
   */
  private boolean active;
  private String subtitle;
  private String title;

  private SettingsButtonListener buttonListener;
  public interface SettingsButtonListener
  {
    public void onClick(SettingsPopupRow row);
  }

  /**
   * Passes an empty subtitle, not null, so the subtitle view stays visible with no text instead of
   * being hidden.
   */
  public SettingsPopupRow(String title, boolean active, SettingsButtonListener listener)
  {
    this(title, "" ,active, listener);
  }

  public SettingsPopupRow(String title, String subtitle, boolean active, SettingsButtonListener listener)
  {
    super(R.layout.settings_popup_row);
    this.title = title;
    this.subtitle = subtitle;
    this.active = active;
    // An inactive row drops its listener, so setRow clears the click handler and taps on the row
    // do nothing.
    if (active)
      buttonListener = listener;
  }

  @Override
  public void setRow(View convertView)
  {
    TextView popupTitle = (TextView) convertView.findViewById(R.id.settings_popup_title);
    TextView popupSubtitle = (TextView) convertView.findViewById(R.id.settings_popup_subtitle);

    if (active)
    {
      // Each color resource is read as a string and parsed into a color int before it is applied.
      popupTitle.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_main_text_color)));
      popupSubtitle.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_subtext_color)));
    }
    else 
    {
      popupTitle.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_main_text_color_nonactive)));
      popupSubtitle.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_subtext_color_nonactive)));
    }

    LinearLayout buttonLayout = (LinearLayout) convertView.findViewById(R.id.settings_button_layout2);

    if (buttonListener != null)
    {
      buttonLayout.setOnClickListener(new View.OnClickListener()
                                        {
                                          @Override
                                          public void onClick(View v)
                                          {
                                            buttonListener.onClick(SettingsPopupRow.this);
                                          }
                                        });
    }
    else
    {
      buttonLayout.setOnClickListener(null);
    }

    if (title != null)
    {
      popupTitle.setText(title);
    }
    else
    {
      popupTitle.setText("");
    }

    // Only a null subtitle collapses the view with GONE; the text is also cleared so a recycled
    // view shows nothing stale.
    if (subtitle != null)
    {
      popupSubtitle.setText(subtitle);
      popupSubtitle.setVisibility(View.VISIBLE);
    }
    else
    {
      popupSubtitle.setText("");
      popupSubtitle.setVisibility(View.GONE);
    }
  }
}
