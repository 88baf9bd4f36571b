package com.lanralor.mobile;

import d.b.c.c_2;

import e.b.q;

/**
 * Leaves onError to subclasses. Both fields are private and final.
 */
public abstract class BaseErrorListener implements ErrorListener {

	final private c_2 subscriptions = new c_2();
	@SuppressWarnings("unchecked")
	final private q typeToken =  new q.b_2<String>(){};


}
