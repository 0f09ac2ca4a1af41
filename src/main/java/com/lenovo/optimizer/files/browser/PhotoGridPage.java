/*
 * Shows the images the media store holds under the scan paths as an expandable list of buckets,
 * each drawn as rows of three thumbnails, and lets the user select and delete them. createView
 * inflates the layout, fills groupSizes with per-bucket byte sums and starts LoadPhotosTask, which
 * queries each bucket's images off the UI thread and builds a PhotoGroupAdapter whose groups and
 * PhotoAdapters are sorted by those sums, largest first. When the task finishes the adapter is
 * attached and, if any group exists, the selection controller, size counter and the delete and
 * select-all listeners are created. Tapping a thumbnail toggles its PhotoItem and refreshes the
 * selected count and size on the delete button and bottom bar; deleting removes checked files from
 * disk and the media store, drops emptied groups and recomputes the totals. Fields such as
 * groupSizes, groupPaths, totalSelectedSize, lastSizeText and selector are shared by the inner
 * classes and by the listener classes of the same package.
 */
package com.lenovo.optimizer.files.browser;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.CheckBoxController;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.ImageAnimLayout;
import com.galdevio.ui.ProgressBarEx;
import com.lenovo.optimizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DCIM path usage page
 */
public final class PhotoGridPage extends BrowserBase implements ViewSwitcher.ViewFactory {
	/** The handler */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 2, sent by DeleteClickListener when the selection is empty, has an
			// effect: it shows a short toast built from the nophoto_check_select string with a
			// fixed argument; other codes are ignored.
			switch (msg.what) {
			case 2:
				CustomToast toast = new CustomToast(getContext(),
						getContext().getResources().getString(R.string.nophoto_check_select, "\u5220\u9664"), Toast.LENGTH_SHORT);
				toast.show();
				break;
			default:
				break;
			}
		}
	};
    private View rootView = null;
	private CheckBox selectAllBox;
    private PhotoListView photoList;
    private LayoutInflater inflater;
    private List<String> scanPaths;
    /** cache bitmap */
    private ArrayList<Bitmap> bitmaps;
    /** Image cache */
    private ImageLoader imageCache;
    private TextView bottomLeftText = null;
	/**
	 * Last size string given to bottomRightSwitcher; compared before each update so the switcher
	 * animates only when the shown size changes. Null until the first update.
	 */
	String lastSizeText = null;
	TextSwitcher bottomRightSwitcher = null;
	/** Delete button */
	Button deleteButton;
	SizeCounter sizeCounter;
	/**
	 * Bytes of the checked photos; set by the select-all listener and through sizeCounter on each
	 * thumbnail toggle, and reset to 0 after a delete.
	 */
	long totalSelectedSize = 0;
	/**
	 * Sum of _size per bucket id, filled by loadGroupSizes; read by both sorts in
	 * PhotoGroupAdapter, by group headers, and by getTotalSize and getGroupSize, which give 0 for
	 * a missing bucket.
	 */
	private Map<Integer,Long> groupSizes= new HashMap<Integer,Long>();
	/**
	 * Path of one image per bucket id, the last row loadPhotos read for that bucket, used to
	 * derive the folder name shown in group headers.
	 */
	private Map<Integer,String> groupPaths= new HashMap<Integer,String>();
    /**
     * Created in onPostExecute only when at least one group exists; null before that.
     */
    CheckBoxController selector;

    
    /**
     * Contruct function
     */
    protected PhotoGridPage(Context ctx, List<String> path) {
        super(ctx);
        inflater = LayoutInflater.from(ctx);
        scanPaths = path;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return getContext().getResources().getString(R.string.sdcard_dcim_usage);
    }
    
    /** The list view */
    private PhotoListView listView;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public View createView(ViewGroup parent) {
        // The view and the scan are built once; later calls return the cached root, which also
        // keeps loadTask from being executed a second time, as an AsyncTask runs only once.
        if (rootView != null) {
            return rootView;
        }
        imageCache = new ImageLoader();
        bitmaps = new ArrayList<Bitmap>();
        rootView = LayoutInflater.from(getContext()).inflate(
                R.layout.photomain,
                parent, false);
        photoList = (PhotoListView) rootView.findViewById(R.id.home_expandableListView);
        View header = LayoutInflater.from(getContext()).inflate(
                R.layout.photogroup, photoList, false);
        photoList.setHeaderView(header);
        // groupSizes must be filled before the task starts, because the PhotoGroupAdapter built in
        // the background sorts by it.
        loadGroupSizes(scanPaths);
        // showProgress looks its views up in rootView, so it can only run after the inflate above.
        showProgress(true);
		bottomLeftText = (TextView) (rootView.findViewById(R.id.bottom_bar_text_left));
		bottomRightSwitcher = (TextSwitcher) (rootView.findViewById(R.id.bottom_bar_text_right));
		// setFactory builds the switcher's text views through makeView.
		bottomRightSwitcher.setFactory(this);
		Animation in = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_in_up);
		Animation out = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_out_down);
		bottomRightSwitcher.setInAnimation(in);
		bottomRightSwitcher.setOutAnimation(out);
        deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
        selectAllBox = (CheckBox) rootView.findViewById(R.id.checkbox_select_all);
        // Starts the background scan; its result is used only in onPostExecute on the UI thread.
        loadTask.execute(new List[] { scanPaths });
		return rootView;
    }
 
	/**
	 * Show or hide the progress bar
	 * 
	 * @param shown show or hide
	 */
	public void showProgress(boolean shown) {
		// The progress view may be a ProgressBarEx or an ImageAnimLayout. For ProgressBarEx the
		// content view (content, else content_layout) is hidden while loading; if neither content
		// id exists only the bar changes. An ImageAnimLayout is simply shown or gone, and any
		// other type is left untouched.
		if (rootView.findViewById(R.id.progressBarEx) instanceof ProgressBarEx) {
			ProgressBarEx pbp = (ProgressBarEx) rootView.findViewById(R.id.progressBarEx);
			if (pbp != null) {
				pbp.setShown(shown);
				View content = rootView.findViewById(R.id.content);
				if (content == null) {
					content = rootView.findViewById(R.id.content_layout);
					if (content == null) {
						return;
					}	
				}
				if (shown) {
					content.setVisibility(View.INVISIBLE);
				} else {
					content.setVisibility(View.VISIBLE);
				}
			}
		} else if (rootView.findViewById(R.id.progressBarEx)instanceof ImageAnimLayout) {
			if (shown) {
				rootView.findViewById(R.id.progressBarEx).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.progressBarEx).setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * asynchronously to load photos
     * 
     */
	final class LoadPhotosTask extends AsyncTask {
		/** the page this task loads photos for */
		final PhotoGridPage page = PhotoGridPage.this;

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the UI thread. One query with distinct bucket_id lists each bucket matched
			// by the scan-path selection; for each bucket a PhotoGroup is made and loadPhotos runs
			// a second query for its images, so groups and dataSource grow in the same order, one
			// adapter per group.
			List<String> sdcardpath = ((List<String>[]) params)[0];
			List<PhotoGroup> groups = new ArrayList<PhotoGroup>();
			List<PhotoAdapter> dataSource = new ArrayList<PhotoAdapter>();
			SelectionArgs args = buildSelection("_data", getExcludedPaths(sdcardpath), sdcardpath);
			ContentResolver resolver = PhotoGridPage.this.getContext().getContentResolver();
			Cursor c = resolver.query(
						Media.EXTERNAL_CONTENT_URI,
						new String[] { "distinct(bucket_id) as bucket_id",
								"bucket_display_name"}, args.selection, args.selectionArgs,
						null);
			// A null cursor leaves both lists empty, which onPostExecute shows as the empty view.
			if (c != null) {
				while (c.moveToNext()) {
					int bucketId = c.getInt(c
									.getColumnIndex("bucket_id"));
					String bucketName = c
							.getString(c.getColumnIndex("bucket_display_name"));
					PhotoGroup g = new PhotoGroup(bucketId, bucketName);
					groups.add(g);
					dataSource.add(loadPhotos(resolver,g,sdcardpath));
				}
				c.close();
			}
			// The adapter constructor sorts both lists here, still on the background thread.
			return new PhotoGroupAdapter(
						photoList,groups, dataSource);
		}
		@Override
		protected void onPostExecute(Object result) {
			PhotoGroupAdapter adapter = (PhotoGroupAdapter) result;
			showProgress(false);
			photoList.setAdapter(adapter);
			// With no groups the page shows the empty view and never creates selector,
			// sizeCounter or the button listeners.
			if (adapter.getGroupCount() == 0) {
				rootView.findViewById(R.id.content).setVisibility(View.GONE);
				rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
			} else {
				// selector and sizeCounter must exist before loadDeleteButton reads the selection
				// count and before any listener fires.
				selector = new CheckBoxController(selectAllBox,adapter.photoAdapters);
				sizeCounter = new SizeCounter();
				loadBottomInfo();
				loadDeleteButton();
				// Both listeners reach the page through this task's page field and act on this
				// same adapter.
				deleteButton.setOnClickListener(new DeleteClickListener(LoadPhotosTask.this,adapter));
				selector.setOnCheckedChangeListener(new CheckAllListener(LoadPhotosTask.this,adapter));
			}
		}
	}

	   /**
     * the task to scan photos in sdcard
     */
    private final LoadPhotosTask loadTask = new LoadPhotosTask();
    
    
	/**
	 * load files sizes from phone and sdcard
	 * @param sdcardpath   cards pathes 
	 */
    private void loadGroupSizes(List<String> sdcardpath) {
        // Called from createView and again from loadBottomInfo after deletions; sums are put per
        // bucket id, so a later call overwrites earlier values.
        ContentResolver resolver = getContext().getContentResolver();
		List<String> excludedPaths = getExcludedPaths(sdcardpath);
		SelectionArgs args = buildSelection("_data", excludedPaths, sdcardpath);
		// The text appended to the selection adds a GROUP BY on bucket_id, so each row carries one
		// bucket id and the summed _size of its matching images.
		Cursor c = resolver
				.query(Media.EXTERNAL_CONTENT_URI, new String[] {
						"bucket_display_name", "bucket_id,sum(_size) as sum_size" },
						args.selection + ") GROUP BY (bucket_id",
						args.selectionArgs, null);
		if (c != null) {
			long value = 0;
			while (c.moveToNext()) {
				value = c.getLong(c.getColumnIndex("sum_size"));
				int bucketId =c.getInt(c.getColumnIndex("bucket_id"));
				groupSizes.put(bucketId, value);
					
			}
			c.close();
		}
	}
    
    /**
     * Load all photos of a group from sdcard or phone  
     * 
     * @param resolver ContentResolver
     * @param g the photo group
     * @param sdcardpath cards pathes
     * 
     * @return adapter holding the photos of the group
     */
    private PhotoAdapter loadPhotos(ContentResolver resolver, PhotoGroup g, List<String> sdcardpath) {
        // Reuses the scan-path selection and appends bucket_id=?, so the bucket id goes after the
        // existing arguments; two selection arguments, for example, give a three-element array
        // whose last entry is the bucket id.
        PhotoAdapter photoAdapter = new PhotoAdapter();
        SelectionArgs args = buildSelection("_data", getExcludedPaths(sdcardpath), sdcardpath);
		String bucketArgs[] = new String[args.selectionArgs.length + 1];
        System.arraycopy(args.selectionArgs, 0, bucketArgs, 0, args.selectionArgs.length);
        bucketArgs[bucketArgs.length - 1] = String.valueOf(g.getBucketId());
        Cursor c  = resolver
            .query(Media.EXTERNAL_CONTENT_URI,
                    new String[] { Media._ID,Media.DATA,Media.SIZE,
                            Media.TITLE, Media.BUCKET_ID, },args.selection
                            + " and bucket_id=?",
                            bucketArgs, null);
        if (c!=null) {
            while (c.moveToNext()) {
                    // The projection above supplies every column the PhotoItem constructor reads.
                    PhotoItem pi = new PhotoItem(g,c);
                    photoAdapter.addPhoto(pi);
                    int bucketId = c.getInt(c.getColumnIndex(Media.BUCKET_ID));
                    String path = c.getString(c.getColumnIndex(Media.DATA));
                    // Overwritten on every row, so the map keeps the path of the last image read
                    // for the bucket.
                    groupPaths.put(bucketId, path);
                }
            c.close();
        }
        return photoAdapter;
    }
	public String getRelativeName(String pathName) {
		// Uses the first scan path that prefixes pathName and returns the path segment just below
		// it. Example: /sdcard/DCIM splits into 3 parts (a leading empty one, sdcard, DCIM) and
		// /sdcard/DCIM/Camera/a.jpg into 5, so index 3 gives Camera.
		String prefix=null;
		for (int i=0; i<scanPaths.size();i++)
		{
			if (pathName.startsWith(scanPaths.get(i),0))
			{
				prefix = scanPaths.get(i);
				break;
			}
		}
		String fullPath[] = pathName.split("/");
		String rootPath[] = prefix.split("/");
		return fullPath[rootPath.length];
	}

	@Override
	public View makeView() {
		// Called by the TextSwitcher through setFactory to create its text views, so sizes appear
		// right-aligned in the highlight colour.
		TextView t = new TextView(getContext());
		t.setGravity(Gravity.RIGHT);
		t.setTextColor(getContext().getResources().getColor(R.color.highlight));
		return t;
	}
	private void loadBottomInfo() {
		   // Sums _size over every image matching the scan paths; if the cursor has no row the
		   // total stays 0.
		   long value = 0;
	        ContentResolver resolver = getContext().getContentResolver();
			SelectionArgs args = buildSelection("_data", getExcludedPaths(scanPaths), scanPaths);
			Cursor c = resolver
					.query(Media.EXTERNAL_CONTENT_URI, new String[] {
							"sum(_size) as sum_size" },
							args.selection, args.selectionArgs,	null);
			if (c != null) {
				while (c.moveToNext()) {
					value = c.getLong(c.getColumnIndex("sum_size"));
				}
				c.close();
			}
			 // Also refreshes groupSizes, so group headers show the sizes left after a delete.
			 loadGroupSizes(scanPaths);
			 CharSequence text = getContext().getResources().getString(R.string.photo_total_size,
					 Formatter.formatFileSize(getContext(), value));
			 bottomLeftText.setText(text);
			// The spanned copy replaces the plain text set just above; characters from offset 5 to
			// the end are drawn in the highlight colour.
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);  
			// 设置字体颜色
			spannableStringBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.highlight)),5, text.length(),  
			              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			bottomLeftText.setText(spannableStringBuilder);
}
	
	     
private void loadDeleteButton() {
	// Sets the delete button label to the selected count and the bottom-right text to the selected
	// size; it reads selector, so it runs only after onPostExecute has created it.
	// CheckAllListener and the child click listener repeat these steps inline.
	deleteButton.setText(getContext().getResources().getString(R.string.audio_clear, selector.getSelection().getCount()));
	String newText = Formatter.formatFileSize(getContext(), totalSelectedSize);
	if ((lastSizeText == null) || !lastSizeText.equals(newText))
		bottomRightSwitcher.setText(newText);
	lastSizeText = newText;
		
	}
		/**
		 * define a group of photos 
		 * 
		 * 
		 */
		public final class PhotoGroup {
			/** bucket id */
			private final int bucketId;
			/** bucket name */
			private final String bucketName;

			/**
			 * A constructor method to create a PhotoGroup
			 * 
			 * @param bucketId
			 *            bucket's used by android
			 * @param bucketName
			 *            bucket's name
			 */
			public PhotoGroup(int bucketId, String bucketName) {
				this.bucketId = bucketId;
				this.bucketName = bucketName;
			}

			/**
			 * return bucket id
			 * 
			 * @return
			 */
			public int getBucketId() {
				return bucketId;
			}

			/**
			 * return total size of the photos of bucket
			 * 
			 * @return
			 */
			public long getTotalSize() {
				// A bucket with no entry, or an empty map, gives 0, which places the group last in
				// PhotoGroupAdapter's descending sort.
				long value = 0;
				if (!(groupSizes.isEmpty()) && !(groupSizes.get(bucketId)==null))
				
					value=groupSizes.get(bucketId);
				return value;
			}
		}

		/**
		 * PhotoItem define a photo
		 * 
		 * 
		 */
		 public final class PhotoItem implements Checkable, SizedItem {
		        /** photo id */
		        private final int id;
		        /** photo path in sdcard */
		        private final String path;
		        /** photo size in byte */
		        private final long size;
		        /** the photo's group */
		        private final PhotoGroup group;
		        /** the thumbnail */
		        private Bitmap thumbnail = null;
		        /** flag of checked*/
		        private boolean checked = false;
		        /** Bucket ID */
		        private final int bucketId;
		        private final String title;
		        /**
		         * A constructor method to create a PhotoItem
		         * 
		         * @param group photo's group
		         * @param cursor contains some photo information
		         */
		        public PhotoItem(PhotoGroup group,Cursor cursor) {
		            this.group = group;
		            // Reads the current cursor row by column name, so the cursor must be on a row
		            // and project _ID, TITLE, SIZE, DATA and BUCKET_ID.
		            this.id = cursor.getInt(cursor
		                    .getColumnIndex(Media._ID));
		            this.title = cursor
		                    .getString(cursor.getColumnIndex(Media.TITLE));
		            this.size = cursor.getLong(cursor
		                    .getColumnIndex(Media.SIZE));
		            this.path = cursor.getString(cursor
		                    .getColumnIndex(Media.DATA));
		            this.bucketId = cursor.getInt(cursor
		                    .getColumnIndex(Media.BUCKET_ID));
		        }

		        /**
		         * return photo id
		         * 
		         * @return photo id
		         */
		        public int getId() {
		            return id;
		        }

		        /**
		         * return photo size 
		         */
				@Override
				public long getSize() {
					return size;
				}

		        /**
		         * return photo file path
		         * 
		         * @return path of this Photoitem
		         */
		        public String getPath() {
		            return path;
		        }
		        /**
				 * @return the bucket id
				 */
				public int getBucketId() {
					return bucketId;
				}

		        /**
		         * delete the photo file in sdcard
		         * 
		         * @return false when the file is still there
		         */
		        public boolean delete() {
		            // Only acts when the file exists on disk. Once the file is gone, the MediaStore
		            // row is deleted by matching both id and path.
		            File file = new File(path);
		            if (file.exists()) {
		                if (!file.delete()) {
		                    return false;
		                }
		                ContentResolver cr = getContext().getContentResolver();
		                cr.delete(
		                        Media.EXTERNAL_CONTENT_URI,
		                        Media._ID
		                        + "=? and "
		                        + Media.DATA + "=?",
		                        new String[] { String.valueOf(id), path });
		            }
		            // A file already missing also returns true, so removeCheckedPhotos drops the
		            // item from its list while its media store row is left as it is.
		            return true;
		        }

		        /**
		         * {@inheritDoc}
		         */
		        public boolean isChecked() {
		            return checked;
		        }

		        /**
		         * {@inheritDoc}
		         */
		        public void setChecked(boolean check) {
		            this.checked = check;
		        }

		        /**
		         * {@inheritDoc}
		         */
		        public void toggle() {
		            this.checked = !this.checked;
		        }
		    }

		public final class PhotoAdapter extends BaseAdapter implements
		CheckBoxController.CheckableListProvider, SizeCounter.SizableGroup {

			/**
			 * container for Photo
			 */
			private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();

			/**
			 * {@inheritDoc}
			 */
			public Object getItem(int position) {
				return getPhoto(position);
			}

			/**
			 * {@inheritDoc}
			 */
			public int getCount() {
				return photos.size();
			}

			/**
			 * return the photo
			 * 
			 * @param position
			 *            index
			 * @return photo
			 */
			public PhotoItem getPhoto(int position) {
				return photos.get(position);
			}

			/**
			 * add a new Photo to the container
			 * 
			 * @param photo
			 *            photo to add
			 */
			public void addPhoto(PhotoItem photo) {
				// Shares its lock with removeCheckedPhotos; photos are added here during the
				// background scan.
				synchronized (photos) {
					photos.add(photo);
				}
				notifyDataSetChanged();
			}
			     /**
		         * @return the bucket id
		         */
		        private int getBucketId() {
		            // Takes the bucket from the first photo, so the list must not be empty;
		            // getGroupSize only calls it when groupSizes is not empty.
		            return photos.get(0).getBucketId();
		        }
		        /**
		         * {@inheritDoc}
		         */
		        public long getItemId(int position) {
		            // The item id is the media store _ID, which thumbClickListener passes on as
		            // the child id.
		            return photos.get(position).getId();
		        }

		        /**
		         * {@inheritDoc}
		         */
		        public View getView(int position, View convertView, ViewGroup parent) {
		            View view;
		            if (convertView == null) {
		                // convertView is reused as is, which getChildView relies on to keep a
		                // slot's existing view.
		                view = inflater.inflate(R.layout.photogrid_item, parent, false);
		            } else {
		                view = convertView;
		            }
		            PhotoItem item = getPhoto(position);
		            ImageView imageView = (ImageView) view.findViewById(R.id.photo);
		            // Tagging the ImageView with the path lets the load callback find it later; if
		            // the view has been reused for another photo its tag has changed and the late
		            // bitmap is not applied.
		            imageView.setTag(item.getPath());
		            Bitmap bitmap = imageCache.loadBitmap(getContext(), item.getPath(), "image",
		            		item.getId(), new ImageLoader.ImageLoadCallback() {

		            			public void onImageLoaded(Bitmap imageDrawable,
		            					String imageUrl) {
		            				ImageView iv = (ImageView) listView.findViewWithTag(imageUrl);
		            				if (iv != null) {
		            					iv.setImageBitmap(imageDrawable);
		            				}
		            			}
		            		});
		            // A null result shows the placeholder until onImageLoaded finds the view by
		            // tag in listView.
		            if (bitmap == null) {
        				imageView.setImageResource(R.drawable.photoitem_bg);
        			} else {
        				imageView.setImageBitmap(bitmap);
        			}
		     	   // The item_check overlay mirrors the item's checked flag.
		     	   if (item.isChecked()){   	
		     	          view.findViewById(R.id.item_check).setVisibility(View.VISIBLE);	   
                }else{
                	   view.findViewById(R.id.item_check).setVisibility(View.GONE);	
                }
		     	   selector.refresh();
		            return view;
		        }
				/**
				 * remove all checked Photos
				 */
				public void removeCheckedPhotos() {
					// Each checked photo is deleted from disk and MediaStore, then removed through
					// the iterator so the loop can keep going while the list shrinks. A photo whose
					// file could not be deleted stays, unchecked.
					synchronized (photos) {
						Iterator<PhotoItem> iter = photos.iterator();
						while (iter.hasNext()) {
							PhotoItem photo = iter.next();
							if (photo.isChecked()) {
								if (photo.delete()) {
									iter.remove();
								} else {
									photo.setChecked(false);
								}
							}
						}
					}
				}
				/**
				 * Same lookup as PhotoGroup.getTotalSize but keyed by the first photo's bucket; 0
				 * when the bucket has no sum.
				 */
				public long getGroupSize() {
					long value =0;
					if (!groupSizes.isEmpty()&& !(groupSizes.get(getBucketId())==null))
					value=groupSizes.get(getBucketId());
					return value;
				}
				/**
				 * Both getters return the live list, not a copy, so CheckBoxController and
				 * SizeCounter see removals made by removeCheckedPhotos.
				 */
				public List<? extends Checkable> getCheckables() {
					return photos;
				}

				public List<? extends SizedItem> getItems() {
					return photos;
				}
}
	public final class PhotoGroupAdapter extends BaseExpandableListAdapter implements
	PhotoListView.GroupedListAdapter {

		/** Group List */
		private List<PhotoGroup> groups;

		/** Adapters of photo */
		List<PhotoAdapter> photoAdapters;

		/** columns for a row in a group children */
		private int columns = 3;

		private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
			/**
			 * {@inheritDoc}
			 */
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Toggles the tapped photo, updates the running total through sizeCounter and the
				// selected count through selector, then redraws the grid, the delete button and
				// the size text. Returning true marks the click handled.
				PhotoItem child = getPhoto(groupPosition, childPosition);
				child.toggle();
				totalSelectedSize = sizeCounter.updateTotal(child,child.isChecked());
				selector.updateCount(child.isChecked());
				notifyDataSetChanged();
				//更新文本框和按钮
				deleteButton.setText(getContext().getResources().getString(R.string.audio_clear, selector.getSelection().getCount()));
				String newText = Formatter.formatFileSize(getContext(), totalSelectedSize);
				if ((lastSizeText == null) || !lastSizeText.equals(newText))
					bottomRightSwitcher.setText(newText);
				lastSizeText = newText;
				return true;
			}
		};

		private View.OnClickListener thumbClickListener = new View.OnClickListener() {
			/**
			 * {@inheritDoc}
			 */
			public void onClick(View v) {
				// Hidden slots are ignored. Group and photo index come from the tags set in
				// getChildView and are checked against the current lists, which can shrink after a
				// delete, before the tap is forwarded to childClickListener.
				if (v.getVisibility() == View.VISIBLE) {
					int groupPos = (Integer) v.getTag(R.id.pager);
					int pagePos = (Integer) v.getTag(R.id.photo);
					if (getGroupCount() <= groupPos) {
						return;
					}
					if (photoAdapters.get(groupPos).getCount() <= pagePos) {
						return;
					}
					long id = photoAdapters.get(groupPos).getItemId(pagePos);
					if (childClickListener != null) {
						childClickListener.onChildClick(listView, v, groupPos,
								pagePos, id);
					}
				}
			}
		};

		/**
		 * A constructor method to create a PhotoGroupAdapter
		 * 
		 * @param listView
		 *            The list view
		 * @param groups
		 *            The groups List
		 * @param photoAdapters
		 *            Adapters of photo
		 */
		public PhotoGroupAdapter(PhotoListView listView, List<PhotoGroup> groups,
				List<PhotoAdapter> photoAdapters) {
			// Sets the page's listView, which PhotoAdapter.getView and createRowParams use; this
			// runs on the background thread inside doInBackground.
			PhotoGridPage.this.listView = listView;
			this.groups = groups;
			this.photoAdapters = photoAdapters;
			// Both lists are sorted by bucket byte sum, largest first. They start in the same
			// cursor order with the same keys and Collections.sort is stable, so position i in
			// groups stays the group of photoAdapters.get(i).
			Collections.sort(this.photoAdapters, new Comparator() {
				public int compare(Object o1, Object o2) {
					PhotoAdapter s1 = (PhotoAdapter) o1;
					PhotoAdapter s2 = (PhotoAdapter) o2;
					if (s1.getGroupSize() > s2.getGroupSize()) {
						return -1;
					} else if (s1.getGroupSize() < s2.getGroupSize()) {
						return 1;
					}
					return 0;
				}
			});
			Collections.sort(groups, new Comparator() {
				public int compare(Object o1, Object o2) {
					PhotoGroup s1 = (PhotoGroup) o1;
					PhotoGroup s2 = (PhotoGroup) o2;
					if (s1.getTotalSize() > s2.getTotalSize()) {
						return -1;
					} else if (s1.getTotalSize() < s2.getTotalSize()) {
						return 1;
					}
					return 0;
				}
			});
		}

		/**
		 * delete selected photos
		 */
		public void deleteSelected() {
			// A group left empty is removed from groups at its adapter's index before the adapter
			// is removed through the iterator, which keeps the two lists aligned.
			if (photoAdapters != null && !photoAdapters.isEmpty()) {
				Iterator<PhotoAdapter> iter = photoAdapters.iterator();
				while (iter.hasNext()) {
					PhotoAdapter photoAdapter = iter.next();
					photoAdapter.removeCheckedPhotos();
					if (photoAdapter.getCount() == 0) {
						groups.remove(photoAdapters.indexOf(photoAdapter));
						iter.remove();
					}
				}
				notifyDataSetChanged();
				// The selection and total are reset and the bottom texts recomputed from fresh
				// queries; when no group is left the empty view replaces the content.
				selector.getSelection().clear();
				totalSelectedSize=0;
				loadBottomInfo();
				loadDeleteButton();
				if (groups.isEmpty()) {
					rootView.findViewById(R.id.content).setVisibility(View.GONE);
					rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
				}
				}
		}

		/**
		 * Get a specific photo
		 * 
		 * @param groupPosition
		 *            The group Position
		 * @param childPosition
		 *            The child Position
		 * @return The specific photo
		 */
		public PhotoItem getPhoto(int groupPosition, int childPosition) {
			return photoAdapters.get(groupPosition).getPhoto(childPosition);
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return getPhoto(groupPosition, childPosition);
		}

		/**
		 * {@inheritDoc}
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return photoAdapters.get(groupPosition).getItemId(childPosition);
		}

		/**
		 * {@inheritDoc}
		 */
		public int getChildrenCount(int groupPosition) {
			int size = photoAdapters.get(groupPosition).getCount();
			// Each child is a row of columns photos: 7 photos give ceil(7 / 3) = 3 rows, the last
			// holding one photo.
			return (int) Math.ceil(((float) size) / columns);
		}

		private RelativeLayout.LayoutParams createRowParams(View child,
				int position) {
			// Each slot gets a third of the list width less 12, so a width of 732 gives 240; slot
			// 0 is aligned left, 1 centred, 2 right, all centred vertically.
			int containerWidth = listView.getWidth() - 12;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					child.getLayoutParams());
			int horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
			if (position == 2) {
				horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
			} else if (position == 1) {
				horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
			}
			params.width = containerWidth / 3;
			params.addRule(horizontalRule);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			return params;
		}

		/**
		 * {@inheritDoc}
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View childView = null;
			if (convertView == null) {
				childView = inflater.inflate(R.layout.photogrid_row, parent,
						false);
			} else {
				childView = convertView;
			}
			PhotoAdapter adapter = photoAdapters.get(groupPosition);
			RelativeLayout rl = (RelativeLayout) childView;
			// A recycled row may hold more views than columns; the extras are dropped so that slot
			// i is child i.
			int count = rl.getChildCount();
			if (count > columns) {
				rl.removeViews(columns, count - columns);
			}
			for (int i = 0; i < columns; i++) {
				View cv = null;
				if (rl.getChildCount() > i) {
					cv = rl.getChildAt(i);
				}
				// Slot i of row childPosition shows photo childPosition * columns + i, so row 2,
				// slot 1 is photo 7.
				int position = childPosition * columns + i;
				if (position < adapter.getCount()) {
					View v = adapter.getView(position, cv, rl);
					// These tags carry the group and photo index to thumbClickListener.
					v.setTag(R.id.pager, groupPosition);
					v.setTag(R.id.photo, position);
					v.setOnClickListener(thumbClickListener);
					// A new view is added at the end with slot layout; a view different from the
					// slot's old one replaces it at index i; the same view is made visible again
					// in case an earlier bind hid it.
					if (cv == null) {
						RelativeLayout.LayoutParams params = createRowParams(v,
								i);
						rl.addView(v, params);
					} else if (cv != v) {
						rl.removeViewAt(i);
						RelativeLayout.LayoutParams params = createRowParams(v,
								i);
						rl.addView(v, i, params);
					} else {
						cv.setVisibility(View.VISIBLE);
					}
				} else if (cv != null) {
					cv.setVisibility(View.GONE);
				}
			}
			return childView;
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		/**
		 * {@inheritDoc}
		 */
		public int getGroupCount() {
			return groups.size();
		}

		/**
		 * {@inheritDoc}
		 */
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * {@inheritDoc}
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View groupView = null;
			if (convertView == null) {
				groupView = inflater.inflate(R.layout.photogroup, parent,
						false);
			} else {
				groupView = convertView;
			}
			TextView text = (TextView) groupView.findViewById(R.id.groupto);
			// The header text is the folder name taken by getRelativeName from a photo path of the
			// bucket, followed by the bucket's byte sum formatted for display.
			long value=groupSizes.get((groups.get(groupPosition).getBucketId()));
			text.setText(getRelativeName(groupPaths.get((groups.get(groupPosition).getBucketId())))+" ("+Formatter.formatFileSize(getContext(), value)+")");
			return groupView;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean hasStableIds() {
			// Ids are positions, which shift when groups are removed, so they are not reported as
			// stable.
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable; taps are handled by each thumbnail's thumbClickListener.
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getHeaderState(int groupPosition, int childPosition) {
			// Returns 0 when either position is -1, 2 on the group's last row (row 2 of a 7-photo
			// group) and 1 on any other row, since childPosition can no longer be -1 after the
			// first check.
			if (groupPosition == -1 || childPosition == -1) {
				return 0;
			}
			int size = getChildrenCount(groupPosition);
			if (childPosition == size - 1) {
				return 2;
			}
			if (childPosition != -1 || listView.isGroupExpanded(groupPosition)) {
				return 1;
			}
			return 0;
		}

		/**
		 * {@inheritDoc}
		 */
		public void updateHeader(View headerView, int groupPosition,
				int childPosition) {
			if (groupPosition == -1 || childPosition == -1) {
				return;
			}
			// The floating header gets the folder name only, without the size the group view adds.
			TextView text = (TextView) headerView.findViewById(R.id.groupto);
			text.setText(getRelativeName(groupPaths.get((groups.get(groupPosition).getBucketId()))));
		}

		/**
		 * State per group position as given to setGroupState; positions never set read as 0, and
		 * -1 is ignored.
		 */
		private SparseIntArray groupStates = new SparseIntArray();

		/**
		 * {@inheritDoc}
		 */
		public void setGroupState(int groupPosition, int state) {
			if (groupPosition == -1) {
				return;
			}
			groupStates.put(groupPosition, state);
		}

		/**
		 * {@inheritDoc}
		 */
		public int getGroupState(int groupPosition) {
			return groupStates.get(groupPosition, 0);
		}
	}
}
