/*
 * Receives widget intents passed on by AppWidgetProvider and routes each to a WidgetController,
 * keeping one controller per widget ID in a SparseArray that lives as long as the service. Each
 * start command first dispatches the intent's action to the controller for every ID it carries,
 * creating missing controllers on demand. It then recounts the installed widgets and reports a
 * changed count to analytics. A configuration change makes every held controller restore its
 * options.
 */
package de.evvonex.webwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AppWidgetService extends Service {
  private static AppWidgetService instance;

  /**
   * Starting at -1 guarantees that the first successful count differs and gets reported, since an
   * array length is at least 0.
   */
  private int widgetCount = -1;
  private AppWidgetManager widgetManager;
  private ComponentName widgetComponent;
  private FirebaseAnalytics analytics;

  /**
   * Keyed by widget ID; entries are added only by createWidget.
   */
  private final SparseArray<WidgetController> controllers = new SparseArray<>();

  @Override
  public void onCreate() {
    instance = this;

    widgetManager = AppWidgetManager.getInstance(this);
    widgetComponent = new ComponentName(this, AppWidgetProvider.class);

    analytics = FirebaseAnalytics.getInstance(this);
    analytics.logEvent("service_create", new Bundle());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // handle start intent
    handleIntent(intent);

    // count widgets
    try {
      // Any failure while counting is printed and swallowed, so the sticky return below is still
      // reached.
      int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
      // Only a change updates the user property: going from 2 to 3 widgets sets "3", while a later
      // count of 3 sets nothing.
      if (widgetCount != widgetIds.length) {
        widgetCount = widgetIds.length;
        analytics.setUserProperty("Widgets", Integer.toString(widgetCount));
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    // START_STICKY lets the system restart the service after it is killed, possibly with a null
    // intent, which handleIntent returns from early.
    return START_STICKY;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // keyAt gives the widget ID stored at index i, so each held controller is visited once.
    for (int i = 0; i < controllers.size(); i++) {
      int widgetId = controllers.keyAt(i);
      WidgetController widget = controllers.get(widgetId);
      widget.restoreOptions();
    }
  }

  @Override
  public void onDestroy() {
    instance = null;

    analytics.logEvent("service_destroy", new Bundle());
  }

  @Override
  public IBinder onBind(Intent arg0) {
    // Returning null means clients cannot bind; the provider reaches the service through
    // startService.
    return null;
  }

  public void handleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    // The single ID takes precedence: when both extras are present, the ID array is ignored, and
    // with neither extra nothing happens. The default 0 is never used because hasExtra was checked
    // first.
    if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
      handleWidgetId(intent, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    } else if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
      // Each ID in the array gets its own controller lookup and dispatch, in array order.
      int[] widgets = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
      for (int id : widgets) {
        handleWidgetId(intent, id);
      }
    }
  }

  /**
   * Any action, not just an update, creates the controller and adds it to the controllers.
   */
  public void handleWidgetId(Intent intent, int widgetId) {
    if (intent == null) {
      throw new IllegalArgumentException();
    }

    // create widget
    WidgetController widget = getOrCreateWidget(widgetId);

    // handle
    dispatchAction(intent, widget);
  }

  public void dispatchAction(Intent intent, WidgetController widget) {
    if (intent == null) {
      throw new IllegalArgumentException();
    }
    if (widget == null) {
      throw new IllegalArgumentException();
    }

    String action = intent.getAction();
    // Unknown actions do nothing. The deleted action stops the controller but leaves it in
    // the controllers.
    switch (action) {
      case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
        widget.start();
        break;
      case AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED: {
        widget.restoreOptions();
        break;
      }
      case AppWidgetManager.ACTION_APPWIDGET_DELETED: {
        widget.stop();
        break;
      }
      case "refresh": {
        // The force flag defaults to false when the extra is absent.
        boolean force = intent.getBooleanExtra("refresh.force", false);
        widget.loadUrl(force);
        break;
      }
      case "click": {
        // Missing coordinates default to 0, so a click intent without them taps at (0, 0).
        int x = intent.getIntExtra("click.x", 0);
        int y = intent.getIntExtra("click.y", 0);
        widget.tap(x, y);

        break;
      }
      case "redraw": {
        widget.redraw();
        break;
      }
      case "popout": {
        widget.openInBrowser();
        break;
      }
      case "configure": {
        widget.openSettings();
        break;
      }
      case "scroll_left": {
        widget.scrollLeft();
        break;
      }
      case "scroll_right": {
        widget.scrollRight();
        break;
      }
      case "scroll_up": {
        widget.scrollUp();
        break;
      }
      case "scroll_down": {
        widget.scrollDown();
        break;
      }
      case "focus": {
        widget.focus();
        break;
      }
      case "unfocus": {
        widget.unfocus();
        break;
      }
      case "zoom_in": {
        widget.zoomIn();
        break;
      }
      case "zoom_out": {
        widget.zoomOut();
        break;
      }
    }
  }

  public WidgetController createWidget(int widgetId) {
    // Negative IDs are rejected before any controller is built.
    if (widgetId < 0) {
      throw new IllegalArgumentException();
    }

    // create widget view
    // The controller gets the application context, not the service.
    WidgetController widget = new WidgetController(getApplicationContext(), widgetId);
    // put replaces any controller already stored under this ID, so callers that want to reuse one
    // go through getOrCreateWidget.
    controllers.put(widgetId, widget);

    return widget;
  }

  public WidgetController findWidget(int widgetId) {
    if (widgetId < 0) {
      throw new IllegalArgumentException();
    }
    return controllers.get(widgetId);
  }

  public WidgetController getOrCreateWidget(int widgetId) {
    if (widgetId < 0) {
      throw new IllegalArgumentException();
    }

    // create widget view
    WidgetController widget = findWidget(widgetId);
    // The first intent for an ID creates its controller, and later intents for that ID reuse it.
    if (widget == null) {
      widget = createWidget(widgetId);
    }

    return widget;
  }

}
