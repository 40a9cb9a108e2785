package com.brarora.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method PermissionHelper runs again once every permission of the request code in
 * value has been granted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    /**
     * Request code this method answers. Runtime retention lets reflection find it, and the method
     * must take no parameters.
     */
    int value();
}
