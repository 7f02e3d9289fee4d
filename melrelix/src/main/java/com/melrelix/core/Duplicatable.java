package com.melrelix.core;

/**
 * An object that can make an independent copy of itself.
 *
 * @param <T> the implementing class
 */
public interface Duplicatable<T> {

	/**
	 * @return a copy that later changes to this object do not affect
	 */
	T duplicate();
}
