package de.evvonex.webwidget;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The home screen's part in the widget tests: binds widgets, delivers broadcasts to
 * AppWidgetProvider and runs AppWidgetService with the intents that it starts, as Android joins
 * them. Its shadows stand for the home screen and the WebView's renderer in every test
 * (robolectric.properties).
 */
class HomeScreen {
  final Application app = RuntimeEnvironment.getApplication();
  final AppWidgetManager manager = AppWidgetManager.getInstance(app);
  final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  AppWidgetService service;
  private int startId;

  HomeScreen(int networkType) {
    network(networkType);
  }

  /** Connects the phone to a network of the type (ConnectivityManager.TYPE_*), or to none. */
  void network(Integer type) {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Binds a widget with its size in dp: minimum and maximum width, minimum and maximum height. */
  void bind(int widgetId, int minWidth, int maxWidth, int minHeight, int maxHeight) {
    manager.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(app, AppWidgetProvider.class),
        size(minWidth, maxWidth, minHeight, maxHeight));
  }

  /** Adds a widget of 250 x 240 dp in portrait, as a home screen does, and sends it the update. */
  void add(int widgetId) {
    bind(widgetId, 250, 320, 180, 240);
    broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetId);
  }

  /** Edits the widget's preferences file, its defaults applied. */
  SharedPreferences.Editor edit(int widgetId) {
    new WidgetPreferences(app, widgetId);
    return WidgetPreferences.getPreferences(app, widgetId).edit();
  }

  static Bundle size(int minWidth, int maxWidth, int minHeight, int maxHeight) {
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
    return options;
  }

  /** Sends a broadcast, then runs the service with each intent that the provider started. */
  void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    runServices();
  }

  void broadcast(String action, int widgetId) {
    broadcast(new Intent(action).setComponent(new ComponentName(app, AppWidgetProvider.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
  }

  void runServices() {
    idle();
    Intent start;
    while ((start = shadowOf(app).getNextStartedService()) != null) {
      if (service == null) {
        service = Robolectric.buildService(AppWidgetService.class, start).create().get();
      }
      service.onStartCommand(start, 0, ++startId);
      idle();
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the time pass, running what the main thread has due. */
  static void later(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
  }

  /** The widget as the home screen shows it. */
  View view(int widgetId) {
    return shadowOf(manager).getViewFor(widgetId);
  }

  /** Taps a view of the widget: its PendingIntent is sent, as the home screen does. */
  void tap(int widgetId, int viewId) {
    view(widgetId).findViewById(viewId).performClick();
    runServices();
  }

  WidgetController widget(int widgetId) {
    return service.findWidget(widgetId);
  }

  Renderer renderer(int widgetId) {
    return Shadow.extract(widget(widgetId).webView);
  }

  /** The scheduled alarm whose intent has the action, or null. */
  ShadowAlarmManager.ScheduledAlarm alarm(String action) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        return alarm;
      }
    }
    return null;
  }

  /** Delivers an alarm as AlarmManager would when it is due. */
  void fire(String action) throws PendingIntent.CanceledException {
    ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
    alarms.cancel(alarm.operation);
    alarm.operation.send();
    runServices();
  }

  /** Partial updates are recorded: the home screen's copy of them, in the order they came. */
  @Implements(AppWidgetManager.class)
  public static class Host extends ShadowAppWidgetManager {
    static final List<RemoteViews> partialUpdates = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void partiallyUpdateAppWidget(int widgetId, RemoteViews views) {
      partialUpdates.add(views);
    }

    @Resetter
    public static void reset() {
      ShadowAppWidgetManager.reset();
      partialUpdates.clear();
    }
  }

  /** What the renderer would report for a page: its progress, size and the input it got. */
  @Implements(WebView.class)
  public static class Renderer extends ShadowWebView {
    int progress;
    int contentWidth;
    int contentHeight;
    int zooms;
    final List<String> touches = new ArrayList<>();

    @Implementation(methodName = "onTouchEvent")
    protected boolean touch(MotionEvent event) {
      touches.add(event.getActionMasked() + "@" + (int) event.getX() + "," + (int) event.getY());
      return true;
    }

    /** The renderer lays the view out as View itself does. */
    @ForType(View.class)
    interface ViewFrame {
      @Direct
      boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
      return reflector(ViewFrame.class, realView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected int getProgress() {
      return progress;
    }

    @Implementation
    protected int computeHorizontalScrollRange() {
      return contentWidth;
    }

    @Implementation
    protected int computeVerticalScrollRange() {
      return contentHeight;
    }

    @Implementation
    protected boolean zoomIn() {
      zooms++;
      return true;
    }

    @Implementation
    protected boolean zoomOut() {
      zooms--;
      return true;
    }
  }

  /**
   * Bitmap.asShared as Android has it: an immutable copy. Robolectric's own makes the bitmap itself
   * immutable, which breaks the WebView's drawing cache once RemoteViews has taken it.
   */
  @Implements(Bitmap.class)
  public static class SharedBitmap extends ShadowLegacyBitmap {
    @RealObject
    Bitmap bitmap;

    @Implementation
    protected Bitmap asShared() {
      return bitmap.copy(bitmap.getConfig(), false);
    }
  }
}
