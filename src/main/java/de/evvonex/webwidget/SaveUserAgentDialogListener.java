/*
 * When the user agent dialog is confirmed, stores the typed text as the widget's custom user agent
 * and reloads the web view activity.
 */
package de.evvonex.webwidget;

import android.content.DialogInterface;

import de.evvonex.dialog.InputDialog;

class SaveUserAgentDialogListener implements DialogInterface.OnClickListener {

  final WebViewActivity webViewActivity;
  final InputDialog dialog;

  SaveUserAgentDialogListener(WebViewActivity webViewActivity, InputDialog dialog) {
    this.webViewActivity = webViewActivity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // The text is stored as typed; an empty field stores an empty string rather than failing the
    // null check in the setter.
    String userAgent = dialog.inputField.getText().toString();
    webViewActivity.preferences.setCustomUserAgent(userAgent);
    webViewActivity.reload();
  }
}
