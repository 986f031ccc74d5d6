/*
 * Keeps one process-wide list of strings, loaded from default SharedPreferences when getInstance
 * first runs. save writes it back as JSON of the form {"registory": [...]} under "ng_id_list".
 * Callers edit the list through the add, insert, set and remove methods and must call save to
 * persist the changes; exportFile and importFile write and merge the same JSON shape with a file.
 * The size limit comes from the pref_max_ng integer resource and is enforced only by addData and
 * importFile. The auto-add flag lives only in memory, since neither load nor save touches it.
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

public class NgIdRegistry {
	
	private static final String PREFERENCE_KEY = "ng_id_list";
	
	/**
	 * Set from the first getInstance call; contexts passed on later calls are ignored.
	 */
	private Context mContext;
	
	private static volatile NgIdRegistry instance = null;
	
	/**
	 * データリスト
	 */
	private ArrayList<String> mImputs;
	
	/**
	 * 自動追加機能
	 */
	private boolean mAutoAdd;

	private NgIdRegistry(Context context) {
		this.mImputs = new ArrayList<String>();
		this.mAutoAdd = false;
		this.mContext = context;
	}
	
	/**
	 * Returns false and adds nothing once the list holds pref_max_ng entries; duplicates are not
	 * checked here.
	 */
	public boolean addData(String str) {
		if(mImputs.size() >= mContext.getResources().getInteger(R.integer.pref_max_ng)) {
			return false;
		}else {
			this.mImputs.add(str);
			return true;
		}
	}

	/**
	 * An out-of-range index throws inside the try, and the exception is only printed, leaving the
	 * list unchanged.
	 */
	public void removeData(int index) {
		try {
			this.mImputs.remove(index);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the first equal string, if there is one; the int overload above removes by position
	 * instead.
	 */
	public void removeData(String id) {
		try {
			this.mImputs.remove(id);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void insertData(String str, int index) {
		try {
			this.mImputs.add(index, str);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setData(String str, int index) {
		try {
			this.mImputs.set(index, str);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The match is exact and case-sensitive; the null check covers setList having been given null.
	 */
	public boolean checkDuplicateData(String str) {
		
		if(mImputs == null) {
			return false;
		}

		return mImputs.contains(str);
	}
	
	public void clearData() {
		this.mImputs.clear();
	}
	
	public int getSize() {
		return this.mImputs.size();
	}

	public void setList(ArrayList<String> str) {
		this.mImputs = str;
	}

	/**
	 * Returns the live list, so a caller's changes alter the registry directly and are stored by
	 * the next save.
	 */
	public ArrayList<String> getList() {
		return this.mImputs;
	}
	
	public void setAutoAdd(boolean flg) {
		this.mAutoAdd = flg;
	}

	public boolean getAutoAdd() {
		return this.mAutoAdd;
	}

	public static NgIdRegistry getInstance(Context context) {
		if (instance == null) {
			synchronized (NgIdRegistry.class) {
				if (instance == null) {
					// Published only once loaded, so no caller sees a half-filled list.
					NgIdRegistry registry = new NgIdRegistry(context);
					registry.load();
					instance = registry;
				}
			}
		}
		return instance;
	}

    private void load() {
        
    	//JSONオブジェクト生成
        String str = null;
        
        SharedPreferences sharedprefarence = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The "no_file" default is not valid JSON, so with nothing stored the parse throws and the
        // list stays empty.
        str = sharedprefarence.getString(PREFERENCE_KEY, "no_file");
        
        try {
			JSONObject root = new JSONObject(str);
			
			JSONArray imputs = root.getJSONArray("registory");

			int imputsLen = imputs.length();
			
			// The list is cleared only after the array is found, so an unreadable stored string
			// keeps the current contents.
			mImputs.clear();
			for(int i = 0; i < imputsLen; i++) {
				mImputs.add(imputs.getString(i));
			}
			
		} catch (JSONException e) {
			// 未保存または不正なデータの場合は読み込まない
		}
    }
    
    public void save() {
    	
    	JSONArray jsArray = new JSONArray(mImputs);
    	
    	HashMap<String, JSONArray> map = new HashMap<String, JSONArray>();
    	map.put("registory", jsArray);
    	JSONObject json = new JSONObject(map);
    	
    	//保存する
    	SharedPreferences sharedprefarence = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor editor = sharedprefarence.edit();
    	// commit writes synchronously on the calling thread.
    	editor.putString(PREFERENCE_KEY, json.toString()).commit();
    }
    
    public boolean exportFile(String filePath) {
    	
    	try {
        	JSONArray jsArray = new JSONArray(mImputs);
        	
        	HashMap<String, JSONArray> map = new HashMap<String, JSONArray>();
        	map.put("registory", jsArray);
        	JSONObject json = new JSONObject(map);
    		
    		FileUtil.writeFile(filePath, json.toString());
    		return true;
    		
    	}catch(Exception ex) {
    		ex.printStackTrace();
    		return false;
    	}
    }

    /**
     * Merges file entries into the current list rather than replacing it: [a, b] plus a file
     * holding [b, c] gives [a, b, c]. Copying stops once pref_max_ng is reached, then the list is
     * saved. Returns true even when nothing was added, and false on any read or parse error.
     */
    public boolean importFile(String filePath) {
        String str = null;
        try {
        	
        	str = FileUtil.readFile(filePath);
			JSONObject root = new JSONObject(str);
			
			JSONArray imputs = root.getJSONArray("registory");
			
			int imputsLen = imputs.length();
			
			for(int i = 0; i < imputsLen; i++) {
				if(this.getSize() >= mContext.getResources().getInteger(R.integer.pref_max_ng)) {
					break;
				}
				
				if(mImputs.contains(imputs.getString(i))) continue;
				
				mImputs.add(imputs.getString(i));
			}
			
			save();
			
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
}
