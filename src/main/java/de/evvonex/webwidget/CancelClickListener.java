/*
 * Forwards a click on the settings screen's cancel view to the settings activity's cancel method.
 */
package de.evvonex.webwidget;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

  final SettingsActivity activity;

  CancelClickListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.cancel();
  }
}
