/*
 * When the URL dialog is confirmed, takes the typed text, normalizes it and loads the result in
 * the activity's web view.
 */
package de.evvonex.webwidget;

import android.content.DialogInterface;

import de.evvonex.dialog.InputDialog;

class LoadUrlDialogListener implements DialogInterface.OnClickListener {

  final WebViewActivity webViewActivity;
  final InputDialog dialog;

  LoadUrlDialogListener(WebViewActivity webViewActivity, InputDialog dialog) {
    this.webViewActivity = webViewActivity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    String url = UrlNormalizer.normalize(dialog.inputField.getText().toString());
    webViewActivity.webView.loadUrl(url);
  }
}
