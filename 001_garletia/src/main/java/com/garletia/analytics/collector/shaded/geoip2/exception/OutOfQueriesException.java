package com.garletia.analytics.collector.shaded.geoip2.exception;

/**
 * This exception is thrown when the web service account has run out of queries.
 */
public final class OutOfQueriesException extends GeoIp2Exception {
  private static final long serialVersionUID = 3843736987256336967L;

  /**
   * @param message
   *          the error message
   */
  public OutOfQueriesException(String message) {
    super(message);
  }

  /**
   * @param message
   *          the error message
   * @param e
   *          the exception
   */
  public OutOfQueriesException(String message, Throwable e) {
    super(message, e);
  }
}
