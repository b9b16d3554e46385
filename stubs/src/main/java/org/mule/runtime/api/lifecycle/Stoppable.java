// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Stoppable {

  void stop() throws MuleException;
}
