/*
 * Downloads two lists of app records from a server, one of records to add and one of records to
 * remove, and applies them to a local database in the background. onStart starts a FetchThread,
 * which calls requestUpdate. requestUpdate builds the query from the tags kept in VersionConfig,
 * fetchFromServer sends it, and parseResponse fills the shared list and tag fields. The thread
 * then posts a result code to handler, which shows a toast, has the lists and tags written for
 * code 2, and stops the service.
 */
package com.lenovo.optimizer.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.galdevio.ui.CustomToast;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.database.RemanetFileListDatabase;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;

import unnamed.AppRecord;
import unnamed.XmlDatabaseDefinition;

public class DownRemanetFilesService extends Service {

	/**
	 * Filled by parseResponse and read by FetchThread and the handler's writer thread; null means
	 * no reply was parsed in this run or the rows were already written.
	 */
	ArrayList<AppRecord> lastInList = null;
	ArrayList<AppRecord> expiredList =null;
	// The tags of the parsed list, stored only once its rows are in the database.
	String lastInTag = null;
	String expiredTag = null;

	/**
	 * Held by FetchThread for a whole fetch, so two FetchThread runs never request or parse at the
	 * same time.
	 */
	public static final Object sLock = new Object();
	private VersionConfig config;
	private RemanetFileListDatabase database;
	/**
	 * Built with the service, so it handles messages on the main thread; only what 1 is acted on,
	 * with the code in the data bundle under result.
	 */
	Handler handler = new Handler() {
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1:
				final int code = msg.getData().getInt("result");
				Log.i("jdoe-downRemanet", "result = " + code);
				int message = 0;
				// Codes come from fetchFromServer: 0 for an unexpected HTTP status, 1 for any
				// exception, 2 for a parsed reply, 3 for HTTP 304.
				switch (code) {
				case 0:
				case 1:
					message = R.string.updatedatabase_error;
					CustomToast toast = new CustomToast(
							getApplicationContext(), message, Toast.LENGTH_SHORT);
					toast.show();
					break;
				case 2:
					message = R.string.updatedatabase_ok;

					try {
						// Database work runs on a separate thread: expired rows are deleted before
						// last-in rows are inserted, and each list is cleared once written.
						new Thread(){
							public void run(){

								if(expiredList != null){
									database.deleteItems(expiredList);
									expiredList = null;
								}
								if (lastInList != null){
									database.insertItems(lastInList);
									lastInList = null;
								}
								// Kept only now, so a list that failed to arrive or to be written
								// is asked for again.
								if (lastInTag != null) {
									VersionConfig.putValue("RemanetFiles_lastin", lastInTag,
											DownRemanetFilesService.this);
								}
								if (expiredTag != null) {
									VersionConfig.putValue("RemanetFiles_expired", expiredTag,
											DownRemanetFilesService.this);
								}
							}
						}.start();
						
					} catch (Exception e) {
						e.printStackTrace();
					}

					
					CustomToast toast1 = new CustomToast(getApplicationContext(),
							message, Toast.LENGTH_SHORT);
					toast1.show();
					break;
				case 3:
					message = R.string.updatedatabase_new;
					CustomToast toast2 = new CustomToast(
							getApplicationContext(), message, Toast.LENGTH_SHORT);
					toast2.show();
					break;
				default:
					break;
				}
				System.gc();
				// Every handled result stops the service, errors included, without waiting for the
				// writer thread.
				DownRemanetFilesService.this.stopSelf();
				break;
			default:
				break;
			}

		}
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		config =new VersionConfig();
		new FetchThread(DownRemanetFilesService.this, "update").start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		database = new RemanetFileListDatabase(DownRemanetFilesService.this,
				new XmlDatabaseDefinition(DownRemanetFilesService.this));
	}

	/**
	 * Returns the code from fetchFromServer. A tag never stored comes back as an empty string and
	 * is sent as 0, so a first run sends lastintag=0 and expiredtag=0 along with lang=zh-cn.
	 */
	public final int requestUpdate(final Context context) {

		final Map<String, String> map = new HashMap<String, String>();
		String url = "";
		map.put("lang", "zh-cn");
		String lastInVersion = VersionConfig.getValue(
				"RemanetFiles_lastin", context);
		String expiredVersion =VersionConfig.getValue(
				"RemanetFiles_expired", context);
		if (lastInVersion.equals("")) {
			map.put("lastintag", "0");
		}else {
			map.put("lastintag", lastInVersion);
		}
		// add params

		if (expiredVersion.equals("")){
			map.put("expiredtag", "0");
		}else {
			map.put("expiredtag", expiredVersion);
		}

		// The endpoint comes from the url raw resource under updateremanentfiles; if loading
		// fails, the exception is only logged and url is passed on as it stands.
		try {
			Properties prop = new Properties();
			prop.load(context.getResources().openRawResource(R.raw.url));

			url = prop.getProperty("updateremanentfiles");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fetchFromServer(url, map, "UTF-8");
	}

	/**
	 * Maps one GET to a code: a 200 body goes to parseResponse (2), 304 gives 3, any other status
	 * 0, and any exception, parsing included, 1.
	 */
	private int fetchFromServer(final String url,
			final Map<String, String> params, String encoding) {
		int updateMsg = 0;
		try {
			final StringBuilder path = new StringBuilder();
			path.append(url);
			// add params
			if (params != null && !params.isEmpty()) {
				path.append('?');
				for (Map.Entry<String, String> entry : params.entrySet()) {
					path.append(entry.getKey())
							.append('=')
							.append(URLEncoder.encode(entry.getValue(), encoding))
							.append('&');
				}
				path.deleteCharAt(path.length() - 1);
			}
			Log.i("jdoe-downRemanet", "path = " + path.toString());
			final HttpGet httpRequest = new HttpGet(path.toString());
			DefaultHttpClient client = new DefaultHttpClient();
			// Connect and read timeouts are both 5000 ms, so a silent server ends in code 1 after
			// about five seconds.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					5000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
			HttpResponse httpResponse = client.execute(httpRequest);
			HttpEntity httpEntity = httpResponse.getEntity();
			Log.i("jdoe-downRemanet", "StatusCode "
					+ httpResponse.getStatusLine().getStatusCode() + ">>>>>>>>>>");
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				Log.i("jdoe-downRemanet", "StatusCode  HttpStatus.SC_OK"
						+ ">>>>>>>>>>");
				InputStream inputstream = httpEntity.getContent();
				updateMsg = parseResponse(inputstream);

			} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {

				Log.i("jdoe-downRemanet", "StatusCode  updatedatabase_new"
						+ ">>>>>>>>>>");
				updateMsg = 3;

			} else {
				Log.i("jdoe-downRemanet", "error: networks should disconnect");
				updateMsg = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("jdoe-downRemanet", "StatusCode  updatedatabase exception"
					+ ">>>>>>>>>>");
			updateMsg = 1;
		}
		return updateMsg;
	}
	/**
	 * Always returns 2 on reaching the end of the document; malformed XML throws instead, and code
	 * 1 keeps the handler from writing the partly filled fields.
	 */
	private int parseResponse(final InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

		AppRecord appInfo = null;
		int currentFlag = 0;
		// Reset per reply, so a missing section gives an empty list and a null tag, and the
		// handler then keeps the stored tag.
		lastInList = new ArrayList<AppRecord>();
		expiredList = new ArrayList<AppRecord>();
		lastInTag = null;
		expiredTag = null;
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
				.next()) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// currentFlag: 1 within the last-in list, 2 within the expired list, 0 otherwise
				if ("lastintag".equals(parser.getName())) {
					currentFlag = 1;
					lastInTag = parser.nextText();
				} else if ("expiredtag".equals(parser.getName())) {
					currentFlag = 2;
					expiredTag = parser.nextText();

				} else if ("oneapk".equals(parser.getName())) {
					// A record is opened only inside a section; child fields with no open record
					// are skipped.
					if (currentFlag == 1) {
						appInfo = new AppRecord();
					} else if (currentFlag == 2) {
						appInfo = new AppRecord();
					}
				} else if ("appname".equals(parser.getName())) {
					if (appInfo != null)
						appInfo.setLabel(parser.nextText());
				} else if ("path".equals(parser.getName())) {
					if (appInfo != null)
						appInfo.setPath(parser.nextText());
				} else if ("packagename".equals(parser.getName())) {

					if (appInfo != null)

						appInfo.setPackageName(parser.nextText());
				}

				break;
			case XmlPullParser.END_TAG:
				if ("lastinlist".equals(parser.getName())) {
					currentFlag = 0;

				} else if ("expiredlist".equals(parser.getName())) {
					currentFlag = 0;

				} else if ("oneapk".equals(parser.getName())) {
					// A finished record is filed by the flag current at its end tag, and appInfo
					// is cleared so later fields cannot change it.
					if (currentFlag == 1) {
						lastInList.add(appInfo);
						Log.i("jdoe-downRemanet", appInfo.getLabel()
								+ appInfo.getPath() + appInfo.getPackageName());
						appInfo = null;
					} else if (currentFlag == 2) {
						expiredList.add(appInfo);
						Log.i("jdoe-downRemanet", appInfo.getLabel()
								+ appInfo.getPath() + appInfo.getPackageName());
						appInfo = null;
					}

				}

				break;

			default:
				break;
			}
		}
		return 2;
	}
}
