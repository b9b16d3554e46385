/*
 * Checks where the collector puts the x-anypnt-app-worker header when applications are deployed.
 * An app created with registry header maps gets the worker hash in its per-app map, while the
 * shared map and its policies stay empty. An app without header maps gets an http-header-injection
 * policy only while the header_injection.disabled flag is present and false. The expected value is
 * recomputed here from the collector's identity constants.
 */
package com.garletia.analytics.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.analytics.collector.agent.RunningCollector;
import com.garletia.stubs.mule4.MuleApplications;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.runtime.deployment.model.api.application.Application;

/** The worker header x-anypnt-app-worker goes into the app's registry header maps, else into a policy. */
class HeaderInjectionTest {

  private static final String HEADER = "x-anypnt-app-worker";
  private static final String FLAG = "anypoint.platform.config.analytics.agent.header_injection.disabled";

  /** The worker hash: MD5 of organization, environment, server and app id, in upper-case hex. */
  private static String workerHash(String app) throws Exception {
    // The four parts are joined without a separator before hashing, so the expected hash depends
    // on their exact concatenation.
    byte[] md5 = MessageDigest.getInstance("MD5").digest(
        (RunningCollector.ORG + RunningCollector.ENV + RunningCollector.SERVER + app).getBytes(StandardCharsets.UTF_8));
    // %032X pads to 32 upper-case digits, keeping the leading zeros that BigInteger would drop.
    return String.format("%032X", new BigInteger(1, md5));
  }

  @Test
  void putsTheWorkerHashIntoTheAppsHeaderMap() throws Exception {
    try (RunningCollector collector = new RunningCollector(Collections.<String, String>emptyMap(),
        RunningCollector.runtimeConfig(), null)) {
      collector.host.start();
      // The second argument is true for an app with registry header maps and false for one
      // without; the two tests use it to choose the path.
      Application app = MuleApplications.create("orders", true);
      collector.deploymentService.deploy(app);

      Map<String, Map<String, List<String>>> perApp =
          app.getRegistry().<Map<String, Map<String, List<String>>>>lookupByName(MuleApplications.HEADERS_PER_APP_REGISTRY).get();
      assertEquals(Collections.singletonList(workerHash("orders")), perApp.get("orders").get(HEADER));
      // When the per-app map is used, the shared header map stays empty and no policy is added.
      assertTrue(app.getRegistry().<Map<?, ?>>lookupByName(MuleApplications.HEADERS_REGISTRY).get().isEmpty());
      assertTrue(app.getPolicyManager().getPolicies().isEmpty());
    }
  }

  @Test
  void withoutHeaderMapsRegistersThePolicyOnlyWhenTheFlagIsSet() throws Exception {
    // The flag is passed to the collector set to false, the only case in which the policy is
    // expected.
    try (RunningCollector collector = new RunningCollector(Collections.singletonMap(FLAG, "false"),
        RunningCollector.runtimeConfig(), null)) {
      collector.host.start();
      Application flagged = MuleApplications.create("billing", false);
      collector.deploymentService.deploy(flagged);
      assertEquals(Collections.singletonMap("http-header-injection", Collections.singletonMap(HEADER, workerHash("billing"))),
          flagged.getPolicyManager().getPolicies());

      System.clearProperty(FLAG); // given to the collector: restored when it closes
      Application unflagged = MuleApplications.create("shipping", false);
      collector.deploymentService.deploy(unflagged);
      // The flag was cleared after start but before this deploy, so the absent policy shows that
      // the flag is read at deploy time.
      assertTrue(unflagged.getPolicyManager().getPolicies().isEmpty(), "implicitly disabled without the flag");
    }
  }
}
