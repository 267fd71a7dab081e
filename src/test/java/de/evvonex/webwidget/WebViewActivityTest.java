/*
 * Robolectric tests of the interactive browser for widget 4. Each test first writes the widget's
 * settings through the settings field, and then open() builds the activity from createIntent, so
 * the activity reads those settings when it is created. menu() and select() drive the options
 * menu, and click types into an InputDialog before pressing a button. The last tests check
 * UrlNormalizer and InputDialog directly.
 */
package de.evvonex.webwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.evvonex.dialog.InputDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The interactive browser's jobs, opened from the settings screen for one widget. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
  static final int ID = 4;
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * This is made with the test instance, before open(), and points at the same widget file that
   * the activity reads.
   */
  final WidgetPreferences settings = new WidgetPreferences(app, ID);
  WebViewActivity activity;

  ShadowWebView open() {
    // setup() runs the activity through resume, so by the time this returns the page has been
    // loaded and the first-run tutorial shown.
    activity = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createIntent(app, ID)).setup().get();
    return shadowOf(activity.webView);
  }

  /** The options menu as Android creates it; a selected item goes to onOptionsItemSelected. */
  Menu menu() {
    // PopupMenu serves only to supply an empty Menu that onCreateOptionsMenu can fill; no anchor
    // view is needed for that.
    Menu menu = new PopupMenu(activity, null).getMenu();
    activity.onCreateOptionsMenu(menu);
    return menu;
  }

  @SuppressWarnings("unchecked")
  <T> T select(Menu menu, int itemId) {
    activity.onOptionsItemSelected(menu.findItem(itemId));
    // The caller picks the dialog type; if the item opened no dialog, this returns whatever dialog
    // was shown last, or null.
    return (T) ShadowDialog.getLatestDialog();
  }

  static void click(AlertDialog dialog, int button, String typed) {
    ((InputDialog) dialog).inputField.setText(typed);
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void openLoadsTheWidgetsUrlWithItsSettings() {
    settings.setUrl("example.org");
    settings.setEnableJavascript(true);
    settings.setUseCustomUserAgent(true);
    settings.setCustomUserAgent("Agent (Android; Mobile)");
    settings.setRequestDesktopSite(true);
    settings.setUseCustomLanguage(true);
    settings.setCustomLanguage("fr");
    ShadowWebView page = open();

    // The URL without a scheme is loaded as http, the custom language goes out as the
    // Accept-Language header, and JavaScript is on.
    assertEquals("http://example.org", page.getLastLoadedUrl());
    assertEquals("fr", page.getLastAdditionalHttpHeaders().get("Accept-Language"));
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    // With the desktop site requested, the test expects the words Android and Mobile in the custom
    // agent to be spelled backwards and the rest left unchanged.
    assertEquals("Agent (diordnA; eliboM)", activity.webView.getSettings().getUserAgentString());
    // An intent without a widget id is refused.
    assertThrows(IllegalArgumentException.class,
        () -> Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup());
  }

  @Test
  public void browsingSavesEachPageAndFollowsTheHistory() {
    ShadowWebView page = open();
    WebViewClient client = page.getWebViewClient();
    WebChromeClient chrome = page.getWebChromeClient();
    ProgressBar progress = activity.findViewById(R.id.progressBar);
    View back = activity.findViewById(R.id.back);

    // Each page start is saved as the widget's URL and shown as the subtitle; with no history yet,
    // back is disabled and shown at half opacity.
    client.onPageStarted(activity.webView, "http://example.org/next", null);
    assertEquals("http://example.org/next", settings.getUrl());
    assertEquals("http://example.org/next", ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());
    assertEquals(View.VISIBLE, progress.getVisibility());
    assertFalse(back.isEnabled());
    assertEquals(0.5f, back.getAlpha(), 0f);
    chrome.onProgressChanged(activity.webView, 40);
    assertEquals(40, progress.getProgress());
    chrome.onReceivedTitle(activity.webView, "Next");
    assertEquals("Next", ((TextView) activity.findViewById(R.id.title)).getText().toString());

    // The shadow has to report history before onPageFinished, which is expected to enable back at
    // full opacity and hide the progress bar.
    page.setCanGoBack(true);
    client.onPageFinished(activity.webView, "http://example.org/next");
    assertEquals(View.GONE, progress.getVisibility());
    assertTrue(back.isEnabled());
    assertEquals(1f, back.getAlpha(), 0f);
    back.performClick();
    activity.findViewById(R.id.forward).performClick();
    // Back calls goBack once, while forward, with no forward history, does not call goForward.
    assertEquals(1, page.getGoBackInvocations());
    assertEquals(0, page.getGoForwardInvocations());

    // A setting changed outside the activity is picked up by the refresh item.
    settings.setEnableJavascript(true);
    activity.onOptionsItemSelected(menu().findItem(R.id.action_refresh));
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    // The home button finishes the activity.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void menuTogglesStartAsStoredAndReloadWithTheirSetting() {
    settings.setEnableJavascript(true);
    ShadowWebView page = open();
    Menu menu = menu();
    // The checked states mirror the stored settings at the time the menu is built.
    assertTrue(menu.findItem(R.id.action_enable_javascript).isChecked());
    assertFalse(menu.findItem(R.id.action_use_custom_language).isChecked());

    select(menu, R.id.action_enable_javascript);
    select(menu, R.id.action_request_desktop_site);
    select(menu, R.id.action_use_custom_user_agent);
    assertFalse(settings.isEnableJavascript());
    assertTrue(settings.isRequestDesktopSite());
    assertTrue(settings.isUseCustomUserAgent());
    // Turning JavaScript off is applied to the WebView as well as stored.
    assertFalse(activity.webView.getSettings().getJavaScriptEnabled());
    select(menu, R.id.action_use_custom_language);
    assertTrue(settings.isUseCustomLanguage());
    // With no custom language stored, the header is still sent, but empty.
    assertEquals("", page.getLastAdditionalHttpHeaders().get("Accept-Language"));
  }

  @Test
  public void languageAndUserAgentDialogsStoreTheTypedText() {
    settings.setUseCustomLanguage(true);
    settings.setCustomLanguage("de");
    settings.setCustomUserAgent("Agent");
    ShadowWebView page = open();
    Menu menu = menu();

    InputDialog language = select(menu, R.id.action_custom_language);
    // The dialog opens with the stored text; confirming an empty field stores an empty language
    // and reloads with an empty header.
    assertEquals("de", language.inputField.getText().toString());
    click(language, AlertDialog.BUTTON_POSITIVE, "");
    assertEquals("", settings.getCustomLanguage());
    assertEquals("", page.getLastAdditionalHttpHeaders().get("Accept-Language"));

    InputDialog userAgent = select(menu, R.id.action_custom_user_agent);
    assertEquals("Agent", userAgent.inputField.getText().toString());
    // The neutral button leaves the stored agent unchanged; only the positive button stores what
    // was typed.
    click(userAgent, AlertDialog.BUTTON_NEUTRAL, "Other");
    assertEquals("Agent", settings.getCustomUserAgent());
    click((InputDialog) select(menu, R.id.action_custom_user_agent), AlertDialog.BUTTON_POSITIVE, "Other");
    assertEquals("Other", settings.getCustomUserAgent());
  }

  @Test
  public void titleBarOpensTheUrlDialog() {
    settings.setUrl("example.org");
    ShadowWebView page = open();
    activity.findViewById(R.id.titleBar).performClick();
    InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
    // The dialog shows the normalized URL, and the neutral button loads nothing new.
    assertEquals("http://example.org", dialog.inputField.getText().toString());
    click(dialog, AlertDialog.BUTTON_NEUTRAL, "example.net");
    assertEquals("http://example.org", page.getLastLoadedUrl());

    activity.findViewById(R.id.titleBar).performClick();
    click((InputDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE, " example.net/a ");
    assertEquals("http://example.net/a", page.getLastLoadedUrl());
  }

  @Test
  public void browserTutorialShowsTheFirstTime() {
    open();
    // The first open shows the first step of the browser tutorial.
    assertEquals("Tutorial: " + app.getString(R.string.tutorial_interactive_browser_1_title),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test
  public void urlsAreNormalized() {
    String[][] cases = {{"", "about:blank"}, {"  ", "about:blank"}, {" example.org ", "http://example.org"},
        {"https://example.org/a", "https://example.org/a"}, {"file:///sdcard/a.html", "file:///sdcard/a.html"},
        {"localhost:8080", "http://localhost:8080"}, {"about:blank", "about:blank"}};
    for (String[] normalized : cases) {
      assertEquals(normalized[1], UrlNormalizer.normalize(normalized[0]));
    }
    assertThrows(IllegalArgumentException.class, () -> UrlNormalizer.normalize(null));
  }

  @Test
  public void inputDialogShowsAMessageOnlyWhenThereIsOne() {
    open();
    InputDialog dialog = new InputDialog(activity);
    // The message view stays hidden until a non-empty message is set, and an empty message hides
    // it again.
    assertEquals(View.GONE, dialog.messageView.getVisibility());
    dialog.setMessage("message");
    assertEquals(View.VISIBLE, dialog.messageView.getVisibility());
    dialog.setMessage("");
    assertEquals(View.GONE, dialog.messageView.getVisibility());
  }
}
