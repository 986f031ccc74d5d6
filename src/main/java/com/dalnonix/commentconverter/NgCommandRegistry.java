/*
 * Keeps one process-wide list of NG command strings, loaded from default SharedPreferences on
 * first access. Edits change only the in-memory list; save writes it back as a JSON object whose
 * registory key holds an array of strings, the same shape that exportFile writes and importFile
 * reads. Additions through addData and importFile stop at the pref_max_ng resource limit.
 */
package com.dalnonix.commentconverter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnonix.commentconverter.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NgCommandRegistry {
	/**
	 * Shared by every caller of getInstance; setList replaces it with the caller's list object.
	 */
	private ArrayList<String> mImputs;
	private Context mContext;

	//singleton
	private static volatile NgCommandRegistry instance = null;
	private static final String PREFERENCE_KEY = "ng_command_list";
	private NgCommandRegistry(Context context) {
		mImputs = new ArrayList<String>();
		mContext = context;
	}

	public boolean addData(String data) {
		// Refuses to add once the count reaches pref_max_ng; duplicates are not checked here, so
		// callers use checkDuplicateData first.
		if(mImputs.size() >= mContext.getResources().getInteger(R.integer.pref_max_ng)) {
			return false;
		}

		mImputs.add(data);
		return true;
	}
	/**
	 * removeData, insertData and setData print and ignore errors such as an out-of-range index,
	 * leaving the list unchanged.
	 */
	public void removeData(int location) {
		try {
		mImputs.remove(location);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public void insertData(String data, int location) {
		try {
		mImputs.add(location, data);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public void setData(String data, int location) {
		try {
		mImputs.set(location, data);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public boolean checkDuplicateData(String data) {

		return mImputs == null ? false : mImputs.contains(data);
	}

	public void clearData() {
		mImputs.clear();
	}
	public int getSize() {
		return mImputs.size();
	}
	public void setList(ArrayList<String> list) {
		mImputs = list;
	}
	public ArrayList<String> getList() {
		return mImputs;
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static NgCommandRegistry getInstance(Context context) {
		if (instance == null) {
	        synchronized (NgCommandRegistry.class) {
	            if (instance == null) {
	                // Published only once loaded, so no caller sees a half-filled list.
	                NgCommandRegistry registry = new NgCommandRegistry(context);
	                registry.load();
	                instance = registry;
	            }
	        }
	    }
	    return instance;
	}

	private void load() {
		SharedPreferences sharedprefarence = PreferenceManager
                .getDefaultSharedPreferences(mContext);
		// The fallback is not valid JSON, so with no saved entry the constructor throws, the catch
		// returns, and the list stays empty.
		String jsonString = sharedprefarence.getString(PREFERENCE_KEY, "no_file");

		String registory = "registory";
		try {
			JSONObject root = new JSONObject(jsonString);
			JSONArray jsonArray = root.getJSONArray(registory);

			int length = jsonArray.length();
			// Cleared only after the array is found, so a malformed saved value leaves the list
			// untouched.
			mImputs.clear();

			for(int i = 0; i < length; i++ ) {
				mImputs.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			return;
		}
	}

	public void save() {
		JSONArray jsArray = new JSONArray(mImputs);

	    HashMap<String, JSONArray> mapParents = new HashMap<String, JSONArray>();

	    String registry = "registory";
	    mapParents.put(registry, jsArray);

	    JSONObject json = new JSONObject(mapParents);
		SharedPreferences sharedprefarence = PreferenceManager
                .getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor;
		editor = sharedprefarence.edit();
		// commit writes synchronously on the calling thread.
		editor.putString(PREFERENCE_KEY, json.toString()).commit();
	}

	public boolean exportFile(String path) {
		try {
			JSONArray jsArray = new JSONArray(mImputs);
			HashMap<String, JSONArray> mapParents = new HashMap<String, JSONArray>();

			String registry = "registory";
			mapParents.put(registry, jsArray);

			JSONObject json = new JSONObject(mapParents);

			FileUtil.writeFile(path, json.toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure, including a write error, is printed and reported as false.
		return false;
	}

	/** 既存データは消さない */
	public boolean importFile(String filePath) {

		try {
			String data = FileUtil.readFile(filePath);

			JSONObject root = new JSONObject(data);

			JSONArray jsonArray = root.getJSONArray("registory");
			int length = jsonArray.length();

			for(int i = 0; i < length; i++ ) {
				// Checks against the growing list, so repeats inside the file are also added only
				// once.
				if(!mImputs.contains(jsonArray.getString(i))) {
					// 上限に達していたら追加しない
					if(getSize() >= mContext.getResources().getInteger(R.integer.pref_max_ng))
						break;
					mImputs.add(jsonArray.getString(i));
				}
			}

			// Saves only after the whole file is merged; an error partway through returns false
			// with the earlier additions kept in memory but not saved.
			save();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}


		return true;
	}
}
