/*
 * Downloads survey templates for the template ids referenced by stored service records and inserts
 * each template into the survey provider. doInBackground collects distinct surveyTemplateId values
 * through the ServiceProvider "distinct" URI. It sends them as include, with any task arguments as
 * exclude, in an encrypted loadTemplates request, then walks the returned object keyed by template
 * id. The result string is null on success and an error text otherwise, and it is handed to the
 * TextCallback on the main thread. A malformed single template is logged and skipped without
 * stopping the rest.
 */
package app.workorders.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.CryptoUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SurveyTemplateSyncTask extends AsyncTask<String, Void, String> {

	private TextCallback callback = null;
	private Context context;
	private UserInfo account = null;

	public SurveyTemplateSyncTask(Context context, TextCallback callback, UserInfo account) {
		super();
		this.callback = callback;
		this.context = context;
		this.account = account;
	}

	@Override
	protected String doInBackground(String... exclude) {

		ArrayList<String> surveyTemplateIds = new ArrayList<String>();

		ContentResolver resolver = context.getContentResolver();
		String[] columns = {"surveyTemplateId"};
		Uri uri = Uri.withAppendedPath(ServiceProvider.contentUri, "distinct");
		// Null ids are skipped so include holds only real template ids; a null cursor leaves the
		// list empty and the request still goes out with an empty include array.
		Cursor cursor = resolver.query(uri, columns, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (!cursor.isNull(0)) {
					surveyTemplateIds.add(cursor.getString(0));
				}
			}
			cursor.close();
		}

		try {
            JSONObject payload = new JSONObject();
            payload.put("operation", "loadTemplates");
            payload.put("email", account.email);
            payload.put("password", CryptoUtils.sha1Hex(account.password));
            payload.put("pwd", account.password);

            JSONArray include = new JSONArray();
            for (String templateId : surveyTemplateIds) {
                include.put(templateId);
            }
            payload.put("include", include);

            // Calling execute with no arguments gives an empty varargs array rather than null, so
            // exclude is still sent, as an empty array; it is left out only when null is passed
            // explicitly.
            if (exclude != null) {
                JSONArray excludeArray = new JSONArray();
                for (String ex : exclude) {
                    excludeArray.put(ex);
                }
                payload.put("exclude", excludeArray);
            }

            WebApiClient api = new WebApiClient(context);
            HttpURLConnection conn = api.openConnection("surveys.html");
            String responseStr = api.postPayload(conn, payload);
            if (responseStr == null) {
                return null;
            }

            JSONTokener tokener = new JSONTokener(responseStr);

            JSONObject json = new JSONObject(tokener);
            // getJSONArray throws JSONException when "errors" is absent, and the outer catch turns
            // that into an error result; a non-empty array returns its first entry as the callback
            // text.
            JSONArray errorArray = json.getJSONArray("errors");
            if (errorArray != null && errorArray.length() > 0) {
                String error = errorArray.getString(0);
                DbLogger.logWarning("GetSurveyTemplatesTask", "server error: " + error);
                return error;
            }

            JSONObject responseTemplates = json.getJSONObject("loadTemplates");
            Iterator<?> surveyTemplateIdIterator = responseTemplates.keys();
            while (surveyTemplateIdIterator.hasNext()) {
                // Each key is a template id; the stored row keeps the full template JSON plus
                // meta.name, so a template lacking meta or name is logged and skipped.
                String surveyTemplateId = (String) surveyTemplateIdIterator.next();
                try {
                    JSONObject templateJson = responseTemplates.getJSONObject(surveyTemplateId);
                    JSONObject templateMildJson = templateJson.getJSONObject("meta");

                    ContentValues cvs = new ContentValues();
                    cvs.put("surveyTemplateId", surveyTemplateId);
                    cvs.put("surveyName", templateMildJson.getString("name"));
                    cvs.put("surveyJSON", templateJson.toString());

                    ContentResolver cr = context.getContentResolver();
                    cr.insert(SurveyProvider.contentUri, cvs);
                } catch (JSONException jsex) {
                    DbLogger.logWarning("GetSurveyTemplatesTask", "JSON error in surveyTemplateId: " + surveyTemplateId + ", exception: " + jsex.getMessage());
                }
            }

            return null;

        } catch (IOException iox) {
            String error = "GetSurveyTemplates IOException: " + iox.getMessage() + ", cause: " + iox.getCause();
            DbLogger.logWarning("GetSurveyTemplatesTask", error);
            // Only I/O failures broadcast WEB_SERVICE_ERROR; JSON failures below just log and
            // return the message.
            context.sendBroadcast(new Intent(context.getPackageName() + ".WEB_SERVICE_ERROR"));
            return error;

        } catch (JSONException jsox) {
            String error = "GetSurveyTemplates JSONException: " + jsox.getMessage() + ", cause: " + jsox.getCause();
            DbLogger.logWarning("GetSurveyTemplatesTask", error);
            return error;
        }
    }

	@Override
	protected void onPostExecute(String result) {
		callback.onResult(result);
	}

}
