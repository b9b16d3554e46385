/*
 * Turns an exception's printed stack trace into a short string of at most its first ten lines,
 * joined so each line after the first starts on a new tab-indented line.
 */
package com.garletia.dias.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class ExceptionUtils {

    public static String restrictStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // copyOfRange with end 10 pads short traces with nulls (a four-line trace gives six null
        // slots), which join then skips.
        return join(Arrays.copyOfRange(sw.toString().split("\\r?\\n"), 0, 10));
    }

    private static String join(String[] ss) {
        StringBuilder builder = new StringBuilder();
        for (String s : ss) {
            if (s != null) {
                if (builder.length() != 0) {
                    builder.append("\n\t");
                }
                builder.append(s);
            }
        }
        return builder.toString();
    }
}
