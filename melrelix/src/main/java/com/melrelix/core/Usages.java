/*
 * Container for repeated Usage annotations; Java wraps several @Usage on one method in it, and
 * getAnnotationsByType unwraps them.
 */
package com.melrelix.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several usages on one parser method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Usages {

	Usage[] value();
}
