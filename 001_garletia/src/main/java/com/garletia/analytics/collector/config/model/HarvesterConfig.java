/*
 * Describes the log harvester: its type, version, optional product tier and config files. The
 * setters for type, version and files replace null with UNKNOWN, an empty string or an empty list,
 * so those getters never return null. productTier stays nullable.
 */
package com.garletia.analytics.collector.config.model;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

public class HarvesterConfig {
    private HarvesterType type = HarvesterType.UNKNOWN;
    private String version = "";
    @Nullable
    private Integer productTier;
    /**
     * The default Collections.emptyList() is immutable, so adding to the returned list throws
     * UnsupportedOperationException unless a mutable list was set.
     */
    private List<FileContent> configFiles = Collections.emptyList();

    public HarvesterType getType() {
        return type;
    }

    public void setType(HarvesterType type) {
        this.type = defaultIfNull(type, HarvesterType.UNKNOWN);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = defaultIfNull(version, "");
    }
    
    @Nullable
    public Integer getProductTier() {
        return productTier;
    }
    
    public void setProductTier( Integer productTier) {
        this.productTier = productTier;
    }

    public List<FileContent> getConfigFiles() {
        return configFiles;
    }

    public void setConfigFiles(List<FileContent> configFiles) {
        this.configFiles = defaultIfNull(configFiles, Collections.<FileContent>emptyList());
    }
}
