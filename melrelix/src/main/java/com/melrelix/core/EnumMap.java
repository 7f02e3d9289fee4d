package com.melrelix.core;

/**
 * Pairs the constants of two enums that share names, e.g. a Java enum and its protobuf enum.
 * Constants without a namesake in the other enum map to null.
 *
 * @param <A> the first enum
 * @param <B> the second enum
 */
public class EnumMap<A extends Enum<A>, B extends Enum<B>> {

	private final java.util.EnumMap<A, B> aToB;
	private final java.util.EnumMap<B, A> bToA;

	public EnumMap(Class<A> aClass, Class<B> bClass) {
		aToB = new java.util.EnumMap<A, B>(aClass);
		bToA = new java.util.EnumMap<B, A>(bClass);
		// Every pair of constants is compared by name, so build each map once, e.g. in a static
		// field.
		for (A a : aClass.getEnumConstants()) {
			for (B b : bClass.getEnumConstants()) {
				if (a.name().equals(b.name())) {
					aToB.put(a, b);
					bToA.put(b, a);
				}
			}
		}
	}

	public A getA(B b) {
		// Gives null for a constant without a namesake, and for null.
		return bToA.get(b);
	}

	public B getB(A a) {
		return aToB.get(a);
	}
}
