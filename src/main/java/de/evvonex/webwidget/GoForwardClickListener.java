/*
 * On a click, moves the activity's web view one page forward in its history, or does nothing when
 * there is no later page.
 */
package de.evvonex.webwidget;

import android.view.View;

class GoForwardClickListener implements View.OnClickListener {

  final WebViewActivity activity;

  GoForwardClickListener(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    if (activity.webView.canGoForward())
      activity.webView.goForward();
  }
}
