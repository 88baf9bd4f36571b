/*
 * Checks whether the web service is reachable by requesting ping.html on a background thread and
 * reporting true only for an HTTP 200 status. Network errors are logged and reported as false, and
 * the result is delivered to the PingListener on the main thread.
 */
package app.workorders.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

public class PingTask extends AsyncTask<String, Void, Boolean> {

	private Context context = null;
	private PingListener listener = null;

	public PingTask(Context context, PingListener listener) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean pingResult = false;
		try  {
			WebApiClient webApi = new WebApiClient(context);
			HttpURLConnection pingConn = webApi.openConnection("ping.html");
			// These override the 60-second defaults set by openConnection, so an unreachable
			// server is reported within seconds.
			pingConn.setConnectTimeout(5000);
			pingConn.setReadTimeout(10000);
			webApi.readResponse(pingConn);

			if (webApi.getResponseCode() == 200) {
				pingResult = true;
			}
		} catch (IOException ioex) {
			Log.e("LanralorPingTask", "ping exception: " + ioex);
		}

		return pingResult;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onPingResult(result);
	}

}
