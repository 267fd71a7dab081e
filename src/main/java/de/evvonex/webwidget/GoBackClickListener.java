/*
 * On a click, moves the activity's web view one page back in its history, or does nothing when
 * there is no earlier page.
 */
package de.evvonex.webwidget;

import android.view.View;

class GoBackClickListener implements View.OnClickListener {

  final WebViewActivity activity;

  GoBackClickListener(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    if (activity.webView.canGoBack())
      activity.webView.goBack();
  }
}
