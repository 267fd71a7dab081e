/*
 * On click, asks the manager to show the step after the one this listener was created for, so each
 * dialog's OK button chains to the next dialog.
 */
package de.evvonex.tutorial;

import android.content.Context;
import android.content.DialogInterface;

class NextStepListener implements DialogInterface.OnClickListener {

    NextStepListener(TutorialManager manager, Context context, int step) {
        this.manager = manager;
        this.context = context;
        this.step = step;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        manager.showStep(context, step + 1);
    }

    final TutorialManager manager;
    final Context context;
    final int step;
}
