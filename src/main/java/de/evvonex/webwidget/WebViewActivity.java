/*
 * Interactive browser for one widget: it loads the widget's saved URL into a WebView and lets the
 * user navigate with back and forward buttons, a title bar and a progress bar. Each page start
 * writes the new URL back into the widget's preferences, so the page the user browses to becomes
 * the widget's URL. The menu toggles for desktop site, JavaScript, custom language and custom user
 * agent are saved to the same preferences. They take effect through reload, which passes the
 * current page to loadUrl so every option is applied again. Input dialogs edit the URL, the
 * language and the user agent through listener classes.
 */
package de.evvonex.webwidget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.evvonex.dialog.InputDialog;
import de.evvonex.tutorial.TutorialManager;
import de.evvonex.tutorial.TutorialStep;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends AppCompatActivity {
  private int widgetId;
  WidgetPreferences preferences;

  private View titleBar;
  private TextView titleView;
  private TextView subtitleView;
  private ImageView backButton;
  private ImageView forwardButton;
  private ProgressBar progressBar;

  WebView webView;

  public static Intent createIntent(Context context, int widgetId) {
    if (context == null) {
      throw new IllegalArgumentException();
    }
    if (widgetId < 0) {
      throw new IllegalArgumentException();
    }

    Intent intent = new Intent(context, WebViewActivity.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    return intent;
  }


  public static void start(Context context, int widgetId) {
    if (context == null) {
      throw new IllegalArgumentException();
    }
    if (widgetId < 0) {
      throw new IllegalArgumentException();
    }

    // No FLAG_ACTIVITY_NEW_TASK is added, unlike SettingsActivity.start, so the context passed in
    // should be an activity.
    context.startActivity(createIntent(context, widgetId));
  }

  /**
   * Called when the activity is created
   *
   * @param savedInstanceState Bundle
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // initialize activity
    super.onCreate(savedInstanceState);

    // get widget id
    widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    // The ID is invalid when the extra is missing, and an invalid ID is rejected.
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      throw new IllegalArgumentException();
    }

    // get preferences
    preferences = new WidgetPreferences(this, widgetId);
    // The layout must be set before the findViewById calls below, which would otherwise return
    // null.
    setContentView(R.layout.activity_web_view);

    // set up toolbar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The action bar title and subtitle are cleared because the custom title bar views show the
      // page title and URL.
      actionBar.setTitle(null);
      actionBar.setSubtitle(null);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setElevation(0);
    }

    // title bar
    titleBar = findViewById(R.id.titleBar);
    titleBar.setOnClickListener(new WebViewToolbarClickListener(this));

    titleView = (TextView) findViewById(R.id.title);
    subtitleView = (TextView) findViewById(R.id.subtitle);


    backButton = (ImageView) findViewById(R.id.back);
    backButton.setOnClickListener(new GoBackClickListener(this));

    forwardButton = (ImageView) findViewById(R.id.forward);
    forwardButton.setOnClickListener(new GoForwardClickListener(this));

    progressBar = (ProgressBar) findViewById(R.id.progressBar);

    // web view
    webView = (WebView) findViewById(R.id.webView);
    // Setting a WebViewClient keeps link navigation inside this WebView. PageViewClient updates
    // the bar on page start and finish, and ProgressChromeClient feeds the progress bar and the
    // title.
    webView.setWebViewClient(new PageViewClient());
    webView.setWebChromeClient(new ProgressChromeClient());

    // configure webview
    webView.getSettings().setBuiltInZoomControls(true);
    // Pinch zoom stays available while the on-screen zoom buttons are hidden.
    webView.getSettings().setDisplayZoomControls(false);

    // load saved url
    loadUrl(preferences.getUrl());

    // tutorials
    TutorialManager.create(this, R.string.tutorial_interactive_browser, TutorialStep.fromResources(this, new int[]{R.string.tutorial_interactive_browser_1_title, R.string.tutorial_interactive_browser_2_title, R.string.tutorial_interactive_browser_3_title}, new int[]{R.string.tutorial_interactive_browser_1_message, R.string.tutorial_interactive_browser_2_message, R.string.tutorial_interactive_browser_3_message})).showIfNeeded(this);

    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
    analytics.logEvent("web_view_open", new Bundle());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_web_view, menu);
    // Each checkable item mirrors its stored preference whenever the menu is built.
    boolean useDesktopSite = preferences.isRequestDesktopSite();
    menu.findItem(R.id.action_request_desktop_site).setChecked(useDesktopSite);
    boolean javascriptEnabled = preferences.isEnableJavascript();
    menu.findItem(R.id.action_enable_javascript).setChecked(javascriptEnabled);
    boolean useCustomLanguage = preferences.isUseCustomLanguage();
    menu.findItem(R.id.action_use_custom_language).setChecked(useCustomLanguage);
    boolean useCustomUserAgent = preferences.isUseCustomUserAgent();
    menu.findItem(R.id.action_use_custom_user_agent).setChecked(useCustomUserAgent);

    return true;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      // The home button simply finishes this activity.
      case android.R.id.home:
        // close
        finish();
        break;
      case R.id.action_refresh:
        // reset view
        reload();
        break;
      case R.id.action_request_desktop_site: {
        // Toggle pattern: flip the check mark, store the new value, then reload so loadUrl reads
        // it. For example, an unchecked item becomes checked and the desktop-site preference is
        // saved as true.
        boolean checked = !item.isChecked();
        item.setChecked(checked);
        preferences.setRequestDesktopSite(checked);
        reload();
        break;
      }
      case R.id.action_enable_javascript: {
        boolean checked = !item.isChecked();
        item.setChecked(checked);
        preferences.setEnableJavascript(checked);
        reload();
        break;
      }
      case R.id.action_use_custom_language: {
        boolean checked = !item.isChecked();
        item.setChecked(checked);
        preferences.setUseCustomLanguage(checked);
        reload();
        break;
      }
      case R.id.action_custom_language:
        // Only opens an editing dialog; nothing is reloaded here.
        showLanguageDialog();
        break;
      case R.id.action_use_custom_user_agent: {
        boolean checked = !item.isChecked();
        item.setChecked(checked);
        preferences.setUseCustomUserAgent(checked);
        reload();
        break;
      }
      case R.id.action_custom_user_agent:
        showUserAgentDialog();
        break;
      default:
        result = false;
    }
    return result;
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void loadUrl(String url) {
    // A null URL is rejected before any WebView setting is changed.
    if (url == null) {
      throw new IllegalArgumentException();
    }

    // options
    webView.getSettings().setJavaScriptEnabled(preferences.isEnableJavascript());

    // prepare default user agent
    String userAgentString;
    // A custom agent is used as given. Otherwise, setting null restores the WebView default, which
    // is then read back so the desktop substitution works on the real string.
    if (preferences.isUseCustomUserAgent()) {
      userAgentString = preferences.getCustomUserAgent();
    } else {
      webView.getSettings().setUserAgentString(null);
      userAgentString = webView.getSettings().getUserAgentString();
    }

    // prepare desktop site
    if (preferences.isRequestDesktopSite()) {
      // Desktop mode reverses the words Mobile and Android so servers no longer see them. For
      // example, "...(Linux; Android ...) ... Mobile Safari..." becomes "...(Linux; diordnA ...)
      // ... eliboM Safari...". replace is case-sensitive and changes every occurrence.
      userAgentString = userAgentString.replace("Mobile", "eliboM");
      userAgentString = userAgentString.replace("Android", "diordnA");
    }
    // The agent is set on every load, so switching an option off also takes effect on the next
    // load.
    webView.getSettings().setUserAgentString(userAgentString);

    // language
    Map<String, String> headers = new HashMap<>();
    if (preferences.isUseCustomLanguage()) {
      // Without a custom language the map stays empty and no extra header is sent.
      headers.put("Accept-Language", preferences.getCustomLanguage());
    }

    // prepare url
    url = UrlNormalizer.normalize(url);

    // load url into webview
    webView.loadUrl(url, headers);
  }

  public void reload() {
    // Goes through loadUrl rather than WebView.reload, so the JavaScript, user agent and language
    // settings are applied again to the current URL.
    loadUrl(webView.getUrl());
  }

  public void showUrlDialog() {
    InputDialog dialog = new InputDialog(this);
    dialog.setTitle(getString(R.string.preferences_url_title));
    dialog.setMessage(getString(R.string.preferences_url_summary));
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new LoadUrlDialogListener(this, dialog));
    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), new CancelLoadUrlDialogListener(this));
    // The dialog starts with the current page URL, fully selected so that typing replaces it.
    String url = webView.getUrl();
    dialog.inputField.setText(url);
    dialog.inputField.setOnFocusChangeListener(new UrlFieldFocusListener(this, dialog));
    dialog.inputField.selectAll();
    dialog.show();
  }

  public void showLanguageDialog() {
    InputDialog dialog = new InputDialog(this);
    dialog.setTitle(getString(R.string.preferences_custom_language_title));
    dialog.setMessage(getString(R.string.preferences_custom_language_summary));
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new SaveLanguageDialogListener(this, dialog));
    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), new CancelLanguageDialogListener(this));
    String language = preferences.getCustomLanguage();
    dialog.inputField.setText(language);
    dialog.inputField.setOnFocusChangeListener(new LanguageFieldFocusListener(this, dialog));
    dialog.inputField.selectAll();
    dialog.show();
  }

  public void showUserAgentDialog() {
    InputDialog dialog = new InputDialog(this);
    dialog.setTitle(getString(R.string.preferences_custom_user_agent_title));
    dialog.setMessage(getString(R.string.preferences_custom_user_agent_summary));
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new SaveUserAgentDialogListener(this, dialog));
    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), new CancelUserAgentDialogListener(this));
    String userAgent = preferences.getCustomUserAgent();
    dialog.inputField.setText(userAgent);
    dialog.inputField.setOnFocusChangeListener(new UserAgentFieldFocusListener(this, dialog));
    dialog.inputField.selectAll();
    dialog.show();
  }

  /**
   * Keeps the toolbar in step with the WebView's navigation and history.
   */
  private class PageViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Every page start saves its URL into the widget preferences, so the widget follows the page
      // the user reaches.
      super.onPageStarted(view, url, favicon);


      // save url
      preferences.setUrl(url);

      // display new url as subtitle
      subtitleView.setText(url);

      // dis/enable back and forward buttons
      backButton.setEnabled(view.canGoBack());
      // Disabled buttons are dimmed to half opacity, and enabled ones are fully opaque.
      backButton.setAlpha(view.canGoBack() ? 1.0f : 0.5f);
      forwardButton.setEnabled(view.canGoForward());
      forwardButton.setAlpha(view.canGoForward() ? 1.0f : 0.5f);

      // The progress bar stays visible from page start until onPageFinished hides it with GONE.
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      // dis/enable back and forward buttons
      backButton.setEnabled(view.canGoBack());
      // Rechecked at finish because the history can change while the page loads.
      backButton.setAlpha(view.canGoBack() ? 1.0f : 0.5f);
      forwardButton.setEnabled(view.canGoForward());
      forwardButton.setAlpha(view.canGoForward() ? 1.0f : 0.5f);

      progressBar.setVisibility(View.GONE);
    }
  }

  private class ProgressChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
      // newProgress runs from 0 to 100, matching the progress bar's default maximum.
      progressBar.setProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
      super.onReceivedTitle(view, title);
      // The page title fills the title view, while the subtitle holds the URL set in
      // onPageStarted.
      titleView.setText(title);
    }
  }
}
