/*
 * Callback that receives the boolean outcome of a reachability check.
 */
package app.workorders.sync;

public interface PingListener {
	public void onPingResult(Boolean result);
}
