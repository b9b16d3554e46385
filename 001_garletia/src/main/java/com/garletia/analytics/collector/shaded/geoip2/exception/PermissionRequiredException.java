package com.garletia.analytics.collector.shaded.geoip2.exception;

/**
 * This exception is thrown when a user of the web service attempts to access a
 * service that the user does not have permission to use.
 */
public final class PermissionRequiredException extends GeoIp2Exception {
  /**
   * @param message
   *          the error message
   */
  public PermissionRequiredException(String message) {
    super(message);
  }

  /**
   * @param message
   *          the error message
   * @param e
   *          the exception
   */
  public PermissionRequiredException(String message, Throwable e) {
    super(message, e);
  }
}
