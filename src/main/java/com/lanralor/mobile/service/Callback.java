/*
 * Callback contract with a completion signal and a result that carries an error string.
 */
package com.lanralor.mobile.service;

public interface Callback {
	public void onComplete();
	public void onResult(String error);
}
