package com.garletia.analytics.collector.shaded.geoip2;

import com.garletia.analytics.collector.shaded.geoip2.exception.GeoIp2Exception;
import com.garletia.analytics.collector.shaded.geoip2.model.AnonymousIpResponse;
import com.garletia.analytics.collector.shaded.geoip2.model.AsnResponse;
import com.garletia.analytics.collector.shaded.geoip2.model.ConnectionTypeResponse;
import com.garletia.analytics.collector.shaded.geoip2.model.DomainResponse;
import com.garletia.analytics.collector.shaded.geoip2.model.EnterpriseResponse;
import com.garletia.analytics.collector.shaded.geoip2.model.IspResponse;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Interface implemented by source for all of the various GeoIP2 services.
 */
public interface DatabaseProvider extends GeoIp2Provider {
  /**
   * Looks up anonymous IP data.
   *
   * @param ipAddress IPv4 or IPv6 address to lookup.
   * @return a AnonymousIpResponse for the requested IP address.
   */
  AnonymousIpResponse anonymousIp(InetAddress ipAddress) throws IOException, GeoIp2Exception;

  /**
   * Looks up ASN data.
   *
   * @param ipAddress IPv4 or IPv6 address to lookup.
   * @return a AsnResponse for the requested IP address.
   */
  AsnResponse asn(InetAddress ipAddress) throws IOException, GeoIp2Exception;

  /**
   * Looks up connection type data.
   *
   * @param ipAddress IPv4 or IPv6 address to lookup.
   * @return a ConnectionTypeResponse for the requested IP address.
   */
  ConnectionTypeResponse connectionType(InetAddress ipAddress) throws IOException, GeoIp2Exception;

  /**
   * Looks up domain data.
   *
   * @param ipAddress IPv4 or IPv6 address to lookup.
   * @return a DomainResponse for the requested IP address.
   */
  DomainResponse domain(InetAddress ipAddress) throws IOException, GeoIp2Exception;

  /**
   * Looks up enterprise data.
   *
   * @param ipAddress IPv4 or IPv6 address to lookup.
   * @return a EnterpriseResponse for the requested IP address.
   */
  EnterpriseResponse enterprise(InetAddress ipAddress) throws IOException, GeoIp2Exception;

  /**
   * Looks up ISP data.
   *
   * @param ipAddress IPv4 or IPv6 address to lookup.
   * @return an IspResponse for the requested IP address.
   */
  IspResponse isp(InetAddress ipAddress) throws IOException, GeoIp2Exception;
}
