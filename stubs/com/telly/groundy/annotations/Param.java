/*
 * Stand-in for the Groundy task library (com.telly.groundy), written for this app from its
 * callers: the task screens and their @OnProgress/@OnSuccess/@OnFailure callback objects.
 */
package com.telly.groundy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the key of the result or progress bundle that fills a callback parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
    String value();
}
