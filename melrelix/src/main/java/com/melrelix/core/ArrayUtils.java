package com.melrelix.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

	/**
	 * @return a modifiable list holding the values in order
	 */
	@SafeVarargs
	public static <T> List<T> asList(T... values) {
		// Arrays.asList alone is fixed-size; copying into an ArrayList allows add and remove.
		return new ArrayList<T>(Arrays.asList(values));
	}
}
