package de.evvonex.preference;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a copy of every entry of a SharedPreferences file when made, so that discard() can put the
 * file back as it was then.
 */
public class PreferenceStore {

    public PreferenceStore(final SharedPreferences preferences) {
        if (preferences == null) {
            throw new IllegalArgumentException();
        }
        this.preferences = preferences;
        this.saved = new HashMap<String, Object>(preferences.getAll());
    }

    /**
     * Removes the entries added since, and restores the changed or removed ones, whatever their
     * type.
     */
    @SuppressWarnings("unchecked")
    public void discard() {
        final SharedPreferences.Editor editor = preferences.edit().clear();
        for (final Map.Entry<String, Object> entry : saved.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            } else {
                editor.putString(key, (String) value);
            }
        }
        editor.commit();
    }

    private final SharedPreferences preferences;
    private final Map<String, Object> saved;
}
