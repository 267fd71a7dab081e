/*
 * Drives one widget through a Robolectric home screen the way Android does. Settings go into the
 * widget's preferences, then the test adds the widget, sends broadcasts, fires alarms and taps
 * buttons. It then checks what the renderer loaded and what the host view shows. The HomeScreen
 * helper holds all state for widget ID 5, and its Renderer stands for the page, with progress and
 * content size set by hand. Taps and alarms need home.add first, and preferences meant for the
 * first load must be written before add.
 */
package de.evvonex.webwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each widget job as Android reaches it: a broadcast to AppWidgetProvider, then AppWidgetService. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
  static final int ID = 5;
  /**
   * Starts on Wi-Fi, so loads are not held back by the mobile-data rule that one test switches on
   * later.
   */
  final HomeScreen home = new HomeScreen(ConnectivityManager.TYPE_WIFI);
  /**
   * Writes to the preferences the widget reads for ID, so values set here before add shape the
   * first load.
   */
  final WidgetPreferences settings = new WidgetPreferences(home.app, ID);

  WebView webView() {
    return home.widget(ID).webView;
  }

  /** The renderer finishes a page of the given size. */
  HomeScreen.Renderer pageFinished(int width, int height) {
    // Marks the page as fully loaded with the given content size before the client's finish
    // callback runs, because scrolling and restored bounds below depend on that size; idle then
    // lets posted work settle.
    HomeScreen.Renderer renderer = home.renderer(ID);
    renderer.progress = 100;
    renderer.contentWidth = width;
    renderer.contentHeight = height;
    renderer.getWebViewClient().onPageFinished(webView(), renderer.getLastLoadedUrl());
    HomeScreen.idle();
    return renderer;
  }

  /**
   * Reads visibility from the view the host last built for the widget, so it reflects the applied
   * RemoteViews.
   */
  int shown(int viewId) {
    return home.view(ID).findViewById(viewId).getVisibility();
  }

  @Test
  public void updateLoadsThePageWithItsSettingsAndShowsIt() {
    settings.setUrl(" example.org/a ");
    settings.setEnableJavascript(true);
    settings.setUseCustomUserAgent(true);
    settings.setCustomUserAgent("Agent (Android; Mobile)");
    settings.setRequestDesktopSite(true);
    settings.setUseCustomLanguage(true);
    settings.setCustomLanguage("de");
    home.edit(ID).putString("transparency", "medium").commit();
    home.add(ID);

    assertEquals("http://example.org/a", home.renderer(ID).getLastLoadedUrl());
    assertEquals("de", home.renderer(ID).getLastAdditionalHttpHeaders().get("Accept-Language"));
    assertTrue(webView().getSettings().getJavaScriptEnabled());
    // With desktop site requested, the words Android and Mobile in the custom agent are reversed
    // letter by letter, so "Agent (Android; Mobile)" becomes "Agent (diordnA; eliboM)".
    assertEquals("Agent (diordnA; eliboM)", webView().getSettings().getUserAgentString());
    View shown = home.view(ID);
    // Transparency "medium" maps to background alpha 0x80, half of 0xFF.
    assertEquals(0x80, Color.alpha(((ColorDrawable) shown.getBackground()).getColor()));
    assertTrue(shown.findViewById(R.id.refreshButton).hasOnClickListeners());
    assertNotNull(((ImageView) shown.findViewById(R.id.viewport)).getDrawable());
    assertEquals(webView().getTitle(), ((TextView) shown.findViewById(R.id.title)).getText().toString());
    // Nothing here turns periodic refresh on, yet add sets the refresh alarm; turning it off and
    // sending an update must cancel it.
    assertNotNull(home.alarm("refresh"));

    home.edit(ID).putBoolean("refresh_periodically", false).commit();
    home.broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ID);
    assertNull(home.alarm("refresh"));
  }

  @Test
  public void refreshButtonLoadsOnMobileDataAndTheAlarmDoesNot() throws Exception {
    settings.setUrl("example.org");
    home.add(ID);
    settings.setUrl("example.net");
    home.network(ConnectivityManager.TYPE_MOBILE);

    // The alarm on mobile data loads nothing new: the last URL is still the one from add, though
    // the setting changed, and the alarm stays set.
    home.fire("refresh");
    assertEquals("http://example.org", home.renderer(ID).getLastLoadedUrl());
    assertNotNull(home.alarm("refresh"));

    // A tap on refresh loads the new URL even on mobile data.
    home.tap(ID, R.id.refreshButton);
    assertEquals("http://example.net", home.renderer(ID).getLastLoadedUrl());
  }

  @Test
  public void redrawAlarmRedrawsAndSetsTheNextOne() throws Exception {
    home.edit(ID).putBoolean("redraw_periodically", true).putInt("redraw_interval", 60000).commit();
    home.add(ID);
    // The bar shows right after add; with progress set to 100, the redraw fired below must hide
    // it.
    assertEquals(View.VISIBLE, shown(R.id.progressBar));
    home.renderer(ID).progress = 100;

    HomeScreen.later(30000);
    home.fire("redraw");
    assertEquals(View.GONE, shown(R.id.progressBar));
    // The next redraw alarm is one full interval, 60000 ms, after the moment the alarm fires, not
    // after the add 30000 ms earlier.
    assertEquals(SystemClock.elapsedRealtime() + 60000, home.alarm("redraw").getTriggerAtMs());
  }

  @Test
  public void popoutButtonOpensThePageInABrowser() {
    settings.setUrl("example.org");
    home.add(ID);
    home.tap(ID, R.id.popoutButton);

    // The popout tap starts a view activity with the page's URL, given its scheme as on load.
    Intent browser = shadowOf(home.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://example.org", browser.getDataString());
  }

  @Test
  public void settingsButtonOpensTheWidgetsSettings() {
    home.add(ID);
    home.tap(ID, R.id.settingsButton);

    Intent settings = shadowOf(home.app).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    // The extra carries this widget's ID so the activity edits the matching preferences.
    assertEquals(ID, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
  }

  @Test
  public void scrollButtonsScrollByTheAmountAndAnimate() throws Exception {
    // With animations off each scroll lands at once; scroll_amount 0.5 moves half the visible
    // width or height per tap.
    home.edit(ID).putBoolean("enable_animations", false).putString("scroll_amount", "0.5").commit();
    home.add(ID);
    // A 2000 by 2000 page is larger than the view, so none of the taps below reaches an edge.
    pageFinished(2000, 2000);
    int width = webView().getWidth();
    int height = webView().getHeight();

    home.tap(ID, R.id.scrollRightButton);
    home.tap(ID, R.id.scrollDownButton);
    home.tap(ID, R.id.scrollDownButton);
    assertEquals(width / 2, webView().getScrollX());
    // Each tap moves height / 2 with integer division, so for an odd height of 241 two taps give
    // 120 * 2 = 240, not 241.
    assertEquals(height / 2 * 2, webView().getScrollY());
    home.tap(ID, R.id.scrollLeftButton);
    home.tap(ID, R.id.scrollUpButton);
    assertEquals(0, webView().getScrollX());
    assertEquals(height / 2, webView().getScrollY());

    home.edit(ID).putBoolean("enable_animations", true).commit();
    // Clears the recorded partial updates so only frames from the next animated scroll are
    // counted.
    HomeScreen.Host.partialUpdates.clear();
    home.tap(ID, R.id.scrollUpButton);
    // The scroll position reaches its target at once; the animation frames reach the host
    // afterwards.
    assertEquals(0, webView().getScrollY());
    long end = System.nanoTime() + 5_000_000_000L;
    // Frames arrive from another thread, so the test polls for up to five seconds until ten
    // partial updates are recorded, then expects the count the scrolling_frames resource gives.
    while (HomeScreen.Host.partialUpdates.size() < 10 && System.nanoTime() < end) {
      Thread.sleep(10);
    }
    assertEquals(home.app.getResources().getInteger(R.integer.scrolling_frames), HomeScreen.Host.partialUpdates.size());
  }

  @Test
  public void tapOnTheGridTouchesThePageAndStartsInteractiveMode() {
    home.add(ID);
    HomeScreen.Renderer renderer = pageFinished(1000, 1000);
    // Cell x3,y0 of the 10 by 10 grid touches its centre: 3.5 tenths of the width and 0.5 tenths
    // of the height, cut down to whole pixels.
    int x = (int) (3.5f / 10 * webView().getWidth());
    int y = (int) (0.5f / 10 * webView().getHeight());

    home.tap(ID, R.id.touchgrid_x3_y0);
    // The renderer records two events, 0 then 1, at that same point, and the tap sets the unfocus
    // alarm.
    assertEquals(Arrays.asList("0@" + x + "," + y, "1@" + x + "," + y), renderer.touches);
    assertNotNull(home.alarm("unfocus"));

    // A link in the page is not loaded in the widget: the client returns true and the URL goes to
    // an activity instead.
    assertTrue(renderer.getWebViewClient().shouldOverrideUrlLoading(webView(), "http://example.org/link"));
    assertEquals("http://example.org/link", shadowOf(home.app).getNextStartedActivity().getDataString());
  }

  @Test
  public void interactiveModeShowsTheToolbarsUntilTheUnfocusAlarm() throws Exception {
    home.edit(ID).putBoolean("show_top_toolbar", false).putBoolean("show_bottom_toolbar", false).commit();
    home.add(ID);
    pageFinished(1000, 1000);
    assertEquals(View.GONE, shown(R.id.topToolbar));
    HomeScreen.later(1000);
    // With both toolbars off, the page takes the widget's full height, 240 pixels here.
    assertEquals("the page fills the widget", 240, webView().getHeight());

    home.tap(ID, R.id.touchgrid_x0_y0);
    HomeScreen.later(1000);
    assertEquals(View.VISIBLE, shown(R.id.topToolbar));
    assertEquals(View.VISIBLE, shown(R.id.bottomToolbar));
    // The unfocus alarm is 5000 ms after the tap, and the tap came 1000 ms before the current
    // clock, hence the minus 1000.
    assertEquals(SystemClock.elapsedRealtime() - 1000 + 5000, home.alarm("unfocus").getTriggerAtMs());

    HomeScreen.later(4000);
    home.fire("unfocus");
    HomeScreen.later(1000);
    assertEquals(View.GONE, shown(R.id.topToolbar));
    assertEquals(View.GONE, shown(R.id.bottomToolbar));
  }

  @Test
  public void zoomButtonsShowWithZoomControlsAndZoom() {
    home.add(ID);
    // Zoom buttons stay hidden until show_zoom_controls is set; the change reaches the view after
    // a later tick, with no broadcast sent.
    assertEquals(View.GONE, shown(R.id.zoomIn));

    home.edit(ID).putBoolean("show_zoom_controls", true).commit();
    HomeScreen.later(1000);
    assertEquals(View.VISIBLE, shown(R.id.zoomIn));
    home.tap(ID, R.id.zoomIn);
    home.tap(ID, R.id.zoomIn);
    home.tap(ID, R.id.zoomOut);
    // Two zoom-ins and one zoom-out leave a net count of 1.
    assertEquals(1, home.renderer(ID).zooms);
  }

  @Test
  public void resizeAndRotationLayTheWidgetOutAtItsSizeInPixels() {
    // At xhdpi one dp is two pixels, which turns the dp sizes below into pixel widths.
    RuntimeEnvironment.setQualifiers("port-xhdpi");
    home.add(ID);
    assertEquals(500, webView().getWidth());

    home.manager.updateAppWidgetOptions(ID, HomeScreen.size(200, 300, 100, 150));
    home.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .setClass(home.app, AppWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
    HomeScreen.later(1000);
    // The new options give a portrait width of 400 pixels, 200 dp at two pixels per dp.
    assertEquals(400, webView().getWidth());
    int portraitHeight = webView().getHeight();

    RuntimeEnvironment.setQualifiers("+land");
    // The service is handed the new configuration directly, as on a rotation.
    home.service.onConfigurationChanged(home.app.getResources().getConfiguration());
    HomeScreen.later(1000);
    assertEquals(600, webView().getWidth());
    // Landscape gives 600 pixels, 300 dp, and a height 100 pixels (50 dp) below the portrait one.
    assertEquals(portraitHeight - 100, webView().getHeight());
  }

  @Test
  public void deleteCancelsTheRefreshAndRedrawAlarms() {
    home.edit(ID).putBoolean("redraw_periodically", true).commit();
    home.add(ID);
    assertNotNull(home.alarm("refresh"));
    assertNotNull(home.alarm("redraw"));

    home.broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, ID);
    assertNull(home.alarm("refresh"));
    assertNull(home.alarm("redraw"));
  }

  @Test
  public void rememberedViewBoundsAreRestoredWithANotice() {
    home.edit(ID).putBoolean("remember_view_bounds", true).commit();
    // The stored bounds of 30, 40 are scrolled back to once the page finishes, with a notice sent
    // in a partial update.
    settings.setViewBoundsX(30);
    settings.setViewBoundsY(40);
    home.add(ID);

    pageFinished(1000, 1000);
    assertEquals(30, webView().getScrollX());
    assertEquals(40, webView().getScrollY());
    // The last partial update carries the notice; reapplying it to the host view shows its
    // visibility there.
    RemoteViews notice = HomeScreen.Host.partialUpdates.get(HomeScreen.Host.partialUpdates.size() - 1);
    notice.reapply(home.app, home.view(ID));
    assertEquals(View.VISIBLE, shown(R.id.restoringNotice));

    // After scrolling away and waiting 2000 ms, the notice is hidden and the bounds are back at
    // 30, 40.
    webView().scrollTo(0, 0);
    HomeScreen.later(2000);
    notice.reapply(home.app, home.view(ID));
    assertEquals(View.GONE, shown(R.id.restoringNotice));
    assertEquals(30, webView().getScrollX());
    assertEquals(40, webView().getScrollY());
  }
}
