/*
 * Turns a widget's RemoteViews into a 10 by 10 grid of tap targets. Each cell view gets its own
 * broadcast PendingIntent aimed at AppWidgetProvider with the action "click", the widget id, and
 * the cell's center point in widget coordinates as "click.x" and "click.y". The receiver can then
 * treat a tap on a cell as a tap at that point. The width and height passed in set the scale of
 * those points, so the intents must be set again when the widget size changes.
 */
package de.evvonex.webwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class TouchGridWidget {

  /**
   * View ids of the grid cells, indexed as [x][y]: the outer array runs across the columns and
   * each inner array down the rows. The outer length and each inner length set the grid's
   * divisions in setupClickIntents.
   */
  private static int[][] touchGridIds = new int[][]{
      new int[]{
          R.id.touchgrid_x0_y0,
          R.id.touchgrid_x0_y1,
          R.id.touchgrid_x0_y2,
          R.id.touchgrid_x0_y3,
          R.id.touchgrid_x0_y4,
          R.id.touchgrid_x0_y5,
          R.id.touchgrid_x0_y6,
          R.id.touchgrid_x0_y7,
          R.id.touchgrid_x0_y8,
          R.id.touchgrid_x0_y9
      },
      new int[]{
          R.id.touchgrid_x1_y0,
          R.id.touchgrid_x1_y1,
          R.id.touchgrid_x1_y2,
          R.id.touchgrid_x1_y3,
          R.id.touchgrid_x1_y4,
          R.id.touchgrid_x1_y5,
          R.id.touchgrid_x1_y6,
          R.id.touchgrid_x1_y7,
          R.id.touchgrid_x1_y8,
          R.id.touchgrid_x1_y9
      },
      new int[]{
          R.id.touchgrid_x2_y0,
          R.id.touchgrid_x2_y1,
          R.id.touchgrid_x2_y2,
          R.id.touchgrid_x2_y3,
          R.id.touchgrid_x2_y4,
          R.id.touchgrid_x2_y5,
          R.id.touchgrid_x2_y6,
          R.id.touchgrid_x2_y7,
          R.id.touchgrid_x2_y8,
          R.id.touchgrid_x2_y9
      },
      new int[]{
          R.id.touchgrid_x3_y0,
          R.id.touchgrid_x3_y1,
          R.id.touchgrid_x3_y2,
          R.id.touchgrid_x3_y3,
          R.id.touchgrid_x3_y4,
          R.id.touchgrid_x3_y5,
          R.id.touchgrid_x3_y6,
          R.id.touchgrid_x3_y7,
          R.id.touchgrid_x3_y8,
          R.id.touchgrid_x3_y9
      },
      new int[]{
          R.id.touchgrid_x4_y0,
          R.id.touchgrid_x4_y1,
          R.id.touchgrid_x4_y2,
          R.id.touchgrid_x4_y3,
          R.id.touchgrid_x4_y4,
          R.id.touchgrid_x4_y5,
          R.id.touchgrid_x4_y6,
          R.id.touchgrid_x4_y7,
          R.id.touchgrid_x4_y8,
          R.id.touchgrid_x4_y9
      },
      new int[]{
          R.id.touchgrid_x5_y0,
          R.id.touchgrid_x5_y1,
          R.id.touchgrid_x5_y2,
          R.id.touchgrid_x5_y3,
          R.id.touchgrid_x5_y4,
          R.id.touchgrid_x5_y5,
          R.id.touchgrid_x5_y6,
          R.id.touchgrid_x5_y7,
          R.id.touchgrid_x5_y8,
          R.id.touchgrid_x5_y9
      },
      new int[]{
          R.id.touchgrid_x6_y0,
          R.id.touchgrid_x6_y1,
          R.id.touchgrid_x6_y2,
          R.id.touchgrid_x6_y3,
          R.id.touchgrid_x6_y4,
          R.id.touchgrid_x6_y5,
          R.id.touchgrid_x6_y6,
          R.id.touchgrid_x6_y7,
          R.id.touchgrid_x6_y8,
          R.id.touchgrid_x6_y9
      },
      new int[]{
          R.id.touchgrid_x7_y0,
          R.id.touchgrid_x7_y1,
          R.id.touchgrid_x7_y2,
          R.id.touchgrid_x7_y3,
          R.id.touchgrid_x7_y4,
          R.id.touchgrid_x7_y5,
          R.id.touchgrid_x7_y6,
          R.id.touchgrid_x7_y7,
          R.id.touchgrid_x7_y8,
          R.id.touchgrid_x7_y9
      },
      new int[]{
          R.id.touchgrid_x8_y0,
          R.id.touchgrid_x8_y1,
          R.id.touchgrid_x8_y2,
          R.id.touchgrid_x8_y3,
          R.id.touchgrid_x8_y4,
          R.id.touchgrid_x8_y5,
          R.id.touchgrid_x8_y6,
          R.id.touchgrid_x8_y7,
          R.id.touchgrid_x8_y8,
          R.id.touchgrid_x8_y9
      },
      new int[]{
          R.id.touchgrid_x9_y0,
          R.id.touchgrid_x9_y1,
          R.id.touchgrid_x9_y2,
          R.id.touchgrid_x9_y3,
          R.id.touchgrid_x9_y4,
          R.id.touchgrid_x9_y5,
          R.id.touchgrid_x9_y6,
          R.id.touchgrid_x9_y7,
          R.id.touchgrid_x9_y8,
          R.id.touchgrid_x9_y9
      }
  };

  /**
   * Sets a click intent on every cell of the grid in the given views; the caller still has to push
   * the views to the widget manager.
   */
  public static void setupClickIntents(Context context, RemoteViews views, int widgetId,
                                       int width, int height) {
    // All checks throw IllegalArgumentException; a widget id of zero and a width or height of zero
    // pass, and zero size puts every cell's point at 0,0.
    if (context == null) throw new IllegalArgumentException();
    if (views == null) throw new IllegalArgumentException();
    if (widgetId < 0) throw new IllegalArgumentException();
    if (width < 0) throw new IllegalArgumentException();
    if (height < 0) throw new IllegalArgumentException();

    // Visits each column x and, within it, each row y, so every id in the table is wired exactly
    // once.
    for (int x = 0; x < touchGridIds.length; ++x) {
      for (int y = 0; y < touchGridIds[x].length; ++y) {
        // A fresh intent per cell, because each one carries its own coordinates.
        Intent intent = new Intent(context, AppWidgetProvider.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setAction("click");

        // Center of the grid cell in widget coordinates
        float xPos = (x + 0.5f) / touchGridIds.length * width;
        // Example with width 300 and height 200: cell x=0 gives (0.5 / 10) * 300 = 15, cell x=9
        // gives 285, and cell y=4 gives (4.5 / 10) * 200 = 90.
        float yPos = (y + 0.5f) / touchGridIds[x].length * height;

        // The cast drops the fraction, so a center of 14.7 is sent as 14.
        intent.putExtra("click.x", (int) xPos);
        intent.putExtra("click.y", (int) yPos);

        // Request code unique per widget and grid cell
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
            (widgetId << 16) | (x << 8) | y, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The broadcast above is keyed by a request code that puts the widget id above bit 16, x
        // in bits 8 to 15 and y in the low byte; widget 3, cell x=2, y=5 gives 196608 + 512 + 5 =
        // 197125. Android matches PendingIntents without looking at extras, so a shared code would
        // make all cells one PendingIntent; FLAG_UPDATE_CURRENT then replaces the extras of a
        // match, so new sizes take effect.
        int id = touchGridIds[x][y];
        views.setOnClickPendingIntent(id, pendingIntent);
      }
    }
  }
}
