/*
 * Shows one work-order line read from LineStore, with price or cost chosen by the user's
 * permissions, and lets the user edit or delete it. onCreate reads the line id and work order
 * number from the arguments, loads the line and its list position, registers the edit launcher and
 * sets up the delete confirmation. onCreateView then fills the views from the line. Editing looks
 * up the work order's synced details and opens LineActivity, whose result is copied back into both
 * the line and the views. A confirmed deletion removes the line through LineProvider, queues a
 * "delete" upload and closes the activity.
 */
package com.lanralor.mobile.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lanralor.customer.model.Line;
import com.lanralor.customer.model.LineProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.LineActivity;
import com.lanralor.mobile.LineStore;
import com.lanralor.mobile.R;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.LineUploadFactory;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LineDetailFragment extends Fragment {
    /**
     * Action id shared by the confirm dialog, the delete button and DeleteConfirmation's switch;
     * all three must use the same value for a delete to run.
     */
    private static final int DELETE_LINE = 1;

    private DeleteConfirmation deleteConfirmation;
    /**
     * Stays null when LineStore is not loaded; the views then show empty or zero values, and edit
     * and delete do nothing.
     */
    private Line line;
    private TextView descriptionView;
    private TextView priceView;
    private TextView quantityView;
    private TextView totalView;
    private CheckBox completeCheckBox;
    private TextView commentView;
    // Used in local mode to show the line's position in the list.
    private int lineCount;
    /**
     * Zero-based index from LineStore, or -1 when the store is not loaded, so the toolbar then
     * reads "0 of 0".
     */
    private int position;
    private DialogHelper dialogHelper;
    private String workOrderNumber;
    private ActivityResultLauncher<Intent> editLauncher;
    /**
     * True when the user may edit all lines; the price is then shown and totalled, otherwise the
     * cost. It is set in onCreateView, so the edit result handler relies on the view having been
     * created first.
     */
    private boolean showPrice;
    /**
     * Money formatter built in onCreate and used for the price, the cost and every total on this
     * screen.
     */
    private DecimalFormat moneyFormat;

    /**
     * Builds the yes/no dialog under DELETE_LINE with deleteConfirmation as its listener and hands
     * it to dialogHelper. It runs once in onCreate, so the delete button only has to ask
     * dialogHelper to show it by id.
     */
    private void confirmDelete() {
        String titleText = "Are you sure you want to delete this line?";

        AlertDialogFragment alertOne = AlertDialogFragment.newConfirmDialog(
                        DELETE_LINE,
                        titleText,
                        null,
                        "Yes",
                        "No",
                        deleteConfirmation);
        dialogHelper.registerDialog(alertOne);
    }

    /**
     * Packs the line id and work order number into the arguments read back in onCreate; the id is
     * boxed as a Long, which getLong reads back.
     */
    public static LineDetailFragment newInstance(long lineId, String workOrderNumber) {
        Bundle args = new Bundle();
        args.putSerializable("lineId", lineId);
        args.putSerializable("workOrderNumber", workOrderNumber);

        LineDetailFragment fragment = new LineDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the dialog that dialogHelper holds for actionId; only DELETE_LINE is used here.
     */
    private void runDialogAction(int actionId) {
        dialogHelper.showDialog(actionId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long lineId = getArguments().getLong("lineId");
        workOrderNumber = getArguments().getString("workOrderNumber");
        // Locale.ENGLISH keeps the decimal point a dot on any device. With DOWN rounding and two
        // minimum fraction digits, 12.999 shows as 12.99 and 5 as 5.00.
        moneyFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        moneyFormat.setRoundingMode(RoundingMode.DOWN);
        moneyFormat.setDecimalSeparatorAlwaysShown(true);
        moneyFormat.setMinimumFractionDigits(2);

        // When the store is loaded, the line, the list size and this line's index all come from
        // the same store instance.
        if (LineStore.isLoaded()) {
            LineStore repository = LineStore.getInstance(getActivity(), "", "");
            line = repository.findLine(lineId);
            lineCount = repository.getLines().size();
            position = repository.indexOfLine(lineId);
        } else {
            lineCount = 0;
            position = -1;
        }
        // Registered in onCreate because activity result launchers must be registered before the
        // fragment is started.
        editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only result code 1 counts as a saved edit; any other code, including a cancel,
                // leaves the line and the views unchanged. The handler writes to line, which the
                // edit button checks is non-null before launching.
                if (result.getResultCode() == 1) {
                    Intent data = result.getData();
                    String description = data.getStringExtra("description");
                    line.setDescription(description);
                    descriptionView.setText(description);
                    // Missing extras fall back to 0, 0.0 or false, while a missing description or
                    // comment comes back null.
                    double price = data.getDoubleExtra("price", 0);
                    line.setPrice(price);
                    double cost = data.getDoubleExtra("cost", 0);
                    // The cost is always stored on the line, but only the value matching showPrice
                    // is displayed.
                    final double priceOrCost = showPrice ? price : cost;
                    priceView.setText("$"+moneyFormat.format(priceOrCost));
                    line.setCost(cost);
                    int quantity = data.getIntExtra("quantity", 0);
                    line.setQuantity(quantity);
                    quantityView.setText(String.valueOf(quantity));
                    boolean complete = data.getBooleanExtra("complete", false);
                    line.setComplete(complete);
                    completeCheckBox.setChecked(complete);
                    String comment = data.getStringExtra("comment");
                    line.setComment(comment);
                    commentView.setText(comment);
                    // Update total after we make all updates.
                    totalView.setText("$"+moneyFormat.format(line.calculateTotal(showPrice)));
                }
            }
        });
        // dialogHelper needs the saved state and the listener, so it is built before confirmDelete
        // registers the dialog with it.
        deleteConfirmation = new DeleteConfirmation();
        dialogHelper = new DialogHelper(getFragmentManager(), savedInstanceState, deleteConfirmation);
        confirmDelete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.line_detail, container, false);
        UserInfo userSession = UserInfo.getInstance(view.getContext());
        // Read once here, so the heading, the shown value and every total on the screen follow the
        // same permission.
        showPrice = userSession.canEditAllLines();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            TextView positionView = (TextView)toolbar.findViewById(R.id.line_position);
            // Example: index 2 in a five-line list shows "3 of 5".
            positionView.setText(String.valueOf(this.position+1) + " of " + String.valueOf(this.lineCount));
            // Force color on toolbar.
            final Drawable upArrow = toolbar.getNavigationIcon();
            if (upArrow != null) {
                upArrow.setColorFilter(getResources().getColor(R.color.colorIcon), PorterDuff.Mode.SRC_ATOP);
            }

            // Up closes the hosting activity instead of navigating, returning to whatever started
            // it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
        }
        descriptionView = (TextView) view.findViewById(R.id.line_description);
        if (descriptionView != null) {
            String descriptionText = "";
            if (line != null) {
                descriptionText = line.getDescription();
            }
            descriptionView.setText(descriptionText);
        }
        TextView priceHeading = (TextView) view.findViewById(R.id.line_price_label);
        // The heading must match the value picked below from the same showPrice flag.
        priceHeading.setText(showPrice ? "Price" : "Cost");
        priceView = (TextView) view.findViewById(R.id.line_price);
        if (priceView != null) {
            double priceNumber = 0;
            if (line != null) {
                final double priceOrCost;
                if (showPrice) {
                    priceOrCost = line.getPrice();
                } else {
                    priceOrCost = line.getCost();
                }
                priceNumber = priceOrCost;
            }
            priceView.setText("$"+moneyFormat.format(priceNumber));
        }
        quantityView = (TextView) view.findViewById(R.id.line_quantity);
        if (quantityView != null) {
            int quantity = 0;
            if (line != null) {
                quantity = line.getQuantity();
            }
            quantityView.setText(String.valueOf(quantity));
        }
        totalView = (TextView) view.findViewById(R.id.line_total);
        if (totalView != null) {
            double total = 0;
            if (line != null) {
                // The line computes its own total with the same price-or-cost flag, so it agrees
                // with priceView.
                total = line.calculateTotal(showPrice);
            }
            totalView.setText("$"+moneyFormat.format(total));
        }
        completeCheckBox = (CheckBox) view.findViewById(R.id.line_complete);
        if (completeCheckBox != null) {
            boolean complete = false;
            if (line != null) {
                complete = line.isComplete();
            }
            completeCheckBox.setChecked(complete);
        }
        commentView = (TextView) view.findViewById(R.id.line_comment);
        if (commentView != null) {
            String commentText = "";
            if (line != null) {
                commentText = line.getComment();
            }
            commentView.setText(commentText);
        }

        Button editButton = (Button) view.findViewById(R.id.edit_line_button);
        // Without line-edit rights both buttons are disabled; their listeners are still attached,
        // but a disabled view does not deliver clicks.
        if (!userSession.canEditLines()) {
            editButton.setEnabled(false);
        }
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Look up the work order details needed by the edit screen.
                ContentResolver resolver = getContext().getContentResolver();
                String[] projection = new String[] {
                        "workOrderId",
                        "state",
                        "clientCode",
                        "reference"
                };
                String[] selectionArgs = new String[] {workOrderNumber};
                // Looks up the work order by its number; only the first matching row is read, with
                // columns in projection order.
                Cursor cursor = resolver.query(
                        WorkOrderProvider.contentUri, projection, "workOrderNumber=?", selectionArgs, null);
                String workOrderId = null;
                String state = null;
                String clientCode = null;
                String reference = null;
                // A null cursor or no matching row leaves all four values null, which the id check
                // below turns into the sync toast.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        workOrderId = cursor.getString(0);
                        state = cursor.getString(1);
                        clientCode = cursor.getString(2);
                        reference = cursor.getString(3);
                    }
                    cursor.close();
                }
                // The work order id is missing until the work order has been synced.
                if (TextUtils.isEmpty(workOrderId)) {
                    Toast.makeText(getContext(), "Work Order ID hasn't been set. Please make sure work order has been synced before editing lines.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (line == null) {
                    return;
                }
                // Carries the line's local id and the work order details the edit screen needs;
                // its result comes back to editLauncher.
                Intent intent = LineActivity.createIntent(getActivity(), line.getId(), workOrderNumber, workOrderId, state, clientCode, reference);
                try {
                    editLauncher.launch(intent);
                } catch (ActivityNotFoundException anfe) {
                    // If no activity handles the intent, the failure is only logged and the screen
                    // stays as it is.
                    DbLogger.logError("LineFragment", "Cannot launch Line Activity.");
                }
            }
        });
        ImageView deleteButton = (ImageView) view.findViewById(R.id.delete_line_button);
        if (!userSession.canEditLines()) {
            deleteButton.setEnabled(false);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the dialog registered in onCreate; the delete itself runs in
                // DeleteConfirmation once the dialog reports back.
                runDialogAction(DELETE_LINE);
            }
        });

        return view;
    }

    /**
     * Called through dialogHelper with the dialog's action id; only DELETE_LINE triggers any work.
     */
    private class DeleteConfirmation extends EmptyDialogResponseListener {
        @Override
        @SuppressLint("CommitPrefEdits")
        public void onItemDismissed(int actionId) {
            switch (actionId) {
                case DELETE_LINE:
                    if (line == null) {
                        break;
                    }
                    // The upload payload is built from the in-memory line, so it still holds the
                    // uuid and work order id after the row is deleted.
                    ContentValues values = new ContentValues();
                    values.put("uuid", line.getUuid());
                    values.put("workOrderId", line.getWorkOrderId());
                    // The row is addressed by appending its uuid to LineProvider's URI.
                    Uri deleteUri = Uri.withAppendedPath(LineProvider.contentUri, line.getUuid());
                    ContentResolver resolver = getContext().getContentResolver();
                    resolver.delete(deleteUri, null, null);
                    // Queue the deletion for upload.
                    LineUploadFactory uploadFactory = new LineUploadFactory(getContext());
                    // The upload carries only the uuid and workOrderId, plus the work order number
                    // and the "delete" action.
                    UploadVO uploadVO = uploadFactory.buildUpload(values, workOrderNumber, "delete");
                    // Add to upload table.
                    ContentValues uploadValues = UploadVO.uploadToContentValues(uploadVO);
                    resolver.insert(UploadsProvider.contentUri, uploadValues);
                    // close this screen
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    break;
            }
        }
    }
}
