/*
 * Identity strings for a runtime (organisation, master organisation, environment and its type,
 * cluster, runtime id and server name) plus a production flag. Every field starts null. The
 * setters lack @Nullable but store any argument, null included, without checks.
 */
package com.garletia.analytics.collector.config.model;

import javax.annotation.Nullable;

public class RuntimeId {
	@Nullable
	private String masterOrgId;
	@Nullable
	private String orgId;
	@Nullable
	private String envId;
	@Nullable
	private String envType;
	@Nullable
	private String clusterId;
	/**
	 * This string field sits inside a RuntimeId object, and getRuntimeId returns the string, not
	 * the object.
	 */
	@Nullable
	private String runtimeId;
	@Nullable
	private String serverName;
	/**
	 * Boxed Boolean, so isProduction() can return null; code that unboxes it, for example in an if
	 * test, throws NullPointerException when it was never set.
	 */
	@Nullable
	private Boolean isProduction;

	@Nullable
	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}


	@Nullable
	public String getEnvId() {
		return envId;
	}

	public void setEnvId(String envId) {
		this.envId = envId;
	}

	@Nullable
	public String getRuntimeId() {
		return runtimeId;
	}

	public void setRuntimeId(String runtimeId) {
		this.runtimeId = runtimeId;
	}

	@Nullable
	public String getMasterOrgId() {
		return masterOrgId;
	}

	public void setMasterOrgId(String masterOrgId) {
		this.masterOrgId = masterOrgId;
	}

	@Nullable
	public String getEnvType() {
		return envType;
	}

	public void setEnvType(String envType) {
		this.envType = envType;
	}

	@Nullable
	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}


	@Nullable
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Nullable
	public Boolean isProduction() {
		return isProduction;
	}

	public void setIsProduction(Boolean isProduction) {
		this.isProduction = isProduction;
	}
}
