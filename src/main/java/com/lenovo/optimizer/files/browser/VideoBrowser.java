/*
 * Shows the device's videos in a list sorted largest first, with a bottom bar of counts and sizes,
 * and deletes the chosen ones. createView inflates the layout once and starts LoadVideosTask,
 * which fills the list in the background through loadVideos and builds a VideoAdapter;
 * onPostExecute then creates the selection helper and SizeCounter and attaches the listeners. The
 * videos list is shared by the adapter, the click handlers and deleteSelected, and totalSize holds
 * the summed size of checked items. Deleting removes media-store rows and files from disk, then
 * reloads the list and the totals.
 */
package com.lenovo.optimizer.files.browser;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.CheckBoxController;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;
import com.galdevio.ui.ImageAnimLayout;
import com.galdevio.ui.ProgressBarEx;
import com.lenovo.optimizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import unnamed.Logger;

/**
 * Also serves as the view factory of the bottom-right TextSwitcher through makeView.
 */
public final class VideoBrowser extends BrowserBase implements ViewSwitcher.ViewFactory
{
    private ImageLoader imageLoader;
    private View rootView = null;
    private ListView videoList;
    /**
     * Shared with every VideoAdapter built here and with the click handlers; loadVideos clears and
     * refills it in place, so the same list object is used throughout.
     */
    List<VideoItem> videos = new ArrayList<VideoItem>();
    private TextView bottomLeftText = null;
    private String lastSizeText = null;
    /**
     * Set when loading finishes and replaced by deleteSelected.
     */
    VideoAdapter adapter;
    /**
     * Created only in onPostExecute, so refreshBottomBar and the handlers need loading to finish
     * first.
     */
    CheckBoxController selectionHelper;
    private ArrayList<Bitmap> bitmaps;
    private TextSwitcher bottomRightSwitcher = null;
    SizeCounter sizeCounter;
    /**
     * Bytes of the checked items as last reported by sizeCounter; shown in the bottom-right
     * switcher.
     */
    long totalSize = 0;
    private long cachedSize = 0;
    private Button deleteButton;
    private CheckBox selectAllBox;
    /**
     * Built with the browser and executed once from createView.
     */
    private LoadVideosTask loadTask = new LoadVideosTask();
    private List<String> paths;
    /**
     * Shows a short toast when message 2 arrives, which the delete button sends when nothing is
     * selected; other codes are ignored.
     */
    Handler toastHandler = new Handler()
    {
        @Override
        public final void handleMessage( Message msg )
        {
            switch ( msg.what )
            {
            case 2:
                CustomToast toast = new CustomToast( VideoBrowser.this.getContext(),
                        VideoBrowser.this
                                .getContext()
                                .getResources()
                                .getString( R.string.novideo_check_select,
                                        "删除" ), Toast.LENGTH_SHORT );
                toast.show();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Only stores the paths; nothing is loaded until createView runs.
     */
    protected VideoBrowser( Context context, List<String> paths )
    {
        super( context );
        this.paths = paths;
    }

    @Override
    public final String getTitle()
    {
        return getContext().getResources().getString( R.string.sdcard_video_usage );
    }

    @Override
    public final View createView( ViewGroup parent )
    {
        // Returning the cached view keeps the one-shot AsyncTask from being executed twice, which
        // would throw.
        if ( rootView != null )
        {
            return rootView;
        }
        rootView = LayoutInflater.from( getContext() ).inflate( R.layout.videomain1,
                null );
        // setLoading reads rootView, so it can only run after the inflate above.
        setLoading( true );
        bottomLeftText = (TextView) rootView
                .findViewById( R.id.bottom_bar_text_left );
        bottomRightSwitcher = (TextSwitcher) rootView
                .findViewById( R.id.bottom_bar_text_right );
        // The factory must be set before any setText so the switcher has its two TextViews from
        // makeView.
        bottomRightSwitcher.setFactory( this );
        Animation in = AnimationUtils.loadAnimation( getContext(), R.anim.slide_in_up );
        Animation out = AnimationUtils
                .loadAnimation( getContext(), R.anim.slide_out_down );
        bottomRightSwitcher.setInAnimation( in );
        bottomRightSwitcher.setOutAnimation( out );
        deleteButton = (Button) rootView.findViewById( R.id.btn_delete );
        selectAllBox = (CheckBox) rootView
                .findViewById( R.id.checkbox_select_all );
        videoList = (ListView) rootView.findViewById( R.id.video_list );
        // Loading runs off the UI thread; the list is filled and listeners are attached in
        // onPostExecute.
        loadTask.execute( new List[] { paths } );
        return rootView;
    }

    /**
     * Supports two kinds of loading indicator under the same id: a ProgressBarEx toggles itself
     * and hides the content area, while an ImageAnimLayout is just shown or removed.
     */
    public final void setLoading( boolean show )
    {
        View view = rootView.findViewById( R.id.progressBarEx );
        if ( view instanceof ProgressBarEx )
        {

            ProgressBarEx progressBarEx = (ProgressBarEx) rootView
                    .findViewById( R.id.progressBarEx );
            if ( progressBarEx != null )
            {
                progressBarEx.setShown( show );
                View contentView = rootView.findViewById( R.id.content );
                // Falls back to a second content id; if neither exists only the progress bar
                // changes.
                if ( contentView == null )
                {
                    contentView = rootView.findViewById( R.id.content_layout );
                    if ( contentView == null )
                    {
                        return;
                    }
                }

                if ( show )
                {
                    // INVISIBLE rather than GONE keeps the content's space in the layout while the
                    // bar shows.
                    contentView.setVisibility( View.INVISIBLE );
                }
                else
                {
                    contentView.setVisibility( View.VISIBLE );
                }
            }
        }
        else if ( view instanceof ImageAnimLayout )
        {
            if ( show )
            {
                view.setVisibility( View.VISIBLE );
            }
            else
            {
                view.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Sums sizes with database queries rather than from the loaded list, so the left text shows
     * the size of every matching video regardless of selection.
     */
    private void loadTotalSize()
    {
        long kindSize = 0;

        ContentResolver resolver = getContext().getContentResolver();

        // Uses the same selection as loadVideos, so the total covers the same rows as the list.
        SelectionArgs selection = buildSelection( "_data", getExcludedPaths( paths ), paths );

        String SIZE_SUM = "sum(_size) as sum_size";
        Cursor cursor = resolver.query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { SIZE_SUM }, selection.selection, selection.selectionArgs, null );
        if ( cursor != null )
        {
            // The aggregate query yields one row; the loop keeps the last value read.
            while ( cursor.moveToNext() )
            {
                kindSize = cursor.getLong( cursor
                        .getColumnIndex( "sum_size" ) );
            }
        }

        if ( cursor != null )
        {
            cursor.close();
        }

        // flv, rmvb and f4v files are summed from the files table by extension.
        if ( Integer.valueOf( Build.VERSION.SDK ) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            Uri mUri = Uri.parse( "content://media/external/file" );
            // The copied selection args fill the first slots and the three patterns go into the
            // last three, matching the three extra ? placeholders in the appended clause; e.g.
            // with two selection args the array has five entries, indexes 2, 3 and 4 holding the
            // f4v, rmvb and flv patterns.
            String[] likeVideo = new String[selection.selectionArgs.length + 3];
            System.arraycopy( selection.selectionArgs, 0, likeVideo, 0,
                    selection.selectionArgs.length );
            likeVideo[likeVideo.length - 1] = ("%" + ".flv");
            likeVideo[likeVideo.length - 2] = ("%" + ".rmvb");
            likeVideo[likeVideo.length - 3] = ("%" + ".f4v");

            // Wrapping the existing selection in parentheses keeps its terms grouped apart from
            // the appended LIKE clause.
            cursor = resolver.query(
                    mUri,
                    new String[] { SIZE_SUM },
                    "("
                            + selection.selection
                            + ") and ( _data  like ? or  _data  like ? or  _data  like ?)",
                    likeVideo, null );

            if ( cursor != null )
            {

                while ( cursor.moveToNext() )
                {

                    long size = cursor.getLong( cursor
                            .getColumnIndex( "sum_size" ) );
                    // Adds to the video-table sum rather than replacing it.
                    kindSize += size;
                }
            }
            if ( cursor != null )
            {
                cursor.close();
            }

        }

        String totalText = getContext().getResources()
                .getString( R.string.video_total_size,
                        Formatter.formatFileSize( getContext(), kindSize ) );
        bottomLeftText.setText( totalText );
        // The text is set plain and then again as a span so the part from index 5 to the end
        // appears in the highlight colour.
        SpannableStringBuilder builder = new SpannableStringBuilder( totalText );
        builder.setSpan( new ForegroundColorSpan( getContext().getResources()
                .getColor( R.color.highlight ) ), 5, totalText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        bottomLeftText.setText( builder );
    }

    /**
     * Needs selectionHelper, so it is only called after onPostExecute has created it.
     */
    final void refreshBottomBar()
    {
        deleteButton.setText( getContext().getResources()
                .getString( R.string.audio_clear,
                        selectionHelper.getSelection().getCount() ) );

        String text = Formatter.formatFileSize( getContext(), totalSize );

        // The switcher is set only when the formatted text differs, so its slide animation plays
        // only on a visible change; a toggle that leaves the formatted size the same does not
        // animate.
        if ( lastSizeText == null || !lastSizeText.equals( text ) )
        {
            bottomRightSwitcher.setText( text );
        }
        lastSizeText = text;

    }

    /**
     * Runs on the thread that calls it, which here is the dialog's click handler, so the queries
     * and file deletion happen there.
     */
    public final void deleteSelected()
    {
        for ( Iterator<VideoItem> iterator = videos.iterator(); iterator
                .hasNext(); )
        {
            VideoItem item = iterator.next();
            if ( item.isChecked() )
            {
                File f = new File( item.path );
                // A checked item whose file no longer exists is left untouched, including its
                // media-store row.
                if ( f.exists() )
                {
                    // Rows from the video table carry type other and are deleted there; flv, rmvb
                    // and f4v rows came from the files table and are deleted from that table.
                    if ( item.getType().equals( "other" ) )
                    {
                        getContext()
                                .getContentResolver()
                                .delete(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        "_data=?",
                                        new String[] { f.getAbsolutePath() } );
                        f.delete();
                    }
                    else
                    {
                        Uri mUri = Uri.parse( "content://media/external/file" );

                        getContext().getContentResolver()
                                .delete(
                                        mUri,
                                        "_data=?",
                                        new String[] { f.getAbsolutePath() } );

                        f.delete();
                    }
                }

            }
        }

        // loadVideos clears and refills the same list the adapter holds. A new adapter sorts it
        // again, because sorting happens only in the adapter constructor.
        loadVideos( paths );
        videoList.setAdapter( adapter = new VideoAdapter( getContext(), videos ) );
        // The reloaded items are all unchecked, so the selection count and the size total are
        // reset to match.
        selectionHelper.getSelection().clear();
        totalSize = 0;
        loadTotalSize();
        refreshBottomBar();
        // When nothing is left, the list area is replaced by the empty-state view, as after the
        // first load.
        if ( videos.isEmpty() )
        {
            rootView.findViewById( R.id.content ).setVisibility( View.GONE );
            rootView.findViewById( R.id.novideo ).setVisibility( View.VISIBLE );
        }
    }

    /**
     * Binds the shared video list to rows showing a thumbnail, name, size, duration and check box.
     */
    public final class VideoAdapter extends BaseAdapter
    {
        protected Context context;
        protected List<VideoItem> items;
        protected LayoutInflater inflater;

        /**
         * Sorts the given list in place by size, largest first, so the shared videos list itself
         * is reordered; it also replaces the browser's imageLoader and bitmaps. Under
         * LoadVideosTask this runs on the background thread.
         */
        public VideoAdapter( Context context, List<VideoItem> infos )
        {
            this.context = context;
            this.items = infos;
            inflater = LayoutInflater.from( context );
            imageLoader = new ImageLoader();
            bitmaps = new ArrayList<Bitmap>();
            Collections.sort( this.items, new Comparator()
            {
                @Override
                public final int compare( Object o1, Object o2 )
                {
                    VideoItem info1 = (VideoItem) o1;
                    VideoItem info2 = (VideoItem) o2;
                    // Descending order: sizes 5 and 9 give 1, so the 9-byte item sorts before the
                    // 5-byte one; equal sizes give 0 and keep their order.
                    if ( info1.getSize() > info2.getSize() )
                    {
                        return -1;
                    }
                    else if ( info1.getSize() < info2.getSize() )
                    {
                        return 1;
                    }
                    return 0;
                }
            } );

        }

        @Override
        public final int getCount()
        {
            return items.size();
        }

        @Override
        public final Object getItem( int location )
        {
            // Returns the item's name, not the VideoItem.
            return items.get( location ).name;
        }

        @Override
        public final long getItemId( int location )
        {
            // The row position doubles as the id.
            return location;
        }

        @Override
        public final View getView( int location, View convertView,
                ViewGroup parent )
        {

            ViewHolder holder = null;

            // A row is inflated and its child views cached in a ViewHolder tag only when no
            // recycled row is offered; a recycled row reuses its holder.
            if ( convertView == null )
            {

                holder = new ViewHolder();
                convertView = LayoutInflater.from( context ).inflate(
                        R.layout.videolist, parent, false );

                holder.thumbView = (ImageView) convertView
                        .findViewById( R.id.grid_item_img11 );

                holder.nameView = (TextView) convertView
                        .findViewById( R.id.grid_video_name );

                holder.durationView = (TextView) convertView
                        .findViewById( R.id.grid_video_time );

                holder.sizeView = (TextView) convertView
                        .findViewById( R.id.grid_video_size );

                holder.checkBox = (CheckBox) convertView
                        .findViewById( R.id.checkbox_selected );
                convertView.setTag( holder );
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // =======set the value of the mapping==========//
            if ( location < items.size() )
            {
                // Tagging the image view with the path lets the load callback find the row still
                // showing this video; in every adapter built here items and videos are the same
                // list.
                holder.thumbView.setTag( videos.get( location ).getPath() );

                final Bitmap cachedImage = imageLoader.loadBitmap(
                        getContext(),
                        ( videos.get( location ).getPath() ), VideoItem
                                .getMediaKind(), ( videos.get( location )
                                .getId() ), new ImageLoader.ImageLoadCallback()
                        {
                            @Override
                            public void onImageLoaded( Bitmap imageDrawable, String imageUrl )
                            {
                                Log.d( "jdoe", "Will setImage..." );
                                // Looks the row up again by tag instead of using holder, so a row
                                // recycled for another video, whose tag has changed, is not given
                                // this bitmap.
                                ImageView imageViewByTag = (ImageView) videoList
                                        .findViewWithTag( imageUrl );
                                if ( imageViewByTag != null )
                                {
                                    imageViewByTag.setImageBitmap( imageDrawable );
                                }
                            }
                        } );

                // Without a ready bitmap the row shows a placeholder chosen by type: the flv, rmvb
                // or f4v icon, or the generic video background for other.
                if ( cachedImage == null )
                {
                    if ( videos.get( location ).getType()
                            .equals( "flv" ) )
                    {
                        holder.thumbView.setImageResource( R.drawable.flv );
                    }
                    else if ( videos.get( location )
                            .getType().equals( "rmvb" ) )
                    {
                        holder.thumbView.setImageResource( R.drawable.rmvb );
                    }
                    else if ( videos.get( location )
                            .getType().equals( "f4v" ) )
                    {
                        holder.thumbView.setImageResource( R.drawable.f4v );
                    }
                    else
                    {
                        holder.thumbView
                                .setImageResource( R.drawable.videoitem_bg );
                    }
                }
                else
                {
                    holder.thumbView.setImageBitmap( cachedImage );
                }

                holder.nameView.setText( items.get( location ).name );
                holder.sizeView.setText( Formatter.formatFileSize( getContext(),
                        items.get( location ).size ) );
                holder.durationView.setText( items.get( location ).duration );
                // The box mirrors the item's own checked state, which the item click handler
                // toggles.
                holder.checkBox.setChecked( items.get( location ).isChecked() );
                selectionHelper.refresh();
            }
            return convertView;
        }

        /**
         * Holds the row's child views so getView does not look them up again on recycled rows.
         */
        public final class ViewHolder
        {
            ImageView thumbView;
            TextView nameView;
            TextView durationView;
            TextView sizeView;
            CheckBox checkBox;
        }
    }

    /**
     * One video row; type is other for rows from the video table and the extension for rows from
     * the files table, and deleteSelected uses it to pick the table to delete from. getSize lets
     * SizeCounter sum it.
     */
    public static final class VideoItem implements Checkable, SizedItem
    {
        /**
         * Set only for files-table rows; video-table rows get null.
         */
        public Drawable thumbnail;
        public String name;
        public long size;
        /**
         * Preformatted text, e.g. 2'5" for 125000 ms, or not known for files-table rows.
         */
        public String duration;
        public String path;
        private boolean checked = false;
        private int id;
        private String type;

        public VideoItem( Drawable image, String name, long size,
                String duration, String path, int id, String type )
        {
            this.thumbnail = image;
            this.name = name;
            this.size = size;
            this.duration = duration;
            this.path = path;
            this.id = id;
            this.type = type;
        }

        public final int getId()
        {
            return id;
        }

        public final String getPath()
        {
            return path;
        }

        /**
         * The kind handed to imageLoader for every video thumbnail.
         */
        public static String getMediaKind()
        {
            return "video";
        }

        public final String getType()
        {
            return type;
        }

        @Override
        public final boolean isChecked()
        {
            return checked;
        }

        @Override
        public final void setChecked( boolean checked )
        {
            this.checked = checked;
        }

        @Override
        public final void toggle()
        {
            checked = !checked;
        }

        @Override
        public final long getSize()
        {
            return size;
        }
    }

    /**
     * Loads videos for the first element of its parameter array in the background, then attaches
     * the adapter and all listeners on the UI thread.
     */
    final class LoadVideosTask extends AsyncTask
    {
        private LoadVideosTask()
        {
        }

        @Override
        protected final Object doInBackground( Object[] params )
        {
            // createView passes the paths list as the only array element.
            List list = ( (List[]) params )[0];
            loadVideos( list );
            // Building the adapter here also sorts the list off the UI thread.
            return new VideoAdapter( getContext(), videos );
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            VideoAdapter adapter = (VideoAdapter) result;
            setLoading( false );
            VideoBrowser.this.adapter = adapter;
            videoList.setAdapter( VideoBrowser.this.adapter );
            // An empty result swaps the list area for the empty-state view.
            if ( VideoBrowser.this.adapter.getCount() == 0 )
            {
                rootView.findViewById( R.id.content ).setVisibility(
                        View.GONE );
                rootView.findViewById( R.id.novideo ).setVisibility(
                        View.VISIBLE );
            }

            // Created after the adapter is set and before refreshBottomBar, which reads its count.
            selectionHelper = new CheckBoxController( selectAllBox, videos );
            sizeCounter = new SizeCounter();
            loadTotalSize();
            refreshBottomBar();
            videoList
                    .setOnItemClickListener( new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public final void onItemClick(
                                AdapterView<?> listView, View itemView,
                                int position, long id )
                        {
                            // Positions index videos directly, which works because the adapter
                            // shows that same list in the same order.
                            final VideoItem videoItem = videos.get( position );
                            videoItem.toggle();
                            // The checked state is read after toggle, so it tells updateTotal
                            // whether to add or subtract the item's size.
                            totalSize = sizeCounter.updateTotal(
                                    videoItem, videoItem.isChecked() );
                            selectionHelper.updateCount( videoItem
                                    .isChecked() );
                            adapter.notifyDataSetChanged();
                            refreshBottomBar();

                        }
                    } );
            deleteButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public final void onClick( View v )
                {
                    // With no selection a toast is posted through toastHandler instead of opening
                    // the confirmation dialog.
                    if ( selectionHelper.getSelection().getCount() == 0 )
                    {
                        toastHandler.sendEmptyMessage( 2 );
                    }
                    else
                    {
                        new FactoryDialog.Builder( getContext() )
                                .setTitle( R.string.item_label_video )
                                .setMessage(
                                        getContext().getResources()
                                                .getString(
                                                        R.string.video_dialog_delete,
                                                        selectionHelper
                                                                .getSelection()
                                                                .getCount() ) )
                                .setPositiveButton(
                                        R.string.reduce_weight_dialog_ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public final void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton )
                                            {
                                                dialog.dismiss();
                                                Logger.logDebug( "jdoe",
                                                        "delete video onclick" );
                                                // Deletion runs only after the positive button; the
                                                // negative button just dismisses.
                                                deleteSelected();
                                            }
                                        } )
                                .setNegativeButton(
                                        R.string.reduce_weight_dialog_cancel,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public final void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton )
                                            {
                                                dialog.dismiss();
                                            }

                                        } ).create().show();

                    }

                }
            } );
            selectionHelper
                    .setOnCheckedChangeListener( new CheckBoxController.CheckedChangeListener()
                    {
                        @Override
                        public final void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked )
                        {
                            // When the helper reports checked, every video's size is summed
                            // through computeTotal, which resets sizeCounter's total first;
                            // otherwise totalSize becomes 0.
                            adapter.notifyDataSetChanged();
                            if ( isChecked )
                            {
                                totalSize = sizeCounter
                                        .computeTotal( videos );
                            }
                            else
                            {
                                totalSize = 0;
                            }
                            refreshBottomBar();
                        }
                    } );
        }
    }

    /**
     * Called by the TextSwitcher to build each of its two text views, right-aligned in the
     * highlight colour.
     */
    @Override
    public final View makeView()
    {
        TextView t = new TextView( getContext() );
        t.setGravity( Gravity.RIGHT );
        t.setTextColor( getContext().getResources().getColor( R.color.highlight ) );
        return t;
    }

    /**
     * Clears videos and refills it from the media store for the given paths without sorting; it
     * runs on the task's background thread during the first load and on the caller's thread from
     * deleteSelected.
     */
    public final void loadVideos( List<String> sdcardpath )
    {
        Logger.logDebug( "jdoe", "video start!!!!" );
        // Clearing first keeps repeated loads from duplicating rows.
        videos.clear();
        Cursor cursor;
        ContentResolver resolver = getContext().getContentResolver();
        SelectionArgs selection = buildSelection( "_data", getExcludedPaths( sdcardpath ), sdcardpath );
        int columnIndex;

        cursor = resolver.query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                selection.selection, selection.selectionArgs, null );
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if ( cursor != null )
        {

            while ( cursor.moveToNext() )
            {
                columnIndex = cursor.getColumnIndexOrThrow(
                        "duration" );
                long millis = cursor.getLong( columnIndex );
                columnIndex = cursor
                        .getColumnIndexOrThrow( "title" );
                String title = cursor.getString( columnIndex );

                columnIndex = cursor
                        .getColumnIndexOrThrow( "_size" );
                long size = cursor.getLong( columnIndex );
                String path = cursor.getString( cursor
                        .getColumnIndex( "_data" ) );
                int id = cursor.getInt( cursor.getColumnIndex( "_id" ) );
                String duration;
                // Durations are minutes and seconds: 125000 ms gives 125000/60000 = 2 and
                // (125000%60000)/1000 = 5, so 2'5"; under a minute only seconds show, e.g. 45000
                // ms gives 45".
                if ( millis >= 60000 )
                {
                    duration = millis / 60000 + "'"
                            + ( millis % 60000 ) / 1000 + "\"";
                }
                else
                {
                    duration = millis / 1000 + "\"";
                }
                // Video-table rows have no drawable and the type other.
                videos.add( new VideoItem( null, title, size, duration, path,
                        id, "other" ) );
            }
        }
        if ( cursor != null )
        {
            cursor.close();
        }
        // flv, rmvb and f4v files are looked up in the files table by extension.
        if ( Integer.valueOf( Build.VERSION.SDK ) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            Uri mUri = Uri.parse( "content://media/external/file" );

            // Icons are fetched once and shared by every item of the same extension.
            Drawable flvIcon = getDrawable( R.drawable.flv );
            Drawable rmvbIcon = getDrawable( R.drawable.rmvb );
            Drawable f4vIcon = getDrawable( R.drawable.f4v );

            // Same layout as in loadTotalSize: selection args first, then the f4v, rmvb and flv
            // patterns for the three appended placeholders.
            String[] likeVideo = new String[selection.selectionArgs.length + 3];
            System.arraycopy( selection.selectionArgs, 0, likeVideo, 0,
                    selection.selectionArgs.length );
            likeVideo[likeVideo.length - 1] = ("%" + ".flv");
            likeVideo[likeVideo.length - 2] = ("%" + ".rmvb");
            likeVideo[likeVideo.length - 3] = ("%" + ".f4v");
            cursor = resolver.query( mUri, null,
                    "("
                            + selection.selection
                            + ") and ( _data  like ? or  _data  like ? or  _data  like ?)",
                    likeVideo, null );

            if ( cursor != null )
            {
                while ( cursor.moveToNext() )
                {
                    columnIndex = cursor
                            .getColumnIndexOrThrow( "title" );
                    String title = cursor.getString( columnIndex );
                    columnIndex = cursor
                            .getColumnIndexOrThrow( "_size" );
                    long size = cursor.getLong( columnIndex );
                    String path = cursor.getString( cursor
                            .getColumnIndex( "_data" ) );
                    int id = cursor
                            .getInt( cursor.getColumnIndex( "_id" ) );

                    // Only rows with a positive size are added, and only when the path ends in one
                    // of the three extensions.
                    if ( size > 0 )
                    {

                        if ( path.endsWith( ".flv" ) )
                        {
                            // Duration is unknown for these rows, since only title, size, path and
                            // id are read.
                            videos.add( new VideoItem( flvIcon, title, size,
                                    "not known", path, id, "flv" ) );
                        }
                        else if ( path.endsWith( ".rmvb" ) )
                        {
                            videos.add( new VideoItem( rmvbIcon, title, size,
                                    "not known", path, id, "rmvb" ) );
                        }
                        else if ( path.endsWith( ".f4v" ) )
                        {
                            videos.add( new VideoItem( f4vIcon, title, size,
                                    "not known", path, id, "f4v" ) );
                        }
                    }

                }
            }
            if ( cursor != null )
            {
                cursor.close();

            }
        }
        Logger.logDebug( "jdoe", "video end!!!!" );
    }
}
