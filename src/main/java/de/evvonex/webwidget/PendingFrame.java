/*
 * One queued redraw of the owning widget; after drawing it lowers the controller's count of queued
 * redraws by one.
 */
package de.evvonex.webwidget;

class PendingFrame implements Runnable {

    final WidgetController owner;

    PendingFrame(WidgetController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.redraw();
        owner.pendingFrames--;
    }
}
