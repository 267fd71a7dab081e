/*
 * Handles the cancel button of the language input dialog by doing nothing, so no custom language
 * is stored.
 */
package de.evvonex.webwidget;

import android.content.DialogInterface;

class CancelLanguageDialogListener implements DialogInterface.OnClickListener {

  final WebViewActivity activity;

  CancelLanguageDialogListener(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {}
}
