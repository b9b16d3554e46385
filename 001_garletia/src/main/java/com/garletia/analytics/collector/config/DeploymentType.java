package com.garletia.analytics.collector.config;

/**
 * Enumeration of deployment types that are relevant for the agent.
 */
public enum DeploymentType {

	CLOUDHUB, HYBRID, RTF;

}
