package com.lanralor.mobile.view;

/**
 * Callback for handling completion events.
 */
public interface CompletionListener
{
	/**
	 * Called when completion has been reached.
	 */
	void onFinished();
}
