package com.melrelix.core;

/**
 * An object with a stricter comparison than equals, covering every field.
 *
 * @param <T> the implementing class
 */
public interface Identical<T> {

	/**
	 * @param that the object to compare with
	 * @return true if every field matches
	 */
	boolean identical(T that);
}
