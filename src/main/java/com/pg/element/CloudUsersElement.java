/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.pg.element;

public class CloudUsersElement {
}
