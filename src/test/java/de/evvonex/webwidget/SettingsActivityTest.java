/*
 * Robolectric tests of the settings screen that the home screen opens for a new widget. configure
 * builds the activity from a configure intent, and tapPreference, typeUrl and click then drive its
 * preference list and dialogs the way a user would, while file reads the widget's own preferences
 * file to check what was written. The dialog helpers read the latest dialog Robolectric recorded,
 * so each call must follow the action that opened that dialog. The helpers are static so that
 * SettingsRulesTest and StartApp can reuse them.
 */
package de.evvonex.webwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.evvonex.tutorial.TutorialManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  /** Opens the settings screen as the home screen does when a widget is added. */
  static SettingsActivity configure(int widgetId) {
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    // setup() takes the activity through create, start and resume, so its preference list is
    // filled and any first-run tutorial dialog is already showing when this returns.
    return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
  }

  /** Taps the preference with the given key on the screen's list. */
  static void tapPreference(Activity activity, String key) {
    ListView list = activity.findViewById(android.R.id.list);
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Every adapter item is cast to Preference; the matching index is passed as both position
      // and row id, and performItemClick runs the list's item listener just as a tap on the row
      // would.
      if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
        list.performItemClick(null, i, i);
        return;
      }
    }
    // A missing key fails the test at once rather than letting later dialog lookups pick up an
    // unrelated dialog.
    throw new AssertionError("no preference " + key);
  }

  static AlertDialog dialog() {
    // This is the most recent dialog shown since the last ShadowDialog reset; the cast fails if
    // that dialog is not an AlertDialog.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Idling the main looper lets messages posted by the button's handler run before the caller
    // checks the result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Types the URL into the URL preference's dialog and confirms it. */
  static void typeUrl(Activity activity, String url) {
    tapPreference(activity, "url");
    ((EditText) dialog().findViewById(android.R.id.edit)).setText(url);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
  }

  static SharedPreferences file(int widgetId) {
    // Each widget id has its own file under WidgetPreferences, so widgets 7 and 8 can be checked
    // side by side.
    return WidgetPreferences.getPreferences(RuntimeEnvironment.getApplication(), widgetId);
  }

  @Test
  public void okSavesThisWidgetsSettingsAndUpdatesIt() {
    SettingsActivity activity = configure(7);
    // The action bar subtitle names the widget by its id.
    assertEquals("Widget 7", activity.getSupportActionBar().getSubtitle());
    typeUrl(activity, "example.org");
    activity.findViewById(R.id.okButton).performClick();

    assertEquals("example.org", file(7).getString("url", null));
    // Saving also marks the file as initialized.
    assertTrue(file(7).getBoolean("initialized", false));
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    // The first broadcast is the update aimed at AppWidgetProvider for this widget only, so the
    // widget is redrawn with the new settings.
    Intent update = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
    assertEquals(AppWidgetProvider.class.getName(), update.getComponent().getClassName());
    assertEquals(7, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);

    SettingsActivity second = configure(8);
    assertEquals("example.org", file(7).getString("url", null));
    // Widget 8 starts without a URL but with defaults such as refresh_periodically set to true,
    // and typing into its screen leaves widget 7's file alone.
    assertNull(file(8).getString("url", null));
    assertTrue("the second widget has the defaults too", file(8).getBoolean("refresh_periodically", false));
    typeUrl(second, "example.net");
    assertEquals("example.org", file(7).getString("url", null));
  }

  @Test
  public void fileUrlsAskForStoragePermissionBeforeSaving() {
    SettingsActivity activity = configure(7);
    // A leading space and capitals still count as a file URL, because SaveClickListener trims and
    // lowercases the URL before checking the scheme.
    typeUrl(activity, " FILE:///sdcard/page.html");
    activity.findViewById(R.id.okButton).performClick();
    // Instead of saving, OK asks for READ_EXTERNAL_STORAGE and keeps the screen open.
    assertFalse(activity.isFinishing());
    assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    // Robolectric never answers a permission request by itself, so the test grants the permission
    // and delivers the result by hand, using the request code the activity sent.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

    // Widget 7 is reopened with the file URL stored and the permission already granted; OK is
    // expected to give RESULT_OK straight after the click, with no result delivered by hand.
    SettingsActivity again = configure(7);
    again.findViewById(R.id.okButton).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
  }

  @Test
  public void cancelButtonAndBackPutTheWidgetsFileBack() {
    // Run 0 leaves with the Cancel button and run 1 with Back; each run opens the screen again and
    // starts from the file that the previous run put back.
    for (int way = 0; way < 2; way++) {
      SettingsActivity activity = configure(7);
      // This snapshot of every entry is taken after the screen opened and applied its defaults.
      String before = file(7).getAll().toString();
      typeUrl(activity, "example.org");
      tapPreference(activity, "enable_animations");
      // Edits reach the file while the screen is still open, so leaving has to undo them actively.
      assertEquals("example.org", file(7).getString("url", null));

      if (way == 0) {
        activity.findViewById(R.id.cancelButton).performClick();
      } else {
        activity.onBackPressed();
      }
      // Either way of leaving puts every entry back, the URL and the tapped enable_animations
      // entry alike, and finishes with RESULT_CANCELED.
      assertEquals(before, file(7).getAll().toString());
      assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
      assertTrue(activity.isFinishing());
    }
  }

  @Test
  public void menuAndPreferenceOpenTheInteractiveBrowser() {
    SettingsActivity activity = configure(7);
    // The menu item and the preference row are each expected to start the interactive browser; the
    // loop below takes the two started intents in order.
    shadowOf(activity).clickMenuItem(R.id.action_open_interactive_browser);
    tapPreference(activity, "open_interactive_browser");

    for (int i = 0; i < 2; i++) {
      Intent browser = shadowOf(activity).getNextStartedActivity();
      assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
      // Each intent carries the widget id, so the browser works on widget 7's settings.
      assertEquals(7, browser.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
  }

  @Test
  public void aNewUrlResetsTheRememberedViewBounds() {
    SettingsActivity activity = configure(7);
    // Bounds left from an earlier page: x 10, y 20, scale 2.
    activity.preferences.setViewBoundsX(10);
    activity.preferences.setViewBoundsY(20);
    activity.preferences.setViewBoundsScale(2f);
    typeUrl(activity, "example.org");

    // A new URL puts the bounds back to x 0, y 0 and scale 1.
    assertEquals(0, activity.preferences.getViewBoundsX());
    assertEquals(0, activity.preferences.getViewBoundsY());
    assertEquals(1f, activity.preferences.getViewBoundsScale(), 0f);
  }

  @Test
  public void resetTutorialsShowsThemAgain() {
    SettingsActivity activity = configure(7);
    // The browser tutorial's manager is created before the file is written below; the test expects
    // it to read the file named tutorial_interactive_browser, which is marked as suppressed with
    // two finishes.
    TutorialManager browser = TutorialManager.create(activity, R.string.tutorial_interactive_browser, new ArrayList<>());
    activity.getSharedPreferences("tutorial_interactive_browser", 0).edit()
        .putBoolean("suppressed", true).putInt("number_of_times_finished", 2).commit();
    tapPreference(activity, "reset_tutorials");
    // Idling lets the toast and any work posted by the reset run first.
    shadowOf(Looper.getMainLooper()).idle();

    TutorialManager configuration = TutorialManager.create(activity, R.string.tutorial_configuration, new ArrayList<>());
    // The configuration tutorial, started when the screen opened, now counts no starts, and the
    // browser tutorial is unsuppressed with no finishes.
    assertEquals(0, configuration.getTimesStarted());
    assertFalse(browser.isSuppressed());
    assertEquals(0, browser.getTimesFinished());
    assertEquals("Tutorials will show again", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void configurationTutorialShowsItsStepsUntilNotWantedAgain() {
    configure(7);
    // Steps 1 to 3 each show a dialog titled "Tutorial: " plus that step's title; the positive
    // button moves on, and after the third step the run counts as finished once.
    for (int step = 1; step <= 3; step++) {
      assertEquals("Tutorial: " + RuntimeEnvironment.getApplication().getString(
          new int[]{R.string.tutorial_configuration_1_title, R.string.tutorial_configuration_2_title,
              R.string.tutorial_configuration_3_title}[step - 1]),
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
      click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }
    TutorialManager tutorial = TutorialManager.create(RuntimeEnvironment.getApplication(),
        R.string.tutorial_configuration, new ArrayList<>());
    assertEquals(1, tutorial.getTimesFinished());

    // Clearing the dialog record lets dialog() and the final null check see only the dialogs of
    // the newly opened screen.
    ShadowDialog.reset();
    configure(7);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    // The neutral button on the third step ends the run and suppresses the tutorial, which brings
    // the finish count to 2.
    click(dialog(), AlertDialog.BUTTON_NEUTRAL);
    assertTrue(tutorial.isSuppressed());
    assertEquals(2, tutorial.getTimesFinished());

    ShadowDialog.reset();
    configure(7);
    // A suppressed tutorial shows no dialog when the screen opens again.
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void intervalsArePickedOnASeekBar() {
    SettingsActivity activity = configure(7);
    tapPreference(activity, "refresh_interval");
    AlertDialog picker = dialog();
    SeekBar seekBar = picker.findViewById(R.id.seekBar);
    TextView label = picker.findViewById(R.id.duration);
    // The stored default of one hour, 3600000 ms, is shown when the picker opens.
    assertEquals("1 hour", label.getText().toString());

    // The bar's two ends are 1 minute and 1 day, and the label follows the bar as it moves.
    seekBar.setProgress(0);
    assertEquals("1 minute", label.getText().toString());
    seekBar.setProgress(seekBar.getMax());
    assertEquals("1 day", label.getText().toString());
    // Cancel keeps the stored hour even though the bar was moved.
    click(picker, AlertDialog.BUTTON_NEGATIVE);
    assertEquals(3600000, activity.preferences.getRefreshInterval());

    tapPreference(activity, "refresh_interval");
    assertEquals("1 hour", ((TextView) dialog().findViewById(R.id.duration)).getText().toString());
    ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(1);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(120000, activity.preferences.getRefreshInterval());
  }

  @Test
  public void aNonPersistentIntervalKeepsItsValueWhenTheDialogIsRecreated() {
    SettingsActivity activity = configure(7);
    Preference interval = ((PreferenceFragment) activity.getFragmentManager()
        .findFragmentById(R.id.fragment)).findPreference("redraw_interval");
    // When not persistent, the value is held only by the preference and its saved state, never by
    // the file.
    interval.setPersistent(false);
    tapPreference(activity, "redraw_interval");
    ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(5);
    Bundle state = new Bundle();
    interval.saveHierarchyState(state);
    ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(9);
    dialog().dismiss();

    // A round trip through a Parcel keeps only what was written into the Bundle, as when Android
    // recreates the activity; setting the class loader lets the preference's own state class be
    // read back.
    Parcel parcel = Parcel.obtain();
    state.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
    restored.setClassLoader(interval.getClass().getClassLoader());
    interval.restoreHierarchyState(restored);
    // After restoring, the dialog shows progress 5 labelled 6 seconds: step 0 of this interval is
    // 1 second, so step 5 is 6 seconds.
    assertEquals("6 seconds", ((TextView) dialog().findViewById(R.id.duration)).getText().toString());
    assertEquals(5, ((SeekBar) dialog().findViewById(R.id.seekBar)).getProgress());
  }
}
