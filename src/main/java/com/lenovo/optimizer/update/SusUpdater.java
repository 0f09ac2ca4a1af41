/*
 * Wraps the SUS update SDK for this app, and one listener turns the SDK's events into numbered
 * messages on the caller's Handler. checkForUpdate asks for a newer version. A SUCCESS reply
 * stores the offered version's details and opens the activity given to setActivityClass. A
 * finished download is checked to lie in the cache directory, made mode 755 and installed by
 * InstallThread, whose InstallObserver reports the outcome as message 0. The SDK object and the
 * file name are static, so all instances share them.
 */
package com.lenovo.optimizer.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;
import com.lenovo.optimizer.R;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PackageInstallListener;
import unnamed.RootChecker;

public final class SusUpdater {
	
	/**
	 * Replaced by each constructor and set to null once a query or download ends.
	 */
	private static SUSListener listener = null;
	
	static SUS sus;
	   
	private String packageName = null;
	private int versionCode = 0;
	/**
	 * Outcome of the last query: -1 before any reply, 0 SUCCESS, 1 LATESTVERSION, 2 NOTFOUND, 3
	 * EXCEPTION.
	 */
	public int queryResult = -1;
	public String versionName = null;
	public String size = null;
	public String updateDesc = null;

	private String downloadUrl = null;
	private String channelKey = null;

	private Class<?> activityClass = null;
	
	Context context;
	// The SDK runs one download for all updaters: the file of the answered query, installed by
	// whichever updater hears the download end.
	static String fileName;
	
    private Handler messageHandler = null;
	
        /**
         * Returns at once while an update is under way. Otherwise it points downloads at the cache
         * directory with the data partition's free space, reads this app's version code and
         * SUS_CHANNEL meta-data, and starts an asynchronous query answered by SUS_QUERY_RESP.
         */
        public final void checkForUpdate() {
    	if(sus.isVersionUpdateStarted()) {
    		return;
    	}
    	String dir= context.getCacheDir().getPath();
    	File file =  Environment.getDataDirectory();
    	final StatFs statFs = new StatFs(file.getPath());
    	//文件块大小
    	long blockSize = statFs.getBlockSize();
    	//空闲块数量
    	long availableBlocks = statFs.getAvailableBlocks();
    	//可用空间大小。
    	long availableSpace = blockSize * availableBlocks;
    	
    	sus.setDownloadPath(dir,availableSpace,1000);
    	
        packageName = context.getPackageName();
		
		// If the package is not found, versionCode keeps its previous value, 0 on the first call,
		// and the query still goes out.
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Without meta-data or a SUS_CHANNEL entry, channelKey keeps its previous value, null at
		// first.
		if(ai!=null && ai.metaData != null) {
			channelKey = ai.metaData.getString("SUS_CHANNEL");
		}
		
		Log.i("abk", "SUS pkgName:"+packageName +" versionCode："+ versionCode + " channelKey:"+channelKey);
	    sus.AsyncQueryLatestVersionByPackageName(context, packageName, versionCode, channelKey);
    }
    
