/*
 * Lists a work order's lines from LineStore and reports their total to the hosting activity, which
 * must implement TotalListener. A menu item switches bid mode: rows gain checkboxes, every line
 * starts ticked, and ticking changes the shown total and the sync button. generateBid then
 * downloads a PDF for the ticked lines from the web API with basic authentication into the app's
 * external downloads folder, and opens it in a viewer app through FileProvider. The generating
 * flag and the adapter's selectedLines are shared by the rows, the menu and the total.
 * onCreateView must run first, since it sets the context, session, dialog, paths and adapter.
 */
package com.lanralor.mobile.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.customer.model.Line;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.LineListActivity;
import com.lanralor.mobile.LinePagerActivity;
import com.lanralor.mobile.LineStore;
import com.lanralor.mobile.R;
import com.lanralor.mobile.TotalListener;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.util.DbLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LineListFragment extends Fragment {
    private RecyclerView lineList;
    /**
     * woId, woNumber and woEntity come from the WO_ID, WO_NUMBER and WO_ENTITY arguments; woId
     * names both the bid file and the bid URL.
     */
    private String woId;
    private String woNumber;
    private String woEntity;
    private LineAdapter adapter;
    /**
     * Ends with a separator, so file names can be appended directly.
     */
    private String bidsDirectory;
    private String bidFilePath;
    private String bidUrl;
    private Context context;
    private UserInfo session;
    /**
     * Spinner shown for the bid download; created in onCreateView.
     */
    private ProgressDialog progressDialog;
    private Menu optionsMenu;
    /**
     * True while in bid mode; read by the rows, the total and the menu title.
     */
    private boolean generating = false;

    /**
     * Downloads the bid PDF to destination. The execute argument is the URL prefix, and the line
     * query is appended to it. The result is null when the download completed, else the failure.
     */
    class BidDownloadTask extends AsyncTask<String, String, String> {
        private final String urlSuffix;
        private final String destination;
        private final String authHeader;

        BidDownloadTask(String authHeader, String destination, String urlSuffix) {
            this.authHeader = authHeader;
            this.destination = destination;
            this.urlSuffix = urlSuffix;
        }
        @Override
        protected String doInBackground(String... urlPrefix) {
            try {
                String bidAddress = urlPrefix[0] + this.urlSuffix;
                URL url = new URL(bidAddress);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // The credentials "email:password" are Base64-encoded without line breaks, as an
                // HTTP Basic header requires.
                conn.setRequestProperty ("Authorization", "Basic " + new String(Base64.encode(authHeader.getBytes(), Base64.NO_WRAP)));
                conn.setRequestMethod("GET");
                conn.connect();

                InputStream input = conn.getInputStream();
                // Error statuses of 400 and up make getInputStream throw, which lands in the
                // catch. The body is copied in 1 KB chunks, and the file is complete only once the
                // loop reaches end of stream.
                InputStream inputStream = new BufferedInputStream(input, 8192);
                OutputStream outputStream = new FileOutputStream(this.destination);
                byte data[] = new byte[1024];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            } catch (Exception e) {
                // Any failure is logged and the sync button re-enabled. onPostExecute still runs
                // afterwards, and does not open the partly written file.
                progressDialog.dismiss();
                final LineListActivity activity = (LineListActivity) getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.setSyncButtonEnabled(true);
                        }
                    });
                }
                DbLogger.logError("LineListFragment", e.getMessage());
                return String.valueOf(e);
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String failure) {
            progressDialog.dismiss();
            // Re-enable sync button.
            final LineListActivity activity = (LineListActivity) getActivity();
            if (activity != null) {
                activity.setSyncButtonEnabled(true);
            }
            // Only a completed download is opened, and only while the fragment is still attached.
            // Because the bids directory is emptied before each download, a download that writes
            // nothing leaves nothing to open.
            File file = new File(this.destination);
            if (failure == null && file.canRead() && isAdded()) {
                // FileProvider turns the app-private file into a content URI that the viewer can
                // read through the granted permission; the authority must match the provider
                // declared for the app.
                Uri uri = FileProvider.getUriForFile(
                        context,
                        "com.lanralor.mobile3.direct.customer.fileprovider",
                        file);
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Querying first lets a missing viewer be reported with a toast rather than
                // relying on the exception alone.
                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfos.size() > 0) {
                    try {
                        // This intent should result in a chooser popping up if there are multiple Activities that can fill the
                        // role.
                        Intent portable = new Intent(Intent.ACTION_VIEW, uri);
                        portable.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(portable);
                    } catch (Exception e) {
                        Toast.makeText(context, getResources().getString(R.string.no_viewer_app), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Notify if no app is available that can accept this file type.
                    Toast.makeText(context, getResources().getString(R.string.no_viewer_app), Toast.LENGTH_LONG).show();
                }
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears on the UI thread before the download starts in the background.
            progressDialog.show();
        }
    }

    /**
     * Toggles bid mode. It returns early when nothing changes. Otherwise it ticks every line on
     * entering and unticks them all on leaving, relabels the menu item, hides the add button while
     * generating and rebinds the rows so checkboxes appear. It needs optionsMenu from
     * onCreateOptionsMenu.
     */
    private void setGenerating(boolean generating) {
        if (this.generating == generating) {
            return;
        }
        this.generating = generating;
        // Clearing before addAll keeps duplicates out, because isSelected is not consulted here.
        adapter.getSelectedLines().clear();
        if (generating) {
            adapter.getSelectedLines().addAll(adapter.lines);
        }
        MenuItem generateItem = optionsMenu.findItem(R.id.generate_bid);
        generateItem.setTitle(generating ? "Cancel" : "Generate Bid");
        // Show or hide add button
        LineListActivity activity = (LineListActivity) getActivity();
        if (activity != null) {
            // 0 = View.VISIBLE
            // 4 = INVISIBLE
            activity.setAddLineButtonVisibility(this.generating ? 4 : 0);
        }
        // Make sure we update UI to show checkboxes.
        refreshLines();
    }

    /**
     * Does nothing while detached. The adapter is created once, from the first list returned, and
     * is reattached if lineList lost it; later calls only notify it. The total is published before
     * the rows rebind.
     */
    private void refreshLines() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<Line> lines;
        LineStore repository;
        // Only an already loaded store reloads its lines for this work order; otherwise the
        // instance returned by getInstance is used as it stands.
        if (!LineStore.isLoaded()) {
            repository = LineStore.getInstance(activity, woId, woEntity);
        } else {
            repository = LineStore.getInstance(activity, woId, woEntity);
            repository.loadLines(activity, woId, woEntity);
        }
        lines = repository.getLines();
        publishTotal(repository);
        if (adapter == null) {
            adapter = new LineAdapter(lines);
            lineList.setAdapter(adapter);
        } else {
            if (lineList.getAdapter() != adapter) {
                lineList.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves an empty bids folder: it creates the folder when absent and otherwise deletes every
     * file in it. requireNonNull throws when listFiles returns null, as it does when the path is
     * not a readable directory.
     */
    private void clearBidsDirectory() {
        File dir = new File(bidsDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            // Clear out old bids.
            File[] bids = dir.listFiles();
            Objects.requireNonNull(bids);
            for (File bid : bids) {
                bid.delete();
            }
        }
    }

    /**
     * Example: line ids "17" and "42" give "?l[]=17&l[]=42". An empty list, or any line whose line
     * id is empty, gives "", which generateBid rejects with a toast.
     */
    private String buildLineQuery(List<Line> lines) {
        StringBuilder query = new StringBuilder();
        if (lines.size() == 0) {
            return "";
        }
        query.append("?l[]=");
        int lineSize = lines.size();
        for (int i=0; i < lineSize; i++) {
            String lineId = lines.get(i).getLineId();
            if (TextUtils.isEmpty(lineId)) {
                return "";
            }
            query.append(lineId);
            if (i < (lineSize - 1)) {
                query.append("&l[]=");
            }
        }
        return query.toString();
    }

    /**
     * One row. Outside bid mode a tap opens the pager at this line; in bid mode only the checkbox
     * acts.
     */
    private class LineHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final TextView nameView;
        private final TextView priceView;
        private Line line;
        private final CheckBox checkBox;

        public LineHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.line_item, parent, false));
            itemView.setOnClickListener(this);

            nameView = itemView.findViewById(R.id.line_description);
            priceView = itemView.findViewById(R.id.line_price_quantity);
            checkBox = itemView.findViewById(R.id.line_selected);
        }

        public void bind(Line line) {
            // The permission is read on every bind, so a change shows after the next refresh.
            // "%.2f" rounds half up in the device locale, so price 3.456 with quantity 2 shows
            // "$3.46 x 2".
            boolean showPrice = UserInfo.getInstance(nameView.getContext()).canEditAllLines();
            this.line = line;
            nameView.setText(line.getDescription());
            priceView.setText("$"+String.format("%.2f", showPrice ? this.line.getPrice() : this.line.getCost()) +
                    " x " +
                    String.valueOf(this.line.getQuantity()));
            // Show the checkbox only while generating a bid.
            checkBox.setVisibility(LineListFragment.this.generating ? View.VISIBLE : View.GONE);
            // A row is ticked while its line is selected for the bid. The checked-change listener
            // set before bind() hears this, and leaves the selection as it is.
            checkBox.setChecked(LineListFragment.this.generating && adapter.isSelected(line));
        }

        @Override
        public void onClick(View view) {
            if (!LineListFragment.this.generating) {
                Intent intent = LinePagerActivity.createIntent(getActivity(), line.getId(), woNumber, woId, woEntity);
                startActivity(intent);
            }
        }
    }

    /**
     * Holds the list it was built with and the bid selection, which the fragment clears and fills
     * through getSelectedLines.
     */
    private class LineAdapter extends RecyclerView.Adapter<LineHolder> {
        private final List<Line> lines;
        private final List<Line> selectedLines;

        public LineAdapter(List<Line> lines) {
            this.lines = lines;
            selectedLines = new ArrayList<Line>();
        }
        /**
         * Removes at most the first selected line with the same id.
         */
        private void removeLine(Line targetLine) {
            long lineId = targetLine.getId();
            for (int idx=0;idx<this.selectedLines.size();idx++) {
                Line selected = this.selectedLines.get(idx);
                if (lineId == selected.getId()) {
                    this.selectedLines.remove(idx);
                    break;
                }
            }
        }
        /**
         * Whether a selected line has the same id. Ids are compared, as the lines are reloaded.
         */
        private boolean isSelected(Line targetLine) {
            for (Line selected : this.selectedLines) {
                if (targetLine.getId() == selected.getId()) {
                    return true;
                }
            }
            return false;
        }
        public List<Line> getSelectedLines() {
            return this.selectedLines;
        }
        @Override
        public LineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new LineHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(LineHolder holder, int position) {
            final Line line = this.lines.get(position);
            // Replaced on each bind so a recycled holder never keeps the previous line's listener.
            // It must be set before bind, whose setChecked would otherwise change the selection of
            // the line the holder showed before.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The isSelected check stops duplicates when bind re-ticks a line that is
                    // already selected.
                    if (isChecked && !isSelected(line)) {
                        selectedLines.add(line);
                    } else if (!isChecked) {
                        removeLine(line);
                    }
                    // The sync button stays visible only while at least one line is ticked.
                    int selectedSize = selectedLines.size();
                    // Show hide the sync button.
                    LineListActivity activity = (LineListActivity) getActivity();
                    if (activity != null) {
                        // 0 = View.VISIBLE
                        // 4 = INVISIBLE
                        activity.setSyncButtonVisibility(selectedSize > 0 ? View.VISIBLE : View.INVISIBLE);
                        // In bid mode the total covers only ticked lines; otherwise it covers the
                        // whole work order.
                        // publishTotal tells the two apart.
                        LineStore repository = LineStore.getInstance(activity, woId, woEntity);
                        publishTotal(repository);
                    }
                }
            });
            holder.bind(line);
        }

        @Override
        public int getItemCount() {
            return this.lines.size();
        }
    }

    /**
     * Falls back to this work order's store when given null; unlike publishTotal, it ignores bid
     * mode.
     */
    public double calculateTotal(LineStore repository, boolean showPrice) {
        if (repository == null) {
            repository = LineStore.getInstance(getActivity(), woId, woEntity);
        }
        return repository.getTotal(showPrice);
    }

    /**
     * The sync button stays disabled for the whole download. Each early exit below re-enables it,
     * and BidDownloadTask re-enables it when it ends.
     */
    public void generateBid() {
        LineListActivity activity = (LineListActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Disable sync button.
        activity.setSyncButtonEnabled(false);
        // Credentials
        String authHeader = session.email + ":" + session.password;
        // Make sure external storage is available.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Clearing first means a PDF left from an earlier bid can never be opened in place of
            // the new one.
            clearBidsDirectory();
            // Only ticked lines go into the query, so it is empty outside bid mode, where the
            // selection has been cleared.
            String lineQuery = buildLineQuery(this.adapter.getSelectedLines());
            if (TextUtils.isEmpty(lineQuery)) {
                Toast.makeText(context, getResources().getString(R.string.bid_lines_invalid), Toast.LENGTH_LONG).show();
                // Re-enable sync button.
                activity.setSyncButtonEnabled(true);
                return;
            }
            BidDownloadTask bidDownloadTask = new BidDownloadTask(authHeader, this.bidFilePath, lineQuery);
            // The URL prefix goes to execute and the line query to the constructor; the task joins
            // them.
            bidDownloadTask.execute(this.bidUrl);
        } else {
            // Re-enable sync button.
            activity.setSyncButtonEnabled(true);
            Toast.makeText(context, getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    // Calculate and publish total.
    public void publishTotal(LineStore repository) {
        // The hosting activity must implement TotalListener. With no activity attached, the total
        // is not published. In bid mode it covers only the ticked lines.
        FragmentActivity activity = getActivity();
        if (repository == null) {
            repository = LineStore.getInstance(activity, woId, woEntity);
        }
        UserInfo userInfo = UserInfo.getInstance(activity);
        TotalListener listener = (TotalListener) activity;
        if (listener != null) {
            // sumTotal adds only the ticked lines, while getTotal covers every line; both use
            // price when the user can edit all lines, otherwise cost.
            listener.onTotalChanged(generating ? LineStore.sumTotal(adapter.getSelectedLines(), userInfo.canEditAllLines())
                    : repository.getTotal(userInfo.canEditAllLines()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu for setGenerating, which cannot run before this. session comes from
        // onCreateView, whose setHasOptionsMenu call requests this menu.
        inflater.inflate(R.menu.bid_menu, menu);
        this.optionsMenu = menu;
        if (!this.session.canBid()) {
            this.optionsMenu.findItem(R.id.generate_bid).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.line_list_fragment, container, false);
        this.context = view.getContext();
        this.session = UserInfo.getInstance(this.context);
        // Include options menu handling.
        setHasOptionsMenu(true);
        // Progress dialog
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Loading Bid...");
        // Directory for downloaded bids.
        bidsDirectory = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "bids" + File.separator;
        // Create RecyclerView.
        lineList = (RecyclerView) view.findViewById(R.id.line_list);
        lineList.setLayoutManager(new LinearLayoutManager(this.context));
        DividerItemDecoration d = new DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL);
        lineList.addItemDecoration(d);

        Bundle args = getArguments();
        if (args!= null) {
            woId = args.getString("WO_ID");
            woNumber = args.getString("WO_NUMBER");
            woEntity = args.getString("WO_ENTITY");
        }
        // Derive pdf path and URL here.
        this.bidFilePath = bidsDirectory + woId + "-bid.pdf";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String baseUrl = prefs.getString(LanralorConfig.ConfigKey.web_api_base_url.toString(),
                "https://www.service.example/srv/");
        // Drop the /srv/ part of the base URL.
        baseUrl = baseUrl.replace("/srv/", "");
        // replace removes every "/srv/" occurrence, so a base ending in "/srv/" is cut back to the
        // bare host before the API path is added.
        this.bidUrl = baseUrl + "/api2/workorders/" + woId + "/generatebid";

        refreshLines();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a dialog still showing, such as during a download, so it does not outlive the
        // fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like the back button.
                requireActivity().onBackPressed();
                return true;
            case R.id.generate_bid:
                // Each tap flips bid mode, and the menu title changes to match.
                this.setGenerating(this.generating == true ? false : true);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each return, so edits or deletions made on the line screens show in the list
        // and the total.
        refreshLines();
    }
}
