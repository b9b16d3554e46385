/*
 * String helpers: replace disallowed characters, convert underscored names to camel case, and cap
 * invocation ids at 36 characters.
 */
package com.garletia.analytics.collector.util;

import com.google.common.base.Preconditions;

public class Strings {
  private Strings() {}

  public static String normalize(String name) {
    // Keeps letters, digits, underscore, slash, dot, colon and hyphen; for example "a b!" becomes
    // "a_b_".
    return name.replaceAll("[^a-zA-Z0-9_/\\.:-]", "_");
  }

  public static String toCamelCase(String underscoredString) {
    return fromUnderscoredString(underscoredString.toLowerCase());
  }

  private static String fromUnderscoredString(String underscoredString) {
    // action is 0 before any character, 1 just after an underscore and -1 otherwise;
    // "my_field_name" gives "myFieldName", and "_id" gives "Id".
    int action = 0;
    StringBuilder result = new StringBuilder();

    for (int i = 0; i < underscoredString.length(); ++i) {
      char c = underscoredString.charAt(i);
      if (c == '_') {
        action = 1;
      } else {
        char val;
        if (action == -1) {
          val = Character.toLowerCase(c);
        } else if (action == 1) {
          val = Character.toUpperCase(c);
        } else {
          val = c;
        }
        result.append(val);
        action = -1;
      }
    }

    return result.toString();
  }

  public static String processInvocationId(String id) {
    // A null id throws NullPointerException; longer ids keep only their first 36 characters.
    Preconditions.checkNotNull(id);
    if (id.length() > 36) return id.substring(0, 36);
    return id;
  }
}
