/*
 * Has no fields or methods; an instance holds no state at all.
 */
package com.pg.element;

public class DeletedUsersElement {
}
