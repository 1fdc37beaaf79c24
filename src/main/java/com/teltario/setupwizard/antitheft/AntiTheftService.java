/*
 * A bound service takes Messenger requests from setup clients and handles them one at a time in
 * IncomingHandler. Most requests read, modify and write back the AntiTheft record stored at the
 * path named by the persistent property. The password, pattern and init requests also change the
 * device lock credential through LockPatternUtils. The service shares two pieces of state:
 * mSender, which holds the reply target of the latest message, and mLockPatternUtils, which onBind
 * creates before any message can arrive. The ABI check in AntiTheftUtils chooses between a
 * length-prefixed format and a plain-text format, and the read and write paths must agree on it.
 */
package com.teltario.setupwizard.antitheft;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Service that saves the AntiTheft info to the persistent partition and
 * applies the lock screen settings.
 */
public class AntiTheftService extends Service {
	public static final String TAG = "AntiTheftService";
	private static final String MSG_KEY="pw";
	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				boolean res = false;
				// mSender is overwritten on every message, so each reply goes to whoever sent the
				// latest request. A message without replyTo leaves mSender null, and
				// returnToSettings then sends nothing.
				mSender=msg.replyTo;
				Bundle bd = msg.getData();
				switch (msg.what) {
				case MSG_SAVE_PW:
					String patternOrPassword=bd.getString(MSG_KEY);
					int quality = bd.getInt("quality");
					boolean isSimplePin=bd.getBoolean("isSimplePin");
					// The partition is written before the local credential is set. The reported
					// result reflects only the partition write, which is false when the property
					// is empty or the I/O fails.
					res =savePwToPersistentPartition(patternOrPassword,quality,isSimplePin);
					savePWToLocal(patternOrPassword,quality,isSimplePin);
					returnToSettings(res);
					break;
				case MSG_SAVE_PATTERN:
					patternOrPassword=bd.getString(MSG_KEY);
					res=savePatternToPersistentPartition(patternOrPassword);
					savePatternToLocal(patternOrPassword);
					returnToSettings(res);
					break;
				case MSG_SAVE_IS_TRUSTED:
					boolean isTrusted=bd.getBoolean("isTrusted");
					res=saveIsTrustedToPersistentPartition(isTrusted);
					returnToSettings(res);
					break;
				case MSG_SAVE_IS_PHONE_PROTECTED:
					boolean isPhoneProtected=bd.getBoolean("isPhoneProtected");
					res=saveIsPhoneProtectedToPersistentPartition(isPhoneProtected);
					returnToSettings(res);
					break;
                case MSG_SAVE_BOOLEAN_ALL:
                	// The arguments are phone-protected first, then trusted. This stores
                	// isPhoneProtected=true and isTrusted=false.
                	res=saveIsTrustedAndPhoneProtectedToPersistentPartition(true,false);
					returnToSettings(res);
					break;
				case MSG_INIT:
					// Resets the stored flags and account, removes the lock credential, then
					// re-enables the lock screen. No result reply is sent for this request.
					initPartition();
					clearLock(true);
					setLockScreenDisabled(false);
					break;
				case MSG_GETINFO:
					Log.d(TAG,"MSG_GETINFO");
					// This is null when the partition cannot be read or parsed into a record. The
					// resAt field access then throws, the catch below swallows it, and the client
					// gets no MESSAGE_READ_PST reply.
					AntiTheft resAt=readAntiTheftInfoFromPersistentPartition();
					Message message=new Message();
					try{
					    Log.d(TAG,"google account is "+resAt.googleAccount);
			    		Bundle bundle = new Bundle();
			    		bundle.putBoolean("ISTRUSTED", resAt.isTrusted);
			    		bundle.putBoolean("ISPHONEPROTECTED", resAt.isPhoneProtected);
			    		bundle.putString("ACCOUNT", resAt.googleAccount);
			    		message.setData(bundle);
			    		// The code 4097 keeps this answer apart from MSG_RESULT (100), which the
			    		// save requests use.
			    		message.what = AntiTheftUtils.MESSAGE_READ_PST;
			    		if(resAt.isPhoneProtected && !resAt.isTrusted ){
			    			
			    		}
						Log.d(TAG,"send message to clent!");
					    // The reserved1 value is logged only on builds whose type is not "user".
					    if (!"user".equals(ASUS_BUILDTYPE)) {	
				    		Log.d("SetupWizardActivity", "get info from remote " + "reserved1" + resAt.reserved1);
				    	}
			    		mSender.send(message);
					}catch (Exception e1) {
						e1.printStackTrace();
					}
					break;
			
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	// message codes from clients
	public static final int MSG_SAVE_PW = 0x1;
	public static final int MSG_SAVE_PATTERN = 0x2;
	public static final int MSG_SAVE_IS_TRUSTED = 0x3;
	public static final int MSG_SAVE_IS_PHONE_PROTECTED = 0x4;
	public static final int MSG_SAVE_BOOLEAN_ALL= 0x5;
	public static final int MSG_INIT= 0x6;
	public static final int MSG_GETINFO= 0x7;
	
	/**
	 * Read once, when the class loads.
	 */
	private static final String ASUS_BUILDTYPE = SystemProperties.get("ro.build.type", "unknown");
	/**
	 * Reply carrying the result of a save request.
	 */
	public static final int MSG_RESULT = 100;
	public Messenger mSender = null;// reply messenger of the last client

	private LockPatternUtils mLockPatternUtils;


	/**
	 * Replies with MSG_RESULT and a "result" boolean. A RemoteException, for example when the
	 * client has gone away, is printed and not rethrown.
	 */
	public void returnToSettings(boolean res) {
		Log.d(TAG, "############returnToSettings ");
		if (mSender != null) {
			Bundle bd = new Bundle();
			bd.putBoolean("result", res);
			Message msg = Message.obtain(null, MSG_RESULT);
			msg.setData(bd);
			try {
				mSender.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates the
	 * service. As a result, requests are handled one after another on that thread.
	 */
	public final Messenger mMessenger = new Messenger(new IncomingHandler());// receive
																				// message
																				// from
																				// client

	@Override
	public void onCreate() {
		Log.d(TAG, "AntiTheftService : onCreate");
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "AntiTheftService : onStart");
		if (mLockPatternUtils == null) {
			mLockPatternUtils = new LockPatternUtils(getApplicationContext());
		}
		super.onStart(intent, startId);
	}

	/**
	 * The record is read first so that reserved1 to reserved3 survive while the account and both
	 * flags are cleared. It returns false when the path is empty or any step throws. Such failures
	 * are swallowed without a log, and MSG_INIT ignores the return value.
	 */
	private boolean initPartition(){
		boolean res=false;
		try {
			String filePath = SystemProperties.get(AntiTheft.AntiTheftProperty, "");
			if (!filePath.isEmpty()) {
				AntiTheft resAt =readAntiTheftInfoFromPersistentPartition();
				if(null==resAt){
					resAt =new AntiTheft();
				}
				// reset the protection flags and the account
				  resAt.isTrusted=false;
				  resAt.isPhoneProtected=false;
				  resAt.googleAccount="";
				writeInfoToPartition(filePath, resAt.getJson());
				res=true;
				
				  if (!"user".equals(ASUS_BUILDTYPE)) {	
			    		Log.d("SetupWizardActivity", "init partition" + resAt.reserved1);
			    	}
			}
		} catch (Exception e) {
		}
		return res;
	}	

	/**
	 * The record holds no credential field. This writes back the record as read, or a default
	 * record when the read fails, and returns true once the write completes.
	 */
	private boolean savePwToPersistentPartition(String password, int quality,
			boolean isSimplePin) {
		boolean res = false;
		try {
			String filePath = SystemProperties.get(AntiTheft.AntiTheftProperty, "");
			if (!filePath.isEmpty()) {
				AntiTheft resAt =readAntiTheftInfoFromPersistentPartition();
				if(null==resAt){
					resAt =new AntiTheft();
				}
				writeInfoToPartition(filePath, resAt.getJson());
				res = true;
			} else {
				Log.d(TAG, "ro.asus.persistent is empty");
			}

		} catch (Exception e) {
			Log.d(TAG, "saveAntiTheftInfoToPersistentPartition fail. err = ", e);
		}
		return res;
	}

	/**
	 * Same read-and-rewrite cycle as the password case; the record is written back without
	 * changes.
	 */
	private boolean savePatternToPersistentPartition(String pattern) {
		boolean res = false;
		try {
			String filePath = SystemProperties.get(AntiTheft.AntiTheftProperty, "");
			if (!filePath.isEmpty()) {
				AntiTheft resAt =readAntiTheftInfoFromPersistentPartition();
				if(null==resAt){
					resAt =new AntiTheft();
				}
				
		
				writeInfoToPartition(filePath, resAt.getJson());

				res = true;
			} else {
				Log.d(TAG, "ro.asus.persistent is empty");
			}

		} catch (Exception e) {
			Log.d(TAG, "saveAntiTheftInfoToPersistentPartition fail. err = ", e);
		}
		return res;
	}
	
    private boolean saveIsTrustedAndPhoneProtectedToPersistentPartition(boolean isPhoneProtected,boolean isTrusted){
    	boolean res = false;
		try {
			String filePath = SystemProperties.get(AntiTheft.AntiTheftProperty, "");
			if (!filePath.isEmpty()) {
				AntiTheft resAt =readAntiTheftInfoFromPersistentPartition();
				// When the read fails, the default record replaces the stored account and reserved
				// fields with empty strings before the flags are set.
				if(null==resAt){
					resAt =new AntiTheft();
				}
				resAt.isPhoneProtected=isPhoneProtected;
				resAt.isTrusted=isTrusted;
				writeInfoToPartition(filePath, resAt.getJson());
				res = true;
			} else {
				Log.d(TAG, "ro.asus.persistent is empty");
			}

		} catch (Exception e) {
			Log.d(TAG, "saveAntiTheftInfoToPersistentPartition fail. err = ", e);
		}
		return res;
    }
    
	/**
	 * save the info to the persistent partition.
	 * 
	 * @param isTrusted
	 * @return true if the info was written
	 */
	private boolean saveIsTrustedToPersistentPartition(boolean isTrusted) {
		boolean res = false;
		try {
			String filePath = SystemProperties.get(AntiTheft.AntiTheftProperty, "");
			if (!filePath.isEmpty()) {
				AntiTheft resAt =readAntiTheftInfoFromPersistentPartition();
				if(null==resAt){
					resAt =new AntiTheft();
				}
				// Only isTrusted changes; the other fields keep their values from the read.
				resAt.isTrusted=isTrusted;
				writeInfoToPartition(filePath, resAt.getJson());
				res = true;
			} else {
				Log.d(TAG, "ro.asus.persistent is empty");
			}

		} catch (Exception e) {
			Log.d(TAG, "saveAntiTheftInfoToPersistentPartition fail. err = ", e);
		}
		return res;
	}

	/**
	 * save the info to the persistent partition.
	 * 
	 * @param isPhoneProtected
	 * @return true if the info was written
	 */
	private boolean saveIsPhoneProtectedToPersistentPartition(
			boolean isPhoneProtected) {
		boolean res = false;
		try {
			String filePath = SystemProperties.get(AntiTheft.AntiTheftProperty, "");
			if (!filePath.isEmpty()) {
				AntiTheft resAt =readAntiTheftInfoFromPersistentPartition();
				if(null==resAt){
					resAt =new AntiTheft();
				}
				// Only isPhoneProtected changes; the other fields keep their values from the read.
				resAt.isPhoneProtected=isPhoneProtected;
				writeInfoToPartition(filePath, resAt.getJson());	
				res = true;
			} else {
				Log.d(TAG, "ro.asus.persistent is empty");
			}

		} catch (Exception e) {
			Log.d(TAG, "saveAntiTheftInfoToPersistentPartition fail. err = ", e);
		}
		return res;
	}

    /**
     * A failed write is logged and thrown on, so the caller reports no success.
     */
    private void writeInfoToPartition(String filePath,String data) throws IOException {
		try {
			// This must pick the same format as readAntiTheftInfoFromPersistentPartition. For a
			// 120-byte JSON on an ARM ABI the file holds the header 00 00 00 78, then the 120
			// bytes.
			if(AntiTheftUtils.isQualcomm()){
				// length-prefixed data
				try (DataOutputStream outputStream =
			             new DataOutputStream(new FileOutputStream(new File(filePath)))) {
					// The length counts encoded bytes, not characters, so a non-ASCII account name
					// still gets an exact header.
					byte[] bytes = data.getBytes();
					outputStream.writeInt(bytes.length);
					outputStream.write(bytes);
					outputStream.flush();
				}
			}else{
				// FileWriter truncates the file and writes plain text with no header. The reader
				// then takes only the first line.
				try (FileWriter fw = new FileWriter(filePath)) {
					fw.write(data);
					fw.flush();
				}
			}
		} catch (Exception err) {
			Log.d(TAG, "writeInfoToPartition err. ", err);
			// Rethrowing the caught Exception compiles under a throws IOException clause. Java's
			// precise rethrow sees only IOException and unchecked exceptions coming from the try
			// body.
			throw err;
		}	
    }
	
	/**
	 * read the info from the persistent partition.
	 * 
	 * @return the parsed info, or null on failure
	 */
	public static AntiTheft readAntiTheftInfoFromPersistentPartition() {
		// Static and used by every read-modify-write above. It returns null when the path is
		// empty, any I/O step throws, or the read comes up short.
		AntiTheft at = null;
		try {
			String filePath = SystemProperties.get(AntiTheft.AntiTheftProperty, "");
			Log.d(TAG, "file path = " + filePath);
			if (!filePath.isEmpty()) {
				if(AntiTheftUtils.isQualcomm()){
		
					int totalDataSize;
					byte[] data;
					int read;
					try (DataInputStream inputStream =
							new DataInputStream(new FileInputStream(new File(filePath)))) {
						// readInt takes 4 big-endian bytes, matching writeInt. A file shorter than
						// 4 bytes throws EOFException, and a negative length throws
						// NegativeArraySizeException; both are caught below and give null.
						totalDataSize = inputStream.readInt();
						data = new byte[totalDataSize];
						// A single read may return fewer bytes than asked, or -1 at end of file.
						// For example, with a header of 120 and 64 bytes read, it logs "64/120"
						// and returns null rather than parsing partial JSON.
						read = inputStream.read(data, 0, totalDataSize);
					}
					if (read < totalDataSize) { 
						Log.d(TAG, "failed to read partition. bytes read: "
								+ read + "/" + totalDataSize);
					} else {
						String json = new String(data, 0, totalDataSize);
						Log.d(TAG, "read json = " + json);
						at=AntiTheftUtils.parseJson(json);
					}
				}else{
					String json;
					try (InputStream is = new FileInputStream(filePath);
							BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
						// Only the first line is read, which is enough because getJson emits a
						// single line.
						json = reader.readLine();
					}
					at=AntiTheftUtils.parseJson(json);
				}	
			} else {
				Log.d(TAG, "ro.asus.persistent is empty");
			}
		} catch (Exception e) {
			Log.d(TAG, "readAntiTheftInfoFromPersistentPartition fail. err = ",
					e);
		} 
		return at;
	}
	private void savePWToLocal(String password, int quality,
			boolean isSimplePin){
        // The numeric qualities give a PIN, and any other quality gives a password. The saved
        // credential is passed as none, the same value clearLock installs.
        mLockPatternUtils.setLockCredential((quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                || quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX) ? LockscreenCredential.createPin(password) : LockscreenCredential.createPassword(password),
                LockscreenCredential.createNone(), UserHandle.myUserId());
	}
	private void setLockScreenDisabled(boolean disabled){
		mLockPatternUtils.setLockScreenDisabled(disabled, UserHandle.myUserId());
	}
	private void clearLock(boolean isFallback){
        mLockPatternUtils.setLockCredential(LockscreenCredential.createNone(), LockscreenCredential.createNone(), UserHandle.myUserId());
	}
	private void savePatternToLocal(String pattern){
        // The pattern comes as cell indexes 0-8; today's LockPatternUtils counts cells from '1'.
        byte[] cells = pattern.getBytes();
        // Raw cell bytes 0, 4 and 8 become '1', '5' and '9' before the conversion to a pattern.
        for (int i = 0; i < cells.length; i++) cells[i] += '1';
        mLockPatternUtils.setLockCredential(LockscreenCredential.createPattern(LockPatternUtils.byteArrayToPattern(cells)),
                LockscreenCredential.createNone(), UserHandle.myUserId());
		
	}

	@Override
	public void onDestroy() {
		if (mLockPatternUtils != null) {
			mLockPatternUtils = null;
		}
		super.onDestroy();
		Log.d(TAG, "AntiTheftService : onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Messages arrive only through the binder returned here, so creating the instance at this
		// point ensures the handler's credential calls have one, even after onDestroy has cleared
		// it.
		if (mLockPatternUtils == null) {
			mLockPatternUtils = new LockPatternUtils(getApplicationContext());
		}
		return mMessenger.getBinder();
	}
}
