/*
 * Holds the data for a settings row built on the switch row layout, with a title, an optional
 * subtitle and color, an optional switch and an optional click handler, and writes it onto a list
 * view that may be reused. The constructors and the chained subtitle and acSwitch calls only store
 * values. setRow reads them all and sets each widget both ways, so a recycled view carries nothing
 * from its previous row.
 */
package com.oblezo.android.pico.settings;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ui.ACSwitch;

public class SettingsSwitchRow extends SettingsBaseRow
{
  private String title;
  /**
   * Styled title text with its buffer type; ignored when a plain title string is set.
   */
  private CharSequence sequence;
  private String subtitle;
  private boolean switchChecked;
  private boolean switchEnable;
  private SettingsButtonListener buttonListener;
  private SettingsSwitchListener switchListener;
  private TextView.BufferType buffer;

  /**
   * White acts as a marker for the default: setRow then uses the colors the layout gave the
   * subtitle.
   */
  private int subtitleColor = Color.WHITE;

  public interface SettingsButtonListener
  {
    public void onClick(SettingsSwitchRow row);
  }

  public interface SettingsSwitchListener
  {
    public void onChange(SettingsSwitchRow row, boolean isChecked);
  }

  /** Creates a new settings row without a click listener */
  public SettingsSwitchRow(int titleRes)
  {
    this(titleRes, null);
  }

  /** Creates a new settings row without a click listener */
  public SettingsSwitchRow(String title)
  {
    this(title, null);
  }

  public SettingsSwitchRow(int titleRes, SettingsButtonListener buttonListener)
  {
    // Looks up the string through AndroidAdapter's context right away; the row keeps only the
    // text.
    this(AndroidAdapter.getContext().getString(titleRes), buttonListener);
  }

  public SettingsSwitchRow(CharSequence sequence, final TextView.BufferType buffer, SettingsButtonListener buttonListener)
  {
    super(R.layout.settings_switch_row);
    this.sequence = sequence;
    this.buffer = buffer;
    this.buttonListener = buttonListener;
  }

  public SettingsSwitchRow(String title, SettingsButtonListener buttonListener)
  {
    super(R.layout.settings_switch_row);
    this.title = title;
    this.buttonListener = buttonListener;
  }

  public SettingsSwitchRow subtitle(String subtitle, int color)
  {
    this.subtitle = subtitle;
    this.subtitleColor = color;
    return this;
  }

  public SettingsSwitchRow subtitle(int r)
  {
    return subtitle(AndroidAdapter.getContext().getString(r), Color.WHITE);
  }

  public SettingsSwitchRow subtitle(String str)
  {
    return subtitle(str, Color.WHITE);
  }

  public SettingsSwitchRow acSwitch(boolean isChecked, SettingsSwitchListener listener)
  {
    // Same as passing true for isEnabled.
    return acSwitch(true, isChecked, listener);
  }

  /**
   * Stores the switch state and listener; setRow shows the switch only when the listener is
   * non-null.
   */
  public SettingsSwitchRow acSwitch(boolean isEnabled, boolean isChecked, SettingsSwitchListener listener)
  {
    this.switchChecked = isChecked;
    this.switchEnable = isEnabled;
    this.switchListener = listener;
    return this;
  }

  @Override
  public void setRow(View convertView)
  {
    TextView settingsTitleTV = (TextView) convertView.findViewById(R.id.switch_settings_title);

    // A plain title wins over a styled sequence; with neither, the text is cleared.
    if (title != null)
    {
      settingsTitleTV.setText(title);
    }
    else if (sequence != null)
    {
      settingsTitleTV.setText(sequence, buffer);
    }
    else
    {
      settingsTitleTV.setText("");
    }

    TextView settingsSubtitleTV = (TextView) convertView.findViewById(R.id.switch_settings_subtitle);

    if (subtitle != null)
    {
      settingsSubtitleTV.setText(subtitle);
      settingsSubtitleTV.setVisibility(convertView.VISIBLE);
      // The view's first colors are cached under its id tag, so a view reused after showing a
      // custom color can still go back to the layout colors.
      Object layoutColors = settingsSubtitleTV.getTag(R.id.switch_settings_subtitle);
      if (layoutColors == null)
      {
        layoutColors = settingsSubtitleTV.getTextColors();
        settingsSubtitleTV.setTag(R.id.switch_settings_subtitle, layoutColors);
      }
      // Example: subtitle("Off", Color.GRAY) applies gray; subtitle("Off"), or any color equal to
      // Color.WHITE, restores the cached layout colors.
      if (subtitleColor != Color.WHITE)
      {
        settingsSubtitleTV.setTextColor(subtitleColor);
      }
      else
      {
        settingsSubtitleTV.setTextColor((ColorStateList) layoutColors);
      }
    }
    else
    {
      settingsSubtitleTV.setText("");
      settingsSubtitleTV.setVisibility(convertView.GONE);
    }

    ACSwitch acSwitch = (ACSwitch) convertView.findViewById(R.id.switch_settings_ac);
    // Detaching first means setChecked below can't call the listener of whatever row last used
    // this view.
    acSwitch.setOnCheckedChangeListener(null);
    acSwitch.setChecked(switchChecked);
    acSwitch.setEnabled(switchEnable);

    if (switchListener != null)
    {
      acSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {
          switchListener.onChange(SettingsSwitchRow.this, isChecked);
        }
      });

      acSwitch.setVisibility(View.VISIBLE);
    }
    else
    {
      acSwitch.setVisibility(View.GONE);
      acSwitch.setOnCheckedChangeListener(null);
    }

    // Without a button listener the handler is cleared, so a reused view no longer forwards taps.
    LinearLayout buttonLayout = (LinearLayout) convertView.findViewById(R.id.switch_settings_button_layout);

    if (buttonListener != null)
    {
      buttonLayout.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                buttonListener.onClick(SettingsSwitchRow.this);
              }
            });
    }
    else
    {
      buttonLayout.setOnClickListener(null);
    }
  }
}
