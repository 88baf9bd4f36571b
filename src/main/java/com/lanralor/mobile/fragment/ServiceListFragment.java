/*
 * Shows and edits the list of services attached to a work order. Two cursor loaders run: one reads
 * the services stored for the work order id, and the other reads distinct survey template ids for
 * the survey spinner. Each finished load sets a bit through markLoaded. Once both bits are set,
 * services carried in the saved arguments are merged in when editing is allowed, and each
 * registered ProgressListener is called with its flags. Users add services through a name,
 * instructions and survey form, and remove them by swiping left with a snackbar undo. isEnabled
 * publishes the final list into the fragment arguments under "DATA".
 */
package com.lanralor.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.R;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.FeatureGate;
import com.lanralor.mobile.model.ProgressListener;
import com.lanralor.mobile.view.ListDividerDecoration;
import com.lanralor.mobile.view.ServiceAdapter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Serves as the loader callbacks for both cursors and as the FeatureGate, whose isEnabled check
 * decides whether the service list may be handed on.
 */
public class ServiceListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ServiceAdapter.ServiceClickListener, FeatureGate {

    /**
     * Bundle key that carries the work order id from onActivityCreated into onCreateLoader for the
     * services query.
     */
    private static final String WORK_ORDER_ID = "WORK_ORDER_ID";

    /**
     * Loader ids are also the switch keys in onCreateLoader, onLoadFinished and onLoaderReset.
     */
    private static final int LOADER_SERVICES = 1;

    private static final int LOADER_SURVEYS = 2;

    /**
     * Bit flags OR-ed into pendingLoads; the two loaders may finish in either order.
     */
    private static final int PROGRESS_SERVICES_LOADED = 1 << 0;

    private static final int PROGRESS_SURVEYS_LOADED = 1 << 1;

    /**
     * Equals 1 | 2 = 3, so markLoaded acts only after both flags have arrived.
     */
    private static final int PROGRESS_ALL_LOADED = PROGRESS_SERVICES_LOADED | PROGRESS_SURVEYS_LOADED;

    /**
     * Backing list given to the adapter with setServices. It stays null until the services loader
     * finishes or loadServices creates it.
     */
    private ArrayList<Service> services;

    private ServiceAdapter adapter;

    /**
     * Read from preferences in onActivityCreated. validateName and isEnabled format toasts with
     * it, so they rely on that having run.
     */
    private String serviceLabel;

    /**
     * Projection for the services query; onLoadFinished looks up each of these columns by name.
     */
    private String[] serviceColumns = new String[]{
            "_id",
            "serviceId",
            "serviceName",
            "instructions",
            "surveyTemplateId",
            "options"
    };

    /**
     * Projection for the survey query. Column 0 is _id and column 1 is surveyTemplateId, which
     * addService and matchSurvey read by index.
     */
    private String[] surveyColumns = new String[]{
            "_id",
            "surveyTemplateId"
    };

    /**
     * True only with the AddServices privilege and when the work order allows service edits;
     * initFromArguments can narrow it further.
     */
    private boolean editable;

    private RecyclerView servicesList;

    private Button addButton;
    private CoordinatorLayout coordinatorLayout;

    private TextInputLayout nameLayout;
    private EditText nameInput;

    private EditText instructionsInput;

    private Spinner surveySpinner;

    /**
     * Compiled on first use in isValidName.
     */
    private Pattern namePattern;

    private ItemTouchHelper touchHelper;

    /**
     * Bitmask of loads finished so far; reset to 0 each time both are done.
     */
    private int pendingLoads = 0;

    /**
     * Maps each listener to the flags it registered with; those flags are passed back unchanged to
     * onProgress.
     */
    private ConcurrentHashMap<ProgressListener, Integer> listeners = new ConcurrentHashMap<>();

    /**
     * Bundle last passed to initFromArguments, replayed by markLoaded once both loaders finish.
     */
    private Bundle savedArguments;

