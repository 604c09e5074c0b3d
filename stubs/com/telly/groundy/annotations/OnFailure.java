/*
 * Stand-in for the Groundy task library (com.telly.groundy), written for this app from its
 * callers: the task screens and their @OnProgress/@OnSuccess/@OnFailure callback objects.
 */
package com.telly.groundy.annotations;

import com.telly.groundy.GroundyTask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a callback method called on the main thread when one of the given task classes
 * returns a failed TaskResult or throws out of doInBackground.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnFailure {
    Class<? extends GroundyTask>[] value();
}
