/*
 * Rewrites a fact's endpoint dimension into template form by matching the part after the base path
 * against URI templates, with every parameter replaced by "X". Templates are read from the
 * supplier once, at construction; invalid ones are logged and skipped. Events with no base path,
 * or whose endpoint fits no template, go to the fallback mapper instead.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.base.Supplier;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.uri.UriTemplate;

public class RamlBasedEndpointNormalizer implements EventMapper<Fact, Fact> {
    private static final Logger LOGGER = LogManager.getLogger(RamlBasedEndpointNormalizer.class);

    /**
     * Order matters: match returns the first template that fits.
     */
    private List<Pair<UriTemplate, String>> templateEndpointPairs = new ArrayList<>();
    private EventMapper<Fact, Fact> fallbackNormalizer;

    public RamlBasedEndpointNormalizer(Supplier<List<String>> templateSupplier, EventMapper<Fact, Fact> fallbackNormalizer) {
        this.fallbackNormalizer = fallbackNormalizer;
        for (String template : templateSupplier.get()) {
            try {
                // Each template is parsed and its "X" form computed once here, not per event.
                templateEndpointPairs.add(new ImmutablePair<>(new UriTemplate(template), convertTemplateToEndpoint(template)));
            } catch (Exception e) {
                LOGGER.warn("Skipping invalid template: {} Reason: {}", template, e.getMessage());
            }
        }
    }

    private String convertTemplateToEndpoint(String template) {
        // The non-greedy pattern replaces each brace group on its own, e.g.
        // "/users/{id}/orders/{oid}" becomes "/users/X/orders/X". A greedy pattern would merge
        // both groups into one X.
        return template.replaceAll("\\{.*?\\}", "X");
    }

    @Override
    public Collection<Event<Fact>> process(Event<Fact> event) {
        Fact fact = event.getValue();
        String basePath = fact.getAttribute(Fact.Attribute.BASE_PATH);
        // Without a base path there is no prefix to strip, so template matching cannot run.
        if (basePath == null) {
            return fallbackNormalizer.process(event);
        }
        String endpoint = fact.getDimension("endpoint");
        // An event with no endpoint dimension is returned unchanged rather than sent to the
        // fallback.
        if (endpoint != null) {
            String template = match(endpoint, basePath);
            if (template == null) {
                return fallbackNormalizer.process(event);
            } else {
                // Mutates the fact in place; the same event instance is returned.
                fact.setDimension("endpoint", template);
            }
        }
        return Collections.singleton(event);
    }

    @Nullable
    String match(String endpoint, String basePath) {
        // If the endpoint lacks the base-path prefix, the method returns null and the caller falls
        // back.
        if (endpoint.startsWith(basePath)) {
            endpoint = endpoint.substring(basePath.length());
            // UriTemplate.match needs a list to receive the captured parameter values; they are
            // not read here.
            List<String> notUsed = new ArrayList<>();
            for (Pair<UriTemplate, String> entry : templateEndpointPairs) {
                if (entry.getKey().match(endpoint, notUsed)) {
                    // E.g. base path "/api", endpoint "/api/users/42" and template "/users/{id}"
                    // give "/api/users/X".
                    return basePath + entry.getValue();
                }
            }
        }
        return null;
    }
}
