/*
 * Resets the progress of the configuration tutorial and the interactive browser tutorial when the
 * preference is clicked, then tells the user with a short toast.
 */
package de.evvonex.webwidget;

import android.app.Activity;
import android.preference.Preference;
import android.widget.Toast;

import java.util.ArrayList;

import de.evvonex.tutorial.TutorialManager;

class TutorialResetClickListener implements Preference.OnPreferenceClickListener {

  final SettingsActivity.SettingsFragment settings;
  final Activity activity;

  TutorialResetClickListener(SettingsActivity.SettingsFragment settings, Activity activity) {
    this.settings = settings;
    this.activity = activity;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Each tutorial is looked up by its string resource with an empty list, since only its reset
    // is needed here.
    TutorialManager.create(activity, R.string.tutorial_configuration, new ArrayList()).reset();
    TutorialManager.create(activity, R.string.tutorial_interactive_browser, new ArrayList()).reset();
    Toast.makeText(activity, R.string.tutorials_reset, Toast.LENGTH_SHORT).show();
    // Returning true marks the click as handled.
    return true;
  }
}
