package de.evvonex.webwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  /** Opens the settings screen as the home screen does when a widget is added. */
  static SettingsActivity configure(int widgetId) {
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
  }

  /** Taps the preference with the given key on the screen's list. */
  static void tapPreference(Activity activity, String key) {
    ListView list = activity.findViewById(android.R.id.list);
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
        list.performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no preference " + key);
  }

  /** Types the URL into the URL preference's dialog and confirms it. */
  static void typeUrl(Activity activity, String url) {
    tapPreference(activity, "url");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((android.widget.EditText) dialog.findViewById(android.R.id.edit)).setText(url);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void cancelButtonPutsTheWidgetsFileBack() {
    SettingsActivity activity = configure(7);
    SharedPreferences file = WidgetPreferences.getPreferences(activity, 7);
    String before = file.getAll().toString();

    typeUrl(activity, "example.org");
    tapPreference(activity, "enable_animations");
    assertEquals("example.org", file.getString("url", null));

    activity.findViewById(R.id.cancelButton).performClick();

    assertEquals(before, file.getAll().toString());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }
}
