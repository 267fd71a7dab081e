/*
 * When the language dialog is confirmed, stores the typed text as the widget's custom language and
 * reloads the web view activity.
 */
package de.evvonex.webwidget;

import android.content.DialogInterface;

import de.evvonex.dialog.InputDialog;

class SaveLanguageDialogListener implements DialogInterface.OnClickListener {

  final WebViewActivity webViewActivity;
  final InputDialog dialog;

  SaveLanguageDialogListener(WebViewActivity webViewActivity, InputDialog dialog) {
    this.webViewActivity = webViewActivity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // The text is stored as typed, without trimming; an empty field stores an empty string.
    String language = dialog.inputField.getText().toString();
    webViewActivity.preferences.setCustomLanguage(language);
    webViewActivity.reload();
  }
}
