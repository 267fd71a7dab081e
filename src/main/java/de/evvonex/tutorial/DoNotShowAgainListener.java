/*
 * Handles the do-not-show-again button on the last step by setting the suppressed flag, so show
 * skips the tutorial unless forced. The run also counts as finished, with the counter raised by
 * one.
 */
package de.evvonex.tutorial;

import android.content.DialogInterface;

class DoNotShowAgainListener implements DialogInterface.OnClickListener {

    DoNotShowAgainListener(final TutorialManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Suppress tutorial unless explicitly forced:
        manager.prefs.edit().putBoolean(TutorialManager.PREFS_SUPPRESSED, true).apply();
        final int numberOfTimesFinished = manager.getTimesFinished();
        manager.prefs.edit().putInt(TutorialManager.PREFS_NUMBER_OF_TIMES_FINISHED,
            numberOfTimesFinished + 1).apply();
    }

    final TutorialManager manager;
}
