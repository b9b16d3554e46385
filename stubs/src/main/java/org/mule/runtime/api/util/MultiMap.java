// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.util;

import java.util.HashMap;

/** A map of (e.g. HTTP header) names to values. */
public class MultiMap<K, V> extends HashMap<K, V> {
}
