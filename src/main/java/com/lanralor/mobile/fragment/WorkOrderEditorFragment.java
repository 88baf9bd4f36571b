/*
 * Drives a form for creating or viewing a work order. Work types load from the work order content
 * provider into a spinner, and the form's fields are filled from a work order passed in the
 * arguments or loaded for the chosen type. Addresses come from forward geocoding of the typed text
 * or from reverse geocoding of a device location fix. Progress, failure and timeout dialogs are
 * shown through a DialogHelper, and a Handler posts the delayed timeout. Customers are synced from
 * a web API with Volley (a version check, then a paged download, then insert, update and delete in
 * the customer provider) before a picker activity opens. Registered ProgressListeners are notified
 * once both the address is geocoded and the list fragment has reported progress 0.
 */
package com.lanralor.mobile.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.lanralor.customer.model.CustomerProvider;
import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.CustomerListActivity;
import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.geocoding.AddressListener;
import com.lanralor.mobile.geocoding.AddressValidationTask;
import com.lanralor.mobile.geocoding.FindAddressesTask;
import com.lanralor.mobile.model.FeatureGate;
import com.lanralor.mobile.model.ProgressListener;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.LocationChangeListener;
import com.lanralor.mobile.service.VolleySingleton;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.StateAbbreviations;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that displays a work order editor.
 */
