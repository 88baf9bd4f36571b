/*
 * Contract for a pluggable handler that builds the survey data bundle and launch intent for a work
 * order and reports survey status. It also reacts to saved media, finished uploads, menu
 * selections and unpublishing. EvidenceHandlerRegistry holds the implementation in use.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.model.UploadVO;

public interface EvidenceHandler {

    Bundle buildSurveyBundle(Context context, Object... keyParams);

    Intent createSurveyIntent(Context context, Object... keyParams);

    int getSurveyStatus(Bundle bizData, Object key);

    String[] getRequiredStatuses();

    void onMediaSaved(String Id, boolean surveyWasUploadedSuccessfully, Context context, WorkOrder wo);

    void onUploadFinished(UploadVO datum, WorkOrder wo);

    boolean onMenuItemSelected(MenuItem item);

    void markUnpublished(String workOrderId, Context context);

}
