/*
 * Immutable holder of two values fixed at creation; makePair is the only way to build one, because
 * the constructor is private.
 */
package com.pg.helper.utils;

/**
 * Holds a long and a string returned together.
 */
public class Pair<L, S> {

	/**
	 * Either type argument may be any reference type; nothing restricts L to numbers.
	 */
	private final L longVal;
	private final S stringVal;

	private Pair(L longVal, S stringVal) {
		this.longVal = longVal;
		this.stringVal = stringVal;
	}

	public static <L, S> Pair<L, S> makePair(L longVal, S stringVal) {
		return new Pair<L, S>(longVal, stringVal);
	}

	public L getLongVal() {
		return longVal;
	}

	public S getStringVal() {
		return stringVal;
	}
}
