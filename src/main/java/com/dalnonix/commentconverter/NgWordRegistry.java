/*
 * Holds a single, process-wide ordered list of NG words, capped at R.integer.pref_max_ng. The list
 * is persisted as JSON in the default SharedPreferences under ng_word_list. Stored and exported
 * data share one shape: an object whose "registory" key holds a string array, so an exported file
 * can be imported again. addData, removeData, insertData, setData and clearData change memory
 * only, and callers must call save() to persist. importFile saves by itself on success.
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

public class NgWordRegistry {

	private static final String PREFERENCE_KEY = "ng_word_list";
	private Context mContext;
	/**
	 * getList returns this same list and setList replaces it by reference, so changes a caller
	 * makes through either one are changes to the registry.
	 */
	private ArrayList<String> mImputs = new ArrayList<String>();
	private static volatile NgWordRegistry instance = null;

	private NgWordRegistry(Context c){
		mContext = c;
	}


	/**
	 * Refuses by returning false once the cap is reached. It does not check for duplicates;
	 * checkDuplicateData is separate.
	 */
	public boolean addData(String data){
		if(mImputs.size() >= mContext.getResources().getInteger(R.integer.pref_max_ng)){
			//最大数超え
			return false;
		}

		mImputs.add(data);
		return true;
	}

	/**
	 * An out-of-range index is printed and ignored, leaving the list unchanged.
	 */
	public void removeData(int idx){
		try{
			mImputs.remove(idx);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void insertData(String data,int idx){
		try{
			mImputs.add(idx,data);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setData(String data,int idx){
		try{
			mImputs.set(idx,data);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean checkDuplicateData(String data) {
		if(mImputs == null){
			return false;
		}
		return mImputs.contains(data);
	}

	public void clearData(){
		mImputs.clear();
	}

	public int getSize(){
		return mImputs.size();
	}

	public void setList(ArrayList<String> data){
		mImputs = data;
	}

	public ArrayList<String> getList(){
		return mImputs;
	}

	/**
	 * Double-checked locking on a volatile field. The context from the first call is kept for all
	 * later calls.
	 */
	public static NgWordRegistry getInstance(Context context){
		if (  instance == null ) {
			synchronized (NgWordRegistry.class ) {
				if (  instance == null ) {
					// Published only once loaded, so no caller sees a half-filled list.
					NgWordRegistry registry = new NgWordRegistry ( context);
					registry.load();
					instance = registry;
				}
			}
		}
		return instance ;
	}

	private void load(){
		SharedPreferences sharedPerefarence = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The "no_file" default is not JSON, so the parse throws and the list stays empty.
		String json = sharedPerefarence.getString(PREFERENCE_KEY, "no_file");
		try{
			JSONObject jsObj = new JSONObject(json);
			JSONArray jsArray = jsObj.getJSONArray("registory");
			int len = jsArray.length();
			mImputs.clear();
			for(int i = 0;i < len; i++){
				mImputs.add(jsArray.getString(i));
			}
		}catch (JSONException e) {
			// 未保存または不正なデータは無視する
		}
	}

	public void save(){
		//jsonに変換して保存する
		JSONArray jsArray = new JSONArray(mImputs);
		HashMap<String,JSONArray> map = new HashMap<String, JSONArray>();
		map.put("registory", jsArray);
		JSONObject jsObj = new JSONObject(map);

		SharedPreferences sharedprefarence = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedprefarence.edit();
		// commit() writes synchronously before returning.
		editor.putString(PREFERENCE_KEY,jsObj.toString()).commit();
	}

	public boolean exportFile(String filePath) {
		try{
			//jsonに変換してtxt保存する
			JSONArray jsArray = new JSONArray(mImputs);
			HashMap<String,JSONArray> map = new HashMap<String, JSONArray>();
			map.put("registory", jsArray);
			JSONObject jsObj = new JSONObject(map);

			String fileData = jsObj.toString();
			FileUtil.writeFile(filePath, fileData);
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Merges the file into the list instead of replacing it. Entries already present are skipped
	 * and merging stops at the cap. With a cap of 3, a list [a] and a file [a, b, c, d], the
	 * result is [a, b, c]. A read or parse error returns false.
	 */
	public boolean importFile(String filePath) {
		try{

			String fileData = FileUtil.readFile(filePath);
			JSONObject jsObj = new JSONObject(fileData);
			JSONArray jsArray = jsObj.getJSONArray("registory");
			int len = jsArray.length();
			for(int i = 0;i < len; i++){
				if(!mImputs.contains(jsArray.getString(i))){
					if(getSize() >= mContext.getResources().getInteger(R.integer.pref_max_ng)){
						break;
					}
					mImputs.add(jsArray.getString(i));
				}
			}
			save();

		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