	/**
	 * Creates the shared SUS object on first use; each construction passes its own new listener to
	 * setSUSListener, which forwards events to this messageHandler.
	 */
	public SusUpdater(final Context context, final Handler messageHandler) {
		this.context = context;
		this.messageHandler = messageHandler;
               		
		if(sus==null) {
			sus = new SUS();
		}
		
			listener = new SUSListener() {
				
				public void onUpdateNotification(EventType eventType, String param) {
					Log.d("rlee","onUpdateNotification param="+param);
		            // Messages sent: 10 network unavailable, 11 storage too small, 12 download
		            // error, 13 pending, 14 download started, 15 download complete, 16 query
		            // answered.
		            switch (eventType) {
		                case SUS_FAIL_NETWORKUNAVAILABLE:
							Message m = new Message();
							m.what = 10;
							messageHandler.sendMessage(m);
		                    break;
		                case SUS_FAIL_INSUFFICIENTSTORAGESPACE:	
		                	Message m1 = new Message();
							m1.what = 11;
							messageHandler.sendMessage(m1);
		                    break;
		                case SUS_FAIL_DOWNLOAD_EXCEPTION:
		                	Message m2 = new Message();
							m2.what = 12;
							messageHandler.sendMessage(m2);
		                    break;
		                case SUS_WARNING_PENDING:
		                	Message m3 = new Message();
							m3.what = 13;
							messageHandler.sendMessage(m3);
		                	break;
		                case SUS_DOWNLOADSTART:           	
		                	Message m4 = new Message();
							m4.what = 14;
							messageHandler.sendMessage(m4);
		                	break;
		                case SUS_DOWNLOADCOMPLETE:
		                	RootChecker rootChecker = new RootChecker(context.getApplicationContext());
		                	Log.e("abk", "SUS_DOWNLOAD COMPLETE");
		                	listener = null;
		                	Log.i("abk","DOWNLOADCOMPLETE:"+param);
		                	File cacheDir = context.getCacheDir();
		                	File apkFile = new File(cacheDir, String.valueOf(fileName));
		                	Runtime runtime = Runtime.getRuntime(); 

		                    try{  

		                        // The canonical parent must be the cache directory itself, so a
		                        // name such as ../x.apk or sub/x.apk throws before any chmod or
		                        // install; exceptions are only logged and message 15 is still
		                        // sent.
		                        File apkParent = apkFile.getCanonicalFile().getParentFile();
		                        if (apkParent == null || !apkParent.equals(cacheDir.getCanonicalFile())) {
		                            throw new IOException("invalid file name: " + fileName);
		                        }

		                        // The file and the cache directory are both set to mode 755,
		                        // readable and executable by other users, before installing.
		                        runtime.exec(new String[] {"chmod", "755", apkFile.getPath()}); 
		                        
		                        runtime.exec(new String[] {"chmod", "755", cacheDir.getPath()}); 

		                        new InstallThread(SusUpdater.this).start();
		                        
		                        } catch (Exception e) {  

		            	            e.printStackTrace();

		            	        }
                	
		                	Message m5 = new Message();
		                	m5.what = 15;
							messageHandler.sendMessage(m5);
		                	break;
		                case SUS_QUERY_RESP:
		                	Log.e("abk", "SUS_QUERY_RESP");
		                	Log.e("abk", param);
		                	// Message 16 is sent whatever the reply, even a null or unparseable
		                	// one; only queryResult and the stored fields tell the outcome.
		                	if (param != null) {
		                	int length = param.length();
		                    try{
		               	 
		                    	String res;
		                    	if(length > 0){ 
		                    		// LATESTVERSION, NOTFOUND and EXCEPTION each finish the SDK
		                    		// session and clear the listener; only SUCCESS keeps the
		                    		// session open, and any other RES leaves queryResult
		                    		// unchanged.
		                    		JSONObject jsonObject = new JSONObject(param);
		                    		res = jsonObject.getString("RES");
		                    		if("LATESTVERSION".equals(res)){		    		    			
		                    			queryResult = 1;
		                    			listener=null;
		                    			sus.finish();
		                    			
		                    		}else if("NOTFOUND".equals(res)){
		                    			queryResult = 2;
		                    			listener=null;
		                    			sus.finish();
		                    			
		                    		}else if("EXCEPTION".equals(res)){
		                    			queryResult = 3;
		                    			listener=null;
		                    			sus.finish();
		                    			
		                    		}else if("SUCCESS".equals(res)){
		                    			// Each field is read with getString, so a missing key
		                    			// throws JSONException and skips the rest, leaving earlier
		                    			// fields updated; empty values become null and others are
		                    			// URL-decoded.
		                    			queryResult = 0;
		                    			
		                    			String channelKey = jsonObject.getString("ChannelKey");

		                    			String verCode = jsonObject.getString("VerCode");
		                    			String verName = jsonObject.getString("VerName");
		                    			if(verName != null && verName.length() > 0)
		                    				versionName = URLDecoder.decode(verName);
		                    			else
		                    				versionName = null;
		                    			String downloadURL = jsonObject.getString("DownloadURL");
		                    			if(downloadURL != null && downloadURL.length() > 0)
		                    				downloadUrl = URLDecoder.decode(downloadURL);
		                    			else
		                    				downloadUrl = null;
		                    			String sizeText = jsonObject.getString("Size");
		                    			if(sizeText != null && sizeText.length() > 0)
		                    				size = URLDecoder.decode(sizeText);
		                    			else
		                    				size = null;
		                    			String updateDescText = jsonObject.getString("UpdateDesc");
		                    			if(updateDescText != null && updateDescText.length() > 0)
		                    				updateDesc = URLDecoder.decode(updateDescText);
		                    			else
		                    				updateDesc = null;
		                    			String fname = jsonObject.getString("FileName");
		                    			if(fname != null && fname.length() > 0)
		                    				fileName = URLDecoder.decode(fname);
		                    			else
		                    				fileName = null;
		                    			
		                    			// The activity opens only if one was set; Long.valueOf
		                    			// throws NumberFormatException for a null or non-numeric
		                    			// size, which is caught and logged, and the activity is
		                    			// not started.
		                    			if(activityClass != null) {
		    								Intent intent = new Intent(context, activityClass);
		    								intent.putExtra("versionname", versionName);
		    								intent.putExtra("appinfo", updateDesc);
		    								intent.putExtra("url",downloadUrl);
		    								intent.putExtra("apkname", fileName);
		    								intent.putExtra("filesize", Long.valueOf(size));
		    								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    								context.startActivity(intent);
		    							}
		                    			
		                    		}
		                    	}
		                         
		                     }catch(JSONException | NumberFormatException e){
		                    	 Log.i("abk","updateversion error:"+e);
		                     }
		                	}
		                    
		                	Message m6 = new Message();
		                	m6.what = 16;
							messageHandler.sendMessage(m6);
		                	break;
		                default:
		                ;
		            }
				}
			};
		sus.setSUSListener(listener);
	}
        
    public final void setActivityClass(final Class<?> activityClass) {
    	this.activityClass = activityClass;
    }
    
    /**
     * Maps the installer's return code to a string resource and sends it in arg1 of message 0; any
     * code not listed keeps the success text.
     */
    final class InstallObserver extends PackageInstallListener.PackageInstallCallback {

		@Override
		public void onPackageInstalled(final String packageName, int returnCode) throws RemoteException {
			Log.d("abk", "returnCode=" + returnCode);
			int messageId = R.string.install_succeeded;
			if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
				messageId = R.string.install_succeeded;
			} else if (returnCode == PackageManager.INSTALL_FAILED_ALREADY_EXISTS) {
				messageId = R.string.install_failed;
			} else if (returnCode == PackageManager.INSTALL_FAILED_INVALID_APK) {
				messageId = R.string.install_failed_invalid_apk;
			} else if (returnCode == PackageManager.INSTALL_FAILED_OLDER_SDK) {
				messageId = R.string.install_failed_older_sdk;
			}else if (returnCode == PackageManager.INSTALL_FAILED_CPU_ABI_INCOMPATIBLE) {
				messageId = R.string.install_failed_cpu_abi_incompatible;
			} 
			
			else if (returnCode == PackageManager.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES) {
				messageId = R.string.install_failed_inconsistent_certificates;
			} 

			Message m = new Message();
			m.what = 0;
			m.arg1 = messageId;
			messageHandler.sendMessage(m);

		}
	}
}
