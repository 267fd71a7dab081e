/*
 * Drives one home-screen widget by rendering a page in an offscreen WebView and sending its
 * drawing cache to the launcher as a bitmap. The constructor configures the WebView and calls
 * init, which first sizes the layout from the widget's options and then loads the URL. Every
 * redraw rebuilds the full RemoteViews in buildFullViews, lays out the offscreen widgetView so the
 * WebView matches the viewport, and pushes the result. Buttons and alarms are wired to broadcast
 * PendingIntents from buildIntentWithExtras, each tagged with an action string and this widget's
 * id; postFrames queues follow-up redraws, and the interacting flag controls the toolbars and a
 * five-second unfocus alarm.
 */
package de.evvonex.webwidget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

public class WidgetController {

    private final Context context;
    final int widgetId;
    private final AlarmManager alarmManager;
    final AppWidgetManager appWidgetManager;
    /**
     * Inflated layout that is never attached to a window; resize and buildFullViews measure and
     * lay it out only to learn the viewport's pixel size, which the WebView is then sized to.
     */
    private final View widgetView;
    /**
     * Offscreen WebView whose drawing cache supplies every bitmap sent to the widget, both for
     * normal redraws and for scroll animation frames.
     */
    final ScrollWebView webView;

    private final WidgetViewClient webViewClient;
    private final ChromeClient chromeClient;
    /**
     * Read before any setUserAgentString call, so turning off the custom or desktop agent returns
     * to the WebView's own string rather than a previously altered one.
     */
    private final String defaultUserAgent;

    private final WidgetPreferences settings;

    /**
     * True between focus and unfocus; while set, buildFullViews shows both toolbars regardless of
     * settings, taps are passed to the page, and keepFocus keeps moving the unfocus alarm.
     */
    private boolean interacting;
    /**
     * Set by tap before injecting events and cleared only at the start of loadUrl; while true,
     * link navigations open in an external browser instead of inside the widget.
     */
    private boolean simulatingTouch;
    /**
     * Wall-clock time of the previous tap in milliseconds, compared against the next tap to detect
     * a double tap within 1000 ms.
     */
    private long lastTouchTime;

    private final Looper mainLooper = Looper.getMainLooper();
    /**
     * Bound to the main looper, so every PendingFrame and RestoreTask runs on the main thread.
     */
    private final Handler handler = new Handler(mainLooper);
    /**
     * Number of PendingFrame posts still queued: schedulePendingFrames adds to it and each
     * PendingFrame subtracts one after redrawing.
     */
    int pendingFrames;
    /**
     * Last thread started by playFrames, kept so the next animation can interrupt it.
     */
    private Thread animationThread;

    public WidgetController(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        appWidgetManager = AppWidgetManager.getInstance(context);
        settings = new WidgetPreferences(context, widgetId);

        widgetView = View.inflate(context, R.layout.appwidget, null);
        webView = new ScrollWebView(context);
        // Lets getDrawingCache return the rendered page as a bitmap for buildFullViews and
        // buildScrollFrames.
        webView.setDrawingCacheEnabled(true);

        webViewClient = new WidgetViewClient();
        webView.setWebViewClient(webViewClient);

        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        // cache the default user agent this webview was constructed with
        defaultUserAgent = webView.getSettings().getUserAgentString();

        // global settings
        webView.getSettings().setAllowFileAccess(true);
        // file: URLs may be opened, but scripts in them cannot read other files or content from
        // other origins.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Runs last because it lays out widgetView and loads the URL, which needs the clients,
        // settings and user agent prepared above.
        init();
    }

