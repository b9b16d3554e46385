package com.garletia.analytics.collector.shaded.geoip2;

import com.garletia.analytics.collector.shaded.geoip2.exception.GeoIp2Exception;
import com.garletia.analytics.collector.shaded.geoip2.model.CityResponse;
import com.garletia.analytics.collector.shaded.geoip2.model.CountryResponse;

import java.io.IOException;
import java.net.InetAddress;

/**
 * An interface for a source to lookup the location data from the ip address.
 */
public interface GeoIp2Provider {
  /**
   * Looks up country data.
   *
   * @param ipAddress IPv4 or IPv6 address to lookup.
   * @return a CountryResponse for the requested IP address.
   */
  CountryResponse country(InetAddress ipAddress) throws IOException, GeoIp2Exception;

  /**
   * Looks up city data.
   *
   * @param ipAddress IPv4 or IPv6 address to lookup.
   * @return a CityResponse for the requested IP address.
   */
  CityResponse city(InetAddress ipAddress) throws IOException, GeoIp2Exception;
}
