/*
 * Each group lives in its own file, whose name is built from the group name. loadProfiles reads
 * the whole file into memory and parses it as one JSON object. If the file is missing, unreadable
 * or not valid JSON, it returns a new object holding only an empty "items" array. saveProfiles
 * replaces the file's contents with the object's JSON text.
 */
package com.telnonex.dashboard.lib.helper;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps named profile groups, one JSON file per group in the app's files folder. A group is
 * {"items":[{"name","id",...settings}],"last":id}.
 */
public class ProfilesHelper {
	private static final String TAG = "ProfilesHelper";

	private Context mContext;

	public interface ProfileHelperOperation {
		void onProfileSave(JSONObject profile);
		void onProfileLoad(JSONObject profile);
	}

	public ProfilesHelper(Context context) {
		mContext = context;
	}

	private File getProfileFile(String group) {
		// For example, group "camera" maps to "profiles_camera.json" in getFilesDir().
		return new File(mContext.getFilesDir(), "profiles_" + group + ".json");
	}

	/** The stored group, or an empty one with no items. */
	public JSONObject loadProfiles(String group) {
		File file = getProfileFile(group);
		if (file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				// read returns -1 at the end of the file, which ends the loop. All bytes are
				// collected before decoding, so a UTF-8 character split across two 4096-byte reads
				// is still decoded whole.
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				in.close();
				return new JSONObject(out.toString("UTF-8"));
			} catch (IOException | JSONException e) {
				Log.w(TAG, "Cannot read profiles " + group + ": " + e.getMessage());
			}
		}
		// This is reached both when the file is missing and when reading or parsing failed.
		JSONObject profiles = new JSONObject();
		try {
			profiles.put("items", new JSONArray());
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		}
		return profiles;
	}

	public void saveProfiles(String group, JSONObject profiles) {
		try {
			FileOutputStream out = new FileOutputStream(getProfileFile(group));
			// The whole file is overwritten with compact JSON; a failed write is only logged.
			out.write(profiles.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.w(TAG, "Cannot save profiles " + group + ": " + e.getMessage());
		}
	}
}
