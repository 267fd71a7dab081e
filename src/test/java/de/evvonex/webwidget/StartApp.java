package de.evvonex.webwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the app in Robolectric as a home screen would: binds a widget, opens its settings, types
 * the URL given as -Durl=..., confirms, delivers the update broadcast and runs the widget service.
 * Prints what came back. Run with the README's start command; the plain test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    String url = System.getProperty("url", "");

    // 1. the phone is on Wi-Fi
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

    // 2. a new widget, 250 x 180 dp
    int widgetId = 1;
    Bundle size = new Bundle();
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 240);
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    widgets.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(app, AppWidgetProvider.class), size);

    // 3. its configure activity: type the URL, then OK
    SettingsActivity settings = SettingsActivityTest.configure(widgetId);
    SettingsActivityTest.typeUrl(settings, url);
    settings.findViewById(R.id.okButton).performClick();
    int result = shadowOf(settings).getResultCode();
    System.out.println("settings result: " + (result == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
        + " " + shadowOf(settings).getResultIntent().getExtras());

    // 4. Robolectric delivers the update broadcast to the provider; run the service it starts
    shadowOf(Looper.getMainLooper()).idle();
    Intent start = shadowOf(app).getNextStartedService();
    AppWidgetService service = Robolectric.buildService(AppWidgetService.class, start).create().get();
    service.onStartCommand(start, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();

    // 5. what came back
    WidgetController widget = service.findWidget(widgetId);
    System.out.println("loaded: " + shadowOf(widget.webView).getLastLoadedUrl()
        + " headers " + shadowOf(widget.webView).getLastAdditionalHttpHeaders());
    System.out.println("widget shows:");
    print(shadowOf(widgets).getViewFor(widgetId), "  ");
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      System.out.println("alarm: " + shadowOf(alarm.operation).getSavedIntent().getAction()
          + " in " + (alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime()) + " ms");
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
