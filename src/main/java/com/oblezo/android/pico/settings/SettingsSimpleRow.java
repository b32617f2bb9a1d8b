/*
 * Describes one settings list row with a title, an optional colored subtitle, an optional switch
 * and an optional click area, and binds it onto a view that may be recycled. Constructors set the
 * title and click listener; subtitle and acSwitch fill in the rest and return the row so calls can
 * be chained. setRow then resets every widget from these fields, so no state left by an earlier
 * row survives.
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

public class SettingsSimpleRow extends SettingsBaseRow
{
  private String title;
  /**
   * Used as the title only when title is null, shown with the given buffer type.
   */
  private CharSequence sequence;
  private String subtitle;
  private boolean switchChecked;
  /**
   * Stays false unless acSwitch is called, so a row without one gets a hidden, disabled, unchecked
   * switch.
   */
  private boolean switchEnable;
  private SettingsButtonListener buttonListener;
  private SettingsSwitchListener switchListener;
  private TextView.BufferType buffer;

  /**
   * Color.WHITE here means no custom color: setRow then restores the subtitle's layout colors
   * instead of applying white.
   */
  private int subtitleColor = Color.WHITE;

  public interface SettingsButtonListener
  {
    public void onClick(SettingsSimpleRow row);
  }

  public interface SettingsSwitchListener
  {
    public void onChange(SettingsSimpleRow row, boolean isChecked);
  }

  /** Creates a new settings row without a click listener */
  public SettingsSimpleRow(int titleRes)
  {
    this(titleRes, null);
  }

  /** Creates a new settings row without a click listener */
  public SettingsSimpleRow(String title)
  {
    this(title, null);
  }

  /**
   * The resource is resolved to a string now, through the app context, not when the row is bound.
   */
  public SettingsSimpleRow(int titleRes, SettingsButtonListener buttonListener)
  {
    this(AndroidAdapter.getContext().getString(titleRes), buttonListener);
  }

  public SettingsSimpleRow(CharSequence sequence, final TextView.BufferType buffer, SettingsButtonListener buttonListener)
  {
    super(R.layout.settings_simple_row);
    this.sequence = sequence;
    this.buffer = buffer;
    this.buttonListener = buttonListener;
  }

  public SettingsSimpleRow(String title, SettingsButtonListener buttonListener)
  {
    super(R.layout.settings_simple_row);
    this.title = title;
    this.buttonListener = buttonListener;
  }

  /**
   * Returns this so it can follow a constructor, for example new
   * SettingsSimpleRow(r).subtitle("x", Color.RED).
   */
  public SettingsSimpleRow subtitle(String subtitle, int color)
  {
    this.subtitle = subtitle;
    this.subtitleColor = color;
    return this;
  }

  public SettingsSimpleRow subtitle(int r)
  {
    return subtitle(AndroidAdapter.getContext().getString(r), Color.WHITE);
  }

  public SettingsSimpleRow subtitle(String str)
  {
    return subtitle(str, Color.WHITE);
  }

  public SettingsSimpleRow acSwitch(boolean isChecked, SettingsSwitchListener listener)
  {
    return acSwitch(true, isChecked, listener);
  }

  public SettingsSimpleRow acSwitch(boolean isEnabled, boolean isChecked, SettingsSwitchListener listener)
  {
    this.switchChecked = isChecked;
    this.switchEnable = isEnabled;
    this.switchListener = listener;
    return this;
  }

  @Override
  public void setRow(View convertView)
  {
    TextView settingsTitleTV = (TextView) convertView.findViewById(R.id.settings_title);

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

    TextView settingsSubtitleTV = (TextView) convertView.findViewById(R.id.settings_subtitle);

    if (subtitle != null)
    {
      settingsSubtitleTV.setText(subtitle);
      settingsSubtitleTV.setVisibility(convertView.VISIBLE);
      // The first bind stores the view's original text colors as a tag; later binds of the same,
      // possibly recycled, view reuse them to undo a custom color.
      if (settingsSubtitleTV.getTag(R.id.settings_subtitle) == null)
      {
        settingsSubtitleTV.setTag(R.id.settings_subtitle, settingsSubtitleTV.getTextColors());
      }
      // For example subtitle("x", Color.RED) paints red, while subtitle("x") passes white and gets
      // the stored layout colors back.
      if (subtitleColor != Color.WHITE)
      {
        settingsSubtitleTV.setTextColor(subtitleColor);
      }
      else
      {
        settingsSubtitleTV.setTextColor((ColorStateList) settingsSubtitleTV.getTag(R.id.settings_subtitle));
      }
    }
    else
    {
      settingsSubtitleTV.setText("");
      settingsSubtitleTV.setVisibility(convertView.GONE);
    }

    ACSwitch acSwitch = (ACSwitch) convertView.findViewById(R.id.settings_ac_switch);
    // The old listener is removed before setChecked, so restoring this row's state does not fire a
    // listener left by the row that used the view before.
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
          switchListener.onChange(SettingsSimpleRow.this, isChecked);
        }
      });

      acSwitch.setVisibility(View.VISIBLE);
    }
    else
    {
      acSwitch.setVisibility(View.GONE);
      acSwitch.setOnCheckedChangeListener(null);
    }

    LinearLayout buttonLayout = (LinearLayout) convertView.findViewById(R.id.settings_button_layout);

    if (buttonListener != null)
    {
      buttonLayout.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                buttonListener.onClick(SettingsSimpleRow.this);
              }
            });
    }
    else
    {
      buttonLayout.setOnClickListener(null);
    }
  }
}
