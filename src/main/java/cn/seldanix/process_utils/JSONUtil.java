package cn.seldanix.process_utils;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
	private static String TAG = "JSONUtil";

	//
	// unpackJson fills the object from a JSONObject, packJson returns it as a JSONObject
	//
	public static interface JSONClassBase
	{
		public abstract void unpackJson(JSONObject jsonObj);
		
		public abstract JSONObject packJson();
	}
	
	/**
	 * clazz needs a public no-arg constructor and must implement JSONClassBase. The result is null
	 * for null or empty input or on any failure, such as a non-object element, and an empty list
	 * for "[]".
	 */
	public static final <T> List<T> parseArray(String json, Class<T> clazz)
	{
		List<T> pageList = null;
		
		if(json!=null && json.length()>0){
			
			Object obj = null;
			JSONArray jsonArray = null;
			
			try {
				pageList = new ArrayList<T>();

				Constructor<T> constructor = clazz.getConstructor();
				
				jsonArray = new JSONArray(json);
				
				for( int i=0; i<jsonArray.length(); i++ ) {
					obj = constructor.newInstance();
					((JSONClassBase)obj).unpackJson(((JSONObject)jsonArray.get(i)));
					pageList.add((T)obj);
				}
				
			} catch (Exception e) {
				pageList = null;
				
				Log.e(TAG, "parseArray error");
			}
		}
		
		return pageList;
	}
	
	/**
	 * Every element must implement JSONClassBase or the cast throws. An empty list gives "[]".
	 */
	public static final <T> String compileArray(List<T> list)
	{
		// called packJson for each item to get jsonObjList
		JSONArray jsonArray = new JSONArray();
		
		for ( int i=0; i<list.size(); i++ ) {
			new ArrayList<JSONObject>();
  		
            JSONObject obj2 = ((JSONClassBase)list.get(i)).packJson();
            
            jsonArray.put(obj2);
		}
		
		return jsonArray.toString();
	}
	
	/**
	 * Escapes the text for placing inside a single-quoted string literal, and null gives "{}". For
	 * example, a\b'c becomes a\\b\'c. Backslashes are doubled before quotes are escaped, so the
	 * added backslashes are not doubled again.
	 */
	public static String encodeEvalFuncParams(String params)
	{
	    String ext_tag_params = "";
	    
	    if (params == null) {
	        ext_tag_params = "{}";
	    }
	    else {
	        
	        ext_tag_params = params;
	        
	        //STEP 0a: if string has '\', change it to '\\'
	        if (ext_tag_params.indexOf("\\") >= 0) {
	        	// The pattern matches one backslash, and the replacement below writes two.
	        	ext_tag_params = ext_tag_params.replaceAll("\\\\", "@56#");
	        	ext_tag_params = ext_tag_params.replaceAll("@56#", "\\\\\\\\"); //NOTE: convert '\' to '\\\\' 4 times!!
	        }
	        
	        //STEP 0b: if string has ''', change it to '\''
	        if (ext_tag_params.indexOf("'") >= 0) {
	        	ext_tag_params = ext_tag_params.replaceAll("'", "\\\\'"); //NOTE: convert ''' to '\\'' 2 times!!
	        }
	    }
	    
	    return (ext_tag_params);
	}

}