    /**
     * Loads only with an active connection, and on mobile data only if the settings allow it or
     * loadAnyway is true; for example on mobile data with that setting off, loadUrl(false) skips
     * the load while loadUrl(true) loads. The refresh alarm is rescheduled either way, so a
     * skipped load is tried again at the next interval.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadUrl(boolean loadAnyway) {
        // Navigations from here on stay in the WebView until the next tap sets the flag again.
        simulatingTouch = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && (activeNetwork.isConnected());
        boolean isMobileData = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

        if (isConnected && (!isMobileData || settings.isEnableMobileDataUsage() || loadAnyway)) {
            // configure webview
            webView.getSettings().setJavaScriptEnabled(settings.isEnableJavascript());

            // configure user agent
            String userAgent = settings.isUseCustomUserAgent() ? settings.getCustomUserAgent() : defaultUserAgent;
            if (settings.isRequestDesktopSite()) {
                // Reversing these tokens keeps servers that look for them from choosing a mobile
                // page; for example Linux; Android 10 becomes Linux; diordnA 10.
                userAgent = userAgent.replace("Mobile", "eliboM").replace("Android", "diordnA");
            }
            webView.getSettings().setUserAgentString(userAgent);

            // configure HTTP Accept-Language header
            Map<String, String> extraHeaders = new HashMap<>();
            if (settings.isUseCustomLanguage()) {
                extraHeaders.put("Accept-Language", settings.getCustomLanguage());
            }

            // load url
            String url = UrlNormalizer.normalize(settings.getUrl());
            webView.loadUrl(url, extraHeaders);
        }

        // set alarm for next refresh
        PendingIntent nextRefresh = refreshIntent(false);
        if (settings.isRefreshPeriodically()) {
            // Setting an alarm with an equal PendingIntent replaces the earlier one, so each call
            // pushes the next refresh a full interval from now; ELAPSED_REALTIME does not wake a
            // sleeping device.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + settings.getRefreshInterval(), nextRefresh);
        } else {
            alarmManager.cancel(nextRefresh);
        }
    }

    /**
     * force is true for the refresh button and false for the periodic alarm; it travels as an
     * extra and, through buildIntentWithExtras, in the intent data.
     */
    public PendingIntent refreshIntent(boolean force) {
        Bundle extras = new Bundle();
        extras.putBoolean("refresh.force", force);

        return buildIntentWithExtras("refresh", extras);
    }

