/*
 * Contract for pipeline parts that release resources or schedules when stopped.
 */
package com.garletia.analytics.collector.pipeline;

public interface Stoppable {

  void stop();

}
