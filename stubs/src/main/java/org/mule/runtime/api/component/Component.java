// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.component;

import org.mule.runtime.api.component.location.ComponentLocation;

import javax.xml.namespace.QName;

public interface Component {

  Object getAnnotation(QName name);

  ComponentLocation getLocation();
}
