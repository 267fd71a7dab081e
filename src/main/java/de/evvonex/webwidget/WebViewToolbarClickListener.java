/*
 * Opens the activity's URL dialog when the web view's toolbar is clicked.
 */
package de.evvonex.webwidget;

import android.view.View;

class WebViewToolbarClickListener implements View.OnClickListener {

  final WebViewActivity activity;

  WebViewToolbarClickListener(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.showUrlDialog();
  }
}
