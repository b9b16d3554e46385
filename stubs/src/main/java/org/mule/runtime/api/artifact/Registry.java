// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls, and a way for a host program to fill it.
package org.mule.runtime.api.artifact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** An application's registry: answers lookups by name and by type from the objects registered in it. */
public class Registry {

  private final Map<String, Object> objects = new LinkedHashMap<>();

  public synchronized void registerObject(String name, Object object) {
    objects.put(name, object);
  }

  @SuppressWarnings("unchecked")
  public synchronized <T> Optional<T> lookupByName(String name) {
    return Optional.ofNullable((T) objects.get(name));
  }

  public <T> Optional<T> lookupByType(Class<T> type) {
    return lookupAllByType(type).stream().findFirst();
  }

  public synchronized <T> Collection<T> lookupAllByType(Class<T> type) {
    Collection<T> result = new ArrayList<>();
    for (Object object : objects.values()) {
      if (type.isInstance(object)) {
        result.add(type.cast(object));
      }
    }
    return result;
  }
}