    /**
     * Registering the same listener twice throws IllegalStateException instead of overwriting its
     * flags.
     */
    public void registerListener(ProgressListener listener, int flags) {
        if (listeners.containsKey(listener)) {
            throw new IllegalStateException(listener.toString() + " is already registered");
        }

        listeners.put(listener, flags);
    }

    /**
     * Does nothing unless the bundle holds EXTRA_SERVICES. Each stored service goes through
     * addNewService, which drops duplicates and invalid entries.
     */
    private void loadServices(Bundle state) {
        if (state.containsKey("EXTRA_SERVICES")) {
            if (services == null) {
                services = new ArrayList<>();
            }

            ArrayList<Service> stored = state.getParcelableArrayList("EXTRA_SERVICES");
            for (Service ser : stored) {
                addNewService(ser);
            }

            // When both the stored list and the current list are empty, a single local "Photos"
            // service with a fresh id becomes the only entry.
            if (stored.size() == 0 && services.size() == 0) {
                Service photos = new Service();
                photos.serviceName = "Photos";
                photos.type = "local";
                photos.serviceId = UUID.randomUUID().toString();
                services.add(photos);
                // Only this insertion is announced here; services added by addNewService are
                // picked up by the notifyDataSetChanged in markLoaded.
                adapter.notifyItemInserted(0);
            }
        }
    }

    /**
     * Builds a local service from the form with _id -1, trimmed text and a fresh UUID, then clears
     * the inputs. Callers run validateName first.
     */
    private void addService() {
        String name = nameInput.getText().toString();
        String ins = instructionsInput.getText().toString();
        nameInput.setText(null);
        instructionsInput.setText(null);

        Service service = new Service();
        service._id = -1L;
        service.serviceName = name.trim();
        service.serviceId = UUID.randomUUID().toString();
        service.instructions = ins.trim();
        service.type = "local";

        // The spinner item is the merged cursor moved to the selected row, so column reads refer
        // to that row.
        MergeCursor sur = (MergeCursor) surveySpinner.getSelectedItem();
        long surId = sur.getLong(0);
        // Row 0 is the placeholder with _id "-1", read here as -1, so choosing it leaves
        // surveyTemplateId unset.
        if (surId >= 0) {
            service.surveyTemplateId = sur.getString(1);
        }
        // Resets the spinner to the placeholder without animation, ready for the next entry.
        surveySpinner.setSelection(0, false);

        services.add(service);
        adapter.notifyItemInserted(services.size() - 1);
    }

    /**
     * Skips data whose name matches an existing one case-insensitively. Accepted entries get a new
     * serviceId and type "local", replacing any values they had.
     */
    private void addNewService(Service data) {
        boolean exists = false;
        for (Service existing : services) {
            // Trims existing names in place during the scan; the scan stops at the first match.
            existing.serviceName = existing.serviceName.trim();
            if (existing.serviceName.equalsIgnoreCase(data.serviceName)) {
                exists = true;
                break;
            }
        }

        if (!exists && isValidService(data)) {
            data.serviceId = UUID.randomUUID().toString();
            data.type = "local";
            services.add(data);
        }
    }

    /**
     * ORs in the flag. For example, services done gives 1 and surveys done then gives 3. The merge
     * waits for both because matchSurvey reads spinner rows and loadServices appends to the list
     * read from the provider.
     */
    private void markLoaded(int flag) {
        pendingLoads = pendingLoads | flag;

        if (pendingLoads == PROGRESS_ALL_LOADED) {
            pendingLoads = 0;
            // Saved services are merged only when editing is allowed.
            if (savedArguments != null && editable) {
                loadServices(savedArguments);
                adapter.notifyDataSetChanged();
            }

            for (Map.Entry<ProgressListener, Integer> entry : listeners.entrySet()) {
                entry.getKey().onProgress(entry.getValue());
            }
        }
    }

