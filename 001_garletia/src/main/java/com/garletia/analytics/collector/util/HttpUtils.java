/*
 * Static helpers for HTTP handling: header name constants, a status check, and string cleanup of
 * remote addresses and path templates.
 */
package com.garletia.analytics.collector.util;

import javax.annotation.Nullable;

public final class HttpUtils {
  public static final String HOST_HEADER = "host";
  public static final String X_FORWARD_IP_HEADER = "x-forwarded-for";
  public static final String X_FORWARD_PROTO_HEADER = "x-forwarded-proto";

  private HttpUtils() {}

  public static boolean isErrorStatusCode(int statusCode) {
    // Anything outside 200 to 399 counts as an error, so 1xx codes do too, as well as 4xx and 5xx.
    return statusCode < 200 || statusCode > 399;
  }

  /**
   * Cleanup the remote address from the proxy components.
   * e.g: /127.0.0.1 or /127.0.0.1:5555 will return 127.0.0.1
   */
  @Nullable
  public static String parseHttpRemoteAddress(@Nullable String addr) {
    if (addr == null) return null;

    int e = addr.lastIndexOf(':');
    if (e < 0)
      e = addr.length();

    int s = addr.lastIndexOf('/', e);
    s = s >= 0 ? s + 1 : 0;

    // An empty string or a bare "/" leaves nothing between the slash and the colon, so null is
    // returned.
    return s < e ? addr.substring(s, e) : null;
  }

  @Nullable
  public static String extractBasePath(@Nullable String path) {
    if (path != null) {
      String basePath = path;// default

      int asteriskIndex = path.indexOf("*");
      int bracketIndex = path.indexOf("{");
      if (asteriskIndex >= 0 || bracketIndex >= 0) {
        int i = bracketIndex != -1 && (asteriskIndex < 0 || asteriskIndex >= bracketIndex) ? bracketIndex : asteriskIndex;
        basePath = path.substring(0, i);
      }
      if (basePath.endsWith("/")) {
        basePath = basePath.substring(0, basePath.length() - 1);
      }
      return basePath;
    } else {
      return null;
    }
  }
}
