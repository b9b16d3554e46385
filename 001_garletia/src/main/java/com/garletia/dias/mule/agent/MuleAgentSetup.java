/*
 * A static check on the Mule home's config folder: it returns true when either of two truststore
 * files exists there, without reading either file.
 */
package com.garletia.dias.mule.agent;

import com.garletia.dias.util.MuleHomePath;

import java.nio.file.Files;

public class MuleAgentSetup {

  /** Whether conf/truststore.jks or conf/anypoint-truststore.jks exists. */
  public static boolean isTrustStore() {
    return Files.exists(MuleHomePath.getConfigPath("truststore.jks"))
        || Files.exists(MuleHomePath.getConfigPath("anypoint-truststore.jks"));
  }
}
