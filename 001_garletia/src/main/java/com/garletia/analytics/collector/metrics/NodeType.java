/*
 * Maps a processor namespace string to one of a fixed set of node kinds, each carrying a processor
 * name and a host display name. getTypeFromProcessor matches namespaces case-insensitively and
 * falls back to OTHER. getHostNameFromType returns the fixed host name, except that OTHER builds
 * one from the raw processor string.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.base.CaseFormat;

import javax.annotation.Nullable;

public enum NodeType
{
    MULE("mule", "mule", "Mule"),
    HTTP("http", "http", "Http"),
    DB("db", "db", "Database"),
    SFDC("salesforce", "salesforce", "Salesforce"),
    /**
     * OS and OBJECTSTORE differ only in namespace, so both "os" and "objectstore" resolve to the
     * same processor and host names.
     */
    OS("os", "objectstore", "Objectstore"),
    OBJECTSTORE("objectstore", "objectstore", "Objectstore"),
    ANYPOINT_MQ("anypoint-mq", "anypoint-mq", "AnypointMQ"),
    /**
     * The "messaging.mq" namespace reports the same names as ANYPOINT_MQ.
     */
    MESSAGING_MQ("messaging.mq", "anypoint-mq", "AnypointMQ"),
    /**
     * Fallback for every processor namespace not listed above.
     */
    OTHER("", "other", "Other");

    private final String namespace;
    private final String processorName;
    private final String hostName;

    NodeType(String namespace, String processorName, String hostName)
    {
        this.namespace = namespace;
        this.processorName = processorName;
        this.hostName = hostName;
    }

    public String getProcessorName()
    {
        return processorName;
    }

    public String getHostName()
    {
        return hostName;
    }

    public static NodeType getTypeFromProcessor(@Nullable String processor)
    {
        // Entries are scanned in declaration order and the first match wins; a null processor
        // never matches, because equalsIgnoreCase(null) is false, so it yields OTHER.
        for (NodeType nodeType : values()) {
            if (nodeType.namespace.equalsIgnoreCase(processor)) {
                return nodeType;
            }
        }
        return OTHER;
    }

    public String getHostNameFromType(@Nullable String processor)
    {
        if(this == OTHER && processor != null) {
            // The string is lowercased first, so the conversion only capitalises its first letter,
            // e.g. "FTP" becomes "ftp" and then "Ftp".
            return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, processor.toLowerCase());
        }
        return getHostName();
    }

}
