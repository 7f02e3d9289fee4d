package com.melrelix.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {

	/**
	 * @return a new set holding the members of both sets, those of the first set first
	 */
	public static <T> Set<T> join(Set<T> set1, Set<T> set2) {
		// Insertion-ordered. A member present in both sets keeps its place from set1.
		Set<T> set = new LinkedHashSet<T>(set1);
		set.addAll(set2);
		return set;
	}

	/**
	 * @return a new list of the values in their natural order
	 */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<T> values) {
		List<T> list = new ArrayList<T>(values);
		// Sorts a copy and leaves the input unchanged. A null member makes compareTo throw.
		Collections.sort(list);
		return list;
	}
}
