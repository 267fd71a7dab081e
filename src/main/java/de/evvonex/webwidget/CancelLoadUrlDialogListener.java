/*
 * Handles the cancel button of the URL input dialog by doing nothing, so the web view is not sent
 * a new URL.
 */
package de.evvonex.webwidget;

import android.content.DialogInterface;

class CancelLoadUrlDialogListener implements DialogInterface.OnClickListener {

  final WebViewActivity activity;

  CancelLoadUrlDialogListener(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {}
}
