/*
 * Turns the stored JSON into an AntiTheft by matching each key in AntiTheft.properties to a
 * lowercase setter found through reflection. It also provides a plain-text reader and writer for
 * the partition path and the ABI check that decides the file format. The class holds the result
 * and request codes shared with the service and the setup screens.
 */
package com.teltario.setupwizard.antitheft;

import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiTheftUtils {
	public static final String TAG = "AntiTheftUtils";
	
	public static final int REQUEST_CODE=102;
	public static final int RESULT_CODE_OK= -1;
	public static final int RESULT_CODE_CANCELD= 0;
	public static final int RESULT_CODE_FINISH= 1;
	public static final int REQUEST_CODE_LOCK_SCREEN= 4099;
	public static final int REQUEST_CODE_LOCK_SCREEN_CONFIRM= 4100;	
	public static final int MESSAGE_READ_PST = 4097;	
	
	/**
	 * Keyed by lowercase setter name. It is static, so every parse shares it, and parseJson
	 * rebuilds it before any lookup.
	 */
	private static final Map<String,Method> methodMap=new HashMap<String,Method>();
	/**
	 * parse json string
	 * @param json
	 * @return anti theft instance
	 */
	public static AntiTheft parseJson(String json){
		AntiTheft at=new AntiTheft();
		//for json parse
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Must run before setProperty, since the map starts empty and is cleared on each call.
			getSetMethod(at);
			for(String property:AntiTheft.properties){
				if(jsonObject.has(property)){
					// Example: the key "isPhoneProtected" becomes "setisPhoneProtected", which is
					// looked up as "setisphoneprotected". The Boolean value is unboxed into the
					// setter's boolean parameter.
					AntiTheftUtils.setProperty("set"+property, jsonObject.get(property), at);
				}
			}
		} catch (JSONException err) {
			Log.d(TAG, "parseJson err: ", err);
		}catch(Exception e){
			Log.d(TAG, "parseJson err: ", e);
		}
		// Never null. On malformed JSON the fields keep the defaults from the AntiTheft
		// constructor.
		return at;
	}
	
	private static void setProperty(String property,Object v,Object target){
		Method method=methodMap.get(property.toLowerCase());
		try {
			// A missing setter gives a null method, and a wrong value type, such as
			// "isTrusted":"yes", makes invoke throw. Either way the exception is printed and that
			// field keeps its default.
			method.invoke(target,v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void getSetMethod(Object target) {
		methodMap.clear();
		Method[] methods=target.getClass().getDeclaredMethods();
		for(int i=0;i<methods.length;i++){
			// Every declared method starting with "set" is taken; getJson and other non-setters
			// are excluded.
			if(methods[i].getName().startsWith("set")){
				methodMap.put(methods[i].getName().toLowerCase(), methods[i]);
			}
		}
	}	
	
	private static void saveAntiTheftInfoToPersistentPartition(String pw,int quality,boolean isSimplePin,AntiTheft resAt) {
		try {
			String filePath = SystemProperties.get(AntiTheft.AntiTheftProperty, "");
			if (null != filePath && !filePath.isEmpty()) {
				if(null==resAt){
					resAt =new AntiTheft();
				}
				// Only resAt's JSON is written, or a default record when resAt is null. The other
				// arguments do not affect the written text.
				String json = resAt.getJson();
				try (FileWriter fw = new FileWriter(filePath)) {
					fw.write(json);
					fw.flush();
				}
			} else {
				Log.d(TAG, "ro.asus.persistent is empty");
			}

		} catch (Exception e) {
			Log.d(TAG, "saveAntiTheftInfoToPersistentPartition fail. err = ", e);
		}
	}

	public static AntiTheft readAntiTheftInfoFromPersistentPartition() {
		AntiTheft at = null;
		try {
			String filePath = SystemProperties.get(AntiTheft.AntiTheftProperty, "");
			if (null != filePath && !filePath.isEmpty()) {
				String json;
				try (InputStream is = new FileInputStream(filePath);
						BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
					// Always reads the plain-text format, whatever the ABI check says.
					json = reader.readLine();
				}
				at=parseJson(json);
			} else {
				Log.d(TAG, "ro.asus.persistent is empty");
			}
		} catch (Exception e) {
			Log.d(TAG, "readAntiTheftInfoFromPersistentPartition fail. err = ",
					e);
		}
		return at;
	}

	public static boolean isQualcomm(){
		String platform=SystemProperties.get("ro.product.cpu.abi", "unsupported");
		boolean res=false;
		// "x86_64" gives false and "arm64-v8a" gives true. Any other value, including the
		// "unsupported" default, is logged and gives false.
		if(platform.contains("x86")){
			res=false;
		}else if(platform.contains("arm")){
			res=true;
		}else {
			Log.d(TAG,"######## platform = "+platform);
		}
		return res;
	}
}
