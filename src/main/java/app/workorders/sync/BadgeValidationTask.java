/*
 * Validates one ID badge against the web service on a background thread and writes the outcome to
 * the badge content provider. doInBackground skips the network call for badges already INVALID.
 * Otherwise it posts a check-in through WebApiClient and updates the row matching the signed-in
 * user, provider and row id. On JSON, I/O or illegal-state failures the row is marked OFFLINE and
 * a WEB_SERVICE_ERROR broadcast is sent. The badge field is assigned in doInBackground and read by
 * markOffline and onCancelled, so both depend on execute having been given exactly one badge.
 */
package app.workorders.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanralor.customer.model.IdBadge;
import com.lanralor.customer.model.IdBadgeProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;

import org.json.JSONException;

public final class BadgeValidationTask extends AsyncTask<IdBadge, Void, IdBadge> {
    private OnBadgeValidatedListener listener;
    private Context context;
    private IdBadge badge;

    public BadgeValidationTask(Context context, OnBadgeValidatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Shared failure path for all three caught exception types: it logs, persists OFFLINE for the
     * current badge, then broadcasts the package-scoped error action so other components can
     * react.
     */
    private void cleanup(Exception ex) {
        DbLogger.logWarning("ValidateBadgeTask", "webapi validation exception: " + ex.getMessage());
        markOffline(IdBadge.ValidationState.OFFLINE);
        context.sendBroadcast(new Intent(context.getPackageName() + ".WEB_SERVICE_ERROR"));
    }

    /**
     * Writes the given state, or SQL NULL when state is null, into validationState for the row
     * whose _id equals the badge's row id; badge must already be set.
     */
    private void markOffline(IdBadge.ValidationState state) {
        ContentValues cvs = new ContentValues();

        if (state == null) {
            cvs.putNull("validationState");
        } else {
            cvs.put("validationState", state.toString());
        }
        badge.setValidationState(IdBadge.ValidationState.OFFLINE);

        context.getContentResolver().update(IdBadgeProvider.badgeUri, cvs,
                "_id=?",
                new String[] { badge.getRowId() });
    }

    @Override
    protected IdBadge doInBackground(IdBadge... idBadges) {
        if (idBadges.length != 1) {
            throw new IllegalArgumentException("params must be exactly 1 IdBadge");
        }

        // Kept in the field so cleanup and onCancelled can reach it; returnValue starts as the
        // input, so INVALID badges and failed requests return the original object.
        badge = idBadges[0];
        IdBadge returnValue = badge;

        // A badge whose validation state is null throws NullPointerException here, so callers must
        // pass a badge with a state.
        if (!badge.getValidationState().equals(IdBadge.ValidationState.INVALID)) {
            WebApiClient webApi = new WebApiClient(context);

            try {
                returnValue = webApi.checkInBadge(badge);

                if (returnValue != null) {
                    ContentValues cv = returnValue.toContentValues(context);
                    UserInfo accountManager = UserInfo.getInstance(context);

                    // The where clause also matches the signed-in user's email, so a row owned by
                    // another account is not touched and updated comes back 0.
                    int updated = context.getContentResolver().update(IdBadgeProvider.badgeUri, cv,
                            "owningUser=? AND checkInProvider=? AND _id=?",
                            new String[] { accountManager.email, returnValue.getCheckInProvider(), returnValue.getRowId() } );

                    DbLogger.logDebug("ValidateBadgeTask", "ValidateBadgeTask: updated " + returnValue.getCheckInProvider() + "::" + returnValue.getIdNumber() + "(" + updated + ")");
                }

            } catch (JSONException jsox) {
                cleanup(jsox);
            } catch (IOException ioex) {
                cleanup(ioex);
            } catch (IllegalStateException isex) {
                cleanup(isex);
            }
        }

        return returnValue;
    }

    @Override
    protected void onPostExecute(IdBadge idBadge) {
        if (listener != null) {
            listener.onBadgeValidated(idBadge);
        }
    }

    @Override
    protected void onCancelled() {
        // badge is still null if cancellation happens before doInBackground assigned it; otherwise
        // the stored validationState is cleared to NULL.
        if (badge != null) {
            markOffline(null);
        }
        DbLogger.logDebug("ValidateBadgeTask", "ValidateBadgeTask: cancelled");
        super.onCancelled();
    }

    public interface OnBadgeValidatedListener {
        public void onBadgeValidated(IdBadge badge);
    }

}
