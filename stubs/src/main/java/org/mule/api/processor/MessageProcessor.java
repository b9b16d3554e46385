// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.processor;

/**
 * Has no process method here, unlike Mule 3, where a processor takes and returns an event.
 */
public interface MessageProcessor {
}
