/*
 * A NamePath stored as one dotted string. The path segments are produced by splitting the string
 * on '.', and equality and hashing use the whole string. The comparator turns any two NamePaths
 * into dotted strings, so paths of different classes can still be ordered without regard to case.
 */
package com.garletia.analytics.limiter.data;

import com.garletia.analytics.limiter.NamePath;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * A name path given by its dotted name, e.g. "some.property".
 */
public class StringNamePath implements NamePath, Serializable {
  private static final long serialVersionUID = 1L;

  public static final Comparator<NamePath> CASE_INSENSITIVE_NAME_PATH_COMPARATOR = new Comparator<NamePath>() {
    @Override
    public int compare(NamePath o1, NamePath o2) {
      // Each side is converted first, so a StringNamePath "A.b" and another NamePath with segments
      // ["a","B"] compare as 0.
      return String.CASE_INSENSITIVE_ORDER.compare(new StringNamePath(o1).name, new StringNamePath(o2).name);
    }
  };

  private final String name;

  public StringNamePath(String name) {
    this.name = name;
  }

  public StringNamePath(NamePath other) {
    // Another NamePath's segments are joined with '.', so ["a","b"] becomes "a.b".
    this.name = other instanceof StringNamePath ? ((StringNamePath) other).name
        : StringUtils.join(other.getStringPath(), '.');
  }

  public static StringNamePath fromString(String name) {
    return new StringNamePath(name);
  }

  @Override
  public String[] getStringPath() {
    // Empty segments are kept: "a..b" gives ["a","","b"], and ".a" gives ["","a"].
    return StringUtils.splitPreserveAllTokens(name, '.');
  }

  @Override
  public boolean equals(Object obj) {
    // Only another StringNamePath can be equal, and case matters. A NamePath of another class with
    // the same segments is therefore unequal even where the comparator returns 0.
    return this == obj || (obj instanceof StringNamePath && name.equals(((StringNamePath) obj).name));
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
