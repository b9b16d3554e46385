/*
 * Builds a string of the form Name(arg, key=value, ...). The constructor writes the name and an
 * opening parenthesis, and each add writes a separator and then the argument. build closes the
 * parenthesis and returns the text.
 */
package com.garletia.dias.util;

public final class ToStringBuilder implements Builder<String> {

    private final StringBuilder builder;
    private boolean appendSeparator;
    private String NULL_TO_STRING = "null";

    public ToStringBuilder(String name) {
        builder = new StringBuilder(name).append('(');
    }

    /**
     * Add Argument without name
     */
    public ToStringBuilder add(Object value) {
        appendSeparator();
        appendValue(builder, value);
        return this;
    }

    /**
     * Add NamedArgument
     */
    public ToStringBuilder add(String name, Object value) {
        appendSeparator();
        builder.append(name).append('=');
        appendValue(builder, value);
        return this;
    }

    @Override
    public String build() {
        // Each call appends another ')' to the same buffer, so calling build twice yields two
        // closing parentheses.
        return builder.append(')').toString();
    }

    private void appendSeparator() {
        if (appendSeparator) {
            builder.append(", ");
        }
        // The flag is set after the first argument, so ", " appears only between arguments.
        appendSeparator = true;
    }

    private void appendValue(StringBuilder builder, Object value) {
        // A null argument is written as the text null.
        if (value == null) {
            builder.append(NULL_TO_STRING);
        } else {
            builder.append(value);
        }
    }
}
