/*
 * Builds MetricRecords from JMX-style metric names, each with a category-qualified, camel-cased,
 * normalized name and a single field/value pair. It accepts three name shapes:
 * "jvm.arguments.<arg>", comma-separated MBean names, and "category:attribute" names with an
 * optional "java.lang:type=" prefix. Static tables prefix known memory pools and JVM categories.
 * They also rename "ps" pool and collector names to the other spellings, so both yield the same
 * names. The one piece of instance state is the last numeric xmx argument seen. It replaces
 * heap_total values when the configuration enables that, so the xmx argument must be parsed before
 * heap_total metrics for the substitution to apply.
 */
package com.garletia.analytics.collector.agent;

import static com.garletia.analytics.collector.util.Strings.normalize;
import static com.garletia.analytics.collector.util.Strings.toCamelCase;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Singleton
class JMXMetricParser {
    @Inject
    private Configuration configuration;

    /**
     * Lower-case category name to the prefix put in front of it.
     */
    private static Map<String, String> knownCategories = new HashMap<>();
    /**
     * Lower-case name to replacement. Lookups lower-case their input, but the replacement is
     * returned as stored.
     */
    private static Map<String, String> translations = new HashMap<>();
    /**
     * Lower-case categories whose metrics are discarded by returning null.
     */
    private static List<String> skipCategories = new ArrayList<>();

    private static final String EQUALS = "=";
    private static final String PART_SEPARATOR = ":";
    private static final String DOT = ".";

    private static final String JVM = "jvm";
    private static final String MEMORY = "jvm.memory";

    static {
        skipCategories.add("memorypool");

        knownCategories.put("par eden space", MEMORY);
        knownCategories.put("ps eden space", MEMORY);
        knownCategories.put("metaspace", MEMORY);
        knownCategories.put("par survivor space", MEMORY);
        knownCategories.put("ps survivor space", MEMORY);
        knownCategories.put("code cache", MEMORY);
        knownCategories.put("compressed class space", MEMORY);
        knownCategories.put("tenured gen", MEMORY);
        knownCategories.put("ps old gen", MEMORY);
        knownCategories.put("operatingsystem", "jvm.cpu");

        knownCategories.put("classloading", JVM);
        knownCategories.put("threading", JVM);
        knownCategories.put("memory", JVM);
        knownCategories.put("runtime", JVM);
        knownCategories.put("garbagecollector", JVM);

        translations.put("ps eden space", "par eden space");
        translations.put("ps survivor space", "par survivor space");
        translations.put("ps old gen", "tenured gen");
        translations.put("ps marksweep", "marksweepcompact");
        translations.put("gc ps marksweep collection count", "gc markSweep collection count");
        translations.put("gc ps marksweep collection time", "gc markSweep collection time");
        translations.put("ps scavenge", "parnew");
        translations.put("gc ps scavenge collection count", "gc par new collection count");
        translations.put("gc ps scavenge collection time", "gc par new collection time");
    }

    /**
     * -1 means no xmx seen yet. volatile makes a value written on one thread visible to others
     * calling this singleton.
     */
    private volatile long lastSeenXmxBytes = -1L;

