package de.evvonex.tutorial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Shows tutorial steps one after another in dialogs.
 */
public class TutorialManager {

    /**
     * The resource names the preferences file, so tutorials sharing a name share their counters
     * and suppression flag.
     */
    public static TutorialManager create(Context context, int prefsNameResKey,
        List<TutorialStep> steps) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (steps == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(prefsNameResKey),
            Context.MODE_PRIVATE);
        return new TutorialManager(prefs, steps);
    }

    public TutorialManager(SharedPreferences prefs, List<TutorialStep> steps) {
        if (prefs == null) {
            throw new IllegalArgumentException();
        }
        if (steps == null) {
            throw new IllegalArgumentException();
        }
        this.prefs = prefs;
        this.steps = steps;
    }

    public int getTimesStarted() {
        return prefs.getInt(PREFS_NUMBER_OF_TIMES_STARTED, 0);
    }

    public int getTimesFinished() {
        return prefs.getInt(PREFS_NUMBER_OF_TIMES_FINISHED, 0);
    }

    public boolean isSuppressed() {
        return prefs.getBoolean(PREFS_SUPPRESSED, false);
    }

    /**
     * Resets all settings to their default.
     */
    public void reset() {
        // Clearing removes every key, so counters read back as 0 and suppression as false.
        prefs.edit().clear().apply();
    }

    /**
     * Shows the first step of the tutorial, but only if it is not suppressed.
     */
    public boolean showIfNeeded(final Context context) {
        return show(context, false);
    }

    /**
     * Shows the first step of the tutorial.
     *
     * @param force If true (re)shows the tutorial even if it is suppressed.
     * @return true if the tutorial has been shown, false if it has not been shown because it
     *   has been suppressed.
     */
    public boolean show(final Context context, final boolean force) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final boolean shouldShow = force || !isSuppressed();
        if (shouldShow) {
            // Count number of times tutorial started:
            final int numberOfTimesStarted = getTimesStarted();
            // Counted before the first dialog appears, so the started count can exceed the
            // finished count when a run is not completed.
            prefs.edit().putInt(PREFS_NUMBER_OF_TIMES_STARTED,
                numberOfTimesStarted + 1).apply();

            // An empty step list throws here, because showStep always reads index 0.
            showStep(context, 0);
        }
        return shouldShow;
    }

    /**
     * Each step before the last offers only OK, which opens the next step. The last step records
     * completion, and only it offers not showing again.
     */
    void showStep(final Context context, final int step) {
        final TutorialStep data = steps.get(step);
        // A tutorial step is shown in a dialog. The UI of the dialog depends on the currently
        // active step:
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String title = data.getTitle();
        builder.setTitle(context.getString(R.string.tutorial_dialog_title, title));
        final String message = data.getMessage();
        builder.setMessage(context.getString(R.string.tutorial_dialog_message, message));
        // Back and outside touches are ignored, so a run ends only through the last step's
        // buttons.
        builder.setCancelable(false);

        if(step < steps.size() - 1) {
            builder.setPositiveButton(android.R.string.ok, new NextStepListener(this, context, step));
        } else {
            builder.setPositiveButton(android.R.string.ok, new ConfirmListener(this));
            builder.setNeutralButton(R.string.tutorial_do_not_show_again, new DoNotShowAgainListener(this));
        }
        builder.show();
    }

    /**
     * These keys are also written directly by the button listeners through prefs.
     */
    final static String PREFS_SUPPRESSED = "suppressed";
    final static String PREFS_NUMBER_OF_TIMES_STARTED = "number_of_times_started";
    final static String PREFS_NUMBER_OF_TIMES_FINISHED = "number_of_times_finished";

    final SharedPreferences prefs;
    private final List<TutorialStep> steps;
}
