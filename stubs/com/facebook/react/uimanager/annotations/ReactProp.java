// Stand-in for React Native's ReactProp (the host, React Native, runs only on a device): marks a view manager's
// setter of a JavaScript property.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    /**
     * Only name is declared here. React Native's ReactProp also declares customType and default
     * values.
     */
    String name();
}
