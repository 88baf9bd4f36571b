/*
 * Shows configuration info for one work order. onCreate inflates the layout, finds the
 * ConfigInfoFragment it declares, looks the order up by the "workOrderNumber" intent extra through
 * WorkOrderProvider and hands it to the fragment, keeping it in workOrder as well. Up finishes the
 * activity, and onPause and onResume cancel and re-check the UserInfo session.
 */
package com.lanralor.mobile.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.fragment.ConfigInfoFragment;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

public class ConfigInfoActivity extends AppCompatActivity {

    private WorkOrder workOrder;
    private ConfigInfoFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first, so the fragment it declares exists before findFragmentById
        // looks for it.
        setContentView(LayoutIds.activityConfigInfo);

        // An action bar is required, since ab is not checked for null.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(ColorIds.actionBarColor));
        ab.setBackgroundDrawable(colorDrawable);

        getWindow().setStatusBarColor(getResources().getColor(ColorIds.actionBarColor));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The cast expects the view id to hold a ConfigInfoFragment; if the layout lacks that
        // fragment, fragment is null.
        fragment =
                (ConfigInfoFragment) fragmentManager.findFragmentById(ViewIds.configInfoFragment);

        Bundle bundle = getIntent().getExtras();
        // When the intent has no extras, the fragment is never given a work order.
        if (bundle != null) {
            // The lookup result goes to the fragment without a check.
            this.workOrder = WorkOrderProvider.findWorkOrderByNumber(bundle.getString("workOrderNumber"), this);
            fragment.setWorkOrder(this.workOrder);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity; other items return false.
        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        UserInfo.cancelTimeout();
        super.onPause();
    }

    @Override
    protected void onResume() {
        UserInfo.ensureSessionActive(ConfigInfoActivity.this);
        super.onResume();
    }
}
