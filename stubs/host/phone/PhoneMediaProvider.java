// Stand-in for the phone's media provider (content://media) and the media scanner that fills it:
// an SQLite index of the files on the phone's storage (the primary storage and the volumes that
// vold mounted, as the phone's mount table lists them), brought up to date before each call, in
// name order. New files are added; the row of a file that is gone stays until someone deletes it,
// as on a phone.
// One files table, which the images, audio and video tables show by media_type; the caller's
// selection goes into the WHERE clause in parentheses, as the phone's provider puts it.
// PhonePackageManager resolves the "media" authority to it, so it serves all tests (surefire turns
// off Robolectric's own media provider, which knows only the rows inserted into it).
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PhoneMediaProvider extends ContentProvider {

    private static final String[] TYPES = {
            "", "jpg jpeg png gif bmp webp", "mp3 m4a aac wav ogg amr flac mid", "mp4 3gp avi mkv webm mov wmv mpg" };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _size INTEGER,"
                + " _display_name TEXT, title TEXT, media_type INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, duration INTEGER, date_modified INTEGER)");
        return true;
    }

    /** The condition of the uri's table on the files table, with the caller's. */
    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        String table = segments.size() > 1 ? segments.get(1) : "";
        String type = table.equals("images") ? "media_type=1" : table.equals("audio") ? "media_type=2"
                : table.equals("video") ? "media_type=3" : table.equals("file") ? "1" : null;
        if (type == null)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return selection == null ? type : type + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        String columns = projection == null ? "*" : String.join(", ", projection);
        return db.rawQuery("SELECT " + columns + " FROM files WHERE " + where(uri, selection)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting always throws in this stub, unlike the phone's media provider, which accepts
        // new rows.
        throw new UnsupportedOperationException("the media scanner adds the files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws in this stub, unlike the phone's provider, which changes the rows
        // that match.
        throw new UnsupportedOperationException("the media scanner keeps the rows");
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives a null type in this stub, unlike the phone's provider, which returns a
        // MIME type for its media uris.
        return null;
    }

    /** Indexes the files of the storage volumes that are not in the index yet. */
    private void scan() {
        List<File> volumes = new ArrayList<>();
        volumes.add(Environment.getExternalStorageDirectory());
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("optimizer.mounts", "/proc/mounts")))) {
                String[] fields = line.split(" ");
                if (fields.length > 1 && fields[0].startsWith("/dev/block/vold/"))
                    volumes.add(new File(fields[1]));
            }
        } catch (IOException e) {
            // no mount table: the primary storage only
        }
        for (File volume : volumes)
            index(volume);
    }

    private void index(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children)
                index(child);
            return;
        }
        if (!file.isFile())
            return;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        int type = 0;
        for (int i = 1; i < TYPES.length; i++)
            if (!extension.isEmpty() && (" " + TYPES[i] + " ").contains(" " + extension + " "))
                type = i;
        File folder = file.getParentFile();
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_size", file.length());
        row.put("_display_name", name);
        row.put("title", dot < 0 ? name : name.substring(0, dot));
        row.put("media_type", type);
        row.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", folder.getName());
        row.put("date_modified", file.lastModified() / 1000);
        // A file already indexed keeps its first row, so later changes to its size or date never
        // show, unlike the phone's scanner, which refreshes changed files.
        db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
