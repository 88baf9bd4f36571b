/*
 * Builds an expandable list for one work order, with one group per service row and, under each,
 * one child per option key showing the value in effect and where it came from. setWorkOrder stores
 * the order and restarts loader 0. onCreateLoader queries the service name and options for that
 * order's id, and onLoadFinished hands the cursor to loadDetails, which rebuilds the adapter.
 * Listeners track expanded groups and scroll offset, which onSaveInstanceState saves, onCreate
 * restores, and each rebuild reapplies. loadDetails relies on onActivityCreated having already
 * found the list view and read the labels used in source tags.
 */
package com.lanralor.mobile.fragment;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.SimpleExpandableListAdapter;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.R;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.util.EvidenceTypeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private ExpandableListView expandableList;
	/**
	 * Positions of expanded groups, in expansion order; the expand listener adds to it and the
	 * collapse listener removes from it.
	 */
	private ArrayList<Integer> expandedGroups = new ArrayList<Integer>();
	private SharedPreferences preferences;
	private String workOrderLabel;
	private String serviceLabel;
	/**
	 * First visible flat position and the pixel offset of its top edge, kept current by the scroll
	 * listener.
	 */
	private int scrollPosition = 0;
	private int scrollFromTop = 0;
	private WorkOrder workOrder;
	/**
	 * The photo_size object is parsed from preferences once and cached; it stays null while
	 * parsing fails, so the parse is retried on the next call.
	 */
	private JSONObject photoSizeJson;
	
	public ConfigInfoFragment() {
		super();
	}

	/**
	 * Appends ": " and the matching photo_size entry to the raw size, so "large" becomes "large: "
	 * plus whatever the object maps it to. When the preference is missing, its "{}" default has no
	 * photo_size member, getJSONObject throws, and the raw size is returned. Uses preferences,
	 * which loadDetails assigns before calling this.
	 */
	private String formatPhotoSize(String photoSize) {
		StringBuilder builder = new StringBuilder(photoSize);
		
		if (photoSizeJson == null) {
			try {
				photoSizeJson = new JSONObject(preferences.getString("photo_resolution_set", "{}")).getJSONObject("photo_size");
			} catch (JSONException e) {
				return photoSize;
			}
		}
		
		// Sizes without an entry come back unchanged.
		if (photoSizeJson.has(photoSize)) {
			try {
				builder.append(": ");
				builder.append(photoSizeJson.get(photoSize));
			} catch (JSONException e) {
			}
		}

		
		return builder.toString();
	}
	
	/**
	 * Column 0 is the service name and column 1 its options JSON, in the order of the projection
	 * built in onCreateLoader.
	 */
	private void loadDetails(Cursor details) {
		final String ROW_NAME = "rowName";
		final String OPTIONS_NAME = "option";
		final String DETAILS_NAME = "details";
		ArrayList<Map<String, String>> group = new ArrayList<Map<String, String>>();
		ArrayList<ArrayList<Map<String, String>>> children = new ArrayList<ArrayList<Map<String, String>>>();
		Service serviceProviderOptions;
		// Assigned here rather than in a lifecycle method; formatPhotoSize reads this same field.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		OptionsBase userOptions = UserInfo.getInstance(getActivity().getApplicationContext());
		
		if (details != null && ! details.isClosed()) {
			// Rewinds the cursor so every row is read even if it was already iterated.
			details.moveToPosition(-1);
			while (details.moveToNext()) {
				serviceProviderOptions = new Service();
				try {
					serviceProviderOptions.parseOptions(details.getString(1));
				} catch (JSONException e) {
					// A row whose options JSON fails to parse gets neither a group nor children,
					// which keeps group and children aligned by index.
					continue;
				}
				Map<String, String> row = new HashMap<String, String>();
				row.put(ROW_NAME, details.getString(0));
				group.add(row);
	
				ArrayList<Map<String, String>> option = new ArrayList<Map<String,String>>();
				
				// Every option key gets a child, set or not, so all groups have the same number of
				// children.
				for (OptionsBase.OptionKey key : OptionsBase.OptionKey.values()) {
					Map<String, String> options = new HashMap<String, String>();

					StringBuilder detailSource = new StringBuilder();
					String keyName = EvidenceTypeMapper.getLabel(key.toString().replaceAll("_", " "));
					
					Object prefObject = null;
	
					// The value comes from the service, then the work order, then the user, then the device settings
					if (serviceProviderOptions.hasOption(key.toString())) {
						prefObject = serviceProviderOptions.getObject(key.toString(), null);
						
						detailSource.append(" (");
						detailSource.append(EvidenceTypeMapper.getLabel(serviceLabel));
						detailSource.append(")");
					} else if (workOrder.hasOption(key.toString())) {
						prefObject = workOrder.getObject(key.toString(), null);
	
						detailSource.append(" (");
						detailSource.append(EvidenceTypeMapper.getLabel(workOrderLabel));
						detailSource.append(")");
					} else if (userOptions.hasOption(key.toString())) {
						prefObject = userOptions.getObject(key.toString(), null);
						detailSource.append(" (User)");
					} else if (preferences.contains(key.toString())) {
						// A device preference may be stored as a string, boolean or int; each
						// getter is tried in turn, and ClassCastException moves on to the next
						// type.
						try {
							prefObject = preferences.getString(key.toString(), null);
						} catch ( ClassCastException e1) {
							try {
								prefObject = String.valueOf(preferences.getBoolean(key.toString(), false));
							} catch (ClassCastException e2) {
								prefObject = String.valueOf(preferences.getInt(key.toString(), 0));
							}
						}
						detailSource.append(" (Device)");
					} else {
						// Only this branch leaves prefObject null. A source that holds the key
						// with a null value shows just its tag.
						detailSource.append("Not Set");
					}
					
					if (prefObject != null) {
						String detailText = prefObject.toString();

						// Format the photo_size settings
						if (key.toString().equals(OptionsBase.OptionKey.photo_size.name())) {
							detailText = formatPhotoSize(detailText);
						}
						
						// The value goes in front of the tag, giving text such as "true (Device)".
						detailSource.insert(0, detailText);
					}
					
					options.put(OPTIONS_NAME, keyName);
					options.put(DETAILS_NAME, detailSource.toString());
					option.add(options);
				}
				children.add(option);
			}
			// The cursor is owned by the loader, which closes it.
			
			SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
					getActivity(), group, 
					android.R.layout.simple_expandable_list_item_1, 
					android.R.layout.simple_expandable_list_item_1, 
					new String[] {ROW_NAME}, 
	                new int[] { android.R.id.text1 },
	                children,
	                android.R.layout.simple_list_item_2,
	                new String[] {OPTIONS_NAME, DETAILS_NAME},
	                new int[] {android.R.id.text1, android.R.id.text2});
			
			expandableList.setAdapter(adapter);
			// Clears the listener so that replaying saved expansions does not add their positions
			// to expandedGroups a second time.
			expandableList.setOnGroupExpandListener(null);
			Iterator<Integer> groupIterator = expandedGroups.iterator();
			int group_index;
			while (groupIterator.hasNext()) {
				group_index = groupIterator.next();
				expandableList.expandGroup(group_index);
			}
			// Scroll is restored after the groups are expanded, because the saved flat position
			// counts the visible children.
			expandableList.setSelectionFromTop(scrollPosition, scrollFromTop);
			// Removes by value through Integer.valueOf, not by index, so the collapsed position
			// itself leaves the list.
			expandableList.setOnGroupCollapseListener(new OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPosition) { expandedGroups.remove(Integer.valueOf(groupPosition)); }
			});
			expandableList.setOnGroupExpandListener(new OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) { expandedGroups.add(groupPosition); }
			});
			expandableList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {}

				@Override
				public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					scrollPosition = firstVisibleItem;
					// Records 0 when no child view exists yet.
					scrollFromTop = (v.getChildAt(0) == null)?0:v.getChildAt(0).getTop();
				}
			});
		}
		
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looks the list up in the activity's view hierarchy, not in this fragment's inflated
		// view.
		expandableList = (ExpandableListView) getActivity().findViewById(R.id.config_info_list);
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Configurable names for the work order and service sources, defaulting to "work order"
		// and "service", mapped through EvidenceTypeMapper when tagging.
		workOrderLabel = config.getString(LanralorConfig.ConfigKey.wo_label.name(), "work order");
		serviceLabel = config.getString(LanralorConfig.ConfigKey.service_label.name(), "service");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores state before any load, so the first adapter built reapplies the saved
		// expansions and scroll.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("EXPANDED_INDEX")) {
				expandedGroups = savedInstanceState.getIntegerArrayList("EXPANDED_INDEX");
			}
			scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
			scrollFromTop = savedInstanceState.getInt("SCROLL_FROM_TOP");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated against the container without being attached to it
		return inflater.inflate(R.layout.fragment_config_info, container, false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that onCreate reads back.
		outState.putIntegerArrayList("EXPANDED_INDEX", expandedGroups);
		outState.putInt("SCROLL_POSITION", scrollPosition);
		outState.putInt("SCROLL_FROM_TOP", scrollFromTop);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) { loadDetails(data); }
	
	public void setWorkOrder(WorkOrder workOrder) {
		// A null order is ignored, so the previous order and list stay.
		if (workOrder != null) {
			this.workOrder = workOrder;
			// restartLoader drops any earlier query and calls onCreateLoader, which reads the
			// order just stored.
			getActivity().getSupportLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = { "serviceName", "options" };
		// workOrder must be set here; setWorkOrder assigns it just before calling restartLoader.
		String[] selectionArgs = { workOrder.workOrderId };
		// Returns the columns in the order loadDetails reads them, filtered to rows whose
		// workOrderId equals the bound id.
		return new CursorLoader(getActivity().getApplicationContext(), ServiceProvider.contentUri, projection, "workOrderId=?", selectionArgs, null);
	}
}
