/*
 * Tests for the pieces that the settings screen rests on: DurationPreference's step scale and its
 * required bounds, TutorialManager's counts and suppression, TutorialStep's pairing of titles with
 * messages, and PreferenceStore putting a file back. The dialog tests reuse SettingsActivityTest's
 * helpers and read the latest alert dialog after each click.
 */
package de.evvonex.webwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;
import android.widget.TextView;

import de.evvonex.preference.DurationPreference;
import de.evvonex.preference.PreferenceStore;
import de.evvonex.tutorial.TutorialManager;
import de.evvonex.tutorial.TutorialStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules that the settings screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

  /**
   * Builds the preference from XML-style attributes; a null bound leaves its attribute out, so the
   * constructor's checks can be exercised.
   */
  static DurationPreference duration(Activity activity, String min, String max) {
    Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
    if (min != null) {
      attributes.addAttribute(R.attr.minimumMillis, min);
    }
    if (max != null) {
      attributes.addAttribute(R.attr.maximumMillis, max);
    }
    return new DurationPreference(activity, attributes.build());
  }

  @Test
  public void durationStepsGrowWithTheirUnitUpToTheFlooredMaximum() {
    SettingsActivity activity = SettingsActivityTest.configure(7);
    DurationPreference preference = duration(activity, "500", "185000000");
    preference.setKey("test_interval");
    ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment))
        .getPreferenceScreen().addPreference(preference);
    // Idling lets the list show the added preference before it is tapped.
    shadowOf(Looper.getMainLooper()).idle();
    SettingsActivityTest.tapPreference(activity, "test_interval");
    AlertDialog dialog = SettingsActivityTest.dialog();
    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
    TextView label = dialog.findViewById(R.id.duration);

    // From 500 ms to 185000000 ms there are 500 millisecond steps (0 to 499), 59 second steps (500
    // to 558), 59 minute steps (559 to 617), 23 hour steps (618 to 640) and 2 day steps (641 and
    // 642). The 2 day steps come from 185000000 ms, about 2.14 days, being floored to whole days.
    // These 643 steps give a maximum of 642.
    assertEquals(500 + 59 + 59 + 23 + 2 - 1, seekBar.getMax());
    int[] steps = {0, 499, 500, 558, 559, 618, 641, 642};
    String[] labels = {"500 milliseconds", "999 milliseconds", "1 second", "59 seconds", "1 minute",
        "1 hour", "1 day", "2 days"};
    for (int i = 0; i < steps.length; i++) {
      seekBar.setProgress(steps[i]);
      assertEquals(labels[i], label.getText().toString());
    }
    SettingsActivityTest.click(dialog, AlertDialog.BUTTON_POSITIVE);
    // Confirming at 2 days stores 172800000 ms as an int under the added key in widget 7's file.
    assertEquals(172800000, activity.getSharedPreferences(
        WidgetPreferences.getPreferencesName(activity, 7), 0).getInt("test_interval", 0));
  }

  @Test
  public void durationBoundsAreRequiredAndInOrder() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    // A missing bound fails with some RuntimeException, and a minimum above the maximum fails with
    // IllegalArgumentException.
    assertThrows(RuntimeException.class, () -> duration(activity, null, "1000"));
    assertThrows(RuntimeException.class, () -> duration(activity, "1000", null));
    assertThrows(IllegalArgumentException.class, () -> duration(activity, "2000", "1000"));
  }

  static String title() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
  }

  @Test
  public void tutorialsCountRunsAndStaySuppressedUnlessForced() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    SharedPreferences prefs = activity.getSharedPreferences("tutorial", 0);
    TutorialManager tutorial = new TutorialManager(prefs, Arrays.asList(
        new TutorialStep("A", "a"), new TutorialStep("B", "b")));

    // The first showIfNeeded shows step A and counts a start.
    assertTrue(tutorial.showIfNeeded(activity));
    assertEquals("Tutorial: A", title());
    SettingsActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals("Tutorial: B", title());
    // Moving on to the last step does not count as a finish yet.
    assertEquals(0, tutorial.getTimesFinished());
    // The neutral button ends the run, suppresses the tutorial and counts one finish.
    SettingsActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
    assertTrue(tutorial.isSuppressed());
    assertEquals(1, tutorial.getTimesFinished());

    // Once suppressed, showIfNeeded shows nothing and counts no start, while show with true forces
    // a run that does count.
    assertFalse(tutorial.showIfNeeded(activity));
    assertEquals(1, tutorial.getTimesStarted());
    assertTrue(tutorial.show(activity, true));
    assertEquals(2, tutorial.getTimesStarted());
    SettingsActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    SettingsActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    // After the forced run ends with the positive button, the tutorial is no longer suppressed and
    // has two finishes.
    assertFalse(tutorial.isSuppressed());
    assertEquals(2, tutorial.getTimesFinished());

    // reset sets the start count back to 0.
    tutorial.reset();
    assertEquals(0, tutorial.getTimesStarted());
    List<TutorialStep> none = Collections.emptyList();
    // An empty step list is accepted by the constructor but fails once a show is forced.
    assertThrows(IndexOutOfBoundsException.class, () -> new TutorialManager(prefs, none).show(activity, true));
  }

  @Test
  public void tutorialStepsPairTitlesWithMessagesByIndex() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    List<TutorialStep> steps = TutorialStep.fromResources(activity,
        new int[]{R.string.tutorial_configuration_1_title, R.string.tutorial_configuration_2_title},
        new int[]{R.string.tutorial_configuration_1_message, R.string.tutorial_configuration_2_message});
    // Titles and messages are paired by index, so entry 1 takes the second title and the second
    // message.
    assertEquals(activity.getString(R.string.tutorial_configuration_2_title), steps.get(1).getTitle());
    assertEquals(activity.getString(R.string.tutorial_configuration_2_message), steps.get(1).getMessage());

    // Arrays of different lengths and a null title are both refused.
    assertThrows(IllegalArgumentException.class, () -> TutorialStep.fromResources(activity,
        new int[]{R.string.tutorial_configuration_1_title}, new int[0]));
    assertThrows(IllegalArgumentException.class, () -> new TutorialStep(null, "message"));
  }

  @Test
  public void preferenceStorePutsBackEveryTypeAndRemovesNewEntries() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    SharedPreferences prefs = activity.getSharedPreferences("store", 0);
    // The file gets one entry of each type that SharedPreferences can hold, so every branch of
    // discard runs.
    prefs.edit().putBoolean("boolean", true).putInt("int", 1).putLong("long", 2L).putFloat("float", 3f)
        .putString("string", "x").putStringSet("set", Collections.singleton("a")).commit();
    Map<String, ?> before = new HashMap<>(prefs.getAll());

    PreferenceStore store = new PreferenceStore(prefs);
    // After the store has taken its copy, every entry is changed, long is removed and new is
    // added.
    prefs.edit().putBoolean("boolean", false).putInt("int", 9).remove("long").putFloat("float", 0f)
        .putString("string", "y").putStringSet("set", Collections.singleton("b")).putString("new", "z").commit();
    store.discard();
    // discard brings long back, drops new and restores the rest.
    assertEquals(before, prefs.getAll());
  }
}
