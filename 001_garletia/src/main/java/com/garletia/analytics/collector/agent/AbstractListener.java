/*
 * Static helpers shared by listeners that read Mule components and events. A component's namespace
 * and name come from its location's identifier, and the result is null when the component, its
 * location or the identifier is missing. An invocation id joins the event context id, cut to 38
 * characters, with the component's location string. A reflective helper calls a public no-argument
 * method and casts its result.
 */
package com.garletia.analytics.collector.agent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.Event;

abstract class AbstractListener {

    @Nullable
    static String getComponentName(@Nullable Component component) {
        String result = null;
        ComponentIdentifier componentIdentifier = getComponentIdentifier(component);
        if (componentIdentifier != null) {
            result = componentIdentifier.getNamespace();
        }
        return result;
    }

    @Nullable
    static String getComponentOperation(@Nullable Component component) {
        String result = null;
        ComponentIdentifier componentIdentifier = getComponentIdentifier(component);
        if (componentIdentifier != null) {
            result = componentIdentifier.getName();
        }
        return result;
    }

    /**
     * getMethod finds only public methods, inherited ones included. A mismatched return type
     * raises ClassCastException from cast, and a null result passes through as null.
     */
    static <T> T invokeViaReflection(Object obj, String methodName, Class<T> returnType) throws
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = obj.getClass().getMethod(methodName, (Class[]) null);
        Object result = m.invoke(obj, (Object[]) null);
        return returnType.cast(result);
    }

    /**
     * Example: a 40-character context id keeps its first 38 characters and then has the location
     * appended; with a null component or location, nothing is appended.
     */
    static String getInvocationId(Event event, @Nullable Component component) {
        String id = event.getContext().getId();
        // limit first part of the invocation_id to 38 characters.
        if (id.length() > 38) {
            id = id.substring(0, 38);
        }
        return id + getComponentLocationStringOrEmpty(component);
    }

    @Nullable
    private static ComponentIdentifier getComponentIdentifier(@Nullable Component component) {
        if (component != null) {
            ComponentLocation componentLocation = component.getLocation();
            if (componentLocation != null) {
                TypedComponentIdentifier typedComponentIdentifier = componentLocation.getComponentIdentifier();
                if (typedComponentIdentifier != null) {
                    return typedComponentIdentifier.getIdentifier();
                }
            }
        }
        return null;
    }

    private static String getComponentLocationStringOrEmpty(@Nullable Component component) {
        // Returning an empty string keeps the concatenation in getInvocationId from adding the
        // text null.
        ComponentLocation loc = component == null ? null : component.getLocation();
        return loc == null ? "" : loc.getLocation();
    }
}