public class WorkOrderEditorFragment extends Fragment implements DialogResponseListener,
        LoaderManager.LoaderCallbacks<Cursor>, FeatureGate, ProgressListener {

    /**
     * Form inputs are found through the activity in onActivityCreated and stay null before that,
     * so no method that touches them may run earlier.
     */
    private EditText workOrderNumberField, workOrderInfoField, address1Field, address2Field, cityField, stateField,
            zipField, customerNameField;
    private TextInputLayout workOrderNumberLayout, customerLayout;
    private TextView workOrderPrefixView, dueDateView;
    private Spinner typeSpinner;
    private Button generateNumberButton, locateButton, customersButton, clearCustomerButton;
    /**
     * Default shared preferences. They hold the API base URL, the work order label and the
     * customerResourceId tag of the last imported customer set.
     */
    private SharedPreferences prefs;
    /**
     * Dialog ids used with the message bar: 1 is the address choice list, 2 is resolving location,
     * 3 is geocoding, 4 is the geocode failure message and 5 is the location timeout confirmation.
     */
    private DialogHelper messageBar;
    private LocationChangeListener locationListener;
    /**
     * Shared location service. Its listener is switched between locationListener and a one-shot
     * listener set in locateAndFill.
     */
    private CertifiedLocationManager locationService;
    /**
     * At most one forward geocoding task runs. A new request cancels the previous one, and the
     * callbacks set the field back to null.
     */
    private AddressValidationTask addressSearchTask;
    private FindAddressesTask geocodeTask;
    /**
     * Parallel to the text list shown in dialog 1. onValueChanged uses the chosen list position as
     * an index into it.
     */
    private ArrayList<Address> addressChoices;
    /**
     * The first ServiceListFragment found in the fragment manager. It loads its own data under
     * loader id 1 and reports progress through onProgress.
     */
    private Fragment listFragment;
    /**
     * The best fix kept by locationListener. It is cleared in onPause, so a fix from before a
     * pause is never reused.
     */
    private Location lastLocation;
    /**
     * The last address applied to the form. isEnabled copies its latitude and longitude into the
     * work order.
     */
    private Address selectedAddress;
    /**
     * These two readiness flags gate notifyListeners: whichever of applyAddress or onProgress sets
     * the second one sends the notification.
     */
    private boolean geocoded, customerLoaded;
    /**
     * Shown when the customers button is clicked, and dismissed on every completion or error path
     * of the customer sync.
     */
    private ProgressDialog progressDialog;
    /**
     * Collects customer JSON objects across pages. It is cleared when a sync starts and again
     * after the import.
     */
    private ArrayList<JSONObject> customers;
    /**
     * The URLs are built in onActivityCreated. resourceTag is the tag read from the latest version
     * response, and importCustomers stores it.
     */
    private String resourceVersionUrl, customersUrl, resourceTag;
    /**
     * Assigned only when the user can bid as a customer. The customers button is wired only in
     * that case.
     */
    private RequestQueue requestQueue;

    private final TimeoutHandler handler = new TimeoutHandler(this);

    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * fragment is started.
     */
    private ActivityResultLauncher<Intent> customerPickerLauncher;

    /**
     * Maps each listener to the value passed to its onProgress. ConcurrentHashMap iteration is
     * weakly consistent, so notifyListeners does not throw if the map changes while it runs.
     */
    private ConcurrentHashMap<ProgressListener, Integer> listeners = new ConcurrentHashMap<>();
    /**
     * Becomes true once loader 0 has set the spinner adapter. Until then, populateFields does not
     * try to select a work type.
     */
    private AtomicBoolean spinnerReady = new AtomicBoolean();

    /**
     * True while the form is editable and may be filled from the selected work type.
     */
    private boolean autoFillEnabled = true;

    /**
     * invalidCharPattern finds any character other than a letter, digit, underscore or dash.
     * zipPattern accepts "12345", "12345-6789" or "12345 6789".
     */
    private Pattern
            invalidCharPattern = Pattern.compile("[^0-9a-zA-Z\\_\\-]"),
            clientCodePattern = Pattern.compile("^([A-Z0-9]{1,5})\\:\\:(.+)"),
            zipPattern = Pattern.compile("\\d{5}([ \\-]\\d{4})?");

    /**
     * workOrder is the object the form edits and writes into. savedWorkOrder is the stored record
     * loaded by loader 2 for the selected type, and blank fields are taken from it.
     */
    private WorkOrder workOrder, savedWorkOrder;

    /**
     * Shows the location timeout dialog when message 0 is received.
     */
    private static class TimeoutHandler extends Handler {

        /**
         * A weak reference, so a pending delayed message does not keep a closed fragment
         * reachable.
         */
        WeakReference<WorkOrderEditorFragment> fragmentRef;

        public TimeoutHandler(WorkOrderEditorFragment f) {
            // The no-argument Handler constructor binds to the looper of the thread that creates
            // the fragment.
            super();
            fragmentRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 0 is posted with a 30-second delay by locateAndFill and onItemDismissed.
            // It is removed once a fix with good accuracy arrives.
            if (msg.what == 0) {
                // If the fragment has already been collected, nothing is shown.
                final WorkOrderEditorFragment wof = fragmentRef.get();
                if (wof != null)
                    wof.showStatus(5);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Disables the address fields and the properties when an existing work order is loaded.
     *
     * @param owner ID of the loaded work order, or an empty string if no work order is loaded
     */
    private void setFormLocked(String owner) {
        // An empty owner id means a new work order: autofill is allowed, and the type is selected
        // with clearIfMissing true, so an unknown type clears the form.
        if (TextUtils.isEmpty(owner)) {
            autoFillEnabled = true;
            selectWorkType((workOrder != null) ? workOrder.typeName : null, true);
        } else {
            // Locked mode stops merging saved values and type-driven refills for a work order that
            // already exists.
            autoFillEnabled = false;
            boolean enableEdit = false;
            workOrderNumberField.setEnabled(false);
            address1Field.setEnabled(false);
            address2Field.setEnabled(false);
            cityField.setEnabled(false);
            stateField.setEnabled(false);
            zipField.setEnabled(false);
            generateNumberButton.setEnabled(false);
            typeSpinner.setEnabled(false);
            locateButton.setEnabled(false);
            if (workOrder != null) {
                // Edits default to allowed when the work order has no such option, but the user
                // must also be able to create projects.
                enableEdit = workOrder.getBoolean(OptionsBase.OptionKey.allow_work_order_edits.name(), true);
                if (enableEdit && !UserInfo.getInstance(getActivity()).canCreateProject())
                    enableEdit = false;
                // clearIfMissing is false here, so a type missing from the spinner neither clears
                // the form nor closes the activity.
                selectWorkType(workOrder.typeName, false);
            }
            // Only the due date and info fields follow the edit permission; the address, number
            // and type controls stay disabled.
            dueDateView.setEnabled(enableEdit);
            workOrderInfoField.setEnabled(enableEdit);
        }
    }

    private void showAddressChoices(List<Address> addresses) {
        int count = addresses.size();
        ArrayList<String> choices = new ArrayList<>();
        addressChoices = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Address a = addresses.get(i);
            int lines = a.getMaxAddressLineIndex();
            StringBuilder choice = new StringBuilder();
            // getMaxAddressLineIndex is -1 for an address without lines, which leaves the text
            // empty. Such an address is skipped in both lists, so list positions match
            // addressChoices indexes in onValueChanged.
            for (int line = 0; line <= lines; line++) {
                choice.append(a.getAddressLine(line)).append('\n');
            }
            if (choice.length() > 0) {
                // Drops the trailing newline. For example, the lines "12 Main St" and
                // "Springfield" become "12 Main St\nSpringfield".
                choices.add(choice.substring(0, choice.length() - 1));
                addressChoices.add(a);
            }
        }
        // The user's pick comes back through onValueChanged with index 1.
        messageBar.setDialog(AlertDialogFragment.newListDialog(1,
                choices.toArray(new String[0]), this)).showRequestedDialog();
    }

    private void showDatePicker() {
        // Looking up the tag first keeps a second picker from stacking on a visible one.
        Fragment dialog = getFragmentManager().findFragmentByTag("datePicker");
        if (dialog == null || !dialog.isVisible()) {
            DatePickerFragment picker = new DatePickerFragment();
            Bundle args = picker.getArguments();
            // The current text is handed over as CURRENT_DATE. The chosen date returns as
            // PICKED_DATE through onDateSelected.
            args.putString("CURRENT_DATE", dueDateView.getText().toString());
            picker.show(getFragmentManager(), "datePicker");
        }
    }

    private void showStatus(int id) {
        // The previous dialog is dismissed first, so status dialogs replace each other rather than
        // pile up.
        messageBar.dismissPrevDialog();
        messageBar.showDialog(id);
    }

    private void importCustomers() {
        final Activity activity = getActivity();
        // Reconciles the downloaded customer list with the local rows created by the current
        // user's entity. It runs on the main thread, because Volley delivers responses there.
        ContentResolver cr = activity.getContentResolver();
        UserInfo userInfo = UserInfo.getInstance(activity);

        String[] projection = {"customerId"};
        String[] selectionArgs = {userInfo.entity};
        String selection = "createdBy =?";

        // Only rows whose createdBy equals the user's entity are compared, so customers from other
        // creators are never updated or deleted here.
        Cursor customerCursor = cr.query(CustomerProvider.contentUri, projection,
                selection, selectionArgs, null);

        ArrayList<Long> existingCustomerIds = new ArrayList<>();
        if (customerCursor != null) {
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop does not run.
            customerCursor.moveToFirst();
            while (!customerCursor.isAfterLast()) {
                existingCustomerIds.add(customerCursor.getLong(0));
                customerCursor.moveToNext();
            }
            customerCursor.close();
        }

        int count = customers.size();
        ArrayList<ContentValues> newCustomers = new ArrayList<>();
        ArrayList<Long> updatedCustomerIds = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject item;
            try {
                item = customers.get(i);
                ContentValues customer = new ContentValues();
                // An item without a numeric id makes getLong throw. That item is logged and
                // skipped, and it is neither written nor counted as present.
                long customerId = item.getLong("id");
                updatedCustomerIds.add(customerId);
                customer.put("customerId", customerId);
                customer.put("companyName", item.optString("companyName"));
                customer.put("address1", item.optString("address1"));
                customer.put("address2", item.optString("address2"));
                customer.put("address3", item.optString("address3"));
                customer.put("city", item.optString("city"));
                customer.put("state", item.optString("state"));
                customer.put("zip", item.optString("zip"));
                customer.put("creationDate", item.optLong("creationDate"));
                customer.put("createdBy", item.optString("createdBy"));
                customer.put("createdBySubUser", item.optString("createdBySubUser"));
                customer.put("lastUpdateDate", item.optLong("lastUpdateDate"));
                customer.put("lastUpdatedBy", item.optString("lastUpdatedBy"));
                customer.put("lastUpdatedBySubUser", item.optString("lastUpdatedBySubUser"));
                customer.put("lastUpdateId", item.optString("lastUpdateId"));

                // Rows already stored are updated in place by id. New ids are collected for a
                // single bulk insert.
                if (existingCustomerIds.contains(customerId))
                    cr.update(Uri.withAppendedPath(CustomerProvider.contentUri, String.valueOf(customerId)),
                            customer, null, null);
                else
                    newCustomers.add(customer);
            } catch (JSONException e) {
                DbLogger.logError("WorkOrderEditorFragment", e.getMessage());
            }
        }

        ContentValues[] customerArray = new ContentValues[newCustomers.size()];
        newCustomers.toArray(customerArray);

        // A short insert count is only logged. The sync goes on to the delete step.
        int inserts = cr.bulkInsert(CustomerProvider.contentUri, customerArray);
        if (inserts != newCustomers.size()) {
            DbLogger.logDebug("WorkOrderEditorFragment",
                    "bulkInsert did not write all rows: " + inserts
                            + " inserted, but " + newCustomers.size() + " were expected.");
        }

        // Remove any items removed from the server.
        ArrayList<String> deleteIds = new ArrayList<>();
        // For example, with local ids {1,2,3} and downloaded ids {2,3,4}: ids 2 and 3 are updated,
        // 4 is inserted, and 1 is deleted here.
        count = existingCustomerIds.size();
        for (int i = 0; i < count; i++) {
            long id = existingCustomerIds.get(i);
            if (!updatedCustomerIds.contains(id))
                deleteIds.add(String.valueOf(id));
        }
        String[] deleteIdsArray = deleteIds.toArray(new String[0]);
        ArrayList<String> clauses = new ArrayList<>();
        ArrayList<String[]> args = new ArrayList<>();
        // DbUtils builds IN clauses and their argument arrays from the ids, and batchDelete runs
        // them against the customerId column.
        DbUtils.buildInClauses(deleteIdsArray, clauses, args);
        DbUtils.batchDelete(cr, CustomerProvider.contentUri, "customerId", clauses, args);

        final SharedPreferences.Editor editor = prefs.edit();
        // Storing the tag lets the next loadCustomers skip the download when the server reports
        // the same tag.
        editor.putString("customerResourceId", resourceTag);
        LanralorConfig.commitWithRetry(editor, activity);

        // The working lists are cleared so the next sync starts from an empty state.
        customers.clear();
        deleteIds.clear();
        existingCustomerIds.clear();
        updatedCustomerIds.clear();
        clauses.clear();
        args.clear();

        progressDialog.dismiss();
        customersButton.setEnabled(true);

        try {
            // The picker's result is handled by the callback registered in onCreate.
            customerPickerLauncher.launch(
                    new Intent(getActivity(), CustomerListActivity.class));
        } catch (ActivityNotFoundException e) {
            DbLogger.logError("WorkOrderEditorFragment", "Cannot launch CustomerListActivity.");
        }
    }

    private boolean validateForm() {
        // Old errors are cleared first, so only the current failures show.
        workOrderNumberLayout.setError(null);
        address1Field.setError(null);
        cityField.setError(null);
        stateField.setError(null);
        zipField.setError(null);

        // Every check runs, even after a failure, so all field errors appear at once.
        boolean success = true;

        if (TextUtils.isEmpty(workOrderNumberField.getText())
                || invalidCharPattern.matcher(workOrderNumberField.getText()).find()) {
            // The work order must have a number, which can only contain alpha-numeric, underscores, and dashes.
            workOrderNumberLayout.setError(getString(StringIds.invalidWorkOrderNumber));
            success = false;
        }
        // Checked only when a prefix is shown. For example, a 6-character prefix "AB12::" plus a
        // 95-character number totals 101, which is over 100, so the number is rejected.
        if (!TextUtils.isEmpty(workOrderPrefixView.getText()) &&
                (workOrderPrefixView.getText().length()+workOrderNumberField.getText().length() > 100)) {
            // The work order number including prefix must not be longer than 100 characters
            workOrderNumberLayout.setError(String.format(getString(StringIds.workOrderNumberTooLong),
                    String.valueOf(100)));
            success = false;
        }

        // The duplicate check applies only to new work orders: either none is loaded, or the
        // loaded one has _id -1.
        if (workOrder == null || workOrder._id == -1) {
            // Prevent duplicate work order creation
            WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber(workOrderNumberField.getText().toString(),
                    getActivity().getApplicationContext());
            if(wo != null){
                workOrderNumberLayout.setError(getString(StringIds.duplicateWorkOrderNumber));
                success = false;
            }
        }

        if (TextUtils.isEmpty(address1Field.getText())) {
            // The work order must have an Address1 value.
            address1Field.setError(getString(StringIds.requiredField));
            success = false;
        }

        if (TextUtils.isEmpty(cityField.getText())) {
            // The work order must have a city value.
            cityField.setError(getString(StringIds.requiredField));
            success = false;
        }

        if (TextUtils.isEmpty(stateField.getText())) {
            // The work order must have a state value.
            stateField.setError(getString(StringIds.requiredField));
            success = false;
        }

        // matches() needs the whole text to fit. For example, "12345-678" fails and "12345-6789"
        // passes.
        if (!zipPattern.matcher(zipField.getText()).matches()) {
            // The zip code must have 5 digits, optionally followed by a 4-digit extension.
            zipField.setError(getString(StringIds.invalidZip));
            success = false;
        }

        if (!success) {
            Toast.makeText(getContext(), getString(StringIds.formHasErrors), Toast.LENGTH_SHORT).show();
        }

        return success;
    }

    /**
     * Copies any field values from the saved work order object to the current work order object if the latter field's
     * value is blank. Only package-private and public fields without other modifiers are copied.
     */
    private void mergeBlankFields() {
        // getDeclaredFields covers only fields declared in WorkOrder itself, not inherited ones.
        for (Field f : WorkOrder.class.getDeclaredFields()) {
            int modifiers = f.getModifiers();
            // 0 is package-private, 1 is public
            if ((modifiers != 0 && modifiers != 1)
                    || f.getName().equals("type")) {
                continue;
            }
            try {
                // Only String fields are merged. For example, a current city of "" with a saved
                // city of "Springfield" copies "Springfield", while a non-empty current value is
                // always kept.
                if (f.getType().equals(String.class)
                        && TextUtils.isEmpty((String) f.get(workOrder)) && !TextUtils.isEmpty((String) f.get(savedWorkOrder)))
                    f.set(workOrder, f.get(savedWorkOrder));
            } catch (IllegalAccessException ignored) {
            }
        }
        // Options are merged as a whole. They are copied only when the current work order has none
        // at all.
        if (workOrder.getOptions().length() == 0 && savedWorkOrder.getOptions().length() > 0)
            workOrder.setOptions(savedWorkOrder.getOptions());
    }

    /**
     * Registers the progress and alert dialogs shown while locating the address with the message bar.
     */
    private void setupStatusMessages() {
        // Dialogs 2 and 3 are progress dialogs, and 5 is the retry or cancel confirmation. All
        // report back to this fragment, through onItemDismissed and onNegativeClicked. Dialogs 1
        // and 4 are set each time they are used, with setDialog.
        messageBar.registerDialog(ProgressDialogFragment.newInstanceWithListener(2,
                getString(StringIds.resolvingLocation), null, true, this));
        messageBar.registerDialog(ProgressDialogFragment.newInstanceWithListener(3,
                getString(StringIds.geocodingAddress), null, true, this));
        messageBar.registerDialog(AlertDialogFragment.newConfirmDialog(5,
                getString(StringIds.locationTimeout),
                null,
                getString(StringIds.retry),
                getString(StringIds.cancel),
                this));
    }

    /**
     * Creates a listener that is attached to the type spinner. The parameters determine which actions are taken
     * when the selection changes.
     *
     * @param clearFields  true to clear the form and work order instance
     * @param loadDetails  true to load additional fields into the form
     * @return item selection listener to notify when the selected item changed
     */
    private AdapterView.OnItemSelectedListener createTypeListener(final boolean clearFields,
            final boolean loadDetails) {
        // Unless both flags are true, the returned listener replaces itself with a (true, true)
        // listener after handling one selection. Programmatic selections from selectWorkType
        // therefore keep the form, and the next user pick clears and reloads it.
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Column 1 is workOrderId in the loader 0 projection. The placeholder row holds
                // "-1" there.
                String workOrderId = ((MergeCursor) parent.getItemAtPosition(position)).getString(1);
                // id is the _id column. It is -1 only for the placeholder row added in
                // onLoadFinished.
                if (id != -1) {
                    if (clearFields)
                        clearAddressFields();
                    if (loadDetails) {
                        Bundle bundle = new Bundle();
                        bundle.putString("WORK_ORDER_ID", workOrderId);

                        ((ServiceListFragment) listFragment).unregisterListener(WorkOrderEditorFragment.this);
                        ((ServiceListFragment) listFragment).registerListener(WorkOrderEditorFragment.this, 0);
                        // The list fragment is re-registered with value 0, which onProgress treats
                        // as that list having loaded. Its loader 1 restarts for the chosen work
                        // order id.
                        listFragment.getLoaderManager().restartLoader(1, bundle,
                                (LoaderManager.LoaderCallbacks<Cursor>) listFragment);
                        // Load the complete details for this work order ID.
                        getLoaderManager().restartLoader(2, bundle, WorkOrderEditorFragment.this);
                    }
                } else {
                    // Clear the work order type when the placeholder is selected.
                    if (workOrder != null)
                        workOrder.typeName = null;
                }
                // With both flags set, this listener is already the permanent one, so no
                // replacement is needed.
                if (clearFields && loadDetails)
                    return;
                // Replace the listener now that the app is ready for user interaction.
                typeSpinner.setOnItemSelectedListener(createTypeListener(true, true));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Populates the address controls and the work order with the values of the given address.
     * @param address address to apply to the controls
     */
    private void applyAddress(Address address) {
        // The house number is kept only if it is all digits. For example, "221" is kept and
        // "12-14" becomes "".
        String house = address.getSubThoroughfare();
        if (TextUtils.isEmpty(house) || !TextUtils.isDigitsOnly(house))
            house = "";
        selectedAddress = address;
        address1Field.setError(null);
        String thru = address.getThoroughfare();
        String address1;
        if (TextUtils.isEmpty(house) && TextUtils.isEmpty(thru)) {
            // When the geocoder gives neither a house number nor a street, the typed first line is
            // kept as the work order's address1.
            address1 = String.valueOf(address1Field.getText());
        }
        else {
            // For example, house "221" and street "Main St" give "221 Main St".
            address1 = house + " " + thru;
            address1Field.setText(address1);
        }
        cityField.setError(null);
        cityField.setText(address.getLocality());
        stateField.setError(null);
        // The admin area from the geocoder is converted with StateAbbreviations before it is shown
        // and stored.
        stateField.setText(StateAbbreviations.getAbbreviation(address.getAdminArea()));
        zipField.setError(null);
        zipField.setText(address.getPostalCode());
        if (workOrder != null) {
            workOrder.address1 = address1;
            workOrder.city = address.getLocality();
            workOrder.state = StateAbbreviations.getAbbreviation(address.getAdminArea());
            workOrder.zip = address.getPostalCode();
            // A Location with an empty provider name serves only to carry the geocoded
            // coordinates.
            workOrder.loc = new Location("");
            workOrder.loc.setLatitude(address.getLatitude());
            workOrder.loc.setLongitude(address.getLongitude());

            // The arguments are updated only if they already hold a WORK_ORDER, so a later restore
            // from them sees the geocoded values.
            if (getArguments().containsKey("WORK_ORDER"))
                getArguments().putParcelable("WORK_ORDER", workOrder);
        }
        geocoded = true;
        // The listeners are notified once the customer details have loaded. They are also notified
        // when the work order has no type, because then no details load is pending.
        if (customerLoaded || (workOrder != null && TextUtils.isEmpty(workOrder.typeName)))
            notifyListeners();
    }

    /**
     * Starts an address geocoding task using the specified string. While running, a progress indicator is
     * displayed.
     *
     * @param address the search string to use for address lookup
     */
    private void geocodeAddress(String address) {
        // Only one validation task runs. A new search cancels the previous one.
        if (addressSearchTask != null)
            addressSearchTask.cancel(true);
        showStatus(3);
        addressSearchTask = new AddressValidationTask(getContext(), 5, new AddressListener() {
            @Override
            public void onFailure(FindAddressesTask.FailureReason reason) {
                addressSearchTask = null;
                // If the fragment is no longer attached, the failure updates no UI.
                if (!isAdded())
                    return;
                String message = "";
                switch (reason) {
                    case geocoderIoError :
                        message = getString(StringIds.geocoderError);
                        break;
                    case noGeocoder :
                        message = getString(StringIds.noGeocoder);
                        break;
                    case invalidLocation :
                    case noLocation :
                        message = getString(StringIds.noLocation);
                        break;
                    case noNetwork :
                        message = getString(StringIds.noNetwork);
                        break;
                }
                // A reason not handled by the switch leaves the message empty, and no failure
                // dialog is shown.
                if (!TextUtils.isEmpty(message)) {
                    messageBar.setDialog(AlertDialogFragment.newMessageDialog(4,
                            message, getString(StringIds.geocodeFailed), WorkOrderEditorFragment.this));
                    showStatus(4);
                }
            }

            @Override
            public void onSuccess(List<Address> addresses) {
                addressSearchTask = null;
                messageBar.dismissPrevDialog();
                // An empty result only dismisses the progress dialog. One result is applied
                // directly, and several open the choice list.
                if (addresses.size() > 0) {
                    if (addresses.size() > 1)
                        showAddressChoices(addresses);
                    else
                        applyAddress(addresses.get(0));
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        addressSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }
    
    private String buildAddressText(boolean expand) {
        String address2;

        // With expand false, address2 is left out of the search text. locateAndFill always passes
        // false.
        if (expand) {
            address2 = address2Field.getText().toString().trim();
        }
        else {
            address2 = "";
        }

        String city = cityField.getText().toString().trim();
        String state = stateField.getText().toString().trim();
        String zip = zipField.getText().toString().trim();

        // For example, address1 "12 Main St", city "Springfield", state "IL" and zip "62701" give
        // "12 Main St, Springfield, IL 62701". With expand and address2 "Apt 4", the result is "12
        // Main St\nApt 4 Springfield, IL 62701". When all fields are empty, the text is "", and
        // locateAndFill then uses the device location.
        StringBuilder text = new StringBuilder(address1Field.getText());
        if (!TextUtils.isEmpty(address2)) {
            text.append("\n").append(address2).append(" ");
        } else if (text.length() > 0) {
            text.append(", ");
        }
        if (city.length() > 0) {
            text.append(city).append(", ");
        }
        if (state.length() > 0) {
            text.append(state);
        }
        if (zip.length() > 0) {
            text.append(" ").append(zip);
        }
        return text.toString();
    }

    private void loadCustomers() {
         // Previously downloaded pages are dropped, so each sync collects the full list again.
         customers.clear();

        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                resourceVersionUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject resourceVersion) {
                try {
                    // The stored tag from the last successful import, or "" if there has never
                    // been one.
                    String id = prefs.getString("customerResourceId", "");
                    Iterator<String> iter = resourceVersion.keys();
                    // If the response has several keys, the tag of the last key iterated wins. If
                    // it has none, the tag stays "", which equals a never-stored id and opens the
                    // picker without a download.
                    resourceTag = "";
                     while (iter.hasNext()) {
                        JSONObject object = resourceVersion.getJSONObject(iter.next());
                        resourceTag = object.getString("tag");
                    }

                    // An unchanged tag means the local customers are current, so the picker opens
                    // directly. Otherwise the paged download starts from the first page.
                    if (id.equals(resourceTag)) {
                        progressDialog.dismiss();
                        try {
                            final Activity activity = getActivity();
                            customerPickerLauncher.launch(
                                    new Intent(activity, CustomerListActivity.class));
                        } catch (ActivityNotFoundException e) {
                            DbLogger.logError("WorkOrderEditorFragment", "Cannot launch CustomerListActivity.");
                        }
                    } else {
                        requestQueue.add(customersPageRequest(null));
                    }
                } catch (JSONException e) {
                    DbLogger.logError("WorkOrderEditorFragment", e.getMessage());
                    progressDialog.dismiss();
                    customersButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                final NetworkResponse response = error.networkResponse;
                // A missing network response, such as no connection, shows a toast. A 404 is
                // treated as having no version information, so everything is downloaded. Any other
                // status just resets the button and the dialog.
                if (response == null) {
                    DbLogger.logError("WorkOrderEditorFragment", "Resources not available. Unknown network response");
                    Toast.makeText(getActivity(), "No resources available. Try again.", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    customersButton.setEnabled(true);
                } else if (response.statusCode == 404){
                    requestQueue.add(customersPageRequest(null));
                } else {
                    progressDialog.dismiss();
                    customersButton.setEnabled(true);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Every request carries the same Basic authorization headers built in
                // getAuthHeaders.
                return getAuthHeaders();
            }
        };
        requestQueue.add(jsonRequest);
    }

    private JsonObjectRequest customersPageRequest(String repeatUrl) {
        // A null URL means the first page.
        if (repeatUrl == null)
            repeatUrl = customersUrl;

        return new JsonObjectRequest(Request.Method.GET,
                repeatUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    JSONObject links = null;
                    JSONArray data = null;
                    Iterator<String> iter = jsonObject.keys();
                    // Only the data and links keys are used to collect records and find the next
                    // page.
                    while (iter.hasNext()) {
                        String key = iter.next();
                        switch (key) {
                            case "data":
                                data = jsonObject.getJSONArray(key);
                                break;
                            case "links":
                                links = jsonObject.getJSONObject(key);
                                break;
                            case "totalRecords":
                                jsonObject.getInt(key);
                                break;
                        }
                    }

                    if (data != null) {
                        int count = data.length();
                        for (int i = 0; i < count; i++) {
                            // Each page's records are appended, so the final list is the
                            // concatenation of all pages.
                            customers.add(data.getJSONObject(i));
                        }

                        String repeatUrl = links.getString("next");
                        // getString reads a JSON null next link as the text "null", which marks
                        // the last page and starts the import. Any other value is requested next,
                        // chaining one request per page.
                        if ("null".equals(repeatUrl)) {
                            importCustomers();
                        } else {
                            requestQueue.add(customersPageRequest(repeatUrl));
                        }
                    }
                } catch (JSONException e) {
                    DbLogger.logError("WorkOrderEditorFragment", e.getMessage());
                    Toast.makeText(getActivity(), "Error creating customers request, " +
                            "Try again.", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    customersButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                final NetworkResponse response = error.networkResponse;
                if (response == null) {
                    DbLogger.logError("WorkOrderEditorFragment", "Unknown server response. Customers not available.");
                } else {
                    DbLogger.logError("WorkOrderEditorFragment", "Get Customers not available with code " + response.statusCode);
                }
                // Any page failure ends the sync. The pages already collected stay in customers
                // until the next loadCustomers clears them.
                Toast.makeText(getActivity(), "No customers available. Try again.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                customersButton.setEnabled(true);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return getAuthHeaders();
            }
        };
    }

    /**
     * Creates a work order number from the current date and time.
     *
     * @return string containing the generated number
     */
    private String generateWorkOrderNumber() {
        // The pattern gives 15 characters of digits and one dash, which passes invalidCharPattern.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        return df.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Starts a task to geocode the form address if it contains text. If the form address is empty, the last
     * accurate location is reverse geocoded, or the location service is asked for the current device location.
     */
    private void locateAndFill() {
        // Address text that is not empty is geocoded forward. Otherwise the device location is
        // reverse geocoded.
        String address = buildAddressText(false);
        if (!TextUtils.isEmpty(address)) {
            geocodeAddress(address);
        }
        else {
            // The kept fix is reused only while the location service still reports good accuracy.
            // Otherwise a new fix is requested.
            if (lastLocation != null && locationService.hasGoodAccuracy()) {
                reverseGeocode(lastLocation);
            } else {
                // Turn on the current device location notice.
                showStatus(2);
                // Show the timeout dialog if no accurate location arrives within 30 seconds.
                handler.sendEmptyMessageDelayed(0, 30 * 1000);
                // This one-shot listener reacts only to a fix with good accuracy. reverseGeocode
                // then swaps back to locationListener, so later updates start no further lookups.
                locationService.setListener(new LocationChangeListener() {
                    @Override
                    public void onLocationChanged(Location loc) {
                        if (locationService.hasGoodAccuracy()) {
                            messageBar.dismissPrevDialog();
                            handler.removeMessages(0);
                            lastLocation = loc;
                            reverseGeocode(loc);
                        }
                    }
                });
                locationService.requestFix();
            }
        }
    }

    private void notifyListeners() {
        for (Map.Entry<ProgressListener, Integer> entry : listeners.entrySet()) {
            // Each listener receives the value it was registered with in addListener.
            entry.getKey().onProgress(entry.getValue());
        }
    }

    /**
     * Fills the controls with the values of the work order instance defined variable.
     * 
     * @param configChange true to generate a missing work order number and locate the address if it is not
     *                     geocoded yet
     */
    private void populateFields(boolean configChange) {
        // Blank fields are merged from the saved record only while the form is editable and both
        // objects exist.
        if (autoFillEnabled && workOrder != null && savedWorkOrder != null)
            mergeBlankFields();

        // Before loader 0 has delivered, the type selection is left to onLoadFinished.
        if (spinnerReady.get())
            selectWorkType(workOrder.typeName, autoFillEnabled);

        workOrderNumberLayout.setError(null);
        // With configChange true, a missing number is generated before the fields are filled.
        if (configChange && TextUtils.isEmpty(workOrder.workOrderNumber))
            workOrder.workOrderNumber = generateWorkOrderNumber();

        String customerName = workOrder.customerName;
        if(!TextUtils.isEmpty(customerName) && TextUtils.isEmpty(customerNameField.getText())){
            customerNameField.setText(customerName);
        }

        String clientCode = workOrder.getParentWorkOrderNumber();
        if (!TextUtils.isEmpty(clientCode)) {
            workOrder.clientCode = clientCode;
            // For example, a parent number "AB1" makes the prefix view show "AB1::".
            clientCode+="::";

            workOrderPrefixView.setVisibility(View.VISIBLE);
        }
        else {
            workOrderPrefixView.setVisibility(View.GONE);
        }
        workOrderPrefixView.setText(clientCode);

        // Each field is filled only when it is empty, so text the user typed survives a later
        // repopulation.
        if (TextUtils.isEmpty(workOrderNumberField.getText())) {
            String workOrderNumber = workOrder.workOrderNumber;
            if (!TextUtils.isEmpty(workOrder.clientCode) && !TextUtils.isEmpty(workOrder.workOrderNumber)) {
                // The stored number loses every uppercase-and-digit code followed by "::". For
                // example, "AB1::WO-7" is shown as "WO-7", next to the prefix view.
                workOrderNumber = workOrder.workOrderNumber.replaceAll("[A-Z0-9]+::", "");
            }
            workOrderNumberField.setText(workOrderNumber);
        }
        if (TextUtils.isEmpty(workOrderInfoField.getText()))
            workOrderInfoField.setText(workOrder.workOrderInfo);

        if (TextUtils.isEmpty(address1Field.getText()) && !TextUtils.isEmpty(workOrder.address1)) {
            address1Field.setError(null);
            address1Field.setText(workOrder.address1);
        }
        if (TextUtils.isEmpty(address2Field.getText()))
            address2Field.setText(workOrder.address2);

        if (TextUtils.isEmpty(cityField.getText())) {
            cityField.setError(null);
            cityField.setText(workOrder.city);
        }
        if (TextUtils.isEmpty(stateField.getText())) {
            stateField.setError(null);
            stateField.setText(workOrder.state);
        }

        if (TextUtils.isEmpty(zipField.getText())) {
            zipField.setError(null);
            zipField.setText(workOrder.zip);
        }
        // With configChange true, the address is located only if it has not been geocoded yet.
        // This may start a geocode or a location request.
        if (configChange && !geocoded) {
            locateAndFill();
        }
        if (TextUtils.isEmpty(dueDateView.getText()) && !TextUtils.isEmpty(workOrder.dueDate)) {
            // The due date is shown in the America/Chicago zone. A MM/dd/yyyy value is re-parsed
            // and reformatted. Otherwise the value is read as epoch seconds and multiplied by
            // 1000. Non-numeric text clears the view.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
            try {
                dueDateView.setText(sdf.format(sdf.parse(workOrder.dueDate)));
            } catch (ParseException e) {
                try {
                    long dateVal = Long.valueOf(workOrder.dueDate);
                    dueDateView.setText(sdf.format(new Date(dateVal * 1000)));
                } catch (NumberFormatException nfe) {
                    dueDateView.setText(null);
                }
            }

        }
        // The arguments are kept in step with the work order when they already hold one.
        if (getArguments().containsKey("WORK_ORDER"))
            getArguments().putParcelable("WORK_ORDER", workOrder);
    }

    /**
     * Clears the work order and the form fields it filled. Errors are cleared as well.
     */
    private void clearAddressFields() {
        // Setting the work order to null means isEnabled creates a new one. address2, the number
        // and the customer name are left as typed.
        workOrder = null;
        workOrderPrefixView.setText(null);
        workOrderPrefixView.setVisibility(View.GONE);
        workOrderInfoField.setError(null);
        workOrderInfoField.setText(null);
        address1Field.setError(null);
        address1Field.setText(null);
        cityField.setError(null);
        cityField.setText(null);
        stateField.setError(null);
        stateField.setText(null);
        zipField.setError(null);
        zipField.setText(null);
        dueDateView.setError(null);
        dueDateView.setText(null);
    }

    /**
     * Starts a task to get a list of addresses based on latitude and longitude values from the specified location.
     * The first resulting address is applied to the form.
     *
     * @param location the location used for reverse geocoding
     */
    private void reverseGeocode(Location location) {
        // Only one reverse geocoding task runs at a time.
        if (geocodeTask != null)
            geocodeTask.cancel(true);
        // Restore the default listener so further updates no longer start reverse geocoding.
        locationService.setListener(locationListener);
        geocodeTask = new FindAddressesTask(getContext(), location, new AddressListener() {
            @Override
            public void onFailure(FindAddressesTask.FailureReason reason) {
                geocodeTask = null;

                // If the fragment is detached, the failure shows nothing.
                if (!isAdded())
                    return;

                String message = "";
                switch (reason) {
                    case geocoderIoError :
                        message = getString(StringIds.geocoderError);
                        break;
                    case noGeocoder :
                        message = getString(StringIds.noGeocoder);
                        break;
                    case invalidLocation :
                    case noLocation :
                        message = getString(StringIds.noLocation);
                        break;
                    case noNetwork :
                        message = getString(StringIds.noNetwork);
                        break;
                }
                // Unlike geocodeAddress, this always shows the failure dialog, even when the
                // reason left the message empty.
                messageBar.setDialog(AlertDialogFragment.newMessageDialog(
                        4,
                        message,
                        getString(StringIds.geocodeFailed),
                        WorkOrderEditorFragment.this));

                showStatus(4);
            }

            @Override
            public void onSuccess(List<Address> addresses) {
                geocodeTask = null;

                // A null or empty result shows status id 4 without setting a new message.
                if (addresses == null || addresses.size() < 1) {
                    showStatus(4);
                } else {
                    messageBar.dismissPrevDialog();
                    applyAddress(addresses.get(0));
                }
            }
        });
        messageBar.showDialog(3);
        geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Selects the spinner item with the specified label, clearing this instance's work order and notifying listeners
     * if clearIfMissing is true.
     * @param label name of type to choose
     * @param clearIfMissing true if the form is to be cleared and the user notified if the work order type is not
     *                       found, otherwise do nothing
     */
    private void selectWorkType(String label, boolean clearIfMissing) {
        // Labels are compared without regard to case, against column 2 (typeName) of the spinner
        // rows.
        if (!TextUtils.isEmpty(label)) {
            boolean found;

            SpinnerAdapter adapter = typeSpinner.getAdapter();
            int count = adapter.getCount();
            MergeCursor selectedItem = (MergeCursor) typeSpinner.getSelectedItem();
            // If the current selection already matches, the listener and selection are left as
            // they are.
            if (selectedItem.getString(2).equalsIgnoreCase(label)) {
                found = true;
            }
            else {
                found = false;
                for (int i = 0; i < count; i++) {
                    if (((MergeCursor) typeSpinner.getItemAtPosition(i)).getString(2).equalsIgnoreCase(label)) {
                        // Set the new listener before moving the selection to avoid the 'fresh start'.
                        typeSpinner.setOnItemSelectedListener(createTypeListener(false, clearIfMissing));
                        typeSpinner.setSelection(i, false);
                        found = true;
                        break;
                    }
                }
            }
            // For a missing type: listeners are dropped so none is notified, the user gets a
            // toast, and if the mobile_project_review option is false (it defaults to true), the
            // activity finishes.
            if (!found && clearIfMissing) {
                // Item is missing. Remove listeners and clear the work order.
                listeners.clear();
                Toast.makeText(getActivity(),
                        String.format(getString(StringIds.workTypeNotFound), label),
                        Toast.LENGTH_LONG).show();
                if (!UserInfo.getInstance(getActivity())
                        .getBoolean(OptionsBase.OptionKey.mobile_project_review.name(), true)) {
                    workOrder = new WorkOrder();
                    getActivity().finish();
                }
            }
        } else {
            // With no label, the first row whose typeDefault is 1 is selected. The placeholder row
            // holds 0 and is never chosen. If no row is a default, the selection stays.
            if (autoFillEnabled) {
                SpinnerAdapter adapter = typeSpinner.getAdapter();
                int count = adapter.getCount();
                // Set the new listener before moving the selection to avoid the 'fresh start'.
                typeSpinner.setOnItemSelectedListener(createTypeListener(false, true));
                for (int i = 0; i < count; i++) {
                    if (((MergeCursor) typeSpinner.getItemAtPosition(i)).getInt(3) == 1) {
                        typeSpinner.setSelection(i, false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unregisters the specified listener. Removing the listener during notification on another listener can result in
     * failure to notify all listeners.
     *
     * @param listener the listener to remove
     */
    public void removeListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isEnabled() {
        // Works as the page's gate. Only a valid form is copied into the work order, which is then
        // published in the arguments under DATA.
        boolean valid = validateForm();
        if (valid) {
            if (workOrder == null)
                workOrder = new WorkOrder();
            Activity activity = getActivity();
            if (activity != null) {
                // The typed name is matched against companyName, and the first matching row
                // decides the customer. If no row matches, the customer fields keep their earlier
                // values.
                String customerName = String.valueOf(customerNameField.getText());
                if (!TextUtils.isEmpty(customerName)) {
                    // Look up the customer ID for the entered company name.
                    ContentResolver cr = activity.getContentResolver();
                    String[] projection = {"customerId"};
                    String[] selectionArgs = {customerName};
                    String selection = "companyName =?";

                    Cursor customerCursor = cr.query(CustomerProvider.contentUri, projection,
                            selection, selectionArgs, null);

                    if (customerCursor != null) {
                        if (customerCursor.moveToFirst()) {
                            int customerId = customerCursor.getInt(0);
                            if (customerId > 0) {
                                workOrder.customerId = customerId;
                                workOrder.customerName = customerName;
                            } else {
                                workOrder.customerId = -1;
                                workOrder.customerName = null;
                            }
                        }
                        customerCursor.close();
                    }
                } else {
                    workOrder.customerId = -1;
                    workOrder.customerName = null;
                }
            }
            workOrder.workOrderNumber = String.valueOf(workOrderNumberField.getText());
            workOrder.workOrderInfo = String.valueOf(workOrderInfoField.getText());
            workOrder.address1 = String.valueOf(address1Field.getText());
            workOrder.address2 = String.valueOf(address2Field.getText());
            workOrder.city = String.valueOf(cityField.getText());
            workOrder.state = String.valueOf(stateField.getText());
            workOrder.zip = String.valueOf(zipField.getText());
            // The coordinates are replaced only when an address was applied in this session.
            // Otherwise the work order keeps its current loc.
            if (selectedAddress != null) {
                workOrder.loc = new Location("");
                workOrder.loc.setLatitude(selectedAddress.getLatitude());
                workOrder.loc.setLongitude(selectedAddress.getLongitude());
            }
            String dateValue = String.valueOf(dueDateView.getText());
            if (!TextUtils.isEmpty(dateValue)) {
                // Parsed at midnight UTC and then set to 12:00. Setting Calendar.HOUR to 12 rolls
                // the AM value into noon under the default lenient calendar. The milliseconds are
                // divided by 1000 to give epoch seconds as text.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date dueDate = sdf.parse(dateValue);
                    Calendar c = sdf.getCalendar();
                    c.setTime(dueDate);
                    c.set(Calendar.HOUR, 12);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    workOrder.dueDate = String.valueOf(c.getTime().getTime() / 1000);
                } catch (ParseException e) {
                    workOrder.dueDate = null;
                }
            } else {
                workOrder.dueDate = null;
            }
            // These fixed values mark the record as a new, local, assigned work order owned by the
            // current user.
            workOrder.typeDefault = 0;
            workOrder.status = "assigned";
            workOrder.type = "local";
            workOrder.owningUser = UserInfo.getInstance(getActivity()).email;
            workOrder.fieldStatus = "new";
            getArguments().putParcelable("DATA", workOrder);
        }
        return valid;
    }

    @Override
    public void onProgress(int p) {
        // Only value 0 counts. It marks the list fragment's load as done, so this fragment
        // unregisters to ignore later reloads.
        if (p == 0) {
            ((ServiceListFragment) listFragment).unregisterListener(WorkOrderEditorFragment.this);
            customerLoaded = true;
            if (geocoded)
                notifyListeners();
        }
    }

    @Override
    public void onItemDismissed(int index) {
        // After timeout dialog 5 is dismissed, the 30-second timer is re-armed and the resolving
        // location progress is shown again.
        if (index == 5) {
            // Wait for the location again.
            handler.sendEmptyMessageDelayed(0, 30 * 1000);
            showStatus(2);
        }
    }

    public Map<String, String> getAuthHeaders() {
        Map<String, String>  params = new HashMap<>();

        UserInfo user = UserInfo.getInstance(getActivity());
        final String credentials = user.email + ":" + user.password;
        // NO_WRAP keeps line breaks out of the Base64 value, so the header stays a single line.
        String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        params.put("Content-Type", "application/json");
        params.put("Authorization", auth);

        return params;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved record and the spinner readiness flag are reset, so values from a previous
        // view are not reused.
        savedWorkOrder = null;
        spinnerReady.set(false);
        // If no ServiceListFragment exists, listFragment stays null.
        for (Fragment f : getFragmentManager().getFragments()) {
            boolean isList = f.getClass().equals(ServiceListFragment.class);
            if (isList) {
                listFragment = f;
                break;
            }
        }

        messageBar = new DialogHelper(getFragmentManager(), savedInstanceState, this);
        // This listener might periodically receive location updates
        // that appear better than the last. Compare the new location
        // to the last instance and store it if it has higher (lower
        // values-have-higher-precision) accuracy.
        locationListener = new LocationChangeListener() {
            @Override
            public void onLocationChanged(Location loc) {
                if (locationService.hasGoodAccuracy()
                        || (lastLocation != null && loc.hasAccuracy() &&
                        loc.getAccuracy() <= lastLocation.getAccuracy()))
                    lastLocation = loc;
            }
        };

        setupStatusMessages();

        final Activity a = getActivity();
        progressDialog = new ProgressDialog(a);
        customers = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
        String apiUrl = prefs.getString(LanralorConfig.ConfigKey.web_api_base_url.name(), "");
        // The last four characters of the base URL are removed before the "api2/" paths are
        // appended. For example, a base ending in "api/" becomes one ending in "/".
        apiUrl = apiUrl.substring(0, apiUrl.length()-4);
        resourceVersionUrl = apiUrl+"api2/resourceVersions/customer";
        customersUrl =  apiUrl+"api2/customers";

        // The work order label is inserted into the number and info hints, and defaults to "Work
        // Order".
        String labelIdentifier = prefs.getString(LanralorConfig.ConfigKey.wo_label.name(),"Work Order");

        locationService = CertifiedLocationManager.getInstance(a.getApplicationContext());
        workOrderPrefixView = a.findViewById(ViewIds.workOrderPrefix);
        workOrderNumberField = a.findViewById(ViewIds.workOrderNumber);
        workOrderNumberLayout = a.findViewById(ViewIds.workOrderNumberLayout);
        workOrderInfoField = a.findViewById(ViewIds.workOrderInfo);
        address1Field = a.findViewById(ViewIds.address1);
        address2Field = a.findViewById(ViewIds.address2);
        cityField = a.findViewById(ViewIds.city);
        stateField = a.findViewById(ViewIds.state);
        zipField = a.findViewById(ViewIds.zip);
        customerNameField = a.findViewById(ViewIds.customerName);
        customerNameField.setShowSoftInputOnFocus(false);
        customerLayout = a.findViewById(ViewIds.customerLayout);
        dueDateView = a.findViewById(ViewIds.dueDate);
        generateNumberButton = a.findViewById(ViewIds.generateNumberButton);
        locateButton = a.findViewById(ViewIds.locateButton);
        customersButton = a.findViewById(ViewIds.customersButton);
        clearCustomerButton = a.findViewById(ViewIds.clearCustomerButton);

        final TextInputLayout tlyt = a.findViewById(ViewIds.workOrderNumberLayout);
        tlyt.setHint(String.format(getString(StringIds.workOrderNumberHint), labelIdentifier));

        TextInputLayout infoLayout = a.findViewById(ViewIds.workOrderInfoLayout);
        infoLayout.setHint(String.format(getString(StringIds.workOrderInfoHint), labelIdentifier));
        typeSpinner = a.findViewById(ViewIds.workTypeSpinner);
        // Load the work types for the spinner.
        LoaderManager.getInstance(this).initLoader(
                0, null, this);
        // Register the click listeners and show the date picker dialog when focused or clicked.
        dueDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showDatePicker();
            }
        });
        dueDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        
        // Read the work order from the arguments.
        Bundle args = getArguments();
        if (args != null) {
            // The work order comes from the arguments. Fields are filled now, but the type
            // selection waits for loader 0.
            workOrder = args.getParcelable("WORK_ORDER");
        }
        if (workOrder != null)
            populateFields(false);

        HashMap<String, String> errors = null;
        try {
            // The cast is unchecked. Only a HashMap is accepted, and only its workOrderNumber
            // entry is shown, on the number field.
            errors = (HashMap<String, String>) args.getSerializable(
                    "VALIDATION_ERRORS");
        } catch (ClassCastException ignored) {
        }
        if (errors != null) {
            for (Map.Entry<String, String> entry : errors.entrySet()) {
                if (entry.getKey().equals("workOrderNumber"))
                    tlyt.setError(entry.getValue());
            }
        }

        generateNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workOrderNumberField.setText(generateWorkOrderNumber());
                tlyt.setError(null);
            }
        });

        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locateAndFill();
            }
        });

        // The customer controls are wired only for users who can bid as customers. Otherwise they
        // are hidden, and requestQueue stays null.
        if (UserInfo.getInstance(getActivity()).canBidAsCustomer()) {
            requestQueue = VolleySingleton.getInstance(a).getRequestQueue();
            customersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button stays disabled until the sync ends or the picker returns, which
                    // prevents overlapping syncs.
                    customersButton.setEnabled(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Loading Customers...");
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFD4D9D0")));
                    progressDialog.setIndeterminate(false);
                    progressDialog.show();
                    loadCustomers();
                }
            });

            clearCustomerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customerNameField.setText("");
                }
            });
        } else {
            customersButton.setVisibility(View.GONE);
            clearCustomerButton.setVisibility(View.GONE);
            customerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The button is re-enabled on every result, including cancel.
                        customersButton.setEnabled(true);
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (result.getData() == null)
                                return;
                            // The picker returns the customer row's _id, which defaults to -1 when
                            // the extra is missing.
                            long id = result.getData().getLongExtra("_id", -1);
                            if (getActivity() != null) {
                                final ContentResolver cr = getActivity().getContentResolver();
                                String[] projection = {"companyName", "address1",
                                        "address2", "city",
                                        "state", "zip"};
                                String[] selectionArgs = {String.valueOf(id)};
                                String selection = "_id =?";
                                String companyName;
                                String address1 = "";
                                String address2 = "";
                                String city = "";
                                String state = "";
                                String zip = "";
                                Cursor cursor = cr.query(CustomerProvider.contentUri,
                                        projection, selection, selectionArgs, null);
                                if (cursor != null) {
                                    cursor.moveToFirst();
                                    companyName = cursor.getString(0);
                                    address1 = cursor.getString(1);
                                    address2 = cursor.getString(2);
                                    city = cursor.getString(3);
                                    state = cursor.getString(4);
                                    zip = cursor.getString(5);
                                    cursor.close();
                                } else {
                                    companyName = "";
                                }

                                // Address fields are filled from the customer only when no work
                                // order is loaded, and only with non-empty values. The company
                                // name is always set.
                                if (workOrder == null) {
                                    if (!TextUtils.isEmpty(address1))
                                        address1Field.setText(address1);
                                    if (!TextUtils.isEmpty(address2))
                                        address2Field.setText(address2);
                                    if (!TextUtils.isEmpty(city))
                                        cityField.setText(city);
                                    if (!TextUtils.isEmpty(state))
                                        stateField.setText(state);
                                    if (!TextUtils.isEmpty(zip))
                                        zipField.setText(zip);
                                }

                                customerNameField.setText(companyName);
                            }
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout's root layout parameters are not applied.
        return inflater.inflate(LayoutIds.workOrderEditor, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while the fragment is paused, and the last fix is dropped so it is not
        // reused after resuming.
        locationService.stopUpdates();
        lastLocation = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume, the default listener is reattached and a new fix is requested.
        locationService.setListener(locationListener);
        locationService.requestFix();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("GEOCODED", geocoded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTextConfirmed(int index, String text) {
    }

    @Override
    public void onValueChanged(int index, int position) {
        // Index 1 is the address choice list. Its positions line up with addressChoices because
        // both skip the same addresses.
        if (index == 1) {
            if (addressChoices != null && addressChoices.get(position) != null)
                applyAddress(addressChoices.get(position));
        }
    }

    @Override
    public void onDateSelected(DialogFragment dialogFragment) {
        // Only the picker opened by showDatePicker, under the datePicker tag, updates the due
        // date.
        if (dialogFragment.getTag().equals("datePicker")) {
            dueDateView.setText(dialogFragment.getArguments().getString("PICKED_DATE"));
        }
    }

    @Override
    public void onClearClicked(int index) {
    }

    @Override
    public void onNegativeClicked(int index) {
        // A negative click on any dialog except 5 cancels both geocoding tasks, clears the pending
        // timeout and stops location updates.
        if (index != 5) {
            if (addressSearchTask != null)
                addressSearchTask.cancel(true);
            if (geocodeTask != null)
                geocodeTask.cancel(true);
            handler.removeMessages(0);
            locationService.stopUpdates();
        } else {
            // For the timeout dialog, the default listener is restored, so the one-shot listener
            // stops triggering reverse geocoding.
            locationService.setListener(locationListener);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        String selection;
        String[] projection;
        String[] selectionArgs;

        // Id 0 loads the current user's work types sorted by name. Id 2 loads every column of one
        // work order by workOrderId. Any other id returns a null loader.
        switch (id) {
            case 0 :
                // Work types for the spinner.
                projection = new String[]{"_id", "workOrderId",
                        "typeName", "typeDefault"};
                selection = "type=? AND owningUser=?";
                selectionArgs = new String[]{"workType",
                        UserInfo.getInstance(getActivity()).email};
                cursorLoader = new CursorLoader(getContext(), WorkOrderProvider.contentUri,
                        projection, selection, selectionArgs, "typeName ASC");
                break;
            case 2 :
                // Load the values of the selected work order into the controls.
                selection = "workOrderId=? AND owningUser=?";
                selectionArgs = new String[]{args.getString("WORK_ORDER_ID"),
                        UserInfo.getInstance(getActivity()).email};

                cursorLoader = new CursorLoader(
                        getContext(), WorkOrderProvider.contentUri, null, selection, selectionArgs, null);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0 :
                if (cursor != null) {
                    MatrixCursor topRow = new MatrixCursor(
                            new String[]{"_id", "workOrderId",
                                    "typeName", "typeDefault"}, 1);
                    // The placeholder row is prepended, so spinner position 0 is "Select Work
                    // Type" with _id -1, and real rows start at position 1.
                    topRow.addRow(new String[] {"-1", "-1", "Select Work Type", "0"});
                    MergeCursor mergeCursor = new MergeCursor(new Cursor[] {topRow, cursor});
                    SimpleCursorAdapter idAdapter = new SimpleCursorAdapter(getContext(),
                            android.R.layout.simple_spinner_dropdown_item, mergeCursor,
                            new String[] {"typeName"}, new int[]{android.R.id.text1}, 0);
                    typeSpinner.setAdapter(idAdapter);
                    // compareAndSet flips the flag only on the first load.
                    spinnerReady.compareAndSet(false, true);

                    Bundle args = getArguments();
                    WorkOrder wo = args.getParcelable("WORK_ORDER");
                    // A work order in the arguments is locked or unlocked by its workOrderId and
                    // then filled with configChange true. That generates a missing number and
                    // locates an address that has not been geocoded.
                    if (wo != null) {
                        workOrder = wo;
                        setFormLocked(wo.workOrderId);
                        populateFields(true);
                    } else {
                        selectWorkType((workOrder != null) ? workOrder.typeName : null, false);
                    }
                }
                break;
            case 2 :
                if (cursor != null && cursor.moveToFirst()) {
                    // The saved record is kept separately, and populateFields then copies its
                    // values into the form's blank fields.
                    savedWorkOrder = WorkOrderProvider.cursorToWorkOrder(cursor);
                    if (workOrder == null)
                        workOrder = new WorkOrder();
                    populateFields(false);
                }
                break;
        }
    }

    /**
     * Registers a listener to be notified once the address and the work order details are loaded.
     *
     * @param listener the listener to register
     * @param percent the value passed to the listener when it is notified
     */
    public void addListener(ProgressListener listener, int percent) {
        // A duplicate registration throws rather than replacing the stored value.
        if (listeners.containsKey(listener))
            throw  new IllegalStateException(listener.toString() + " is already registered.");
        listeners.put(listener, percent);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Restores the given form attributes if the fragment is alive; otherwise, they are saved in this
     * fragment's arguments.
     * @param args arguments containing the form attributes
     */
    public void restoreWorkOrder(Bundle args) {
        if (args.containsKey("WORK_ORDER")) {
            workOrder = args.getParcelable("WORK_ORDER");
            // geocoded is reset so the following populateFields(true) locates the address again.
            geocoded = false;
            if (isAdded() && workOrder != null) {
                setFormLocked(workOrder.workOrderId);
                populateFields(true);
            }
        }
        // Arguments are stored only while the fragment is not added, since Fragment.setArguments
        // throws once the fragment's state is saved.
        if (!isAdded())
            setArguments(args);
    }

    /**
     * Returns the saved work order loaded for the selected work type.
     *
     * @return work order containing saved values
     */
    public WorkOrder getWorkOrder() {
        // Returns the stored record from loader 2, not the form's work order. It is null until
        // that loader delivers a row.
        return savedWorkOrder;
    }
}
