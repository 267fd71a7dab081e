/*
 * When the preference is clicked, starts the web view activity for the widget whose settings
 * fragment is showing.
 */
package de.evvonex.webwidget;

import android.app.Activity;
import android.preference.Preference;

class OpenWebViewClickListener implements Preference.OnPreferenceClickListener {

  final SettingsActivity.SettingsFragment settings;
  final Activity activity;

  OpenWebViewClickListener(SettingsActivity.SettingsFragment settings, Activity activity) {
    this.settings = settings;
    this.activity = activity;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    WebViewActivity.start(activity, settings.widgetId);
    // Returning true tells the preference framework the click was handled.
    return true;
  }
}
