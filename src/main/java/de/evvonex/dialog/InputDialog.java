/*
 * Builds an alert dialog whose content is an inflated layout holding a message label and an
 * editable text field. Both are exposed as public fields so callers can set up the field and read
 * the entered text. The label starts hidden, and setMessage shows it only for non-empty text.
 */
package de.evvonex.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Creates an alert with an input field.
 */
public class InputDialog extends AlertDialog {

    public InputDialog(final Context context) {
        super(context);
        final LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_input, null);
        messageView = (TextView) view.findViewById(R.id.message);
        messageView.setVisibility(View.GONE);
        inputField = (EditText) view.findViewById(R.id.input);
        setView(view);
    }

    @Override
    public void setMessage(CharSequence message) {
        // The text is set even when hidden, so null or empty input clears any earlier message.
        messageView.setText(message);
        if (message != null && message.length() > 0) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    public final TextView messageView;

    public final EditText inputField;
}
