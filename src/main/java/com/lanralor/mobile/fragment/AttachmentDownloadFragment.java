/*
 * Downloads the attachment files of notes that lack them and reports the progress to the hosting
 * activity. onCreate asks NoteCache for the ids of notes missing their files, stores how many
 * there are and starts a DownloadTask. The task fetches each attachment over HTTP with Basic
 * authentication into a "notes" folder under the app's external Downloads directory. It reports
 * start, progress and the final message through the DownloadCallback that onAttach takes from the
 * context. The fragment retains its instance, and every task callback is skipped while no activity
 * is attached.
 */
package com.lanralor.mobile.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.lanralor.customer.model.Note;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.NoteCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class AttachmentDownloadFragment extends
		androidx.fragment.app.Fragment {

	/**
	 * Set in onAttach from the host context and cleared in onDetach, so it is null whenever no
	 * activity is attached.
	 */
	private DownloadCallback callback;
	private NoteCache repository;
	private String downloadUrl;
	/**
	 * Number of note ids handed to the task; doInBackground loops this many times and uses it as
	 * the total in its result message.
	 */
	private int attachmentCount;

	public interface DownloadCallback {
		void onDownloadFinished(String result);

		void onDownloadStarted(int downloadCount);

		void onDownloadProgress(String... progress);

		void onDownloadCancelled();
	}

	public static AttachmentDownloadFragment newInstance(String workOrderId,
			String workOrderAddr, String entity, String downloadUrl) {
		Bundle args = new Bundle();
		args.putSerializable("workOrderId", workOrderId);
		args.putSerializable("workOrderAddr", workOrderAddr);
		args.putSerializable("entity", entity);
		args.putSerializable("downloadUrl", downloadUrl);
		AttachmentDownloadFragment fragment = new AttachmentDownloadFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement DownloadCallback, or this cast throws ClassCastException.
		callback = (DownloadCallback) context;
	}

	/**
	 * Starts background thread to download attachment(s).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment and its fields across configuration changes while the task runs;
		// onAttach then points callback at the new activity.
		setRetainInstance(true);
		Bundle bundle = getArguments();
		if (bundle != null){
			String workOrderId = bundle.getString("workOrderId");
			String workOrderAddr = bundle.getString("workOrderAddr");
			String entity = bundle.getString("entity");
			downloadUrl = bundle.getString("downloadUrl");
			repository = NoteCache.getInstance(getActivity(),
					workOrderId, workOrderAddr, entity);
		}
		// Needs the arguments from newInstance, because repository is only assigned when a bundle
		// is present.
		ArrayList<String> noteIds = repository.findNotesMissingFiles(getContext());
		String[] noteIdsArr = noteIds.toArray(new String[0]);
		attachmentCount = noteIdsArr.length;
		// execute runs onPreExecute on this thread before doInBackground, so the host hears the
		// total first.
		new DownloadTask(this).execute(noteIdsArr);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the task's callbacks from reaching an activity that is no longer attached.
		callback = null;
	}

	/**
	 * Asynchronous access to note attachments
	 */
	private static class DownloadTask extends
			AsyncTask<String, String, String> {
		/**
		 * Weak, so a running task does not keep the fragment alive.
		 */
		private WeakReference<AttachmentDownloadFragment> fragmentRef;
		private String fileName;
		/**
		 * Incremented once per file written; read only in the success message.
		 */
		private int downloadCount;
		private String directory;

		DownloadTask(AttachmentDownloadFragment fragment) {
			fragmentRef = new WeakReference<AttachmentDownloadFragment>(
					fragment);
		}

		@Override
		protected String doInBackground(String[] noteIds) {
			AttachmentDownloadFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.isRemoving()) {
				// Empty result when the fragment is gone or being removed; onPostExecute then also
				// skips the callback.
				return "";
			} else {
				try {
					int count;
					// Removes every occurrence of "/srv/" before each note's attachment path is
					// appended directly to the result.
					String strDownloadUrl = fragment.downloadUrl.replace(
							"/srv/", "");
					for (int i = 0; i < fragment.attachmentCount; i++) {
						// Ids arrive as strings; a non-numeric id throws, which the catch below
						// turns into the failure message.
						Note note = fragment.repository.findNoteById(Long.valueOf(noteIds[i]));
						String attachmentFileUrl = strDownloadUrl + note.getAttachment();
						URL url = new URL(attachmentFileUrl);
						HttpURLConnection urlConnection = (HttpURLConnection) url
								.openConnection();
						// Credentials are read again for each attachment; NO_WRAP keeps the
						// encoded value on one header line.
						final UserInfo userInfo = com.lanralor.customer.model.UserInfo
								.getInstance(fragment.getContext());
						String auth_str = userInfo.email + ":"
								+ userInfo.password;
						urlConnection.setRequestProperty("Authorization",
								"Basic "
										+ new String(Base64.encode(
												auth_str.getBytes(), Base64.NO_WRAP)));
						urlConnection.setRequestMethod("GET");
						urlConnection.connect();
						
						// download the file
						InputStream input =  urlConnection.getInputStream();
						input = new BufferedInputStream(input, 8192);
						// The note id plus the note's extension, e.g. note 42 with "pdf" gives
						// "42.pdf", the name NoteCache looks for.
						fileName = note.getNoteId() + "." + note.getAttachmentExt();
						Context context = fragment.getContext();
						// The fragment may detach during the loop; files already written stay on
						// disk and the failure message is returned.
						if (null == context) {
							return "Unable to download one or more attachments";
						}
						directory = context
								.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
								+ java.io.File.separator + "notes" + java.io.File.separator;

						File noteDir = new File(directory);
						if (!noteDir.exists()) {
							// The result of mkdirs is unchecked; if the folder cannot be made,
							// FileOutputStream throws and the catch handles it.
							noteDir.mkdirs();
						}
						
						File outFile = new File(noteDir, fileName);
						// The trailing separator means a name that resolves into a sibling folder
						// such as "notesX", or above the folder through "..", fails this check and
						// aborts with an IOException.
						String noteDirPath = noteDir.getCanonicalPath() + File.separator;
						if (!outFile.getCanonicalPath().startsWith(noteDirPath)) {
							input.close();
							throw new IOException("Invalid attachment file name: " + fileName);
						}

						OutputStream output = new FileOutputStream(outFile);
						byte data[] = new byte[1024];
						// Copies in 1024-byte chunks until read returns -1 at end of stream.
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}
						// Progress is the 1-based count as text, for example "3" after the third
						// file.
						publishProgress("" + (i + 1));
						output.flush();
						output.close();
						input.close();
						note.setAttachmentValid(1);
						downloadCount++;
					}
				} catch (Exception e) {
					// Any exception ends the whole loop, so later notes are not attempted and the
					// partial count is not reported.
					Log.e("Error: ", String.valueOf(e.getMessage()), e);
					return "Unable to download one or more attachments";
				}

				// Reached only when no exception occurred, so downloadCount always equals
				// attachmentCount here, for example "4 out of 4 attachments downloaded.".
				return downloadCount + " out of " + fragment.attachmentCount
						+ " attachments downloaded.";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			AttachmentDownloadFragment fragment = fragmentRef.get();
			// Every task callback uses this same guard: fragment still referenced, not being
			// removed, and attached.
			if (fragment != null && !fragment.isRemoving()
					&& fragment.callback != null) {
				fragment.callback.onDownloadFinished(result);
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			AttachmentDownloadFragment fragment = fragmentRef.get();
			if (fragment != null && !fragment.isRemoving()
					&& fragment.callback != null) {
				fragment.callback.onDownloadProgress(progress);
			}
		}

		@Override
		protected void onCancelled() {
			AttachmentDownloadFragment fragment = fragmentRef.get();
			if (fragment != null && !fragment.isRemoving()
					&& fragment.callback != null) {
				fragment.callback.onDownloadCancelled();
			}
		}

		@Override
		protected void onPreExecute() {
			AttachmentDownloadFragment fragment = fragmentRef.get();
			if (fragment != null && !fragment.isRemoving()
					&& fragment.callback != null) {
				// Runs on the main thread before doInBackground and reports the total number of
				// attachments to fetch.
				fragment.callback.onDownloadStarted(fragment.attachmentCount);
			}
		}
	}
}
