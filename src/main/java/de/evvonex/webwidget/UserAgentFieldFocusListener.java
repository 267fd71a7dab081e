/*
 * Keeps the soft keyboard showing for the user agent input dialog once its field takes focus.
 */
package de.evvonex.webwidget;

import android.view.View;
import android.view.WindowManager;

import de.evvonex.dialog.InputDialog;

class UserAgentFieldFocusListener implements View.OnFocusChangeListener {

  final WebViewActivity webViewActivity;
  final InputDialog dialog;

  UserAgentFieldFocusListener(WebViewActivity webViewActivity, InputDialog dialog) {
    this.webViewActivity = webViewActivity;
    this.dialog = dialog;
  }

  @Override
  public void onFocusChange(View view, boolean focused) {
    // Only gaining focus acts; losing focus leaves the window's soft input mode as it was.
    if (focused)
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }
}
