// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Configurable {

  String value() default "";

  String method() default "";

  Type type() default Type.STATIC;

  ConfigurationLevel level() default ConfigurationLevel.SERVICE;
}
