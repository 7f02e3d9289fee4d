package com.melrelix.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Usage of a command, placed on the parser method that handles it and read by
 * {@link UsageFormatter}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(Usages.class)
public @interface Usage {

	/** the command words, e.g. "job status" */
	String name();

	/** the arguments after the command words */
	String args() default "";

	/**
	 * Shown after the usage line, and passed through Localise.format when printed.
	 */
	String description();
}
