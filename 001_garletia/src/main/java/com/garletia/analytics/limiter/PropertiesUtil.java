/*
 * Reads typed settings from a Properties object, falling back to a caller-given default when a key
 * is absent. getInt, getDouble and getStringArray all go through getString, so they see trimmed
 * text. findKeys and convertToList stand apart, filtering key names by prefix and joining an array
 * with a separator.
 */
package com.garletia.analytics.limiter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed reads of limiter settings from Properties.
 */
public class PropertiesUtil {

    public static String getString(Properties config, String key, String def) {
        String value = config.getProperty(key);
        // Only a missing key yields the default here. A key set to "  " returns "" rather than
        // def.
        return value == null ? def : value.trim();
    }

    public static int getInt(Properties config, String key, int def) {
        String value = getString(config, key, null);
        // A blank value falls back to def, but malformed text such as "12a" makes parseInt throw
        // NumberFormatException rather than return the default.
        return value == null || value.isEmpty() ? def : Integer.parseInt(value);
    }

    public static double getDouble(Properties config, String key, double def) {
        String value = getString(config, key, null);
        return value == null || value.isEmpty() ? def : Double.parseDouble(value);
    }

    /**
     * @return the keys that start with the given prefix
     */
    public static Iterator<String> findKeys(Properties config, String prefix) {
        List<String> keys = new ArrayList<String>();
        // stringPropertyNames also includes keys from the Properties' defaults, and its iteration
        // order is not fixed, so the returned keys come in no set order.
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys.iterator();
    }

    public static String convertToList(String[] values, char separator) {
        return StringUtils.join(values, separator);
    }

    /**
     * @return the trimmed, non-empty elements of a separated list, or def when the key is not set
     */
    public static String[] getStringArray(Properties config, String key, char separator, String[] def) {
        String value = getString(config, key, null);
        // A key that is set but blank does not return def. It goes on to produce an empty array.
        if (value == null) {
            return def;
        }
        List<String> result = new ArrayList<String>();
        // StringUtils.split already drops empty tokens between adjacent separators. The trim check
        // removes whitespace-only ones too, so "a, ,b" with ',' gives ["a","b"].
        for (String element : StringUtils.split(value, separator)) {
            if (!element.trim().isEmpty()) {
                result.add(element.trim());
            }
        }
        return result.toArray(new String[result.size()]);
    }
}
