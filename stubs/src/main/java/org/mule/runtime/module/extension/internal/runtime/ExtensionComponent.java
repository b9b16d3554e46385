// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.module.extension.internal.runtime;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.namespace.QName;

/**
 * An extension's operation or source (e.g. an HTTP request or listener) in a flow, with its annotations and the
 * configuration it uses (the plug-in reads the field configurationProvider by reflection).
 */
public class ExtensionComponent implements Component {

  private final ComponentLocation location;
  private final Map<QName, Object> annotations;
  private final AtomicReference<Object> configurationProvider = new AtomicReference<>();

  public ExtensionComponent(ComponentLocation location, Map<QName, Object> annotations, Object configurationProvider) {
    this.location = location;
    this.annotations = annotations;
    this.configurationProvider.set(configurationProvider);
  }

  @Override
  public Object getAnnotation(QName name) {
    return annotations.get(name);
  }

  @Override
  public ComponentLocation getLocation() {
    return location;
  }
}
