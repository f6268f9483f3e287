// Small replacement for cloudant-sync (not served by Maven Central): marks a public method with
// one parameter that an EventBus calls with each posted notification of that parameter's type.
package com.cloudant.sync.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
