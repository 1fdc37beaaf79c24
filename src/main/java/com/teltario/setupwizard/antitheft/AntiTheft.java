/*
 * Holds the anti-theft record in package-visible fields and renders it as one line of JSON.
 * AntiTheftUtils.parseJson fills it back by turning each key in properties into a setter name, so
 * the keys, the fields and the lowercase setters must stay aligned.
 */
package com.teltario.setupwizard.antitheft;

public class AntiTheft {
	private static final long serialVersionUID = 1L;
	
	public static final String AntiTheftProperty="ro.asus.persistent";
	/**
	 * During parsing each key becomes "set" plus the key, lowercased. For example "isTrusted"
	 * finds setistrusted; a key with no matching setter is skipped.
	 */
	public static String[] properties={"googleAccount","isPhoneProtected","isTrusted","reserved1","reserved2","reserved3"};

	String googleAccount="";
	boolean isPhoneProtected=false;
	boolean isTrusted=false;
	String reserved1="";
	String reserved2="";
	String reserved3="";
	
	public String getJson() {
		// Booleans are written bare and strings inside quotes. JSONObject.get later yields a
		// Boolean or a String, which matches each setter's parameter type.
		return "{\"googleAccount\":\"" + googleAccount + "\",\"isPhoneProtected\":"
				+ isPhoneProtected + ",\"isTrusted\":" + isTrusted + ",\"reserved1\":\""
				+ reserved1 + "\",\"reserved2\":\"" + reserved2 + "\",\"reserved3\":\""
				+ reserved3 + "\"" + "}";
	}
    
    public void setgoogleaccount(String v){
    	googleAccount = v;
    }
    public void setisphoneprotected(boolean v){
    	isPhoneProtected = v;
    }
    public void setistrusted(boolean v){
    	isTrusted = v;
    }
    public void setreserved1(String v){
    	reserved1 = v;
    }
    public void setreserved2(String v){
    	reserved2 = v;
    }
    public void setreserved3(String v){
    	reserved3 = v;
    }
}
