/*
 * Declares an empty class with no fields or methods.
 */
package com.lanralor.customer.model;

public class ModelMarker {
}
