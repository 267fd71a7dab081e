/*
 * Relays every broadcast it receives to AppWidgetService as a service start, copying the action
 * and any extras. sendUpdate triggers that same path for one widget by broadcasting an update with
 * a single-element ID array.
 */
package de.evvonex.webwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AppWidgetProvider extends BroadcastReceiver {
  public static void sendUpdate(Context context, int widgetId) {
    Intent intent = new Intent(context, AppWidgetProvider.class);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    // The service reads this array extra only when the single-ID extra is absent.
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
    context.sendBroadcast(intent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent service = new Intent(context, AppWidgetService.class);
    service.setAction(intent.getAction());

    // copy extras
    Bundle extras = intent.getExtras();
    if (extras != null) {
      service.putExtras(extras);
    }
    context.startService(service);
  }

}
