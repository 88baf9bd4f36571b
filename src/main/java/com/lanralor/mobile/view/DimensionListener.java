package com.lanralor.mobile.view;

/**
 * Callback interface for handling size changes.
 */
public interface DimensionListener
{
	/**
	 * Callback method for performing actions when the view size changes.
	 * @param width the width of the view
	 * @param height the height of the view
	 */
	void onSizeChanged(int width, int height);
}
