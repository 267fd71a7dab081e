package de.evvonex.webwidget;

public class UrlNormalizer {

  /**
   * Prepend URLs with "http://" if no protocol is given and empty URLs with "about:blank".
   * @param url URL.
   * @return Normalized URL.
   */
  public static String normalize(String url) {
    if (url == null) throw new IllegalArgumentException();

    url = url.trim();
    if (url.isEmpty()) url = "about:blank";
    else if (!url.matches("\\w+://.+"))
      url = "http://" + url;
    return url;
  }
}
