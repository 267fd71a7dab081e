package de.evvonex.webwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app in Robolectric as a home screen would: binds a widget, opens its settings, types
 * the URL given as -Durl=..., confirms, delivers the update broadcast and runs the widget service.
 * Prints what came back. Run with the README's start command; the plain test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    String url = System.getProperty("url", "");

    // 1. the phone is on Wi-Fi; 2. a new widget, 250 x 240 dp in portrait
    HomeScreen home = new HomeScreen(ConnectivityManager.TYPE_WIFI);
    int widgetId = 1;
    home.bind(widgetId, 250, 320, 180, 240);

    // 3. its configure activity: type the URL, then OK
    SettingsActivity settings = SettingsActivityTest.configure(widgetId);
    SettingsActivityTest.typeUrl(settings, url);
    settings.findViewById(R.id.okButton).performClick();
    int result = shadowOf(settings).getResultCode();
    System.out.println("settings result: " + (result == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
        + " " + shadowOf(settings).getResultIntent().getExtras());

    // 4. Robolectric delivers the update broadcast to the provider; run the service it starts
    home.runServices();

    // 5. what came back
    WidgetController widget = home.widget(widgetId);
    System.out.println("loaded: " + shadowOf(widget.webView).getLastLoadedUrl()
        + " headers " + shadowOf(widget.webView).getLastAdditionalHttpHeaders());
    System.out.println("widget shows:");
    print(home.view(widgetId), "  ");
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(home.alarms).getScheduledAlarms()) {
      System.out.println("alarm: " + shadowOf(alarm.operation).getSavedIntent().getAction()
          + " in " + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms");
    }
  }

  /** Prints each shown view that has an id, the touch grid's cells left out. */
  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view.getId() != View.NO_ID) {
      String id = view.getResources().getResourceEntryName(view.getId());
      if (id.startsWith("touchgrid_")) {
        return;
      }
      String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
      System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
      indent += "  ";
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent);
      }
    }
  }
}
