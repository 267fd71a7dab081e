/*
 * Handles OK on the last tutorial step by clearing the suppressed flag and raising the finished
 * counter by one in the manager's preferences. The count is read and then written in a separate
 * edit.
 */
package de.evvonex.tutorial;

import android.content.DialogInterface;

class ConfirmListener implements DialogInterface.OnClickListener {

    ConfirmListener(final TutorialManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Keep showing the tutorial on later starts:
        manager.prefs.edit().putBoolean(TutorialManager.PREFS_SUPPRESSED, false).apply();
        final int numberOfTimesFinished = manager.getTimesFinished();
        manager.prefs.edit().putInt(TutorialManager.PREFS_NUMBER_OF_TIMES_FINISHED,
            numberOfTimesFinished + 1).apply();
    }

    final TutorialManager manager;
}
