/*
 * Configuration screen for one widget ID, which arrives as an extra either from start or from the
 * system. onCreate shows a PreferenceFragment whose SharedPreferences file belongs to that widget.
 * It also builds a PreferenceStore over the same file, and cancel calls its discard. save marks
 * the widget initialized, broadcasts an update through AppWidgetProvider and finishes with
 * RESULT_OK and the ID, while back and cancel finish with RESULT_CANCELED. checkStoragePermission
 * asks for read access to external storage first and reaches save only once that access is
 * granted.
 */
package de.evvonex.webwidget;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.evvonex.preference.PreferenceStore;
import de.evvonex.tutorial.TutorialManager;
import de.evvonex.tutorial.TutorialStep;

import junit.framework.Assert;

public class SettingsActivity extends AppCompatActivity {
  /**
   * Ties the result delivered to onRequestPermissionsResult back to the request made in
   * checkStoragePermission.
   */
  private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 1;

  private int widgetId;

  private Button cancelButton;
  private Button okButton;

  private SettingsFragment settingsFragment;
  WidgetPreferences preferences;
  /**
   * Built over the same widget preferences the fragment edits; cancel calls its discard before
   * closing.
   */
  private PreferenceStore preferenceStore;

  /**
   * Starts the configuration activity for a specific AppWidget ID
   * @param context Context
   * @param widgetId AppWidget Id
   */
  public static void start(Context context, int widgetId) {
    if (context == null) {
      throw new IllegalArgumentException();
    }
    Intent intent = new Intent(context, SettingsActivity.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    // Starting an activity from a non-activity context such as a service needs
    // FLAG_ACTIVITY_NEW_TASK; setFlags is safe here because the intent is fresh and has no other
    // flags.
    if (!(context instanceof Activity)) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  /**
   * Called when the activity is created
   * @param savedInstanceState Bundle
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // initialize activity
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    // set button handlers
    cancelButton = (Button) findViewById(R.id.cancelButton);
    okButton = (Button) findViewById(R.id.okButton);
    cancelButton.setOnClickListener(new CancelClickListener(this));
    okButton.setOnClickListener(new SaveClickListener(this));

    // The ID is invalid when the extra is missing, and the assertion rejects an invalid ID.
    widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    Assert.assertFalse(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID);

    // set subtitle
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The subtitle format string receives the widget ID, so for ID 42 its placeholder is filled
      // with 42.
      actionBar.setSubtitle(String.format(getString(R.string.settings_subtitle), widgetId));
    }

    // get preferences
    preferences = new WidgetPreferences(this, widgetId);

    // set backed preferences
    preferenceStore = new PreferenceStore(WidgetPreferences.getPreferences(this, widgetId));

    // create settings view
    settingsFragment = SettingsFragment.newInstance(widgetId);
    // replace puts the fragment into the container with ID fragment; commit is asynchronous, so
    // the fragment's onCreate runs after this method returns.
    getFragmentManager().beginTransaction().replace(R.id.fragment, settingsFragment).commit();

    // tutorials
    TutorialManager.create(this, R.string.tutorial_configuration, TutorialStep.fromResources(this, new int[]{R.string.tutorial_configuration_1_title, R.string.tutorial_configuration_2_title, R.string.tutorial_configuration_3_title}, new int[]{R.string.tutorial_configuration_1_message, R.string.tutorial_configuration_2_message, R.string.tutorial_configuration_3_message})).showIfNeeded(this);

    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
    analytics.logEvent("settings_open", new Bundle());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_settings, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // result stays true only for the handled item; any other item returns false so the framework
    // may handle it.
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.action_open_interactive_browser:
        // Opens the interactive browser for the same widget ID.
        WebViewActivity.start(this, widgetId);
        break;
      default:
        result = false;
    }
    return result;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the storage request code is handled, and only a granted permission leads to saving.
    switch (requestCode) {
      case REQUEST_EXTERNAL_STORAGE_PERMISSION:
        // An empty grantResults array means the request was interrupted, and it is treated like a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          onStoragePermissionGranted();
        }
        break;
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    // Back is routed to cancel, so edits are discarded and RESULT_CANCELED is set instead of the
    // default back behaviour.
    cancel();
  }

  public void checkStoragePermission() {
    // check permissions
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The answer arrives later in onRequestPermissionsResult; on denial nothing is saved and the
      // activity stays open.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_PERMISSION);
    } else {
      // Already granted, so it saves at once without a prompt.
      onStoragePermissionGranted();
    }
  }

  public void onStoragePermissionGranted() {
    // save settings and quit activity
    save();
  }

  public void cancel() {
    // restore preference store
    preferenceStore.discard();

    // close activity
    setResult(RESULT_CANCELED);
    finish();
  }

  public void save() {
    // A fresh WidgetPreferences for the ID; the initialized flag is written before the update
    // broadcast goes out.
    WidgetPreferences preferences = new WidgetPreferences(this, widgetId);
    preferences.setInitialized(true);

    // send update
    AppWidgetProvider.sendUpdate(this, widgetId);

    // close activity
    Intent intent = new Intent();
    // The ID in the OK result tells the widget host which widget finished its configuration.
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Shows the preference screen from XML, backed by the SharedPreferences file of one widget.
   */
  public static class SettingsFragment extends PreferenceFragment {
    int widgetId;
    WidgetPreferences preferences;

    public static SettingsFragment newInstance(int widgetId) {
      // Negative IDs are rejected before the ID is packed into the arguments, which survive the
      // fragment being re-created.
      if (widgetId < 0) {
        throw new IllegalArgumentException();
      }

      SettingsFragment fragment = new SettingsFragment();
      Bundle args = new Bundle();
      args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Activity activity = getActivity();

      // get widget id
      widgetId = getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

      // get preferences
      preferences = new WidgetPreferences(activity, widgetId);

      // The fragment's PreferenceManager then reads and writes this widget-specific file instead
      // of the default preferences. It has to be set here, before onResume adds the preferences.
      String preferencesName = WidgetPreferences.getPreferencesName(activity, widgetId);
      getPreferenceManager().setSharedPreferencesName(preferencesName);
    }

    @Override
    public void onResume() {
      super.onResume();

      // Each resume clears the screen and rebuilds it from XML, so preference views show the
      // values currently stored and get their listeners attached again.
      Activity activity = getActivity();

      // clear preferences
      setPreferenceScreen(null);

      // load preferences from XML
      addPreferencesFromResource(R.xml.appwidget_preferences);

      // attach listeners
      findPreference(getString(R.string.preferences_url)).setOnPreferenceChangeListener(new ViewBoundsResetListener(this));
      findPreference(getString(R.string.preferences_open_interactive_browser)).setOnPreferenceClickListener(new OpenWebViewClickListener(this, activity));
      findPreference(getString(R.string.preferences_reset_tutorials)).setOnPreferenceClickListener(new TutorialResetClickListener(this, activity));
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
    }

  }

}
