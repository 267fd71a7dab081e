package de.evvonex.webwidget;

public class UrlNormalizer {

  /**
   * Prepend URLs with "http://" if no protocol is given and empty URLs with "about:blank". An
   * "about:" URL, such as the blank page saved from an empty one, is kept as it is.
   * @param url URL.
   * @return Normalized URL.
   */
  public static String normalize(String url) {
    if (url == null) throw new IllegalArgumentException();

    url = url.trim();
    if (url.isEmpty()) url = "about:blank";
    else if (!url.matches("(\\w+://|about:).+"))
      url = "http://" + url;
    return url;
  }
}
