package com.garletia.analytics.collector.shaded.geohash.queries;

import com.garletia.analytics.collector.shaded.geohash.GeoHash;
import com.garletia.analytics.collector.shaded.geohash.WGS84Point;

import java.util.List;

/**
 * A query over an area that can check whether a GeoHash or a WGS-84 point lies within its range
 */
public interface GeoHashQuery {

  /**
   * Get the search hashes
   * 
   * @return the search hashes for this query
   */
  List<GeoHash> getSearchHashes();

  /**
   * Print out the box as WKT format
   * 
   * @return WKT
   */
  String getWktBox();

  /**
   * Check if a GeoHash is within the range of this query
   * 
   * @param hash the hash to check
   * @return true if the hash is within the range
   */
  boolean contains(GeoHash hash);

  /**
   * Check if WGS84 coordinates are within the range of this query
   * 
   * @param point the point to check
   * @return true if the coordinates are within the range
   */
  boolean contains(WGS84Point point);

}
