package com.garletia.analytics.collector.agent;

import com.google.common.io.BaseEncoding;

import java.nio.charset.Charset;

import javax.annotation.Nullable;
import javax.inject.Singleton;

@Singleton
public class Base64InfluxSafeEncoder {
    /**
     * Converts a string by encoding it as a Base64 and replacing '+' by '.' plus '=' by '-'
     * so resulting string can be used as values of tags/metrics in InfluxDB
     */
    @Nullable
    public String encode(@Nullable String value, Charset charset) {
        if (value == null) return null;
        return BaseEncoding.base64().encode(value.getBytes(charset))
                .replaceAll("\\+", ".").replaceAll("=", "-");
    }

    /*
     * Reverses encode: restores '+' and '=' and decodes the Base64 value
     */
    @Nullable
    public String decode(@Nullable String value, Charset charset) {
        if (value == null) return null;
        final String base64Str = value.replaceAll("\\.", "+").replaceAll("-", "=");
        return new String(BaseEncoding.base64().decode(base64Str), charset);
    }
}
