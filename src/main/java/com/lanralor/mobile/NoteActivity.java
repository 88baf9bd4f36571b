/*
 * Creates, edits or deletes a work order note, writes the change to the note provider and queues
 * an upload row that UploadScheduler is asked to send. onCreate reads the note id and work order
 * details from the intent: an id of -1 means create, and any other id loads the note from
 * NoteCache into the form. The visibility spinner's options come from an array chosen by the
 * session rank, and rankToSpinnerIndex maps a note's stored rank back to a position in that list.
 * Saving an edit returns result code 1 with the new fields, and deleting returns 2. DialogHelper
 * keeps the delete confirmation across saved state.
 */
package com.lanralor.mobile;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanralor.customer.model.Note;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.ArrayIds;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.NoteUploadFactory;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Creates, edits or deletes a note of a work order and queues the change
 * for upload. The visibility options offered depend on the user's rank.
 */
public class NoteActivity extends AppCompatActivity {

	private Context context;
	/**
	 * Overwritten in onCreate from the intent id, so the initial true never decides anything.
	 */
	private boolean editing = true;
	private EditText messageInput;
	private EditText ccInput;
	private Note note;
	private String workOrderNumber;
	private String workOrderId;
	private String workOrderAddress;
	private DialogHelper dialogStateManager;
	private DeleteDialogListener deleteListener;
	private Spinner typeSpinner;
	private Spinner visibilitySpinner;
	private UserInfo session;
	private List<Note> notes;

