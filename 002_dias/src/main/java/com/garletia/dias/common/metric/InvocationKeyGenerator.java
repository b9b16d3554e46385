package com.garletia.dias.common.metric;

/**
 * Builds the key under which the metrics of one kind of invocation are kept.
 */
public interface InvocationKeyGenerator {

    String key(String... parts);

    /**
     * Joins the words of the parts into one camel-case key: {@code ("app_inbound_metric", "/orders")} gives
     * {@code appInboundMetricOrders}. A null part adds nothing.
     */
    class CamelCaseKeyGenerator implements InvocationKeyGenerator {

        @Override
        public String key(final String... parts) {
            final StringBuilder key = new StringBuilder();
            for (final String part : parts) {
                if (part == null) {
                    continue;
                }
                for (final String word : part.split("[^\\p{Alnum}]+")) {
                    if (word.isEmpty()) {
                        continue;
                    }
                    key.append(key.length() == 0 ? Character.toLowerCase(word.charAt(0))
                            : Character.toUpperCase(word.charAt(0)));
                    key.append(word, 1, word.length());
                }
            }
            return key.toString();
        }
    }
}
