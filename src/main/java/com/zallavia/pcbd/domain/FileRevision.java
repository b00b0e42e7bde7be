/*
 * Declares a type with no fields or methods; instances hold no state.
 */
package com.zallavia.pcbd.domain;

public class FileRevision {
}