    /**
     * Invalidates the WebView, pushes a complete widget update, then reschedules or cancels the
     * redraw alarm, so every redraw, whatever triggered it, restarts the redraw interval.
     */
    public void redraw() {
        webView.invalidate();
        pushUpdate();

        // set alarm for next redraw
        PendingIntent nextRedraw = redrawIntent();
        if (settings.isRedrawPeriodically()) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + settings.getRedrawInterval(), nextRedraw);
        } else {
            alarmManager.cancel(nextRedraw);
        }
    }

    public PendingIntent redrawIntent() {
        return buildIntent("redraw");
    }

    public void openSettings() {
        SettingsActivity.start(context, widgetId);
    }

    public PendingIntent configureIntent() {
        return buildIntent("configure");
    }

    /**
     * Any failure here, such as no activity being able to view the URL, is printed and otherwise
     * ignored.
     */
    public void openInBrowser() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            String url = UrlNormalizer.normalize(settings.getUrl());
            browserIntent.setData(Uri.parse(url));
            // Allows starting the activity from a context that is not an Activity.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PendingIntent popoutIntent() {
        return buildIntent("popout");
    }

    /**
     * Moves by the viewport width times the scroll amount; for example a 400 px wide view with an
     * amount of 0.5 scrolls 200 px left. The setting picks animated or instant movement, and
     * either way keepFocus pushes back the unfocus alarm.
     */
    public void scrollLeft() {
        if (settings.isEnableAnimations()) {
            scrollByAnimated(-webView.getMeasuredWidth() * settings.getScrollAmount(), 0);
        } else {
            scrollBy(-webView.getMeasuredWidth() * settings.getScrollAmount(), 0);
        }
        keepFocus();
    }

    public PendingIntent scrollLeftIntent() {
        return buildIntent("scroll_left");
    }

    /**
     * Mirror of scrollLeft with a positive distance.
     */
    public void scrollRight() {
        if (settings.isEnableAnimations()) {
            scrollByAnimated(webView.getMeasuredWidth() * settings.getScrollAmount(), 0);
        } else {
            scrollBy(webView.getMeasuredWidth() * settings.getScrollAmount(), 0);
        }
        keepFocus();
    }

    public PendingIntent scrollRightIntent() {
        return buildIntent("scroll_right");
    }

    /**
     * Same as scrollLeft but vertical, using the measured height; a negative distance moves toward
     * the top.
     */
    public void scrollUp() {
        if (settings.isEnableAnimations()) {
            scrollByAnimated(0, -webView.getMeasuredHeight() * settings.getScrollAmount());
        } else {
            scrollBy(0, -webView.getMeasuredHeight() * settings.getScrollAmount());
        }
        keepFocus();
    }

    public PendingIntent scrollUpIntent() {
        return buildIntent("scroll_up");
    }

    public void scrollDown() {
        if (settings.isEnableAnimations()) {
            scrollByAnimated(0, webView.getMeasuredHeight() * settings.getScrollAmount());
        } else {
            scrollBy(0, webView.getMeasuredHeight() * settings.getScrollAmount());
        }
        keepFocus();
    }

    public PendingIntent scrollDownIntent() {
        return buildIntent("scroll_down");
    }

    /**
     * Enters interactive mode; postFrames redraws so the toolbars appear, and keepFocus arms the
     * unfocus alarm.
     */
    public void focus() {
        interacting = true;
        postFrames();
        keepFocus();
    }

    /**
     * Acts only while interacting; setting the alarm with the same PendingIntent replaces the old
     * one, so each call moves unfocus to five seconds after the latest interaction.
     */
    public void keepFocus() {
        if (interacting) {
            postFrames();

            PendingIntent unfocusIn5Seconds = unfocusIntent();
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, unfocusIn5Seconds);
        }
    }

    /**
     * Leaves interactive mode, redraws so the toolbars follow the settings again, and drops any
     * pending unfocus alarm.
     */
    public void unfocus() {
        interacting = false;
        postFrames();

        alarmManager.cancel(unfocusIntent());
    }

    public PendingIntent unfocusIntent() {
        return buildIntent("unfocus");
    }

    /**
     * A tap reaches the page only when already interacting, in double-tap mode, or when both
     * toolbars are always shown; otherwise it only enters interactive mode. In double-tap mode a
     * tap within 1000 ms of the previous one focuses: taps at 0 and 700 ms focus, taps at 0 and
     * 1200 ms do not.
     */
    public void tap(int x, int y) {
        boolean doubleTapToShow = settings.isDoubleTapToShow();
        boolean showTopToolbar  = settings.isShowTopToolbar();
        boolean showBottomToolbar = settings.isShowBottomToolbar();
        boolean bothToolbarsShown = showTopToolbar && showBottomToolbar;

        // inject motion events into the touchscreen
        if (interacting || doubleTapToShow || bothToolbarsShown) {
            // Both events use time 0 and no meta state; they are recycled after dispatch because
            // obtain takes them from a shared pool.
            MotionEvent down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, y, 0);
            // Set before dispatch so a link navigation started by this tap reaches
            // shouldOverrideUrlLoading with the flag already true.
            simulatingTouch = true;
            webView.onTouchEvent(down);
            webView.onTouchEvent(up);
            down.recycle();
            up.recycle();
        }

        // try to enter interactive mode
        long currentTouchTime = System.currentTimeMillis();
        if (interacting) {
            keepFocus();
        } else if (!doubleTapToShow || (currentTouchTime - lastTouchTime < 1000)) {
            focus();
        }

        // Updated on every tap, including the one that focuses, so a later tap is measured from
        // the most recent one.
        lastTouchTime = currentTouchTime;

        postFrames();
    }

    public void zoomIn() {
        webView.zoomIn();
    }

    public PendingIntent zoomInIntent() {
        return buildIntent("zoom_in");
    }

    public void zoomOut() {
        webView.zoomOut();
    }

    public PendingIntent zoomOutIntent() {
        return buildIntent("zoom_out");
    }

    public void start() {
        loadInitialUrl();
    }

    /**
     * Reads the option bundle the launcher stored for this widget, so the layout has a size before
     * the first load.
     */
    public void restoreOptions() {
        applyOptions(appWidgetManager.getAppWidgetOptions(widgetId));
    }

    public void applyOptions(Bundle options) {
        resize(options);
    }

    public void stop() {
        cancelAlarms();
    }

    /**
     * Sizes first, then loads, so the first frames are drawn at the widget's size.
     */
    protected void init() {
        restoreOptions();
        start();
    }

    protected void loadInitialUrl() {
        loadUrl(false);
    }

    /**
     * Portrait uses the minimum width and maximum height, landscape the maximum width and minimum
     * height, and any other orientation both maxima. Option values are in dp and are converted to
     * px, e.g. 250 dp at density 2.0 gives 500 px; a missing key reads as 0.
     */
    protected void resize(Bundle newOptions) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics metrics = res.getDisplayMetrics();

        int newWidth;
        int newHeight;

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            newWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            newHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            newHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        } else {
            Log.w(this.toString(), "Unknown configuration: Neither portrait nor landscape.");

            newWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            newHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }

        // The cast drops fractional pixels.
        newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newWidth, metrics);
        newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newHeight, metrics);

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY);
        // EXACTLY fixes widgetView at this size; buildFullViews later re-measures it at the same
        // measured size.
        widgetView.measure(widthMeasureSpec, heightMeasureSpec);
        widgetView.layout(0, 0, newWidth, newHeight);

        postFrames();
    }

    /**
     * Rebuilds the same PendingIntents the alarms were set with, which is what lets cancel match
     * them.
     */
    protected void cancelAlarms() {
        // stop any scheduled refreshes

        // canceled scheduled refresh
        PendingIntent pendingRefresh = refreshIntent(false);
        alarmManager.cancel(pendingRefresh);

        // cancel scheduled redraw
        PendingIntent pendingRedraw = redrawIntent();
        alarmManager.cancel(pendingRedraw);
    }

    /**
     * Adds the offset to the current scroll and clamps the result to 0..max, e.g. at x=100 an
     * offset of -200 gives -100, clamped to 0; intValue truncates any fraction. Then redraws at
     * once.
     */
    private void scrollBy(Number byX, Number byY) {
        int currentX = webView.getScrollX();
        int currentY = webView.getScrollY();

        int newX = currentX + byX.intValue();
        int newY = currentY + byY.intValue();

        // clamp if needed
        if (newX < 0) {
            newX = 0;
        } else if (newX > webView.getMaxScrollX()) {
            newX = webView.getMaxScrollX();
        }

        if (newY < 0) {
            newY = 0;
        } else if (newY > webView.getMaxScrollY()) {
            newY = webView.getMaxScrollY();
        }

        webView.scrollTo(newX, newY);
        redraw();
    }

    /**
     * Same target and clamping as scrollBy, but instead of one redraw it renders intermediate
     * frames and plays them on a background thread; building the frames leaves the WebView
     * scrolled to the target.
     */
    private void scrollByAnimated(Number byX, Number byY) {
        int currentX = webView.getScrollX();
        int currentY = webView.getScrollY();

        int newX = currentX + byX.intValue();
        int newY = currentY + byY.intValue();

        // clamp if needed
        if (newX < 0) {
            newX = 0;
        } else if (newX > webView.getMaxScrollX()) {
            newX = webView.getMaxScrollX();
        }

        if (newY < 0) {
            newY = 0;
        } else if (newY > webView.getMaxScrollY()) {
            newY = webView.getMaxScrollY();
        }

        Bitmap[] frames = buildScrollFrames(currentX, currentY, newX, newY);
        playFrames(frames);
    }

    /**
     * Progress, title and icon changes each trigger a full redraw, which also keeps the title,
     * icon and progress bar current.
     */
    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // make sure some sort of redraw happens at the right times or we get a blank screen while loading
            redraw();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            redraw();
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            redraw();
        }
    }

    // hands tapped links to a browser and restores the view after loading
    class WidgetViewClient extends WebViewClient {

        // outer controller, used by RestoreTask
        final WidgetController controller = WidgetController.this;

        private WidgetViewClient() {
        }

        /**
         * The new page's first frame is visible, so redraws are queued to show it.
         */
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);

            postFrames();
        }

        /**
         * Queues redraws so the progress bar appears as loading starts.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            postFrames();
        }

        /**
         * With remembered bounds it shows a restoring notice, applies the saved scale and scroll
         * at once, and has RestoreTask apply them again and hide the notice 2000 ms later;
         * otherwise it resets to the default scale (0) and the top-left corner.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // restore scroll position and scale
            if (settings.isRememberViewBounds()) {
                // buildViews carries no other actions, so this partial update changes only the
                // notice's visibility.
                RemoteViews views = buildViews();
                // let the user know the webview is still restoring
                views.setViewVisibility(R.id.restoringNotice, View.VISIBLE);
                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);

                int scrollX = settings.getViewBoundsX();
                int scrollY = settings.getViewBoundsY();
                float scale = settings.getViewBoundsScale();

                // The saved scale is a factor and setInitialScale takes a percent, e.g. 1.25
                // becomes 125.
                webView.setInitialScale((int) (scale * 100));
                webView.scrollTo(scrollX, scrollY);
                redraw();

                // hide the restoring notice after a delay
                handler.postDelayed(new RestoreTask(this, views, scale, scrollX, scrollY), 2000);
            } else {
                webView.setInitialScale(0);
                webView.scrollTo(0, 0);
            }

            postFrames();
        }

        /**
         * Variant for API 21 and later; returning true stops the WebView from loading the URL
         * itself.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // While the flag is clear, links load inside the widget as usual.
            if (simulatingTouch) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(request.getUrl());
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);

                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        /**
         * String-based variant used on older platforms; behaves the same as the request variant.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (simulatingTouch) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);

                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * Scale is saved only once loading reaches 100, so scale changes during a load are not
         * remembered.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);

            postFrames();

            // save scale
            if (view.getProgress() == 100) {
                settings.setViewBoundsScale(newScale);
            }
        }
    }

    // keeps track of x and y scroll
    class ScrollWebView extends WebView {

        public ScrollWebView(Context context) {
            super(context);
        }

        /**
         * Position is saved only when the page has fully loaded, so scrolling that happens while
         * loading is not stored.
         */
        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);

            if (getProgress() == 100) {
                settings.setViewBoundsX(l);
                settings.setViewBoundsY(t);
            }
        }

        /**
         * Content width minus view width, e.g. content 1200 px wide in a 400 px view gives 800.
         */
        public int getMaxScrollX() {
            return computeHorizontalScrollRange() - getMeasuredWidth();
        }

        public int getMaxScrollY() {
            return computeVerticalScrollRange() - getMeasuredHeight();
        }

    }

    // scrolling animation code
    private Bitmap[] buildScrollFrames(int fromX, int fromY, int toX, int toY) {
        // Must be positive, because playFrames divides the duration by the frame count.
        int numFrames = context.getResources().getInteger(R.integer.scrolling_frames);
        Bitmap[] frames = new Bitmap[numFrames];

        for (int i = 0; i < numFrames; i++) {
            // s = sqrt((i+1)/n) takes large steps first and small ones at the end: with 4 frames
            // from x=0 to 400, s is 0.5, 0.71, 0.87 and 1.0, giving 200, 282, 346 and exactly 400
            // on the last frame. The float cast avoids integer division, which would give 0 until
            // the last frame.
            double s = Math.sqrt((float) (i + 1) / numFrames);

            if (s < 1.0) {
                webView.scrollTo((int) (fromX * (1.0 - s) + toX * s), (int) (fromY * (1.0 - s) + toY * s));
            } else {
                webView.scrollTo(toX, toY);
            }
            webView.invalidate();
            // Copied into an immutable ARGB_8888 bitmap so each frame keeps its own pixels rather
            // than sharing the view's cache bitmap.
            frames[i] = webView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
        }

        return frames;
    }

    // broadcasts each frame in rapid succession
    private void playFrames(Bitmap[] frames) {
        // The total duration is split evenly, e.g. 300 ms over 10 frames gives 30 ms per frame.
        int numFrames = frames.length;
        int milliseconds = context.getResources().getInteger(R.integer.scrolling_duration);
        int delay = milliseconds / numFrames;

        // A still-running animation is interrupted so it stops at its next sleep instead of
        // pushing frames alongside the new one.
        if (animationThread != null) {
            if (animationThread.isAlive()) {
                animationThread.interrupt();
            }
        }

        animationThread = new Thread(new FrameAnimator(this, frames, delay));
        animationThread.start();
    }

    // schedules up to five redraws, one second apart
    private void postFrames() {
        schedulePendingFrames(5, 1000);
    }

    /**
     * Tops the queue up to numFuturePings rather than adding that many: with 2 still queued and 5
     * requested, 3 more are posted at 0, 1000 and 2000 ms. Non-positive counts or delays throw.
     */
    private void schedulePendingFrames(int numFuturePings, int delay) {
        // don't allow such silliness
        if (numFuturePings <= 0 || delay <= 0) {
            throw new IllegalArgumentException();
        }

        int newPending = numFuturePings - pendingFrames;
        if (newPending > 0) {
            for (int i = 0; i < newPending; i++) {
                // i starts at 0, so the first redraw runs as soon as the handler reaches it.
                handler.postDelayed(new PendingFrame(this), i * delay);
            }

            pendingFrames += newPending;
        }
    }

    /**
     * Returns the bare layout chosen by the transparency setting, with any unrecognised value
     * falling back to none; it is used alone for partial updates and as the base of
     * buildFullViews.
     */
    final RemoteViews buildViews() {
        String transparency = settings.getTransparency();
        String packageName = context.getPackageName();
        RemoteViews views;

        switch (transparency) {
            case "none":
                views = new RemoteViews(packageName, R.layout.appwidget_transparency_none);
                break;
            case "low":
                views = new RemoteViews(packageName, R.layout.appwidget_transparency_low);
                break;
            case "medium":
                views = new RemoteViews(packageName, R.layout.appwidget_transparency_medium);
                break;
            case "high":
                views = new RemoteViews(packageName, R.layout.appwidget_transparency_high);
                break;
            default:
                views = new RemoteViews(packageName, R.layout.appwidget_transparency_none);
                break;
        }

        return views;
    }

    /**
     * Builds the complete widget: click intents for every button, the title and icon, toolbar,
     * zoom and progress visibility, and the page bitmap. Each visibility is set both on the
     * RemoteViews the launcher shows and on the offscreen widgetView, so measuring widgetView
     * yields the viewport the launcher will display.
     */
    private RemoteViews buildFullViews() {
        RemoteViews views = buildViews();

        // main controls
        // toolbars buttons
        views.setOnClickPendingIntent(R.id.refreshButton, refreshIntent(true));
        views.setOnClickPendingIntent(R.id.popoutButton, popoutIntent());
        views.setOnClickPendingIntent(R.id.settingsButton, configureIntent());

        // scrolling buttons
        views.setOnClickPendingIntent(R.id.scrollLeftButton, scrollLeftIntent());
        views.setOnClickPendingIntent(R.id.scrollRightButton, scrollRightIntent());
        views.setOnClickPendingIntent(R.id.scrollUpButton, scrollUpIntent());
        views.setOnClickPendingIntent(R.id.scrollDownButton, scrollDownIntent());

        // zoom buttons
        views.setOnClickPendingIntent(R.id.zoomIn, zoomInIntent());
        views.setOnClickPendingIntent(R.id.zoomOut, zoomOutIntent());

        // figure out what to display at the top
        if (!settings.isShowTopToolbar() && !interacting) {
            // hide the top toolbar
            views.setViewVisibility(R.id.topToolbar, View.GONE);
            widgetView.findViewById(R.id.topToolbar).setVisibility(View.GONE);

            views.setViewVisibility(R.id.topDivider, View.GONE);
            widgetView.findViewById(R.id.topDivider).setVisibility(View.GONE);

        } else {
            // title
            if (webView.getTitle() != null && !webView.getTitle().isEmpty()) {
                views.setTextViewText(R.id.title, webView.getTitle());
            } else {
                views.setTextViewText(R.id.title, context.getString(R.string.app_name));
            }

            // icon
            if (webView.getFavicon() != null) {
                views.setImageViewBitmap(R.id.icon, webView.getFavicon());
            } else {
                views.setImageViewResource(R.id.icon, R.drawable.ic_web_white_24dp);
            }

            views.setViewVisibility(R.id.topToolbar, View.VISIBLE);
            widgetView.findViewById(R.id.topToolbar).setVisibility(View.VISIBLE);

            // don't show top divider during load (the progress bar won't underline it)
            views.setViewVisibility(R.id.topDivider, webView.getProgress() == 100 ? View.VISIBLE : View.GONE);
            widgetView.findViewById(R.id.topDivider).setVisibility(webView.getProgress() == 100 ? View.VISIBLE : View.GONE);
        }

        // toggle zoom controls visibility
        if (settings.isShowZoomControls()) {
            views.setViewVisibility(R.id.zoomIn, View.VISIBLE);
            widgetView.findViewById(R.id.zoomIn).setVisibility(View.VISIBLE);

            views.setViewVisibility(R.id.zoomOut, View.VISIBLE);
            widgetView.findViewById(R.id.zoomOut).setVisibility(View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.zoomIn, View.GONE);
            widgetView.findViewById(R.id.zoomIn).setVisibility(View.GONE);

            views.setViewVisibility(R.id.zoomOut, View.GONE);
            widgetView.findViewById(R.id.zoomOut).setVisibility(View.GONE);
        }

        // progress
        if (webView.getProgress() < 100) {
            // Determinate bar with a maximum of 100, matching WebView progress from 0 to 100.
            views.setProgressBar(R.id.progressBar, 100, webView.getProgress(), false);
            views.setViewVisibility(R.id.progressBar, View.VISIBLE);
            widgetView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            // progress is done
            views.setViewVisibility(R.id.progressBar, View.GONE);
            widgetView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }

        // decide what to do about the bottom toolbar
        if (!settings.isShowBottomToolbar() && !interacting) {
            // hide the bottom toolbar
            views.setViewVisibility(R.id.bottomToolbar, View.GONE);
            widgetView.findViewById(R.id.bottomToolbar).setVisibility(View.GONE);

            views.setViewVisibility(R.id.bottomDivider, View.GONE);
            widgetView.findViewById(R.id.bottomDivider).setVisibility(View.GONE);
        } else {
            // show the bottom toolbar
            views.setViewVisibility(R.id.bottomToolbar, View.VISIBLE);
            widgetView.findViewById(R.id.bottomToolbar).setVisibility(View.VISIBLE);

            views.setViewVisibility(R.id.bottomDivider, View.VISIBLE);
            widgetView.findViewById(R.id.bottomDivider).setVisibility(View.VISIBLE);
        }

        // Re-measures at the size set by resize, since toggled toolbars change how much space is
        // left for the viewport.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(widgetView.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(widgetView.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
        widgetView.measure(widthSpec, heightSpec);
        widgetView.layout(0, 0, widgetView.getMeasuredWidth(), widgetView.getMeasuredHeight());

        // resize webview to match any visible changes to the viewport
        if (webView.getMeasuredWidth() != widgetView.findViewById(R.id.viewport).getMeasuredWidth() ||
            webView.getMeasuredHeight() != widgetView.findViewById(R.id.viewport).getMeasuredHeight()) {
            // resize webView to match viewport
            widthSpec = View.MeasureSpec.makeMeasureSpec(widgetView.findViewById(R.id.viewport).getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(widgetView.findViewById(R.id.viewport).getMeasuredHeight(), View.MeasureSpec.EXACTLY);
            webView.measure(widthSpec, heightSpec);
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
        }

        // add the current webView drawing cache
        views.setImageViewBitmap(R.id.viewport, webView.getDrawingCache());

        // setup pending intents for scrolling
        if (webView.getProgress() == 100) {
            int width = webView.getWidth();
            int height = webView.getHeight();
            TouchGridWidget.setupClickIntents(context, views, widgetId, width, height);
        }

        return views;
    }

    /**
     * updateAppWidget replaces all of the widget's views, unlike the partial updates used for
     * animation and the restoring notice.
     */
    private void pushUpdate() {
        RemoteViews views = buildFullViews();
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * With no extras no data is set, so these intents differ only by action and request code.
     */
    private PendingIntent buildIntent(String action) {
        return buildIntentWithExtras(action, null);
    }

    private PendingIntent buildIntentWithExtras(String action, Bundle extras) {
        // Explicit broadcast to this package's AppWidgetProvider, carrying the widget id.
        Intent i = new Intent(context, AppWidgetProvider.class);

        i.setAction(action);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        if (extras != null) {
            i.putExtras(extras);
            // Intent matching ignores extras, so they go into the data too: refreshIntent(true)
            // and refreshIntent(false) stay two PendingIntents, and FLAG_UPDATE_CURRENT does not
            // give the refresh alarm the refresh button's extras.
            i.setData(Uri.fromParts("extras", extras.toString(), null));
        }

        // The request code is widgetId, so each widget gets its own PendingIntent per action.
        return PendingIntent.getBroadcast(context, widgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
