// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api;

public abstract class MuleException extends Exception {

  protected MuleException(String message) {
    super(message);
  }
}