    /**
     * Finds the list index from the swiped item view, removes that service, and offers an undo
     * that puts it back at the same index.
     */
    private void removeService(View v) {
        final int position = servicesList.getChildAdapterPosition(v);
        final Service removed = services.get(position);

        services.remove(position);
        adapter.notifyItemRemoved(position);

        // The message is formatted with the word "task" and the removed service's name.
        Snackbar.make(coordinatorLayout, String.format(getString(R.string.item_deleted), "task", removed.serviceName), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        services.add(position, removed);
                        adapter.notifyItemInserted(position);
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Do nothing.
                    }
                })
                .show();
    }

    /**
     * Because editable is combined with AND, this call can only turn editing off, never on. It
     * keeps the bundle so markLoaded can replay it after the loads.
     */
    public void initFromArguments(Bundle state) {
        WorkOrder order = state.getParcelable("WORK_ORDER");
        if (order != null) {
            // A missing allow_service_edits option counts as allowed.
            editable = editable && order.getBoolean(OptionsBase.OptionKey.allow_service_edits.name(), true);
        }

        savedArguments = state;

        if (editable) {
            loadServices(state);
        }
    }

    public void unregisterListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shows or hides the add button, the name and instructions inputs and the survey spinner
     * together.
     */
    private void setFormVisible(boolean visible) {
        int mode = visible ? View.VISIBLE : View.GONE;

        addButton.setVisibility(mode);
        nameInput.setVisibility(mode);
        surveySpinner.setVisibility(mode);
        instructionsInput.setVisibility(mode);
    }

    /**
     * Marks the input with an error when the name is empty or has disallowed characters. A
     * case-insensitive match with a listed name shows a toast instead. Returns true only when all
     * three checks pass.
     */
    private boolean validateName() {
        String name = nameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.name_required));
        } else if (!isValidName(name)) {
            nameInput.setError(getString(R.string.invalid_name));
        } else {
            for (Service s : adapter.getServices()) {
                if (s.serviceName.equalsIgnoreCase(name.trim())) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.duplicate_name), serviceLabel.toLowerCase(Locale.ENGLISH)), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    private boolean isValidService(Service service) {
        return isValidName(service.serviceName) && matchSurvey(service);
    }

    /**
     * The pattern matches any character other than a letter, digit, underscore, hyphen or space,
     * so a successful find means invalid. For example "Roof-2" passes, "Roof#2" fails, and an
     * empty name fails.
     */
    private boolean isValidName(String name) {
        if (namePattern == null) {
            namePattern = Pattern.compile("[^0-9a-zA-Z\\_\\- ]");
        }

        Matcher match = namePattern.matcher(name);
        return !match.find() && !TextUtils.isEmpty(name);
    }

    /**
     * An empty survey passes. Otherwise spinner rows from 1 onward, skipping the placeholder, are
     * compared case-insensitively with the survey itself or with entity + "::" + survey. For
     * example, survey "inspect" with entity "E" matches row id "E::inspect". On a match, the
     * spinner's id becomes surveyTemplateId.
     */
    private boolean matchSurvey(Service service) {
        String sur = service.survey;
        if (!TextUtils.isEmpty(sur)) {
            boolean match = false;
            String id = null;
            // Needs the survey adapter in place, which is why this runs only after both loads.
            for (int i = 1, count = surveySpinner.getCount(); i < count; ++i) {
                MergeCursor cur = (MergeCursor) surveySpinner.getItemAtPosition(i);
                id = cur.getString(1);
                if (sur.equalsIgnoreCase(id)) {
                    match = true;
                    break;
                } else {
                    UserInfo user = UserInfo.getInstance(getActivity());
                    String m = user.entity + "::" + sur;
                    if (m.equalsIgnoreCase(id)) {
                        match = true;
                        break;
                    }
                }
            }

            if (match) {
                service.surveyTemplateId = id;
            }

            return match;
        }

        return true;
    }

    /**
     * With at least one service, stores the list in the arguments under "DATA" and returns true.
     * Otherwise it shows a required-field toast, but only while the fragment is attached.
     */
    @Override
    public boolean isEnabled() {
        if (services != null && services.size() >= 1) {
            getArguments().putParcelableArrayList("DATA", services);
            return true;
        }

        if (isAdded()) {
            Toast.makeText(getActivity(),
                    String.format(getString(R.string.required_field), serviceLabel.toLowerCase()),
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Views are looked up in the activity rather than the fragment's own root. The adapter and
     * editable are set before the loaders start, because the loader callbacks use both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        servicesList = (RecyclerView) activity.findViewById(R.id.services_list);

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        servicesList.setLayoutManager(manager);

        adapter = new ServiceAdapter();
        adapter.setOnServiceClickListener(this);

        servicesList.setAdapter(adapter);

        SharedPreferences configs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Swipe-to-delete handler: only left swipes, with no dragging.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // Returns 0 to block swiping while the holder has no adapter position, for example
                // during a layout change.
                if (position == RecyclerView.NO_POSITION) {
                    return 0;
                }
                Service service = services.get(position);
                WorkOrder order = getArguments().getParcelable("WORK_ORDER");
                // allow needs the EditWorkOrders privilege and, when there is a work order, its
                // allow_service_edits option, which defaults to true.
                boolean allow = UserInfo.getInstance(getActivity()).getPrivilege("EditWorkOrders") &&
                        (order == null || order.getBoolean(OptionsBase.OptionKey.allow_service_edits.name(), true));
                // Locally added services, or any service when edits are allowed, can be swiped away.
                int direction =
                        "local".equals(service.type) || allow ?
                                ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT) :
                                0;
                return direction;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Reordering by drag is disabled.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                View item = viewHolder.itemView;
                removeService(item);
            }
        };

        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(servicesList);

        servicesList.addItemDecoration(new ListDividerDecoration());

        coordinatorLayout =
                (CoordinatorLayout) activity.findViewById(R.id.coordinator_layout);
        nameInput = (EditText)activity.findViewById(R.id.service_name);
        nameLayout = (TextInputLayout) activity.findViewById(R.id.service_name_layout);
        instructionsInput = (EditText)activity.findViewById(R.id.service_instructions);
        surveySpinner = (Spinner)activity.findViewById(R.id.survey_spinner);
        addButton = (Button)activity.findViewById(R.id.add_button);

        // Falls back to "Service" when no label is configured.
        serviceLabel = configs.getString(LanralorConfig.ConfigKey.service_label.name(), "Service");
        nameLayout.setHint(String.format(getString(R.string.service_name_hint), serviceLabel));

        // When instructions gain focus, the add button's rectangle is requested on screen so it
        // stays reachable above the keyboard.
        instructionsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Rect hit = new Rect();
                    addButton.getDrawingRect(hit);
                    addButton.requestRectangleOnScreen(hit);
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds only after validation, then clears focus and hides the soft keyboard.
                if (validateName()) {
                    addService();
                    nameInput.clearFocus();
                    instructionsInput.clearFocus();

                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        UserInfo user = UserInfo.getInstance(getActivity());
        Bundle arg = getArguments();

        WorkOrder order = null;
        if (arg != null) {
            order = arg.getParcelable("WORK_ORDER");
        }

        // ld carries WORK_ORDER_ID only when a work order exists; otherwise onCreateLoader queries
        // with an empty id.
        Bundle ld = new Bundle();
        boolean orderEditable = true;
        if (order != null) {
            orderEditable = order.getBoolean(OptionsBase.OptionKey.allow_service_edits.name(), true);
            ld.putString(WORK_ORDER_ID, order.workOrderId);
        }
        editable = user.getPrivilege("AddServices") &&
                orderEditable;

        setFormVisible(editable ||
                getArguments().getString("WORK_ORDER") == null);

        // Both loaders run asynchronously and either may finish first, which the progress flags
        // account for.
        LoaderManager.getInstance(this).initLoader(LOADER_SURVEYS, null,
                ServiceListFragment.this);
        LoaderManager.getInstance(this).initLoader(LOADER_SERVICES, ld,
                ServiceListFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_list, null);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    /**
     * Puts a placeholder row with _id -1 in front of the survey cursor, so spinner position 0
     * means no survey. The spinner shows the surveyTemplateId column in text1.
     */
    private void loadSurveys(Cursor c) {
        MatrixCursor nones = new MatrixCursor(surveyColumns, 1);
        nones.addRow(new String[]{ "-1", "Select Survey (optional)"});

        MergeCursor sur = new MergeCursor(new Cursor[]{nones, c});

        String[] from = new String[]{"surveyTemplateId"};
        int[] to = new int[]{android.R.id.text1};

        SimpleCursorAdapter surveyAdapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, sur, from, to, 0);
        surveySpinner.setAdapter(surveyAdapter);

        markLoaded(PROGRESS_SURVEYS_LOADED);
    }

    @Override
    public void onServiceClick(long position) {

    }

    /**
     * Destroying the services loader in onLoadFinished also ends up here and clears the adapter's
     * list.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_SERVICES:
                adapter.setServices(null);
                break;

            case LOADER_SURVEYS:
                surveySpinner.setAdapter(null);
                break;
        }
    }

    /**
     * For services, the list is rebuilt from the cursor. Options that fail JSON parsing are
     * ignored, so that service keeps its defaults. The loader is destroyed and then progress is
     * marked.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case LOADER_SERVICES:
                // The form visibility is refreshed here using the work order read as a Parcelable.
                setFormVisible(editable || getArguments().getParcelable("WORK_ORDER") == null);

                services = new ArrayList<>();
                int indexId = data.getColumnIndex("_id");
                int pkID = data.getColumnIndex("serviceId");
                int name = data.getColumnIndex("serviceName");
                int surveyId = data.getColumnIndex("surveyTemplateId");
                int instruction = data.getColumnIndex("instructions");
                int options = data.getColumnIndex("options");
                while (data.moveToNext()) {
                    Service service = new Service();
                    service._id = data.getInt(indexId);
                    service.serviceId = data.getString(pkID);
                    service.serviceName = data.getString(name);
                    service.surveyTemplateId = data.getString(surveyId);
                    service.instructions = data.getString(instruction);

                    String op = data.getString(options);
                    try {
                        service.parseOptions(op);
                    } catch (JSONException ignore) {
                    }


                    // moveToNext starts before the first row, so the position always equals the
                    // current list size and this appends in cursor order.
                    services.add(data.getPosition(), service);
                }

                // The services are only read once. The loader is destroyed before the list is
                // handed to the adapter, because destroying it reports onLoaderReset, which clears
                // the adapter.
                LoaderManager.getInstance(this).destroyLoader(loaderId);
                adapter.setServices(services);
                markLoaded(PROGRESS_SERVICES_LOADED);
                break;

            case LOADER_SURVEYS:
                loadSurveys(data);
                break;
        }
    }

    /**
     * Returns null for an unknown id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER_SERVICES:
                // The services loader filters by workOrderId; surveyId holds the WORK_ORDER_ID
                // value, and a missing one becomes "" so the selection argument is never null.
                String surveyId = args.getString(WORK_ORDER_ID);
                if (TextUtils.isEmpty(surveyId)) {
                    surveyId = "";
                }
                loader = new CursorLoader(getActivity(),
                        ServiceProvider.contentUri, serviceColumns,
                        "workOrderId=?", new String[]{surveyId}, null);
                break;

            case LOADER_SURVEYS:
                // The surveys query uses the "distinct" path under the survey content URI, sorted
                // by template id ascending.
                Uri uri = Uri.withAppendedPath(SurveyProvider.contentUri, "distinct");
                loader = new CursorLoader(getActivity(),
                        uri, surveyColumns, null, null, "surveyTemplateId ASC");
                break;
        }

        return loader;
    }
}
