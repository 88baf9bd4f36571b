/*
 * Abstract ErrorListener base holding a private Gson and a String type token; subclasses supply
 * onError.
 */
package com.lanralor.mobile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public abstract class BaseErrorListener implements ErrorListener {

	final private Gson subscriptions = new Gson();
	@SuppressWarnings("unchecked")
	final private TypeToken typeToken =  new TypeToken<String>(){};


}
