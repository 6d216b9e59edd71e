/*
 * Supports a data update for one city: it builds a revision map with one new entry for each
 * RevisionType, runs a single modal progress dialog tied to the stored context and activity, and
 * builds download URLs from a base URL, a type segment and a revision number. The progress helpers
 * share the progressDialog field, so showing, updating and hiding it should go through them to
 * keep that reference matched to what is on screen.
 */
package ru.galleza.application.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.Revision;
import ru.galleza.application.model.RevisionType;
import ru.galleza.application.utils.Common;

public class DBUpdate {

	private AsyncTask dbUpdateTask;
	private AsyncTask dbCreateTask;
		
	private ProgressDialog progressDialog;
	private boolean activityDestroyed;
	private boolean dbAlreadyRestored;
	private boolean cancelUpdate;
	private MainActivity activity;
	
	private Context context;
	private String noConnectionMessage;
	private String downloadUrl;
	private String country;
	private int cityId;

	/**
	 * Creates one Revision for each RevisionType value and keys it by the revision's name field;
	 * if two revisions had equal names, the later one would replace the earlier in the map.
	 */
	private Map<String, Revision> buildRevisionState() {
		Map<String, Revision> m = new HashMap<String, Revision>();
		RevisionType[] values = RevisionType.values();
		for (RevisionType value : values) {
			Revision rev = buldEmptyRevistion(value);
			m.put(rev.name, rev);
		}
		return m;
	}

	/**
	 * Each call draws a new random UUID as the id and stamps the revision with cityId as it is at
	 * call time, so cityId must be set before the revision map is built.
	 */
	private Revision buldEmptyRevistion(RevisionType type) {
		String guid = UUID.randomUUID().toString();
		Revision rev =  new Revision(guid, type,  cityId);
		return rev;
	}

	/**
	 * With show true, a new non-cancelable dialog is built only when none is showing, so repeated
	 * calls never stack dialogs. Any failure while showing, for example from a context that can no
	 * longer host a window, is printed and swallowed.
	 */
	private void showProgressDialog(boolean show) {
		if (show) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				try {
					progressDialog = new ProgressDialog(context);
					progressDialog.setTitle(Common.getColoredHtmlString(R.string.dbupdate_data_update_progress_title, activity));
					progressDialog.setMessage(Common.getColoredHtmlString(R.string.dbupdate_data_update_progress_message, activity));
					progressDialog.setCancelable(false);
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();    
				}
			}
		} else {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The reference is cleared even when the dialog was not showing, so the next show
				// always builds a new dialog.
				progressDialog = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		}
	}


    /**
     * Only the first argument is used, and nothing happens unless a dialog is currently showing.
     */
    private void showProgressStatus(String... args) {
        if (args == null || args.length <= 0)
            return;

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(Common.getColoredHtmlString(args[0], activity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Example: type OFFICE with rev 5 gives downloadUrl + "office?rev=5", and PRICE with cityId 12
	 * gives downloadUrl + "price/12?rev=5". The parts are joined as they are, so downloadUrl must
	 * already end with any separator it needs. A type with no case here returns null.
	 */
	private String getDownloadUrlByType(RevisionType type, int rev) {
		switch (type) {
		case CITY:
			return downloadUrl + "city" + "?rev=" + rev;
		case OFFICE:
			return downloadUrl + "office" + "?rev=" + rev;
		case TESTGROUP:
			return downloadUrl + "testgroup" + "?rev=" + rev;
		case OFFICESERVICE:
			return downloadUrl + "officeservice" + "?rev=" + rev;
		case TEST:
			return downloadUrl + "test" + "?rev=" + rev;
		case PRICE:
			return downloadUrl + "price/" + cityId + "?rev=" + rev;
		default:
			return null;
		}
	}
	
}
