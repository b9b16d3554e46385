// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.module.artifact.api.classloader;

/** The class loader of an application's region. */
public class RegionClassLoader extends ClassLoader {

  public RegionClassLoader(ClassLoader parent) {
    super(parent);
  }
}
