package com.oblezo.android.pico.settings;

import android.content.Intent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;

/**
 * Leaves a login that the server no longer accepts (user and password): the user is logged out,
 * so that the next start asks for the login again.
 */
public class SettingsExit
{
  /**
   * Logs out and opens the start, which goes to the login screen.
   */
  public static void exitUserPasswordLogin()
  {
    exitUserPasswordLoginNoActiviy();
    Intent intent = new Intent(AndroidAdapter.getContext(), SplashActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    AndroidAdapter.getContext().startActivity(intent);
  }

  /**
   * Logs out and opens nothing (the login screen is already shown).
   */
  public static void exitUserPasswordLoginNoActiviy()
  {
    Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, false);
    Prefs.setRememberMe(false);
    Prefs.setAppOpen(false);
  }
}
