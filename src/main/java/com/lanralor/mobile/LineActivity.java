/*
 * Hosts a screen that creates or edits one work-order line, checks the form, writes the line
 * through LineProvider and queues an upload record for UploadScheduler. onCreate reads the line id
 * and work-order details from the launching Intent, fills the form from LineStore when editing,
 * and wires the save, cancel and items buttons. The items button starts a chain of Volley
 * requests. checkResourceVersion compares the server's item resource tag with the one stored in
 * preferences, createItemsRequest pages through the item list into the shared items field, and
 * syncItems and syncItemConfigs reconcile the local item and item-config tables before the picker
 * opens. The picker's result fills description, price and cost from the chosen item and its
 * best-matching config.
 */
package com.lanralor.mobile;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanralor.customer.model.ItemConfigProvider;
import com.lanralor.customer.model.ItemProvider;
import com.lanralor.customer.model.Line;
import com.lanralor.customer.model.LineProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.service.VolleySingleton;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.LineUploadFactory;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineActivity extends AppCompatActivity {
  private UserInfo user;
  /**
   * Loaded from LineStore in onCreate only when editing and null when creating. The save handler
   * reads it only in the editing branch.
   */
  private Line line;
  private Context context;
  private List<Line> lines;
  private Button loadItemsButton;
  private Button saveButton;
  private Button cancelButton;
  private RequestQueue requestQueue;
  /**
   * First page of the item list, with start 0 and page size 10. Later pages come from each
   * response's next link instead.
   */
  private String itemsUrl;
  private String resourceVersionUrl;
  /**
   * Tag read from the version response. It is written to preferences under resourceId only at the
   * end of syncItems, so a chain that stops earlier leaves the old tag stored and the next tap
   * downloads again.
   */
  private String resourceTag;
  private ProgressDialog progressDialog;
  /**
   * Both work-order identifiers come from the launching Intent, and saving requires both to be
   * non-empty.
   */
  private String workOrderNumber;
  private String workOrderId;
  private EditText descriptionField;
  private EditText quantityField;
  private EditText priceField;
  private EditText costField;
  private CheckBox completeCheckBox;
  private EditText commentField;
  private ActivityResultLauncher<Intent> itemPickerLauncher;
  private SharedPreferences preferences;
  /**
   * Pages of item JSON gathered by createItemsRequest and consumed by syncItems. It is shared
   * across the asynchronous chain, cleared when a chain starts and again after a sync.
   */
  private ArrayList<JSONObject> items;
  /**
   * Starts true and is cleared in onCreate when the Intent carries no line id. It selects update
   * versus insert, the title and the upload operation.
   */
  private boolean editing = true;
  /**
   * Used for every price and cost shown in the form, both when loading a line and after picking an
   * item.
   */
  private DecimalFormat priceFormat;
  /**
   * State, client code and reference come from the Intent and are compared against item configs
   * when an item is picked. A null value only matches configs that leave that attribute unset.
   */
  private String state;
  private String clientCode;
  private String reference;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.lineActivity);
    context = this;

    Intent calling = getIntent();
    // An absent id extra yields -1, the marker for a new line, so passing -1 to createIntent also
    // means create.
    long lineId = calling.getLongExtra("id", -1L);

    if (lineId == -1){
      editing = false;
    }

    user = UserInfo.getInstance(getApplicationContext());

    // Truncates rather than rounds and always shows two decimals with a dot, whatever the device
    // locale. For example, 12.349 formats as "12.34" and 5 as "5.00".
    priceFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    priceFormat.setRoundingMode(RoundingMode.DOWN);
    priceFormat.setDecimalSeparatorAlwaysShown(true);
    priceFormat.setMinimumFractionDigits(2);

    Toolbar myToolbar = findViewById(ViewIds.toolbar);
    if (myToolbar != null) {
      setSupportActionBar(myToolbar);

      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.primary)));
      getWindow().setStatusBarColor(getResources().getColor(ColorIds.primary));
      TextView title = myToolbar.findViewById(ViewIds.toolbarTitle);
      String titleText = (editing) ? "Edit Line" : "Create Line";
      title.setText(titleText);

      Drawable upArrow = myToolbar.getNavigationIcon();

      if (upArrow != null) {
        upArrow.setVisible(false, false);
      }

      // Both button listeners are attached inside the toolbar check, so they are set only when the
      // layout provides a toolbar.
      cancelButton = findViewById(ViewIds.cancelButton);
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });

      saveButton = findViewById(ViewIds.saveButton);
      saveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // workOrderId goes into a new row and workOrderNumber is handed to the upload factory.
          // Without both, nothing is written and only a toast is shown.
          if (!TextUtils.isEmpty(workOrderId) && !TextUtils.isEmpty(workOrderNumber)) {
            ContentValues values = new ContentValues();

            /**
             * Catch invalid content values
             */
            String description = descriptionField.getText().toString().trim();
            // Fields are checked in form order. The first failure marks its field and returns, so
            // nothing is written until every field passes.
            if ("".equals(description)) {
              descriptionField.setError("Line must contain a description.");
              return;
            }
            values.put("description", description);

            String quantityStr = quantityField.getText().toString().trim();
            if ("".equals(quantityStr)){
              quantityField.setError("Line must contain a quantity.");
              return;
            } else if ("0".equals(quantityStr)) {
              quantityField.setError("Line must contain a quantity greater than 0.");
              return;
            }
            values.put("quantity",Integer.parseInt(quantityStr));

            String priceStr = priceField.getText().toString().trim();
            if ("".equals(priceStr)){
              priceField.setError("Line must contain a price.");
              return;
            }
            try {
              double price = Double.parseDouble(priceStr);
              values.put("price", price);
            } catch (NumberFormatException ex) {
              priceField.setError("Please enter a valid price.");
              return;
            }


            String costStr = costField.getText().toString().trim();
            if ("".equals(costStr)){
              costField.setError("Line must contain a cost.");
              return;
            }
            try {
              double cost = Double.parseDouble(costStr);
              values.put("cost", cost);
            } catch (NumberFormatException ex) {
              costField.setError("Please enter a valid cost.");
              return;
            }

            // Stored as the int 1 or 0, and the edit result below turns it back into a boolean.
            int completeBool = (completeCheckBox.isChecked()) ? 1 : 0;
            values.put("complete",completeBool);

            String comment = commentField.getText().toString().trim();
            values.put("comment", comment);

            /**
             * Batch and upload logic
             */
            String batchOperation = "";

            if (editing) {
              // set uuid
              values.put("uuid", line.getUuid());
              values.put("workOrderId", line.getWorkOrderId());
              batchOperation = "edit";
            } else {
              // set uuid
              String uuid = UUID.randomUUID().toString();
              values.put("uuid", uuid);
              values.put("workOrderId", workOrderId);
              // add createdBy information to line
              values.put("createdBySubUser", user.email);
              values.put("createdBy", user.entity);
              // add createdBy date to line
              long now = System.currentTimeMillis();
              values.put("creationDate", now);
              batchOperation = "create";
            }
            // add lastUpdate information to line
            values.put("lastUpdatedBySubUser", user.email);
            values.put("lastUpdatedBy", user.entity);
            // add lastUpdate date to line
            long now = System.currentTimeMillis();
            values.put("lastUpdateDate", now);

            ContentResolver resolver = getContentResolver();

            if (editing) {
              // Lines are addressed by their uuid appended to LineProvider's content URI.
              Uri lineUri = Uri.withAppendedPath(LineProvider.contentUri, line.getUuid());
              resolver.update(lineUri,values,null,null);
              // The caller gets the edited values back with RESULT_FIRST_USER, whereas a new line
              // sets no result.
              Intent returnIntent = new Intent();
              returnIntent.putExtra("description",description);
              returnIntent.putExtra("quantity",Integer.parseInt(quantityStr));
              returnIntent.putExtra("price",Double.parseDouble(priceStr));
              returnIntent.putExtra("cost",Double.parseDouble(costStr));
              returnIntent.putExtra("complete",completeBool != 0);
              returnIntent.putExtra("comment",comment);
              setResult(RESULT_FIRST_USER,returnIntent);
            } else {
              resolver.insert(Uri.withAppendedPath(LineProvider.contentUri,null),values);
            }

            // The upload record is built from the same ContentValues written locally, so the
            // queued upload carries exactly the saved fields. It is inserted into UploadsProvider
            // before schedule() is called, and the activity finishes only after both.
            LineUploadFactory lineUploadFactory = new LineUploadFactory(getApplicationContext());
            UploadVO lineUpload = lineUploadFactory.buildUpload(values,workOrderNumber,batchOperation);

            resolver.insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(lineUpload));

            /**
             * Schedule the upload.
             */
            UploadScheduler scheduler = UploadScheduler.getInstance(getApplicationContext());
            scheduler.schedule();

            finish();
          } else {
            Toast.makeText(context,"Work Order malformed. Please make sure work order is synced before saving lines.",Toast.LENGTH_LONG).show();
          }
        }
      });
    }

    items = new ArrayList<>();
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    String apiBaseUrl = preferences.getString(LanralorConfig.ConfigKey.web_api_base_url.name(),"");
    // drop the last four characters of the configured base URL
    apiBaseUrl = apiBaseUrl.substring(0,apiBaseUrl.length()-4);
    resourceVersionUrl = apiBaseUrl + "api2/resourceVersions/item";
    itemsUrl = apiBaseUrl + "api2/items?start=0&length=10";
    // One dialog instance is reused for every tap of the items button.
    progressDialog = new ProgressDialog(LineActivity.this);

    // Registered during onCreate because the activity result API requires registration before the
    // activity is started. The callback runs when ItemListActivity returns.
    itemPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
          Intent data = result.getData();
          // ItemListActivity returns the local row _id of the chosen item, not the server item id.
          long itemId = data.getLongExtra("_id", -1L);
          ContentResolver resolver = getContentResolver();
          String[] projection = {"itemId", "name", "defaultPrice", "defaultCost"};
          String[] selectionArgs = {String.valueOf(itemId)};
          // Reads the server itemId plus the name and default price and cost. These defaults stand
          // unless a config matches below.
          Cursor cursor = resolver.query(ItemProvider.contentUri, projection, "_id =?", selectionArgs, null);
          double price = 0.0;
          double cost = 0.0;
          String name = "";

          if (cursor != null) {
            cursor.moveToFirst();
            long externalItemId = cursor.getLong(0);
            name = cursor.getString(1);
            price = cursor.getDouble(2);
            cost = cursor.getDouble(3);
            cursor.close();

            /**
             * Pick the item config that best matches the state, client code and reference of this work order.
             */
            String[] configProjection = null;
            // Configs are looked up by owner and by the server item id read above, which is the
            // itemId that syncItemConfigs stores.
            String[] configSelectionArgs = {user.entity, String.valueOf(externalItemId)};
            // A null projection returns every column. The loop reads columns 3 to 7 by position,
            // so it depends on the provider's column order.
            Cursor configCursor = resolver.query(ItemConfigProvider.contentUri, configProjection, "createdBy =? AND itemId =?", configSelectionArgs, null);

            ArrayList<Long> configIds = new ArrayList<>();

            // Starts below the lowest possible rating of 0, so the first matching config replaces
            // the item defaults, even one with no attributes set.
            int bestMatchRating = -1;
            /**
             * Matches for one, two or all three of the provided configs of this work order
             */
            if (configCursor != null) {
              configCursor.moveToFirst();

              while (!configCursor.isAfterLast()) {
                String stateConfig = configCursor.getString(4);
                // The text "null" in state or client code, and an empty or null reference, are
                // treated as unset, meaning the config does not restrict that attribute.
                stateConfig = (stateConfig.equals("null")) ? null : stateConfig;

                String clientCodeConfig = configCursor.getString(3);
                clientCodeConfig = (clientCodeConfig.equals("null")) ? null : clientCodeConfig;

                String refConfig = configCursor.getString(5);
                refConfig = ((refConfig != null) && (refConfig.equals(""))) ? null : refConfig;

                // A config applies only if every attribute it sets equals the work order's value.
                // Unset attributes match anything.
                if (((stateConfig == null) || stateConfig.equals(state)) && ((clientCodeConfig == null) || clientCodeConfig.equals(clientCode)) && ((refConfig == null) || refConfig.equals(reference))) {
                  // Client code counts 2 and state and reference count 1 each, giving a range of 0
                  // to 4. For a work order in state A with client C, a config setting only C rates
                  // 2 and beats one setting only A, which rates 1. A config setting A and the
                  // reference also rates 2, and on such a tie the strict comparison keeps
                  // whichever came first in cursor order.
                  int currentRating = 0;
                  currentRating = (stateConfig != null) ? currentRating + 1 : currentRating;
                  currentRating = (clientCodeConfig != null) ? currentRating + 2 : currentRating;
                  currentRating = (refConfig != null) ? currentRating + 1 : currentRating;

                  if (currentRating > bestMatchRating) {
                    bestMatchRating = currentRating;
                    cost = configCursor.getDouble(6);
                    price = configCursor.getDouble(7);
                  }
                }
                configCursor.moveToNext();
              }
              configCursor.close();
            }
          }

          // Only description, price and cost are filled. The picked name replaces any typed
          // description, while quantity, completion and comment keep what the user entered.
          descriptionField.setText(name);
          String formattedPrice = priceFormat.format(price);
          // Goes through the truncating format, so a config price of 9.999 shows as "9.99".
          priceField.setText(formattedPrice, TextView.BufferType.EDITABLE);
          String formattedCost = priceFormat.format(cost);
          costField.setText(formattedCost,TextView.BufferType.EDITABLE);
        }
      }
    });


    loadItemsButton = findViewById(ViewIds.itemsButton);

    // INVISIBLE hides the button but keeps its layout space, and the click listener below is still
    // attached.
    if (!user.getFeature("items")) {
      loadItemsButton.setVisibility(View.INVISIBLE);
    }

    // The shared queue from VolleySingleton serves every request in the items chain.
    requestQueue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();

      loadItemsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Disabled for the duration of the download. It is re-enabled on each failure path and
          // after syncItems, which keeps a second tap from starting a parallel chain over the same
          // items list.
          loadItemsButton.setEnabled(false);
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setMessage("Loading Items...");
          progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFD4D9D0")));
          progressDialog.setIndeterminate(false);
          progressDialog.show();
          checkResourceVersion();
        }
      });

    // The listeners above read these fields only when clicked or when a result arrives, by which
    // time the fields are assigned here.
    descriptionField = findViewById(ViewIds.descriptionInput);

    quantityField = findViewById(ViewIds.quantityInput);

    priceField = findViewById(ViewIds.priceInput);

    costField = findViewById(ViewIds.costInput);

    completeCheckBox = findViewById(ViewIds.completeCheckBox);

    commentField = findViewById(ViewIds.commentInput);

    workOrderNumber = getIntent().getStringExtra("workOrderNumber");

    workOrderId = getIntent().getStringExtra("workOrderId");
    // A missing workOrderId closes the screen, but finish() takes effect only after onCreate
    // returns.
    if (workOrderId == null){
      finish();
    }

    state = getIntent().getStringExtra("state");
    clientCode = getIntent().getStringExtra("clientCode");
    reference = getIntent().getStringExtra("reference");


    // LineStore is keyed by work order and user entity. When editing, the line with the Intent's
    // id supplies the form's starting values, with prices shown through the truncating format.
    LineStore repo = LineStore.getInstance(this,workOrderId,user.entity);
    lines = repo.getLines();

    if (editing) {
      line = repo.findLine(lineId);
      descriptionField.setText(line.getDescription());
      quantityField.setText(String.valueOf(line.getQuantity()));
      priceField.setText(priceFormat.format(line.getPrice()));
      costField.setText(priceFormat.format(line.getCost()));
      completeCheckBox.setChecked(line.isComplete());
      commentField.setText(line.getComment());
    }

    // Users who can't edit all lines lose the price label and field; cost stays visible. A new
    // line's hidden price starts at 0, as for an item without one, so that it can be saved.
    if (!user.canEditAllLines()){
      TextView priceLabel = findViewById(ViewIds.priceLabel);
      priceLabel.setVisibility(View.GONE);
      priceField.setVisibility(View.GONE);
      if (!editing) {
        priceField.setText(priceFormat.format(0.0));
      }
    }

  }

  /**
   * Builds the launch Intent with the extras onCreate reads. Pass -1 as lineId to create a line.
   * State, client code and reference are the values that picked item configs are matched against.
   */
  public static Intent createIntent(Context context, long lineId, String workOrderNumber, String workOrderId, String state, String clientCode, String reference){
    Intent intent = new Intent(context,LineActivity.class);
    intent.putExtra("id",lineId);
    intent.putExtra("workOrderNumber",workOrderNumber);
    intent.putExtra("workOrderId",workOrderId);
    intent.putExtra("state",state);
    intent.putExtra("clientCode",clientCode);
    intent.putExtra("reference",reference);
    return intent;
  }

  /**
   * Starts the items chain by comparing the tag stored under resourceId with the server's current
   * tag. If they are equal, the local tables are taken as current and the picker opens at once;
   * otherwise the full item list is fetched. items is cleared first so pages from an earlier,
   * abandoned chain do not carry into this sync.
   */
  private void checkResourceVersion() {
    items.clear();
    JsonObjectRequest versionRequest = new JsonObjectRequest(Request.Method.GET, resourceVersionUrl, null,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                try {
                  String oldResource = preferences.getString("resourceId","");
                  Iterator<String> iterator = response.keys();
                  JSONObject resourceObj;
                  // Reset before reading. If the response holds several entries, the tag of the
                  // last key iterated is kept, and an empty response leaves the empty string.
                  resourceTag = "";
                  while (iterator.hasNext()) {
                    resourceObj = response.getJSONObject(iterator.next());
                    resourceTag = resourceObj.getString("tag");
                  }

                  if (oldResource.equals(resourceTag)) {
                    progressDialog.dismiss();
                    try {
                      Intent itemListIntent = new Intent(getApplicationContext(), ItemListActivity.class);
                      itemPickerLauncher.launch(itemListIntent);
                    } catch (ActivityNotFoundException ex){
                      DbLogger.logError("LineActivity","Cannot launch ItemList Activity.");
                    }
                  } else {
                    // A different or missing stored tag starts paging from itemsUrl.
                    JsonObjectRequest itemsReq = createItemsRequest(null);
                    requestQueue.add(itemsReq);
                  }
                } catch (JSONException e) {
                  DbLogger.logError("LineActivity",e.getMessage());
                  progressDialog.dismiss();
                  loadItemsButton.setEnabled(true);
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                int status;
                if (response == null) {
                  DbLogger.logError("LineActivity","Resources not available. Unknown network response");
                  Toast.makeText(getApplicationContext(),"No resources available. Try again.",Toast.LENGTH_LONG).show();
                  progressDialog.dismiss();
                  loadItemsButton.setEnabled(true);
                } else {
                  status = response.statusCode;
                  // A 404 is treated as having no version information and still fetches the items.
                  // Any other status, or no response at all, ends the chain with a toast.
                  if (status == 404){
                    JsonObjectRequest itemsReq = createItemsRequest(null);
                    requestQueue.add(itemsReq);
                  } else {
                    DbLogger.logError("LineActivity","Resources not available with code " + status);
                    Toast.makeText(getApplicationContext(),"No resources available. Try again.",Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    loadItemsButton.setEnabled(true);
                  }
                }
              }
            }
    ) {
      // Every request in the chain sends the same Basic credentials built from the current user.
      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> map = buildAuthHeaders();
        return map;
      }
    };
    requestQueue.add(versionRequest);
  }

  /**
   * Builds one page request, where a null url means the first page. Each successful page appends
   * its data array to items and then either queues the next link or, on the last page, calls
   * syncItems. Pages therefore run one after another, and syncItems sees every page.
   */
  private JsonObjectRequest createItemsRequest(String url) {
    String urlStr = (url != null) ? url : itemsUrl;
    JsonObjectRequest itemsReq = new JsonObjectRequest(Request.Method.GET, urlStr, null,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                try {
                  Iterator<String> iterator = response.keys();
                  JSONObject linksObj = null;
                  JSONArray data = null;
                  while (iterator.hasNext()) {
                    String key = iterator.next();
                    switch(key) {
                      case "links":
                        linksObj = response.getJSONObject(key);
                        break;
                      case "data":
                        data = response.getJSONArray(key);
                        break;
                      // The value is read but not kept; paging relies on the next link alone.
                      case "totalRecords":
                        response.getInt(key);
                        break;
                    }
                  }
                  if (data != null) {
                    int length = data.length();
                    for (int i = 0; i < length; i++) {
                      JSONObject ja = data.getJSONObject(i);
                      items.add(ja);
                    }
                    String nextUrl = linksObj.getString("next");
                    // A next link equal to the text "null" marks the last page, because getString
                    // turns a JSON null into that text.
                    if ("null".equals(nextUrl)) {
                      syncItems();
                    } else {
                      requestQueue.add(createItemsRequest(nextUrl));
                    }
                  }
                } catch (JSONException e) {
                  DbLogger.logError("LineActivity",e.getMessage());
                  Toast.makeText(getApplicationContext(), "Error creating items request, Try again.", Toast.LENGTH_LONG).show();
                  progressDialog.dismiss();
                  loadItemsButton.setEnabled(true);
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                // Any failure on any page ends the chain before syncItems, so the local tables
                // keep their previous contents.
                NetworkResponse response = error.networkResponse;
                if (response == null) {
                  DbLogger.logError("LineActivity","Unknown server response. Items not available.");
                } else {
                  DbLogger.logError("LineActivity","Get Items not available with code " + response.statusCode);
                }
                Toast.makeText(getApplicationContext(), "No items available. Try again.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                loadItemsButton.setEnabled(true);
              }
            }
    ) {
      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> map = buildAuthHeaders();
        return map;
      }
    };
    return itemsReq;
  }

  /**
   * Reconciles one item's stored configs with the server's list. Configs already stored for this
   * user and item are updated in place, new ones are bulk-inserted, and stored ones absent from
   * the list are deleted by configId. For example, stored 1 and 2 with incoming 2 and 3 updates 2,
   * inserts 3 and deletes 1. itemId is the server item id, the same column the picker queries.
   */
  private void syncItemConfigs(ContentResolver resolver, JSONArray configs, long itemId) {
    String[] configProjection = {"configId"};
    String[] configSelectionArgs = {user.entity, String.valueOf(itemId)};
    ArrayList<Long> existingConfigIds = new ArrayList<>();

    Cursor configCursor = resolver.query(ItemConfigProvider.contentUri,configProjection,"createdBy =? AND itemId =?",configSelectionArgs,null);

    if (configCursor != null) {
      configCursor.moveToFirst();
      while(!configCursor.isAfterLast()) {
        long id = configCursor.getLong(0);
        existingConfigIds.add(id);
        configCursor.moveToNext();
      }
      configCursor.close();
    }

    int configsLen = configs.length();
    JSONObject config;
    ContentValues configValues;
    Long configId;
    ArrayList<Long> incomingConfigIds = new ArrayList<>();
    ArrayList<ContentValues> configsToInsert = new ArrayList<>();

    for (int j = 0; j < configsLen; j++){
      // A config whose entry or id cannot be read is logged and skipped. Its id then never reaches
      // incomingConfigIds, so a stored copy is deleted below.
      try {
        config = configs.getJSONObject(j);
        configValues = new ContentValues();
        configId = config.getLong("id");
        incomingConfigIds.add(configId);

        configValues.put("configId",configId);
        configValues.put("itemId", itemId);
        configValues.put("clientCode",config.optString("clientCode"));
        configValues.put("state",config.optString("state"));
        configValues.put("reference",config.optString("reference"));
        // The opt getters do not throw. A missing text field becomes an empty string, a missing
        // cost becomes NaN and a missing date becomes 0.
        configValues.put("cost",config.optDouble("cost"));
        configValues.put("price",config.optString("price"));
        configValues.put("creationDate",config.optLong("creationDate"));
        configValues.put("createdBy",config.optString("createdBy"));
        configValues.put("createdBySubUser",config.optString("createdBySubUser"));
        configValues.put("lastUpdateDate",config.optLong("lastUpdateDate"));
        configValues.put("lastUpdatedBy",config.optString("lastUpdatedBy"));
        configValues.put("lastUpdatedBySubUser",config.optString("lastUpdatedBySubUser"));
        configValues.put("lastUpdateId",config.optString("lastUpdateId"));
        configValues.put("history",config.optString("history"));

        int idx = existingConfigIds.indexOf(configId);
        if (idx > -1) {
          // Updates address the row by configId appended to the provider URI.
          Uri configUri = Uri.withAppendedPath(ItemConfigProvider.contentUri, String.valueOf(configId));
          resolver.update(configUri, configValues, null, null);
        } else {
          configsToInsert.add(configValues);
        }
      } catch (JSONException e) {
        DbLogger.logError("LineActivity",e.getMessage());
      }
    }
    ContentValues[] configValuesArr = new ContentValues[configsToInsert.size()];
    configsToInsert.toArray(configValuesArr);

    // A count different from the expected size is only logged, with no retry.
    int insertedConfigs = resolver.bulkInsert(ItemConfigProvider.contentUri, configValuesArr);

    if (insertedConfigs != configsToInsert.size()){
      DbLogger.logDebug("LineActivity","bulkInsert did not write all rows: " + insertedConfigs + " inserted, but " + configsToInsert.size() + " were expected.");
    }

    ArrayList<String> staleConfigArgs = new ArrayList<>();
    int len = existingConfigIds.size();
    for (int j = 0; j < len; j++){
      long id = existingConfigIds.get(j);
      int idx = incomingConfigIds.indexOf(id);
      if (idx == -1) {
        staleConfigArgs.add(String.valueOf(id));
      }
    }

    String[] staleConfigArr = staleConfigArgs.toArray(new String[0]);
    ArrayList<String> inClauses = new ArrayList<>();
    ArrayList<String[]> selectionArgs = new ArrayList<>();

    // DbUtils turns the stale ids into IN clauses with matching argument arrays, and batchDelete
    // removes those rows by configId.
    DbUtils.buildInClauses(staleConfigArr, inClauses, selectionArgs);
    DbUtils.batchDelete(resolver, ItemConfigProvider.contentUri, "configId", inClauses, selectionArgs);
  }

  /**
   * Runs once, after the last page, over everything in items. Items get the same update, insert
   * and delete reconciliation as their configs, scoped to rows created by this user entity, and
   * each item's configs are synced as it is processed. Afterward the server tag is saved so the
   * next check can skip the download, the working lists are cleared and the picker opens.
   */
  private void syncItems() {
    ContentResolver resolver = getContentResolver();
    String[] projection = {"itemId"};
    String[] selectionArgs = {user.entity};
    ArrayList<Long> existingItemIds = new ArrayList<>();

    Cursor itemsCursor = resolver.query(ItemProvider.contentUri,projection,"createdBy =?",selectionArgs,null);
    if (itemsCursor != null) {
      itemsCursor.moveToFirst();
      while(!itemsCursor.isAfterLast()) {
        long id = itemsCursor.getLong(0);
        existingItemIds.add(id);
        itemsCursor.moveToNext();
      }
      itemsCursor.close();
    }

    int itemsSize = items.size();
    JSONObject item;
    ContentValues itemValues;
    long itemId;
    ArrayList<Long> incomingItemIds = new ArrayList<>();
    ArrayList<ContentValues> itemsToInsert = new ArrayList<>();

    for (int i = 0; i < itemsSize; i++){
      try {
        item = items.get(i);
        itemValues = new ContentValues();
        // An item whose entry or id cannot be read is skipped. Since its id never reaches
        // incomingItemIds, a stored copy is deleted below along with its configs.
        itemId = item.getLong("id");
        incomingItemIds.add(itemId);

        itemValues.put("itemId",itemId);
        itemValues.put("name",item.optString("name"));
        itemValues.put("itemDescription",item.optString("itemDescription"));
        itemValues.put("defaultPrice",item.optDouble("defaultPrice"));
        itemValues.put("defaultCost",item.optDouble("defaultCost"));
        itemValues.put("history",item.optString("history"));
        itemValues.put("creationDate",item.optLong("creationDate"));
        itemValues.put("createdBy",item.optString("createdBy"));
        itemValues.put("createdBySubUser",item.optString("createdBySubUser"));
        itemValues.put("lastUpdateDate",item.optLong("lastUpdateDate"));
        itemValues.put("lastUpdatedBy",item.optString("lastUpdatedBy"));
        itemValues.put("lastUpdatedBySubUser",item.optString("lastUpdatedBySubUser"));
        itemValues.put("lastUpdateId",item.optString("lastUpdateId"));
        itemValues.put("source",item.optString("source"));
        // optInt yields 0 when externalId is missing or not numeric.
        itemValues.put("externalId",item.optInt("externalId"));
        itemValues.put("externalDisplayName",item.optString("externalDisplayName"));

        // The row is updated or queued before its configs array is read. An item without a configs
        // key is therefore still saved, but its stored configs are left as they were.
        int idx = existingItemIds.indexOf(itemId);
        if (idx > -1) {
          Uri itemUri = Uri.withAppendedPath(ItemProvider.contentUri, String.valueOf(itemId));
          resolver.update(itemUri, itemValues, null, null);
        } else {
          itemsToInsert.add(itemValues);
        }

        // Configs of new items are inserted here, before the item rows themselves are
        // bulk-inserted below.
        syncItemConfigs(resolver, item.getJSONArray("configs"), itemId);

      } catch (JSONException e) {
        DbLogger.logError("LineActivity",e.getMessage());
      }
    }

    ContentValues[] itemValuesArr = new ContentValues[itemsToInsert.size()];
    itemsToInsert.toArray(itemValuesArr);

    int insertedItems = resolver.bulkInsert(ItemProvider.contentUri,itemValuesArr);

    if (insertedItems != itemsToInsert.size()){
      DbLogger.logDebug("LineActivity","bulkInsert did not write all rows: " + insertedItems + " inserted, but " + itemsToInsert.size() + " were expected.");
    }

    ArrayList<String> staleConfigArgs = new ArrayList<>();
    ArrayList<String> staleItemArgs = new ArrayList<>();
    int len = existingItemIds.size();
    // For each stored item missing from the server list, the local _id of every config pointing at
    // it is collected without the user filter, so those configs are deleted together with the
    // item.
    for (int i = 0; i < len; i++){
      long id = existingItemIds.get(i);
      int idx = incomingItemIds.indexOf(id);
      if (idx == -1) {
        staleItemArgs.add(String.valueOf(id));

        String[] configIdProjection = {"_id"};
        String[] configSelectionArgs = {String.valueOf(id)};
        Cursor configIdCursor = resolver.query(ItemConfigProvider.contentUri,configIdProjection,"itemId =?",configSelectionArgs,null);

        if (configIdCursor != null) {
          configIdCursor.moveToFirst();

          while(!configIdCursor.isAfterLast()) {
            long configId = configIdCursor.getLong(0);
            staleConfigArgs.add(String.valueOf(configId));
            configIdCursor.moveToNext();
          }
          configIdCursor.close();
        }
      }
    }

    String[] staleItemArr =  staleItemArgs.toArray(new String[0]);
    ArrayList<String> inClauses = new ArrayList<>();
    ArrayList<String[]> itemSelectionArgs = new ArrayList<>();

    DbUtils.buildInClauses(staleItemArr,inClauses,itemSelectionArgs);
    // Items are deleted by server itemId, while their configs are deleted by the local _id
    // gathered above.
    DbUtils.batchDelete(resolver,ItemProvider.contentUri,"itemId",inClauses,itemSelectionArgs);

    String[] staleConfigArr =  staleConfigArgs.toArray(new String[0]);
    ArrayList<String> configInClauses = new ArrayList<>();
    ArrayList<String[]> configSelectionArgs = new ArrayList<>();

    DbUtils.buildInClauses(staleConfigArr,configInClauses,configSelectionArgs);
    DbUtils.batchDelete(resolver,ItemConfigProvider.contentUri,"_id",configInClauses,configSelectionArgs);

    SharedPreferences.Editor editor = preferences.edit();
    // The tag is saved only after all item and config writes above, so a matching tag on the next
    // tap means this sync reached its end.
    editor.putString("resourceId",resourceTag);
    LanralorConfig.commitWithRetry(editor, getApplicationContext());

    // items is emptied here and again at the start of each checkResourceVersion, so no page from
    // this sync carries into the next.
    items.clear();

    staleItemArgs.clear();

    existingItemIds.clear();

    incomingItemIds.clear();

    inClauses.clear();
    itemSelectionArgs.clear();

    configInClauses.clear();
    configSelectionArgs.clear();

    staleConfigArgs.clear();

    // The chain ends here: the dialog closes, the button becomes usable again and the picker opens
    // on the synced tables. Its choice is handled by itemPickerLauncher's callback.
    progressDialog.dismiss();
    loadItemsButton.setEnabled(true);

    try {
      Intent itemListIntent = new Intent(getApplicationContext(), ItemListActivity.class);
      itemPickerLauncher.launch(itemListIntent);
    } catch (ActivityNotFoundException ex){
      DbLogger.logError("LineActivity","Cannot launch ItemList Activity.");
    }
  }

  /**
   * Builds the headers for every request in the items chain: HTTP Basic credentials made from the
   * user's email and password joined by a colon and Base64-encoded, plus a JSON content type.
   * NO_WRAP keeps the encoded value on one line, since a line break inside a header value would
   * split the header.
   */
  public Map<String, String> buildAuthHeaders() {
    Map<String, String> map = new HashMap<>();
    String creds = String.format("%s:%s", user.email, user.password);
    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
    map.put("Content-Type", "application/json");
    map.put("Authorization", auth);
    return map;
  }
}
