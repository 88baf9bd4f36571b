/*
 * Receives the signed-in account, null on failure, and a message after validation.
 */
package app.workorders.sync;

import com.lanralor.customer.model.UserInfo;

public interface ValidationListener {
	public void onValidated(UserInfo accountManager, String msg);
}
