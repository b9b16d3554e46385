/*
 * Rewrites the path dimension of each fact in place and passes the same event on. The constructor
 * turns each configured pattern into a URI template paired with its normalized text. Patterns that
 * fail to parse are logged and left out. In process, the first matching template decides the path.
 * Otherwise a heuristic replaces individual components with X, treating a base path attribute,
 * when the path starts with it, as a prefix left untouched.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.uri.UriTemplate;

/**
 * Normalizes the path dimension. If the path matches one of the configured
 * endpoint patterns, the pattern with its variables replaced by {@code X} is
 * used. Otherwise path components are replaced by {@code X} according to the
 * following rules, unless they are preserved tokens:
 * <ul>
 * <li>Components before the start index are replaced only if they contain
 * characters other than letters, {@code -} and {@code _}.</li>
 * <li>All other components are replaced if they contain such characters or
 * are all upper case.</li>
 * </ul>
 */
public class HeuristicEndpointNormalizer implements EventMapper<Fact, Fact> {

  private static final Logger LOGGER = LogManager.getLogger(HeuristicEndpointNormalizer.class);

  public static final String REPLACEMENT = "X";
  /**
   * Non-greedy, so each brace group is replaced on its own: "/items/{id}/{sub}" becomes
   * "/items/X/X" rather than "/items/X".
   */
  public static final String REGEX = "\\{.*?\\}";
  public static final String EMPTY_BRACKETS = "\\{\\}";

  private final String pathTagName;
  private final Set<String> preservedTokens;
  private final List<Pair<UriTemplate, String>> normalizedEndpointUriTemplatePatterns;

  /**
   * Create a new instance.
   *
   * @param pathTagName            - path
   * @param preservedTokens        - Set containing tokens need to preserve
   * @param endpointNormalizerPatterns - Set containing endpoint URI templates to normalize to
   */
  public HeuristicEndpointNormalizer(String pathTagName,
                                     Set<String> preservedTokens,
                                     Set<String> endpointNormalizerPatterns) {
    this.pathTagName = pathTagName;
    this.preservedTokens = preservedTokens;
    this.normalizedEndpointUriTemplatePatterns = endpointNormalizerPatterns.stream().map(this::pairOfUriTemplateAndNormalizedString)
        .filter(Objects::nonNull).collect(Collectors.toList());
  }

  @Nullable
  private Pair<UriTemplate, String> pairOfUriTemplateAndNormalizedString(String template) {
    try {
      // Empty braces are given a placeholder name so the template can parse: "/users/{}/orders"
      // becomes the template "/users/{x}/orders" and the normalized text "/users/X/orders".
      template = template.replaceAll(EMPTY_BRACKETS, "{x}");
      return Pair.of(new UriTemplate(template), template.replaceAll(REGEX, REPLACEMENT));
    } catch (Exception e) {
      LOGGER.error("Failed to parse endpoint normalizer pattern: {}", template, e);
    }
    return null;
  }

  @Override
  public Collection<Event<Fact>> process(Event<Fact> event) {
    Fact fact = event.getValue();
    String path = fact.getDimension(pathTagName);
    // Facts without the path dimension pass through unchanged.
    if (path != null) {
      String normalizedPathIfEndpointPathPresent = normalizedPathIfEndpointPatternPresent(path);
      if (normalizedPathIfEndpointPathPresent != null) {
        path = normalizedPathIfEndpointPathPresent;
      } else {
        String base = fact.getAttribute(Fact.Attribute.BASE_PATH);
        // With no usable base, the whole path is normalized from component index 1, so its first
        // component is replaced only if it holds characters other than letters, '-' and '_'.
        if (Strings.isNullOrEmpty(base) || base.equals("/") || !path.startsWith(base)) {
          path = normalize(path, 1);
        } else {
          // The base prefix is kept verbatim, and the remainder is normalized from index 0: base
          // "/api" and path "/api/orders/123" give "/orders/X", then "/api/orders/X".
          path = path.substring(base.length());
          path = normalize(path, 0);
          path = base + path;
        }
      }
      fact.setDimension(pathTagName, path);
    }

    return Collections.singleton(event);
  }

  @Nullable
  private String normalizedPathIfEndpointPatternPresent(String path) {
    for (Pair<UriTemplate, String> uriTemplate : normalizedEndpointUriTemplatePatterns) {
      // A fresh list receives the matched variable values, which are discarded; only the match
      // result matters. Order follows the stream over the pattern set given to the constructor.
      if (uriTemplate.getKey().match(path, Lists.newArrayList())) {
        return uriTemplate.getValue();
      }
    }
    return null;
  }

  String normalize(String path, int startPartIndex) {
    if (StringUtils.isEmpty(path)) {
      return path;
    }

    StringBuilder result = new StringBuilder(path.length());
    StringBuilder part = new StringBuilder();

    boolean allAlphas = true;
    boolean allUpperCase = true;
    int currPartIndex = 0;

    // Slashes are copied as they are, and empty components do not advance the index. Example with
    // start index 1: "/CUSTOMERS/ABC/12" keeps "CUSTOMERS" at index 0, replaces "ABC" because it
    // is all upper case, and replaces "12", giving "/CUSTOMERS/X/X".
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);

      if ('/' == c) {
        if (part.length() > 0) {
          appendPart(result, part.toString(), allAlphas, allUpperCase, currPartIndex, startPartIndex);
          part.setLength(0);

          allAlphas = true;
          allUpperCase = true;
          currPartIndex++;
        }

        result.append(c);
      } else {
        part.append(c);
        // Any digit or other symbol marks the component as not alphabetic.
        if (!Character.isLetter(c) && c != '-' && c != '_') {
          allAlphas = false;
        }
        // Character.isUpperCase is false for '-' and '_', so "ORDER_ID" does not count as all
        // upper case and is kept when its other characters are allowed.
        if (!Character.isUpperCase(c)) {
          allUpperCase = false;
        }
      }
    }

    // The last component has no trailing slash to trigger the flush above.
    if (part.length() > 0) {
      appendPart(result, part.toString(), allAlphas, allUpperCase, currPartIndex, startPartIndex);
    }

    return result.toString();
  }

  private void appendPart(StringBuilder result,
                          String part,
                          boolean allAlphas,
                          boolean allUpperCase,
                          int curPartIndex,
                          int startPartIndex) {
    boolean replace = false;

    // Preserved tokens must match the whole component exactly and are never replaced, whatever
    // their index.
    if (!preservedTokens.contains(part)) {
      if (curPartIndex < startPartIndex) {
        if (!allAlphas) {
          replace = true;
        }
      } else if (!allAlphas || allUpperCase) {
        replace = true;
      }
    }

    if (replace) {
      result.append(REPLACEMENT);
    } else {
      result.append(part);
    }
  }
}
