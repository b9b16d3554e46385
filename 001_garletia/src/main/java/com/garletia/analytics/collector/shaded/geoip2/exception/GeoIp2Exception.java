package com.garletia.analytics.collector.shaded.geoip2.exception;

/**
 * This class provides a generic exception for all GeoIP2 API errors.
 */
public class GeoIp2Exception extends Exception {
  private static final long serialVersionUID = -1923104535309628719L;

  public GeoIp2Exception(String message) {
    super(message);
  }

  public GeoIp2Exception(String message, Throwable cause) {
    super(message, cause);
  }
}
