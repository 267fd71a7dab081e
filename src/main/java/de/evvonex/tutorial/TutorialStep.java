/*
 * Holds one tutorial step's title and message as non-null strings. It also builds a list of steps
 * from parallel arrays of string resource IDs, pairing the entries at each index. Invalid
 * arguments throw IllegalArgumentException before any resource lookup.
 */
package de.evvonex.tutorial;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A single tutorial step.
 */
public class TutorialStep {

    /**
     * Creates a collection of tutorial steps from matching pairs of resource keys for the
     * title and message.
     */
    public static List<TutorialStep> fromResources(final Context context,
        final int[] titleResourceKeys, final int[] messageResourceKeys) {

        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (titleResourceKeys == null) {
            throw new IllegalArgumentException();
        }
        if (messageResourceKeys == null) {
            throw new IllegalArgumentException();
        }
        // Equal lengths give every title a message; empty arrays yield an empty list.
        if (titleResourceKeys.length != messageResourceKeys.length) {
            throw new IllegalArgumentException();
        }

        final List<TutorialStep> steps = new ArrayList<TutorialStep>();
        for (int i = 0; i < titleResourceKeys.length; i++) {
            final String title = context.getString(titleResourceKeys[i]);
            final String message = context.getString(messageResourceKeys[i]);
            steps.add(new TutorialStep(title, message));
        }
        return steps;
    }

    public TutorialStep(final String title, final String message) {
        // Only null is rejected; empty strings are accepted.
        if (title == null) {
            throw new IllegalArgumentException();
        }
        if (message == null) {
            throw new IllegalArgumentException();
        }
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    private final String title;
    private final String message;
}
