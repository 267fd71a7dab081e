/*
 * Handles the cancel button of the user agent input dialog by doing nothing, so the stored user
 * agent stays unchanged.
 */
package de.evvonex.webwidget;

import android.content.DialogInterface;

class CancelUserAgentDialogListener implements DialogInterface.OnClickListener {

  final WebViewActivity activity;

  CancelUserAgentDialogListener(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {}
}
