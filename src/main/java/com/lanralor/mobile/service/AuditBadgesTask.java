/*
 * Removes stored photo files that no database row references, on a background thread. It reads the
 * non-null photo names from the badge table and deletes files in the private badges directory
 * whose names are not among them. It then adds the checkin photo names to the same set and prunes
 * the checkins directory, so a checkin file named like a badge photo is also kept. Counts of rows
 * and deletions are logged at the end.
 */
package com.lanralor.mobile.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.lanralor.customer.model.IdBadgeProvider;
import com.lanralor.mobile.util.DbLogger;

import java.io.File;
import java.util.HashSet;

public class AuditBadgesTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	public AuditBadgesTask(Context context) {
		this.context = context;
	}

	/**
	 * Deletes each file whose name is not in the set and returns how many deletions succeeded; a
	 * file whose delete call returns false is left in place and not counted.
	 */
	private int deleteUnlisted(File[] fileList, HashSet<String> filesToKeep) {
		int deleted = 0;
		for (File checkinFile : fileList) {
			if (!filesToKeep.contains(checkinFile.getName())
					&& checkinFile.delete()) {
				
				filesToKeep.remove(checkinFile.getName());
				deleted++;
			}
		}
		return deleted;
	}

	@Override
	protected Void doInBackground(Void... params) {
		DbLogger.logInfo("AuditBadgesTask","AuditBadgesTask starting.");
		File badgeDir = context.getDir("badges", Context.MODE_PRIVATE);
		File checkinDir = context.getDir("checkins", Context.MODE_PRIVATE);

		File[] badges = badgeDir.listFiles();
		File[] checkins = checkinDir.listFiles();

		Cursor result1 = context.getContentResolver().query(
				IdBadgeProvider.badgeUri, new String[] { "photo" },
				"photo IS NOT NULL", null, "photo");
		int badgePhotosInDb = 0;
		
		HashSet<String> photos = new HashSet<String>();
		while (result1.moveToNext() && !result1.isAfterLast()) {
			photos.add(result1.getString(0));
			badgePhotosInDb++;
		}
		result1.close();
		
		int numBadgesDeleted = deleteUnlisted(badges, photos);
		// Photo rows minus badge files deleted; for example, 5 rows and 2 deletions give 3.
		// Checkin rows are added and checkin deletions subtracted below before the check that logs
		// any positive remainder.
		int numBadgeFiles= badgePhotosInDb-numBadgesDeleted;
		int deleted = 0;
		deleted+=numBadgesDeleted;
		
		Cursor result2 = context.getContentResolver().query(
				IdBadgeProvider.checkinUri, new String[] { "photo" },
				"photo IS NOT NULL", null, "photo");
		while (result2.moveToNext() && !result2.isAfterLast()) {
			photos.add(result2.getString(0));
			numBadgeFiles++;
		}
		result2.close();
		
		int numCheckinsDeleted = deleteUnlisted(checkins, photos);
		numBadgeFiles-=numCheckinsDeleted;
		deleted += numCheckinsDeleted;
		
		if (numBadgeFiles >0){
			DbLogger.logDebug("AuditBadgesTask", "AuditBadgesTask: unbalanced delete: " + numBadgeFiles+" remaining");
		}
		DbLogger.logInfo("AuditBadgesTask", "AuditBadgesTask: Complete; deleted " + deleted +" files");
		return null;
	}
}
