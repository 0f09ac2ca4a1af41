/*
 * Settings screen in which each row does one job: two rows ask the launcher to add home-screen
 * shortcuts, one opens an about dialog showing the version name, one starts a download service,
 * one starts an update check, and two edit the private "sync_setting" preferences. The update
 * check reports back through messageHandler, which reads the updater field set by the click and
 * ignores everything until updateStarted is true. onInitialize reads prefs, so initListeners must
 * have assigned it before onInitialize runs. The install-location row keeps its label, the stored
 * preference and the dialog's radio rows in step through installedLocationIndex.
 */
package com.lenovo.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevio.ui.AbsActivity;
import com.galdevio.ui.CustomToast;
import com.lenovo.optimizer.shortcut.CleanAcitivty;
import com.lenovo.optimizer.update.DownRemanetFilesService;
import com.lenovo.optimizer.update.SusUpdater;
import com.lenovo.optimizer.update.VersionUpdateDialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncSettingActivity extends AbsActivity {

	/**
	 * Set to this activity in initListeners; the handler's toasts and the radio list adapter use
	 * it.
	 */
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Gate for messageHandler: no message is turned into a toast until the update row has been
	 * tapped at least once.
	 */
	private boolean updateStarted = false;
	/**
	 * Replaced with a new updater on every tap of the update row; case 16 of the handler reads its
	 * queryResult.
	 */
	private SusUpdater updater;
	/**
	 * Row index of the selected radio row in the location dialog: 0 system choice, 1 internal
	 * storage, 2 SD card.
	 */
	private int installedLocationIndex = 0;
	/**
	 * Rebuilt each time the location dialog opens, so radio states always start from the stored
	 * preference.
	 */
	List<Map<String, Object>> radioItems;
	SimpleAdapter radioAdapter;

	@Override
	protected final int getContentLayoutId() {
		return R.layout.app_setting_feature_item;
	}

	@Override
	protected final void initListeners() {
		context = this;
		setTitle(R.string.defaultmgr_btn_set);
		prefs = this.context.getSharedPreferences("sync_setting", Context.MODE_PRIVATE);
	}

	@Override
	protected final void onInitialize(Bundle savedInstanceState) {
		// The shortcut launches the clean activity through a MAIN/LAUNCHER intent, wrapped in the
		// launcher's INSTALL_SHORTCUT broadcast.
		findViewById(R.id.add_onekey_clear_shortcut).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						Intent shortcutIntent = new Intent(
								"android.intent.action.MAIN");
						shortcutIntent
								.setClassName(SyncSettingActivity.this,CleanAcitivty.class.getName());
						shortcutIntent.addCategory("android.intent.category.LAUNCHER");

						Intent intent = new Intent(
								"com.android.launcher.action.INSTALL_SHORTCUT");
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.one_key_widget_clean));
						// Asks the launcher not to add a second icon if one with this name already
						// exists.
						intent.putExtra("duplicate", false);
						intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(
										getApplicationContext(),
										R.drawable.onkey_shutcut_green));
						intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
								shortcutIntent);
						sendBroadcast(intent);
						CustomToast customToast = new CustomToast(SyncSettingActivity.this, R.string.create_shortcut_onekey_clear_finish, Toast.LENGTH_SHORT);
						customToast.show();
					}
				});
		
		//创建应用的快捷方式
		findViewById(R.id.add_optimizer_shortcut)
        .setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent shortcutIntent = new Intent(
                        "android.intent.action.MAIN");
                shortcutIntent
                        .setClassName(SyncSettingActivity.this, SplashActivity.class.getName());
                shortcutIntent.addCategory("android.intent.category.LAUNCHER");
                
                Intent intent = new Intent(
                        "com.android.launcher.action.INSTALL_SHORTCUT");
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
                intent.putExtra("duplicate", false);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(
                                getApplicationContext(),
                                R.drawable.logo));
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                        shortcutIntent);
                sendBroadcast(intent);
                CustomToast customToast = new CustomToast(SyncSettingActivity.this, R.string.create_shortcut_optimizer_finish, Toast.LENGTH_SHORT);
                customToast.show();
            }
        });

		View aboutItem = findViewById(R.id.items9);
		aboutItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is shown first and its content is then replaced by the inflated about
				// layout; the back button only dismisses it.
				final AlertDialog dialog = new AlertDialog.Builder(SyncSettingActivity.this)
						.create();
				dialog.show();
				View textEntryView = LayoutInflater.from(
						SyncSettingActivity.this).inflate(
						R.layout.dialog_about, null);
				TextView titleView = (TextView) textEntryView
						.findViewById(R.id.dialog_about_title);
				titleView.setText(R.string.about);
				TextView versionView = (TextView) textEntryView
						.findViewById(R.id.app_version);
				// Shows an empty string when the version name cannot be read.
				versionView.setText(getVersionName(SyncSettingActivity.this));
				Button btn_back = ((Button) textEntryView
						.findViewById(R.id.btn_back));
				btn_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						
						dialog.dismiss();
					}
				});
				dialog.setContentView(textEntryView);
			}
		});
		
		View downloadItem = findViewById(R.id.items8);
		downloadItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Context context =getAndroidContext();
				// Started through the application-level context from getAndroidContext; a toast
				// says the update is running without waiting for any result.
				Intent i =new Intent(context, DownRemanetFilesService.class);
				context.startService(i);
				CustomToast customToast = new CustomToast(context, R.string.updatedatabase_running, Toast.LENGTH_SHORT);
				customToast.show();
			}
		});
		

		//版本更新检测
		View updateItem = findViewById(R.id.items7);
		updateItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new updater per tap, wired to messageHandler so that its status codes come
				// back as messages.
				updater = new SusUpdater(SyncSettingActivity.this, messageHandler);
				updater.setActivityClass(VersionUpdateDialogActivity.class);
				updater.checkForUpdate();
				updateStarted = true;
			}
		});
		final View whether_clear_apk_View = findViewById(R.id.items3);
		
		final ImageView switcherview = (ImageView) whether_clear_apk_View.findViewById(R.id.setting_switch);
		// The switch's selected state is the inverse of the stored flag: clear_apk false (also the
		// default when unset) shows it selected.
		boolean whether_clear_apk = prefs.getBoolean("clear_apk", false);
		switcherview.setSelected(!whether_clear_apk);
		
		whether_clear_apk_View.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the switch and stores the opposite boolean, keeping the inverse relation:
				// a selected switch that is tapped becomes unselected and commits clear_apk =
				// true.
				if (switcherview.isSelected()) {
					switcherview.setSelected(false);
					prefs.edit().putBoolean("clear_apk", true).commit();
				} else {
					switcherview.setSelected(true);
					prefs.edit().putBoolean("clear_apk", false).commit();
				}
			}
		});
		
		final View apk_installed_location_View = findViewById(R.id.items2);
		final TextView installed_view = (TextView) apk_installed_location_View.findViewById(R.id.installed_location);
		
		// 8: SD card, 16: internal storage, otherwise: chosen by the system
		int installedLocation = prefs.getInt("installed_location", 0);
		// Any value other than 8 or 16, including the default 0 when unset, is labelled as system
		// choice.
		String installedText = "";
		if (installedLocation == 8) {
			installedText = getString(R.string.setting_installed_location_sdcard);
		} else if (installedLocation == 16) {
			installedText = getString(R.string.setting_installed_location_internal);
		} else {
			installedText = getString(R.string.setting_installed_location_systemchoose);
		}
		installed_view.setText(installedText);
		
		apk_installed_location_View.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final AlertDialog dialog = new AlertDialog.Builder(SyncSettingActivity.this)
						.create();
				dialog.show();

				View textEntryView = LayoutInflater.from(
						SyncSettingActivity.this).inflate(R.layout.dialog_factory,
						null);

				textEntryView.findViewById(R.id.dialog_content).setVisibility(View.GONE);
				textEntryView.findViewById(R.id.dialog_list_item).setVisibility(View.VISIBLE);
				ListView radioListview = (ListView) textEntryView.findViewById(R.id.listview);

				TextView title = (TextView) textEntryView.findViewById(R.id.dialog_factory_title);
				title.setText(R.string.setting_installed_location);
				
				final ArrayList<Integer> list = new ArrayList<Integer>();
				
				// Unset reads as 2, which falls to the system-choice branch, the same value
				// written when row 0 is picked.
				int storedLocation = prefs.getInt("installed_location", 2);
				// Builds one drawable per row in row order (system, internal, SD), with exactly
				// one radio on, and records which row that is.
				if (storedLocation == 8) {
					list.add(R.drawable.btn_radio_off);
					list.add(R.drawable.btn_radio_off);
					list.add(R.drawable.btn_radio_on);
					installedLocationIndex = 2;
				} else if (storedLocation == 16) {
					list.add(R.drawable.btn_radio_off);
					list.add(R.drawable.btn_radio_on);
					list.add(R.drawable.btn_radio_off);
					installedLocationIndex = 1;
				} else {
					list.add(R.drawable.btn_radio_on);
					list.add(R.drawable.btn_radio_off);
					list.add(R.drawable.btn_radio_off);
					installedLocationIndex = 0;
				}
				
				// Row order must match the index mapping used in onItemClick: position 0 system, 1
				// internal, 2 SD card.
				radioItems = new ArrayList<Map<String, Object>>();
				Map<String, Object> systemItem = new HashMap<String, Object>();
				systemItem.put("info", getString(R.string.setting_installed_location_systemchoose));
				systemItem.put("radiobtn", list.get(0));
				radioItems.add(systemItem);
				Map<String, Object> internalItem = new HashMap<String, Object>();
				internalItem.put("info", getString(R.string.setting_installed_location_internal));
				internalItem.put("radiobtn", list.get(1));
				radioItems.add(internalItem);
				Map<String, Object> sdcardItem = new HashMap<String, Object>();
				sdcardItem.put("info", getString(R.string.setting_installed_location_sdcard));
				sdcardItem.put("radiobtn", list.get(2));
				radioItems.add(sdcardItem);
				// Each row's "info" text and "radiobtn" drawable id are bound to the row's text
				// view and radio image.
				radioAdapter = new SimpleAdapter(
						SyncSettingActivity.this.context,
						radioItems,
						R.layout.dialog_radio_list_item,
						new String[] { "info", "radiobtn" },
						new int[] { R.id.dialog_list_item_text,
								R.id.dialog_list_item_radio });
				radioListview.setAdapter(radioAdapter);
				radioListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent, View view, int position,
							long id) {
						// Turns off the previously selected row before turning on the tapped one;
						// SimpleAdapter.getItem returns the row's map, so changing it changes what
						// is drawn.
						HashMap<String, Object> item = (HashMap<String, Object>) radioAdapter
								.getItem(installedLocationIndex);
						item.put("radiobtn", R.drawable.btn_radio_off);
						radioAdapter.notifyDataSetChanged();
						
						item = (HashMap<String, Object>) radioAdapter
								.getItem(position);
						item.put("radiobtn", R.drawable.btn_radio_on);
						radioAdapter.notifyDataSetChanged();
						
						// Maps the tapped row back to the stored code: row 1 stores 16, row 2
						// stores 8, row 0 stores 2; then the label is updated and the dialog
						// closed.
						installedLocationIndex = position;
						String installedText;
						if (installedLocationIndex == 1) {
							prefs.edit().putInt("installed_location", 16).commit();
							installedText = getString(R.string.setting_installed_location_internal);

						} else if (installedLocationIndex == 2) {
							prefs.edit().putInt("installed_location", 8).commit();
							installedText = getString(R.string.setting_installed_location_sdcard);

						} else {
							prefs.edit().putInt("installed_location", 2).commit();
							installedText = getString(R.string.setting_installed_location_systemchoose);
						}
						installed_view.setText(installedText);
						dialog.dismiss();
					}
				});

				// The list is the only control, so the left and middle buttons are hidden but
				// still take up their space.
				textEntryView.findViewById(R.id.btn_left).setVisibility(View.INVISIBLE);
				textEntryView.findViewById(R.id.btn_middle).setVisibility(View.INVISIBLE);

				dialog.setContentView(textEntryView);

			}
		});
	}

	/**
	 * Turns updater status codes into long toasts: code 0 shows the string resource carried in
	 * arg1; 10, 11 and 12 show fixed network, storage and exception texts; 16 branches on
	 * updater.queryResult.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {			
			if (updateStarted)
			{
				switch (msg.what)
				{
					case 0: 
						CustomToast customToast = new CustomToast(context, msg.arg1, 
								Toast.LENGTH_LONG);
						customToast.show();
						break;
					case 10: 
						customToast = new CustomToast(context, R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE, 
								Toast.LENGTH_LONG);
						customToast.show();
						break;
					case 11: 
						customToast = new CustomToast(context, R.string.SUS_MSG_INSUFFICIENTSTORAGESPACE, 
								Toast.LENGTH_LONG);
						customToast.show();
						break;
					case 12: 
						customToast = new CustomToast(context, R.string.SUS_MSG_UPDATE_EXCEPTION, 
								Toast.LENGTH_LONG);
						customToast.show();
						break;					
					// queryResult 1 means already latest, 2 not found, 3 exception; any other
					// value shows nothing.
					case 16:
						switch (updater.queryResult)
						{
							case 1:
								customToast = new CustomToast(context, R.string.SUS_MSG_LATESTVERSION, 
										Toast.LENGTH_LONG);
								customToast.show();
								break;
							case 2: 
								customToast = new CustomToast(context, R.string.SUS_MSG_NOTFOUND, 
										Toast.LENGTH_LONG);
								customToast.show();
								break;
							case 3: 
								customToast = new CustomToast(context, R.string.SUS_MSG_UPDATE_EXCEPTION, 
										Toast.LENGTH_LONG);
								customToast.show();
								break;
						}	
						
						break;
				}
			}
		}
	};
	
	@Override
	protected final Intent getBackIntent() {
		return null;
	}

	/**
	 * Reads this package's version name from the package manager; a null or empty name, or any
	 * exception (logged), yields "".
	 */
	private static String getVersionName(Context context) {
		PackageInfo pInfo = null;
		String version = "";
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pInfo.versionName;
			if (version == null || version.length() <= 0 ) {
				 version = "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return version;
	}
}
