/*
 * Downloads a branding logo in the background and hands it to a LogoCallback on the UI thread. The
 * constructor builds the image URL from the stored web API base URL and the branding name.
 * doInBackground fetches and decodes the image in up to two attempts, and onPostExecute passes the
 * result, possibly null, to the callback.
 */
package com.lanralor.mobile.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.lanralor.mobile.model.LanralorConfig;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import java.net.HttpURLConnection;

public class BrandingLogoTask extends AsyncTask<Void, Void, Drawable> {
	
	private Context context;
	private LogoCallback callback;
	private URL logoUrl;
	/**
	 * When true, each request carries Cache-Control: max-age=0.
	 */
	private boolean useCache;
	
	public BrandingLogoTask(String branding, Context context, LogoCallback callback, boolean useCache) {
		
		this.context = context;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String baseUrl = prefs.getString(LanralorConfig.ConfigKey.web_api_base_url.name(), null);
		// After this early return callback and logoUrl stay null, so the task ends without calling
		// anything.
		if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(branding))
		{
			// branding is not configured
			return;
		}
		
		// Removes every "/srv/" segment, so a base ending in "/api/srv/" ends in "/api" before
		// "/branding/..." is appended.
		baseUrl = baseUrl.replace("/srv/", "");
		this.callback = callback;
		
		this.useCache = useCache;
		
		try {
			URL url = new URL(baseUrl + "/branding/" + branding + "/mobileLogo.png");
			
			
			this.logoUrl = url;
		} 
		catch (MalformedURLException e) {
			// logoUrl stays null
		}
	}

	@Override
	protected Drawable doInBackground(Void... types) {
	
		Drawable logo = null;
		
		final int MAX_TRIES = 2;
		
		if (this.logoUrl != null)
		{
			HttpURLConnection connection = null;

			// After an IOException it waits 1500 ms following the first attempt and 3000 ms
			// following the second, then the loop ends.
			for (int retries = 0; retries < MAX_TRIES; ++retries)
			{
				try {
					connection = (HttpURLConnection) this.logoUrl.openConnection();
					
					if (this.useCache) connection.addRequestProperty("Cache-Control", "max-age=0");
					
					
					InputStream in = new BufferedInputStream(connection.getInputStream());
					
					logo = new BitmapDrawable(this.context.getResources(), in);
					
					break;
				}
				catch (FileNotFoundException fnf)
				{
					// HttpURLConnection raises this for a missing resource (HTTP 404), which a
					// retry would not change, so it stops with a null logo.
					break;
				}
				catch (IOException e)
				{
					// A cancelled task stops without waiting.
					if (isCancelled()) break;
					
					// Retry later...
					try 
					{
						Thread.sleep((retries + 1) * 1500);
					} 
					catch (InterruptedException e1) 
					{
						// give up when interrupted
						break;
					}
				}
				finally
				{
					// Runs after every attempt, including the successful one, whose drawable is
					// already decoded by then.
					if (connection != null) connection.disconnect();
				}
			}
		}
		
		return logo;
	}
	
	@Override
	protected void onPostExecute(Drawable id) {
		// Null when the constructor returned early; the logo may be null after failures or a
		// missing file.
		if (this.callback != null)
		{
			this.callback.onLogoLoaded(id);
		}
	}



	/**
	 * Implemented by callers to receive the result on the UI thread.
	 */
	public interface LogoCallback
	{
		public void onLogoLoaded(Drawable logo);
	}

}
