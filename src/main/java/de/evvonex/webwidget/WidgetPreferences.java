/*
 * Reads and writes the settings of a single widget in its own SharedPreferences file, whose name
 * comes from formatting the widget id into a string resource pattern. Each key is a string
 * resource looked up on every call, and each getter gives a hard-coded fallback used when the key
 * is missing. The constructor fills in the XML defaults before anything is read, while the static
 * helpers open the same file without doing so. Setters write through apply, so a later read on
 * this object sees the new value at once while the disk write happens in the background.
 */
package de.evvonex.webwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WidgetPreferences {

  /**
   * Used to look up every key string and the file name.
   */
  private Context context;
  private int widgetId;
  /**
   * The widget's own preferences file, opened once in the constructor and used by every getter and
   * setter.
   */
  private SharedPreferences preferences;

  /**
   * Get widget preferences.
   * @param context Application and/or active context.
   * @param widgetId Widget id.
   */
  public WidgetPreferences(Context context, int widgetId) {
    // Only the context is checked; any widget id, negative ones included, is accepted.
    if (context == null) throw new IllegalArgumentException();

    this.context = context;
    this.widgetId = widgetId;

    String name = getPreferencesName(context, widgetId);
    // The XML defaults are written only for keys this file does not hold yet, so values the user
    // saved are not overwritten. readAgain is true because the flag that false would check is
    // one for the whole app: every widget after the first would get no defaults. Running this
    // before the getters lets them see the XML defaults rather than the hard-coded fallbacks.
    PreferenceManager.setDefaultValues(context, name, Context.MODE_PRIVATE,
        R.xml.appwidget_preferences, true);
    // Opened after the defaults are written, so the first reads already see them.
    preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Opens the same per-widget file as the constructor but writes no XML defaults, so missing keys
   * fall back to whatever default the caller passes.
   */
  public static SharedPreferences getPreferences(Context context, int widgetId) {
    return context.getSharedPreferences(getPreferencesName(context, widgetId),
        Context.MODE_PRIVATE);
  }

  /**
   * The resource is a format pattern and the widget id is formatted into it, giving one file name
   * per widget id.
   */
  public static String getPreferencesName(Context context, int widgetId) {
    String preferencesPattern = context.getString(R.string.preferences);
    return String.format(preferencesPattern, widgetId);
  }

  /**
   * Records whether the widget has been set up; no getter for this key is here.
   */
  public void setInitialized(boolean initialized) {
    preferences.edit().putBoolean(context.getString(R.string.preferences_initialized), initialized)
        .apply();
  }

  /**
   * Falls back to an empty string, which UrlNormalizer would turn into about:blank.
   */
  public String getUrl() {
    return preferences.getString(context.getString(R.string.preferences_url), "");
  }

  public void setUrl(String url) {
    // Null is refused with IllegalArgumentException rather than stored.
    if (url == null) throw new IllegalArgumentException();

    preferences.edit().putString(context.getString(R.string.preferences_url), url).apply();
  }

  public boolean isRequestDesktopSite() {
    return preferences.getBoolean(context.getString(R.string.preferences_request_desktop_site),
        false);
  }

  public void setRequestDesktopSite(boolean enabled) {
    preferences.edit().putBoolean(context.getString(R.string.preferences_request_desktop_site),
        enabled).apply();
  }

  public boolean isEnableJavascript() {
    return preferences.getBoolean(context.getString(R.string.preferences_enable_javascript), false);
  }

  public void setEnableJavascript(boolean enabled) {
    preferences.edit().putBoolean(context.getString(R.string.preferences_enable_javascript), enabled).apply();
  }

  public boolean isUseCustomLanguage() {
    return preferences.getBoolean(context.getString(R.string.preferences_use_custom_language), false);
  }

  public void setUseCustomLanguage(boolean enabled) {
    preferences.edit().putBoolean(context.getString(R.string.preferences_use_custom_language), enabled).apply();
  }

  /**
   * Falls back to an empty string when no custom language was saved.
   */
  public String getCustomLanguage() {
    return preferences.getString(context.getString(R.string.preferences_custom_language), "");
  }

  public void setCustomLanguage(String language) {
    preferences.edit().putString(context.getString(R.string.preferences_custom_language), language).apply();
  }

  public boolean isUseCustomUserAgent() {
    return preferences.getBoolean(context.getString(R.string.preferences_use_custom_user_agent), false);
  }

  public void setUseCustomUserAgent(boolean enabled) {
    preferences.edit().putBoolean(context.getString(R.string.preferences_use_custom_user_agent), enabled).apply();
  }

  public String getCustomUserAgent() {
    return preferences.getString(context.getString(R.string.preferences_custom_user_agent), "");
  }

  public void setCustomUserAgent(String userAgent) {
    // Null is refused with IllegalArgumentException rather than stored.
    if (userAgent == null) throw new IllegalArgumentException();

    preferences.edit().putString(context.getString(R.string.preferences_custom_user_agent), userAgent).apply();
  }

  public boolean isRefreshPeriodically() {
    return preferences.getBoolean(
        context.getString(R.string.preferences_refresh_periodically), false);
  }

  /**
   * Falls back to 0 when the key is missing; the value is read as an int, so it must be stored as
   * one.
   */
  public int getRefreshInterval() {
    return preferences.getInt(
        context.getString(R.string.preferences_refresh_interval), 0);
  }

  public boolean isRedrawPeriodically() {
    return preferences.getBoolean(context.getString(R.string.preferences_redraw_periodically),
        false);
  }

  /**
   * Falls back to 0 when the key is missing; the value is read as an int, so it must be stored as
   * one.
   */
  public int getRedrawInterval() {
    return preferences.getInt(
        context.getString(R.string.preferences_redraw_interval), 0);
  }

  public boolean isEnableMobileDataUsage() {
    return preferences.getBoolean(
        context.getString(R.string.preferences_enable_mobile_data_usage), false);
  }

  /**
   * Read as a string, with "none" when the key is missing.
   */
  public String getTransparency() {
    return preferences.getString(context.getString(R.string.preferences_transparency), "none");
  }

  /**
   * Together with the y offset and the scale, reset to 0, 0 and 1 by ViewBoundsResetListener.
   */
  public int getViewBoundsX() {
    return preferences.getInt(context.getString(R.string.preferences_remember_view_bounds_x), 0);
  }

  public void setViewBoundsX(int x) {
    preferences.edit().putInt(context.getString(R.string.preferences_remember_view_bounds_x), x).apply();
  }

  public int getViewBoundsY() {
    return preferences.getInt(context.getString(R.string.preferences_remember_view_bounds_y), 0);
  }

  public void setViewBoundsY(int y) {
    preferences.edit().putInt(context.getString(R.string.preferences_remember_view_bounds_y), y).apply();
  }

  /**
   * The scale is stored under the key for the third bound and falls back to 1, meaning no scaling.
   */
  public float getViewBoundsScale() {
    return preferences.getFloat(context.getString(R.string.preferences_remember_view_bounds_z), 1f);
  }

  public void setViewBoundsScale(float scale) {
    preferences.edit().putFloat(context.getString(R.string.preferences_remember_view_bounds_z), scale).apply();
  }

  public boolean isEnableAnimations() {
    return preferences.getBoolean(context.getString(R.string.preferences_enable_animations), false);
  }

  public boolean isShowTopToolbar() {
    return preferences.getBoolean(context.getString(R.string.preferences_show_top_toolbar), false);
  }

  public boolean isShowBottomToolbar() {
    return preferences.getBoolean(context.getString(R.string.preferences_show_bottom_toolbar), false);
  }

  public boolean isDoubleTapToShow() {
    return preferences.getBoolean(context.getString(R.string.preferences_double_tap_to_show), false);
  }

  public boolean isShowZoomControls() {
    return preferences.getBoolean(context.getString(R.string.preferences_show_zoom_controls), false);
  }

  /**
   * Stored as a string and parsed on each call; a missing key gives 0.5, while text that is not a
   * number makes Float.parseFloat throw NumberFormatException.
   */
  public float getScrollAmount() {
    return Float.parseFloat(
        preferences.getString(context.getString(R.string.preferences_scroll_amount), "0.5"));
  }

  public boolean isRememberViewBounds() {
    return preferences.getBoolean(context.getString(R.string.preferences_remember_view_bounds), false);
  }
}
