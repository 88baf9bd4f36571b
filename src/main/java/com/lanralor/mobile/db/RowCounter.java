/*
 * Declares a one-method contract whose implementations report a count as an int.
 */
package com.lanralor.mobile.db;

public interface RowCounter {
  public int count();
}
