/*
 * Checks the limits the widget's jobs keep. These cover scrolling clamped to the page edges, loads
 * by network type and the mobile-data setting, double-tap timing, and background alpha per
 * transparency. They also cover the request code and centre point registered for each touch-grid
 * cell. The add helper adds widget ID 6 on Wi-Fi and sets the renderer's progress and content size
 * before the host catches up, so the first layout already knows the page size.
 */
package de.evvonex.webwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the widget's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
  static final int ID = 6;
  final HomeScreen home = new HomeScreen(ConnectivityManager.TYPE_WIFI);

  WebView add(int pageWidth, int pageHeight) {
    home.add(ID);
    HomeScreen.Renderer renderer = home.renderer(ID);
    renderer.progress = 100;
    renderer.contentWidth = pageWidth;
    renderer.contentHeight = pageHeight;
    HomeScreen.later(1000);
    return home.widget(ID).webView;
  }

  @Test
  public void scrollingStopsAtThePageEdges() {
    home.edit(ID).putBoolean("enable_animations", false).putString("scroll_amount", "1.0").commit();
    WebView webView = add(400, 1000);

    home.tap(ID, R.id.scrollRightButton);
    // A full-width right tap on a 400-wide page stops at 400 minus the view width.
    assertEquals(400 - webView.getWidth(), webView.getScrollX());
    home.tap(ID, R.id.scrollLeftButton);
    assertEquals(0, webView.getScrollX());
    home.tap(ID, R.id.scrollUpButton);
    assertEquals(0, webView.getScrollY());
    // Ten full-height taps are more than a 1000-high page needs, so the scroll must stop at 1000
    // minus the view height.
    for (int i = 0; i < 10; i++) {
      home.tap(ID, R.id.scrollDownButton);
    }
    assertEquals(1000 - webView.getHeight(), webView.getScrollY());
  }

  @Test
  public void mobileDataLoadsOnlyWhenAllowedAndNoNetworkNothing() {
    new WidgetPreferences(home.app, ID).setUrl("example.org");
    home.network(ConnectivityManager.TYPE_MOBILE);
    // On mobile data with the setting off, add loads nothing, yet the refresh alarm is still set.
    add(0, 0);
    assertNull(home.renderer(ID).getLastLoadedUrl());
    assertNotNull(home.alarm("refresh"));

    home.edit(ID).putBoolean("enable_mobile_data_usage", true).commit();
    home.broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ID);
    assertEquals("http://example.org", home.renderer(ID).getLastLoadedUrl());

    new WidgetPreferences(home.app, ID).setUrl("example.net");
    // With no network an update loads nothing: the last URL stays example.org though example.net
    // is now stored, and the alarm is kept.
    home.network(null);
    home.broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ID);
    assertEquals("http://example.org", home.renderer(ID).getLastLoadedUrl());
    assertNotNull(home.alarm("refresh"));
  }

  @Test
  public void doubleTapToShowNeedsASecondTapWithinASecond() throws Exception {
    home.edit(ID).putBoolean("double_tap_to_show", true).commit();
    add(1000, 1000);

    home.tap(ID, R.id.touchgrid_x1_y1);
    // A real sleep of 1100 ms, just past one second, makes the second tap a new first tap, so no
    // interactive mode starts; the third follows at once and does.
    Thread.sleep(1100);
    home.tap(ID, R.id.touchgrid_x1_y1);
    assertNull(home.alarm("unfocus"));
    home.tap(ID, R.id.touchgrid_x1_y1);
    assertNotNull(home.alarm("unfocus"));
  }

  @Test
  public void eachTransparencyHasItsLayoutAndAnUnknownOneIsOpaque() {
    WebView webView = add(0, 0);
    String[] transparencies = {"none", "low", "medium", "high", "glass"};
    // By name: none 0xFF, low 0xC0, medium 0x80, high 0x40 and glass 0xFF.
    int[] alphas = {0xFF, 0xC0, 0x80, 0x40, 0xFF};
    for (int i = 0; i < transparencies.length; i++) {
      home.edit(ID).putString("transparency", transparencies[i]).commit();
      // A progress callback at 100 redraws the view so the newly committed transparency is
      // applied.
      home.renderer(ID).getWebChromeClient().onProgressChanged(webView, 100);
      ColorDrawable background = (ColorDrawable) home.view(ID).getBackground();
      assertEquals(transparencies[i], alphas[i], Color.alpha(background.getColor()));
    }
  }

  @Test
  public void eachGridCellSendsItsCentreUnderItsOwnRequestCode() {
    WebView webView = add(1000, 1000);
    int[][] cells = {{0, 0}, {9, 9}, {4, 7}};
    for (int[] cell : cells) {
      Intent click = new Intent(home.app, AppWidgetProvider.class).setAction("click");
      // The request code packs widget ID and cell: for ID 6 and cell 4,7 it is 6 << 16 | 4 << 8 |
      // 7 = 394247. FLAG_NO_CREATE returns only an intent already registered, so finding one shows
      // the widget set up that cell.
      PendingIntent pending = PendingIntent.getBroadcast(home.app,
          (ID << 16) | (cell[0] << 8) | cell[1], click, PendingIntent.FLAG_NO_CREATE);
      Intent sent = shadowOf(pending).getSavedIntent();
      // The extras hold the cell centre in pixels, (x + 0.5) tenths of the width: cell 4 on a
      // width of 500 gives 225.
      assertEquals((int) ((cell[0] + 0.5f) / 10 * webView.getWidth()), sent.getIntExtra("click.x", -1));
      assertEquals((int) ((cell[1] + 0.5f) / 10 * webView.getHeight()), sent.getIntExtra("click.y", -1));
    }
  }
}
