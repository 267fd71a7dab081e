/*
 * Whenever the watched preference changes, resets the stored view bounds to offset 0,0 and scale
 * 1, whatever the new value is.
 */
package de.evvonex.webwidget;

import android.preference.Preference;

class ViewBoundsResetListener implements Preference.OnPreferenceChangeListener {

  final SettingsActivity.SettingsFragment settings;

  ViewBoundsResetListener(SettingsActivity.SettingsFragment settings) {
    this.settings = settings;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    settings.preferences.setViewBoundsX(0);
    settings.preferences.setViewBoundsY(0);
    settings.preferences.setViewBoundsScale(1f);
    // Returning true lets the preference store the new value.
    return true;
  }
}
