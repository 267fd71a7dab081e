package de.evvonex.webwidget;

import android.view.View;

/**
 * Any click on the button cancels the settings activity.
 */
class SettingsButtonClickListener implements View.OnClickListener {

  final SettingsActivity activity;

  SettingsButtonClickListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.cancel();
  }
}