    @Nullable
    public MetricRecord parse(String metricName, Object value, List<Tuple<String, String>> tags) {
        // An empty argument, as in "jvm.arguments.", falls through to the generic paths. It has no
        // comma or colon, so it returns null.
        if(StringUtils.startsWith(metricName,"jvm.arguments.")){
            List<Tuple<String, String>> values = new ArrayList<>();
            String arg = metricName.substring("jvm.arguments.".length());

            if(!arg.isEmpty()) {
                String fieldName = normalize(toCamelCase(arg));
                String stringValue = value.toString();
                // Caching happens here so that later heap_total metrics can be replaced.
                cacheXmxIfPresent(fieldName, stringValue);
                stringValue = substituteHeapTotalIfEnabled(fieldName, stringValue);
                values.add(Tuple.tuple(fieldName, stringValue));
                return MetricRecord.create(normalize(toCamelCase("jvm.arguments")), tags, values);
            }
        }
        boolean isMbeanName =metricName.contains(",");
        List<Tuple<String, String>> values = new ArrayList<>();
        StringBuilder name = new StringBuilder();

        if(isMbeanName) {
            // For "java.lang:type=GarbageCollector,name=PS Scavenge:CollectionCount", the category
            // gives "jvm.GarbageCollector". The name part gives ".parnew" and the field
            // "CollectionCount".
            String[] parts = metricName.split(",");
            String[] typeParts = parts[0].split(EQUALS);
            // A first part without "=", such as "foo,bar", yields null.
            if(typeParts.length < 2) return null;
            String metricPartName = typeParts[1];
            if (skipCategories.contains(metricPartName.toLowerCase())) return null;
            name.append(appendCategory(metricPartName));
            String valuePart;
            if(parts.length > 1) {
                int indexOfName = parts[1].indexOf(EQUALS);
                if (indexOfName > 0 && parts[1].length() >= 5) {
                    // Skips five characters, the length of "name=", before splitting off name and
                    // attribute.
                    String[] valueParts = parts[1].substring(5).split(PART_SEPARATOR);
                    if(valueParts.length < 2) return null;
                    name.append(DOT).append(translate(valueParts[0]));
                    valuePart = translate(valueParts[1]);
                } else {
                    // A second part without "=" after its first character, or shorter than five
                    // characters, becomes the field name as a whole.
                    valuePart = parts[1];
                }
            } else {
                // Reached when split drops trailing empty strings: "type=Memory," has one part and
                // gets the field "value".
                valuePart = "value";
            }
            String normalizedField = normalize(toCamelCase(valuePart));
            String stringValue = substituteHeapTotalIfEnabled(normalizedField, value.toString());
            values.add(Tuple.tuple(normalizedField, stringValue));
        } else {
            String partialName = metricName;

            // For "java.lang:type=Threading:ThreadCount", partialName is "Threading:ThreadCount",
            // giving name "jvm.Threading" and field "ThreadCount".
            if(metricName.contains("java.lang:type=")) {
                int idx = metricName.indexOf("java.lang:type=");
                partialName = metricName.substring(idx + "java.lang:type=".length());
            }

            // Only the first two colon-separated segments are used; any further segments are
            // ignored.
            String[] valueParts = partialName.split(PART_SEPARATOR);
            if(valueParts.length < 2) return null;
            String metricNamePart = valueParts[0];
            if (skipCategories.contains(metricNamePart.toLowerCase())) return null;
            name.append(appendCategory(metricNamePart));
            String normalizedField = normalize(toCamelCase(valueParts[1]));
            String stringValue = substituteHeapTotalIfEnabled(normalizedField, value.toString());
            values.add(Tuple.tuple(normalizedField, stringValue));
        }
        return MetricRecord.create(normalize(toCamelCase(name.toString())), tags, values);
    }

    private void cacheXmxIfPresent(String fieldName, String stringValue) {
        if("xmx".equals(fieldName)){
            // A value such as "512m" parses to -1 and leaves the cached value unchanged.
            long parsed = NumberUtils.toLong(stringValue, -1L);
            if(parsed != -1L) {
                lastSeenXmxBytes = parsed;
            }
        }
    }

    private String substituteHeapTotalIfEnabled (String fieldName, String originalValue) {
        // Substitutes only when all three hold: field heap_total, feature enabled, and an xmx
        // already cached.
        if ("heap_total".equals(fieldName) && configuration.isJvmHeapTotalToXmxEnabled()
                && lastSeenXmxBytes != -1L) {
            return String.valueOf(lastSeenXmxBytes);
        }
        return originalValue;
    }

    private String appendCategory(String metricName) {
        // Translation comes first. "PS Eden Space" becomes "par eden space" and returns
        // "jvm.memory.par eden space". An unknown category, such as "PS MarkSweep", is returned
        // with its original text even when it was translated.
        String m3name = translate(metricName);
        if(knownCategories.containsKey(m3name.toLowerCase())) {
            return knownCategories.get(m3name.toLowerCase()) + DOT + m3name;
        }
        return metricName;
    }

    private static String translate(String val) {
        String lv = val.toLowerCase();
        // Unknown values come back with their original case.
        return translations.containsKey(lv) ? translations.get(lv) : val;
    }
}
