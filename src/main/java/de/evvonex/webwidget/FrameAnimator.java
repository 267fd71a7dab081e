/*
 * Plays a precomputed list of bitmaps into one widget's viewport on its own thread, pushing each
 * as a partial widget update and sleeping delay milliseconds between frames.
 */
package de.evvonex.webwidget;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

class FrameAnimator implements Runnable {

    final WidgetController owner;
    final Bitmap[] frames;
    final int delay;

    FrameAnimator(WidgetController owner, Bitmap[] frames, int delay) {
        this.owner = owner;
        this.frames = frames;
        this.delay = delay;
    }

    @Override
    public void run() {
        for (Bitmap frame : frames) {
            RemoteViews views = owner.buildViews();
            views.setImageViewBitmap(R.id.viewport, frame);
            owner.appWidgetManager.partiallyUpdateAppWidget(owner.widgetId, views);

            // An interrupt, sent by playFrames when a newer animation starts, ends the loop at the
            // next sleep, even if it arrived between two updates.
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
