/*
 * Finishes restoring a saved view two seconds after a page finishes loading: hides the restoring
 * notice with a partial update, applies the saved scale and scroll a second time, and redraws.
 */
package de.evvonex.webwidget;

import android.view.View;
import android.widget.RemoteViews;

class RestoreTask implements Runnable {
    final WidgetController.WidgetViewClient owner;
    final RemoteViews views;
    final float scale;
    final int scrollX;
    final int scrollY;

    RestoreTask(WidgetController.WidgetViewClient owner, RemoteViews views, float scale, int scrollX, int scrollY) {
        this.owner = owner;
        this.views = views;

        this.scale = scale;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    @Override
    public void run() {
        views.setViewVisibility(R.id.restoringNotice, View.GONE);
        owner.controller.appWidgetManager.partiallyUpdateAppWidget(owner.controller.widgetId, views);

        // The saved scale is a factor and setInitialScale takes a percent, so 1.5 becomes 150.
        owner.controller.webView.setInitialScale((int) (scale * 100));
        owner.controller.webView.scrollTo(scrollX, scrollY);

        owner.controller.redraw();
    }
}
