/*
 * Lists apps for moving between internal storage and the SD card, with one adapter serving either
 * page depending on which constructor is used. Root access is checked once when the adapter is
 * built. With root, each row shows a checkbox; without it, each row shows a button that opens the
 * app's system settings screen. Check changes go from the row listener to checkedCount, to the
 * page's select-all and size callbacks and, on the internal page only, to a saved list of packages
 * the user unchecked. Rows are built by initItemView and refreshed by bindItemView through a
 * holder stored on the row view.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class AppMoveAdapter extends TaggedArrayAdapter {
	private AppSettings settings;
	private Context context;
	/**
	 * Decides between checkbox mode and button mode for every row. It is computed once per
	 * adapter, so a later change in root access only shows in a new adapter.
	 */
	private boolean rootGranted = false;
	/**
	 * Number of checked items. The row listener and toggleChecked raise and lower it, checkAll
	 * resets it, and isAllChecked reads it.
	 */
	private int checkedCount = 0;

	/**
	 * Only one of these two callbacks is set, matching the constructor used; the other stays null.
	 */
	private InternalAppMovePage.SelectAllController internalPage;
	private AppMoveSdcardPage.SelectAllController sdcardPage;

	/**
	 * 1 for the internal page and 0 for the SD card page. It selects the sort order, the button
	 * text and which callback is notified.
	 */
	private int pageType = -1;

	/**
	 * Packages unchecked on the internal page; null until first loaded from preferences.
	 */
	private List<String> uncheckedPackages = null;

	@Override
	public void add(AppItem appItem) {
		addItem(appItem);
	}

	public AppMoveAdapter(Context context, List<AppItem> list,
			InternalAppMovePage.SelectAllController callback) {
		super(context, R.layout.appmgr_list_item_appmove, R.id.appmove_name,
				list);
		this.context = context;
		settings = AppSettings.getInstance(context);
		rootGranted = checkRootPermission();
		internalPage = callback;
		pageType = 1;
		// Movable apps start checked unless their package is in the stored unchecked list.
		// Unmovable apps keep whatever check state they arrive with.
		for (AppItem appItem : list) {
			if (!appItem.isUnmovable()) {
				String pkgName = appItem.getPackageName();
				// Loads the stored list once, at the first movable app.
				if (uncheckedPackages == null) {
					loadUncheckedList();
				}
				// The null guard covers a load that found no preferences; in that case every
				// movable app counts as checked.
				boolean isUnchecked = (uncheckedPackages == null ? false
						: uncheckedPackages.contains(pkgName));
				if (!isUnchecked) {
					appItem.setChecked(true);
					checkedCount++;
				}
			}
		}
		// Internal page order puts movable apps before unmovable apps. Movable apps go checked before
		// unchecked, then largest first, and unmovable apps go largest first. Ties return 0, so the
		// stable sort keeps their incoming order.
		sort(new Comparator<AppItem>() {
			@Override
			public int compare(AppItem object1, AppItem object2) {
				if (object1.isUnmovable() && !object2.isUnmovable()) {
					return 1;
				} else if (!object1.isUnmovable() && object2.isUnmovable()) {
					return -1;
				} else if (object1.isUnmovable() && object2.isUnmovable()) {
					if (object1.getSize() > object2.getSize()) {
						return -1;
					} else if (object1.getSize() < object2.getSize()) {
						return 1;
					}
				} else if (!object1.isUnmovable() && !object2.isUnmovable()) {
					if (object1.isChecked() && !object2.isChecked()) {
						return -1;
					} else if (!object1.isChecked() && object2.isChecked()) {
						return 1;
					}
					if (object1.getSize() > object2.getSize()) {
						return -1;
					} else if (object1.getSize() < object2.getSize()) {
						return 1;
					}
				}
				return 0;
			}
		});

	}

	public AppMoveAdapter(Context context, List<AppItem> list,
			AppMoveSdcardPage.SelectAllController callback) {
		super(context, R.layout.appmgr_list_item_appmove, R.id.appmove_name,
				list);
		this.context = context;
		settings = AppSettings.getInstance(context);
		rootGranted = checkRootPermission();
		sdcardPage = callback;
		pageType = 0;
		// SD card page order flips the grouping: unmovable apps come first, then movable apps, each
		// group largest first. Check state does not affect this order.
		sort(new Comparator<AppItem>() {
			@Override
			public int compare(AppItem object1, AppItem object2) {
				if (object1.isUnmovable() && !object2.isUnmovable()) {
					return -1;
				} else if (!object1.isUnmovable() && object2.isUnmovable()) {
					return 1;
				} else if (object1.isUnmovable() && object2.isUnmovable()
						|| !object1.isUnmovable() && !object2.isUnmovable()) {
					if (object1.getSize() > object2.getSize()) {
						return -1;
					} else if (object1.getSize() < object2.getSize()) {
						return 1;
					}
				}
				return 0;
			}
		});
	}

	@Override
	protected void initItemView(View convertView, AppItem item) {
		// Stores the holder on the row, using the row's own id as the tag key; bindItemView reads
		// it back with the same key.
		convertView.setTag(convertView.getId(), new AppMoveItemHolder(
				convertView, item));
	}

	@Override
	protected void bindItemView(View convertView, AppItem item) {
		AppMoveItemHolder holder = (AppMoveItemHolder) convertView
				.getTag(convertView.getId());
		holder.bind(item);
	}

	public void addItem(AppItem appItem) {
		// super.add is needed here, because this class's add calls addItem and would otherwise
		// recurse.
		super.add(appItem);
		// Groups follow pageType as in the constructors, largest first within each group, but
		// check state is not used. Example on the internal page: movable A checked 10 MB, movable
		// B unchecked 50 MB and unmovable C 80 MB sort here as B, A, C, while the internal
		// constructor gave A, B, C.
		sort(new Comparator<AppItem>() {
			@Override
			public int compare(AppItem object1, AppItem object2) {
				if (object1.isUnmovable() && !object2.isUnmovable()) {
					if (pageType != 0) {
						return 1;
					} else {
						return -1;
					}
				} else if (!object1.isUnmovable() && object2.isUnmovable()) {
					if (pageType == 0) {
						return 1;
					} else {
						return -1;
					}
				} else if (object1.isUnmovable() && object2.isUnmovable()
						|| !object1.isUnmovable() && !object2.isUnmovable()) {
					if (object1.getSize() > object2.getSize()) {
						return -1;
					} else if (object1.getSize() < object2.getSize()) {
						return 1;
					}
				}
				return 0;
			}
		});
	}

	private boolean checkRootPermission() {
		RootChecker chker = new RootChecker(getContext());
		return chker.hasRootPermission();
	}

	public void checkAll(boolean checked) {
		// Sets every item, then sets the count to match directly instead of counting each flip.
		for (int i = 0, l = getCount(); i < l; i++) {
			getItem(i).setChecked(checked);
		}
		checkedCount = checked ? getCount() : 0;
		notifyDataSetChanged();
	}

	public long getTotalSize() {
		long total = 0;
		for (int i = 0, l = getCount(); i < l; i++) {
			// Sums all items, checked or not; sizes 10 and 25 give 35.
			total += getItem(i).getSize();
		}
		return total;
	}

	private final class AppMoveItemHolder implements View.OnClickListener {

		private ImageView icon = null;
		private TextView nameView = null;
		private TextView versionView = null;
		private TextView sizeView = null;
		private Button actionButton = null;
		private CheckBox checkBox = null;
		private AppItem item;

		public AppMoveItemHolder(View itemView, AppItem item) {

			this.item = item;
			icon = (ImageView) itemView.findViewById(R.id.appmove_icon);
			nameView = (TextView) itemView.findViewById(R.id.appmove_name);
			versionView = (TextView) itemView.findViewById(R.id.appmove_version);
			sizeView = (TextView) itemView.findViewById(R.id.appmove_size);
			actionButton = (Button) itemView.findViewById(R.id.appmove_btn);
			checkBox = (CheckBox) itemView
					.findViewById(R.id.checkbox_app_selected);

			// With root, the button is hidden and the checkbox carries the item as its tag, so the
			// listener acts on whichever item the row was last bound to.
			if (rootGranted) {
				actionButton.setVisibility(View.GONE);
				checkBox.setTag(item);
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setClickable(true);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppItem appItem = (AppItem) buttonView.getTag();
						// Only a real change is counted, so checkedCount moves by exactly one per
						// flip.
						if (appItem.isChecked() != isChecked) {

							// Internal page remembers which packages the user unchecked
							if (pageType == 1) {
								// Checking removes the package from the stored list and rewrites
								// the list even if the package was not in it. Unchecking adds the
								// package and saves only when it was not already there, so each
								// name appears at most once.
								if (isChecked) {
									if (uncheckedPackages == null) {
										loadUncheckedList();
									}
									if (uncheckedPackages != null) {
										if (uncheckedPackages
												.contains(appItem
														.getPackageName())) {
											uncheckedPackages
													.remove(appItem
															.getPackageName());
										}
										saveUncheckedList();
									}
								} else {
									if (uncheckedPackages == null) {
										loadUncheckedList();
									}
									if (uncheckedPackages == null) {
										uncheckedPackages = new ArrayList<String>();
									}
									if (!uncheckedPackages.contains(appItem
											.getPackageName())) {
										uncheckedPackages.add(appItem
												.getPackageName());
										saveUncheckedList();
									}
								}
							}
							appItem.setChecked(isChecked);
							if (isChecked) {
								checkedCount++;
							} else {
								checkedCount--;
							}
							// Each page gets its select-all sync call, then the new state and the
							// item's size.
							if (pageType == 0) {
								sdcardPage.syncSelectAll();
								sdcardPage.updateSize(isChecked, Long
										.valueOf(appItem.getSize()));
							} else if (pageType == 1) {
								internalPage.syncCheckbox();
								internalPage.adjustSize(isChecked, Long
										.valueOf(appItem.getSize()));
							}
						}

					}
				});
			} else {
				// Without root, the row becomes a button that opens the app's details in system
				// settings. Its label names the move direction: to internal storage on the SD card
				// page, to the SD card otherwise.
				actionButton.setOnClickListener(this);
				if (pageType == 0) {
					actionButton
							.setText(R.string.appmgr_app_move_button_to_internal);
				} else {
					actionButton
							.setText(R.string.appmgr_app_move_button_to_sdcard);
				}
			}

			// For this one hardcoded package, the row control is made invisible but keeps its
			// space in the layout.
			if (this.item.getPackageName().equals(
					"com.lenovo.optimizer")) {
				if (rootGranted) {
					checkBox.setVisibility(View.INVISIBLE);
				} else {
					actionButton.setVisibility(View.INVISIBLE);
				}
			}
			// Unmovable apps show a marker in the version slot; movable apps hide that slot with
			// GONE.
			if (this.item.isUnmovable()) {
				versionView.setVisibility(View.VISIBLE);
				versionView
						.setText(R.string.appmgr_app_move_type_unmovable);
			} else {
				versionView.setVisibility(View.GONE);
			}

		}

		protected void bind(AppItem item) {
			this.item = item;
			icon.setImageDrawable(item.getIcon(context));
			nameView.setText(item.getLabel());
			if (this.item.isUnmovable()) {
				versionView.setVisibility(View.VISIBLE);
				versionView
						.setText(R.string.appmgr_app_move_type_unmovable);
			} else {
				versionView.setVisibility(View.GONE);
			}
			sizeView.setText(item.getSizeText(getContext()));
			if (rootGranted) {
				checkBox.setTag(item);
				// Setting the box fires the listener, which returns early because the item already
				// holds this state. The checked apps were counted when the adapter was made.
				checkBox.setChecked(item.isChecked());
			} else if (pageType == 0) {
				actionButton
						.setText(R.string.appmgr_app_move_button_to_internal);
			} else {
				actionButton.setText(R.string.appmgr_app_move_button_to_sdcard);
			}
			// Visibility is reset on every bind because row views are recycled. Without the else
			// branches, a row that once showed the hardcoded package would keep its control
			// hidden.
			if (this.item.getPackageName().equals(
					"com.lenovo.optimizer")) {
				if (rootGranted) {
					checkBox.setVisibility(View.INVISIBLE);
				} else {
					actionButton.setVisibility(View.INVISIBLE);
				}
			} else if (rootGranted) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				actionButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onClick(View v) {
			Context mContext = getContext();
			String pkgName = item.getPackageName();
			int apiLevel = Build.VERSION.SDK_INT;
			Intent intent = new Intent();
			// Gingerbread and later use the public app-details action with a package URI. Older
			// releases target the settings activity directly, and the extra's key differs on
			// Froyo.
			if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				Uri uri = Uri.fromParts("package", pkgName, null);
				intent.setData(uri);
			} else {
				final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg"
						: "com.android.settings.ApplicationPkgName");
				intent.setAction(Intent.ACTION_VIEW);
				intent
						.setClassName("com.android.settings",
								"com.android.settings.InstalledAppDetails");
				intent.putExtra(appPkgName, pkgName);
			}
			// NEW_TASK lets startActivity work from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);

			// isExpandable decides which page's callbacks receive the item.
			if (rootGranted) {
				if (item.isExpandable()) {
					sdcardPage.syncSelectAll();
					sdcardPage.removeItem(item);
				} else {
					internalPage.syncCheckbox();
					internalPage.removePackage(item);
				}
			}
		}
	}

	/**
	 * Flips the item's state and keeps checkedCount in step; the page callbacks are left to the
	 * caller.
	 */
	public void toggleChecked(final int position) {
		AppItem appItem = getItem(position);
		Log.i("AppMgrMoveAppAdapter", "setChecked()...position=" + position
				+ "----pkgName=" + appItem.getPackageName() + " ---- item.isChecked() = " + appItem.isChecked());
		
		appItem.setChecked(!appItem.isChecked());
		checkedCount += appItem.isChecked() ? 1 : -1;
		notifyDataSetChanged();
	}
	
	public boolean isAllChecked() {
		// The zero checks keep an empty list from counting as all checked (0 == 0). Three items
		// with 3 checked give true; with 2 checked, false.
		if( checkedCount == 0 || getCount() == 0 ){
			return false;
		}
		return checkedCount == getCount();
	}

	
	private void loadUncheckedList() {
		// A private preferences file whose single key holds package names joined by ';'.
		SharedPreferences preferences = context.getSharedPreferences("ApkMoveUnchecked", Context.MODE_PRIVATE);
		if(preferences != null) {
			String allstring = preferences.getString("uncheckedItems", "");
			// Example: "a;b;" splits into a and b, because String.split drops trailing empty
			// strings.
			String[] items = allstring.split(";");
			if(items != null && items.length > 0) {
				// Appends to any existing list rather than replacing it, which is why callers load
				// only while the field is null.
				if(uncheckedPackages == null) {
					uncheckedPackages = new ArrayList<String>();
				}
				for(String name : items) {
					uncheckedPackages.add(name);
				}
			}
		}
	}
	
	/**
	 * Does nothing when the list is null. Otherwise it rewrites the whole string, with each name
	 * followed by ';' (empty for an empty list), and commits synchronously.
	 */
	private void saveUncheckedList() {
		if(uncheckedPackages == null) {
			return ;
		}
		SharedPreferences preferences = context.getSharedPreferences("ApkMoveUnchecked", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			String allstring = "";
			for(String item : uncheckedPackages) {
				// Example: the list [a, b] is written as "a;b;", which loadUncheckedList reads
				// back as a and b.
				allstring += item + ";";
			}
			editor.putString("uncheckedItems", allstring);
			editor.commit();
		}
	}
}
