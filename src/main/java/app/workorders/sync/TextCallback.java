/*
 * Callback for one text result; SurveyTemplateSyncTask passes null on success.
 */
package app.workorders.sync;

public interface TextCallback {
	void onResult(String result);
}
