/*
 * Saves the settings on a click, but first goes through the storage permission check when the URL
 * is a local file.
 */
package de.evvonex.webwidget;

import android.view.View;

class SaveClickListener implements View.OnClickListener {

  final SettingsActivity activity;

  SaveClickListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    String url = activity.preferences.getUrl().trim().toLowerCase();
    if (url.startsWith("file://")) {
      activity.checkStoragePermission();
    } else {
      activity.save();
    }
  }
}
