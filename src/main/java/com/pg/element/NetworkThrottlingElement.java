/*
 * Declares a public class in com.pg.element with no fields or methods.
 */
package com.pg.element;

public class NetworkThrottlingElement {
}