	/**
	 * Handles the dialog with identifier 1, registered by confirmDelete; other identifiers do
	 * nothing.
	 */
	private class DeleteDialogListener extends EmptyDialogResponseListener {
		@SuppressLint("CommitPrefEdits")
		@Override
		public void onItemDismissed(int identifier) {
			switch (identifier) {
			case 1:
				// The upload for a delete carries only the uuid and visibility rank, while the
				// provider row itself is removed by URI below.
				ContentValues deleteValues = new ContentValues();
				deleteValues.put("uuid", note.getUuid());
				deleteValues.put("visibleToRank", note.getVisibleToRank());

				if (note.getAttachmentHash() != null) {
					// An attachment is stored as <noteId>.<ext> under the app's external
					// Downloads/notes folder. It is deleted only when both the folder and the file
					// exist, and the result of delete is not checked.
					String filename = note.getNoteId() + "." + note.getAttachmentExt();
					String path = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + 
							File.separator + "notes" + File.separator;
					File folder = new File(path);

					if (folder.exists()) {
						File file = new File(path + filename);

						if (file.exists()) {
							file.delete();
						}

					}
				}

				Uri uri = Uri.withAppendedPath(NoteProvider.contentUri, note.getUuid());
				final ContentResolver resolver = getApplicationContext().getContentResolver();
				resolver.delete(uri, null, null);

				NoteUploadFactory factory = new NoteUploadFactory(getApplicationContext());
				UploadVO upload = factory.buildUpload(deleteValues, workOrderNumber, workOrderId, "delete");
				resolver.insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(upload));
				UploadScheduler scheduler = UploadScheduler.getInstance(getApplicationContext());
				scheduler.schedule();
				Intent intent = new Intent();
				// Result code 2 tells the caller the note was deleted, as opposed to 1 after an
				// edit.
				setResult(2, intent);
				finish();
			}
		}
	}

	private void confirmDelete() {
		// This only registers the dialog under identifier 1 so DialogHelper can rebuild it after a
		// state restore; it is shown later through _showDialog(1).
		dialogStateManager.registerDialog(
				AlertDialogFragment.newConfirmDialog(1, "Are you sure you want to delete this note?",
						null, "Yes", "No", deleteListener));
	}

	/**
	 * Map a note rank to the index in the spinner.
	 */
	private int rankToSpinnerIndex(int noteRank) {
		// The result equals (noteRank - base) / 10, where base is the user's rank, or 80 for ranks
		// at or below 80. For example, a user of rank 100 and a note of rank 110 give index 1.
		// Note ranks outside the user's range fall through to 0. For user ranks that match no
		// branch and are above 100, the activity finishes but 0 is still returned.
		int userRank = session.rank;
		if (userRank <= 80) {
			if (noteRank == 80) { return 0; }
			else if (noteRank == 90) { return 1; }
			else if (noteRank == 100) { return 2; }
			else if (noteRank == 110) { return 3; }
			else if (noteRank == 120) { return 4; }
		} else if (userRank == 90) {
			if (noteRank == 90) { return 0; }
			else if (noteRank == 100) { return 1; }
			else if (noteRank == 110) { return 2; }
			else if (noteRank == 120) { return 3; }
		} else if (userRank == 100) {
			if (noteRank == 100) { return 0; }
			else if (noteRank == 110) { return 1; }
			else if (noteRank == 120) { return 2; }
		} else if (userRank == 110) {
			if (noteRank == 110) { return 0; }
			else if (noteRank == 120) { return 1; }
		} else if (userRank == 120) {
			if (noteRank == 120) { return 0; }
		} else {
			if (userRank > 100) {
				finish();
			}
		}
		return 0;
	}

	public static Intent createIntent(Context packageContext, long noteId, String workOrderNumber, String workOrderId, String workOrderAddress) {
		Intent intent = new Intent(packageContext, NoteActivity.class);
		intent.putExtra("id", noteId);
		intent.putExtra("workOrderNumber", workOrderNumber);
		intent.putExtra("workOrderId", workOrderId);
		intent.putExtra("workOrderAddress", workOrderAddress);
		return intent;
	}

	private void _showDialog(int identifier) {
		dialogStateManager.showDialog(identifier);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.noteActivity);

		context = this;
		getWindow().setStatusBarColor(getResources().getColor(ColorIds.statusBarColor));

		long noteId = getIntent().getLongExtra("id", -1);
		// -1 is the create-mode sentinel, and it matches the default returned when no id extra is
		// present.
		editing = noteId != -1;

		session = UserInfo.getInstance(getApplicationContext());

		Toolbar toolbar = findViewById(ViewIds.toolbar);
		// The toolbar is optional, and the cancel button is wired only when it exists.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);

			TextView t = toolbar.findViewById(ViewIds.toolbarTitle);
			t.setText(editing ? "Edit Note" : "Create Note");

			//Hide elements on toolbar
			Drawable die = toolbar.getNavigationIcon();
			if (die != null) {
				die.setVisible(false, false);
			}

			//Handle clicking "Cancel" on top.
			Button cancel = (Button) findViewById(ViewIds.cancelButton);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

		}

		typeSpinner = findViewById(ViewIds.noteType);
		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(
				this, ArrayIds.noteTypes,
				android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		typeSpinner.setAdapter(typeAdapter);

		int userRank = session.rank;

		ArrayAdapter<CharSequence> visibilityAdapter = null;
		visibilitySpinner = findViewById(ViewIds.noteVisibility);

		//show only those items in the spinner that we have access to.
		if (userRank == 120) {
			visibilityAdapter = ArrayAdapter.createFromResource(
					this, ArrayIds.visibilityRank120,
					android.R.layout.simple_spinner_item);
		} else if (userRank == 110) {
			visibilityAdapter = ArrayAdapter.createFromResource(
					this, ArrayIds.visibilityRank110,
					android.R.layout.simple_spinner_item);
		} else if (userRank == 100) {
			visibilityAdapter = ArrayAdapter.createFromResource(
					this, ArrayIds.visibilityRank100,
					android.R.layout.simple_spinner_item);
		} else if (userRank == 90) {
			visibilityAdapter = ArrayAdapter.createFromResource(
					this, ArrayIds.visibilityRank90,
					android.R.layout.simple_spinner_item);
		} else if (userRank <= 80) {
			visibilityAdapter = ArrayAdapter.createFromResource(
					this, ArrayIds.visibilityRank80,
					android.R.layout.simple_spinner_item);
		} else {
			//No visibility options for any other rank; close the screen.
			finish();
		}
		if (visibilityAdapter != null) {
			visibilityAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
		}
		visibilitySpinner.setAdapter(visibilityAdapter);

		deleteListener = new DeleteDialogListener();		
		// Created here from savedInstanceState so it exists before onRestoreInstanceState and
		// onSaveInstanceState use it.
		dialogStateManager = new DialogHelper(getSupportFragmentManager(), savedInstanceState, 
				deleteListener);
		confirmDelete();

		Button confirmButton = findViewById(ViewIds.saveButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The work order number may be missing from the intent, and this check runs on
				// every save.
				if (TextUtils.isEmpty(workOrderId) || TextUtils.isEmpty(workOrderNumber)) {
					Toast.makeText(context, "Work Order malformed. Please make sure"
							+ " work order is synced before saving notes.", Toast.LENGTH_LONG).show();
					return;
				}

				ContentValues values = new ContentValues();
				// The type is stored as the spinner position, and the edit path selects position 0
				// for type 0 and position 1 for anything else.
				int type = typeSpinner.getSelectedItemPosition();
				values.put("type", type);

				//Create-note CC field in database
				String CC = ccInput.getText().toString().trim();
				// A blank cc is left out of the stored values, but the edit result below still
				// carries the empty string.
				if (!CC.equals(""))
					values.put("cc", CC);

				String visibilityName = visibilitySpinner.getSelectedItem().toString();
				int visibleToRank;
				// These labels must match the visibility array texts exactly; any other label
				// falls back to rank 80.
				switch (visibilityName) {
				case "Admin":
					visibleToRank = 80;
					break;
				case "Staff":
					visibleToRank = 90;
					break;
				case "Crew":
					visibleToRank = 100;
					break;
				case "Restricted Crew":
					visibleToRank = 110;
					break;
				case "SubContractor":
					visibleToRank = 120;
					break;
				default:
					visibleToRank = 80;
				}
				values.put("visibleToRank", visibleToRank);

				String message = messageInput.getText().toString().trim();
				if (message.isEmpty()) {
					Toast.makeText(context, "Message is required.",
							Toast.LENGTH_SHORT).show();
					return;
				}
				values.put("body", message);

				String action;

				if (editing) {
					values.put("uuid", note.getUuid());
					values.put("ref", note.getRef());
					action = "edit";
				} else {
					// A new note gets a random uuid and its ref depends on the type: type 0 points
					// at the work order id, and any other type points at the work order address.
					values.put("uuid", UUID.randomUUID().toString());
					if (type == 0) {

						values.put("ref", workOrderId);						
					} else {
						values.put("ref", workOrderAddress);
					}
					values.put("createdBySubUser", session.email);
					values.put("createdBy", session.entity);
					// creationDate keeps milliseconds, whereas lastUpdateDate below is divided
					// down to whole seconds, so 12,345 ms becomes 12.
					values.put("creationDate", System.currentTimeMillis());
					action = "create";
				}
				values.put("lastUpdatedBySubUser", session.email);
				values.put("lastUpdatedBy", session.entity);

				long time = System.currentTimeMillis();
				time /= 1000;
				values.put("lastUpdateDate", time);

				final ContentResolver resolver = getContentResolver();

				if (editing) {
					Uri uri = Uri.withAppendedPath(NoteProvider.contentUri, note.getUuid());
					resolver.update(uri, values, null, null);
				} else {
					resolver.insert(
							Uri.withAppendedPath(NoteProvider.contentUri, null),
							values);
				}

				//queue the note for upload.
				NoteUploadFactory factory = new NoteUploadFactory(getApplicationContext());
				// The upload is built from the same values written to the provider, so both carry
				// identical fields; the action is "create" or "edit".
				UploadVO upload = factory.buildUpload(values, workOrderNumber, workOrderId, action);
				resolver.insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(upload));
				UploadScheduler scheduler = UploadScheduler.getInstance(getApplicationContext());
				scheduler.schedule();

				//return with changes
				if (editing) {
					Intent result = new Intent();
					result.putExtra("type", type);
					result.putExtra("cc", CC);
					result.putExtra("visibleTo", visibleToRank);
					result.putExtra("body", message);
					result.putExtra("lastUpdatedDate", time);
					result.putExtra("lastUpdatedBy", session.email);
					setResult(1, result);
				}

				finish();
			}
		});

		ImageView deleteButton = findViewById(ViewIds.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In create mode there is nothing stored to delete, so the button just closes the
				// screen.
				if (editing) {
					_showDialog(1);
				} else {
					finish();
				}
			}
		});

		messageInput = findViewById(ViewIds.noteMessage);

		ccInput = findViewById(ViewIds.noteCc);

		workOrderNumber = getIntent().getStringExtra("workOrderNumber");

		//Verify that this workorder exists.
		workOrderId = getIntent().getStringExtra("workOrderId");
		// finish() only schedules the close, so the rest of onCreate still runs after this check.
		if (workOrderId == null) {
			finish();
		}
		workOrderAddress = getIntent().getStringExtra("workOrderAddress");

		// The cache is obtained for this work order id, address and session entity, and it
		// supplies the note being edited.
		NoteCache cache = NoteCache.getInstance(this, workOrderId, workOrderAddress, session.entity);
		notes = cache.getNotes();

		if (editing) {
			// If no note matches, the screen closes.
			note = cache.findNoteByRef(noteId);
			if (note == null) {
				finish();
				return;
			}

			ccInput.setText(note.getCc());
			messageInput.setText(note.getBody());
			typeSpinner.setSelection((note.getType() == 0 ) ? 0 : 1);
			int rankIndex = rankToSpinnerIndex(note.getVisibleToRank());
			visibilitySpinner.setSelection(rankIndex);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The dialog helper restores its entries before the framework restores view state.
		dialogStateManager.restoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The dialog state is stored in the same bundle that onCreate and onRestoreInstanceState
		// later pass back to DialogHelper.
		dialogStateManager.saveState(outState);
		super.onSaveInstanceState(outState);
	}
}
