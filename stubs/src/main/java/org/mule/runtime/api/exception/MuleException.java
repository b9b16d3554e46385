// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.exception;

public class MuleException extends Exception {

  public MuleException(String message) {
    super(message);
  }
}
