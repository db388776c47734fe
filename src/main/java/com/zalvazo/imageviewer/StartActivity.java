/*
 * Shows the device's image folders as a grid with one cell per MediaStore bucket and lets the user
 * open, share, delete, copy, move or hide them. A CursorLoader queries external images grouped by
 * bucket with a per-bucket count. onCursorReady swaps that cursor into the FolderAdapter, then
 * loadBucketPaths builds a parallel array of folder labels indexed by grid position. Tapping a
 * cell opens MainActivity, and long-pressing starts a multi-select action mode whose actions hand
 * the checked rows to background tasks or the storage access framework. Settings come from the
 * "ListOptions" preferences in onCreate and are written back in onPause. onStart must run
 * initBitmapCache before any static cache method is used.
 */
package com.zalvazo.imageviewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.aa_image_viewer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the loader callback for loader id 0, the only loader it starts.
 */
public class StartActivity extends AppCompatActivity
implements LoaderManager.LoaderCallbacks {
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so both stay true only while
     * the multi-select bar is showing.
     */
    public static boolean actionModeActive = false;
    public static ActionMode actionMode = null;
    /**
     * Shared LRU cache keyed by file path and sized in kilobytes. It is created once by
     * initBitmapCache, and the four static cache methods dereference it without a null check, so
     * they need that call first.
     */
    private static LruCache<String, Bitmap> bitmapCache;
    /**
     * One entry per row of the folder cursor, in cursor order, filled by loadBucketPaths. An entry
     * stays null when its path has too few levels.
     */
    public static String[] bucketPaths;
    /**
     * Pixel width of one column: widthPixels divided by the column count, set in
     * configureGridColumns.
     */
    public static int cellWidth;
    /**
     * Added to gridSize to give the column count; depends on the layout variant (2 to 5).
     */
    public static int columnOffset;
    /**
     * Tag of the grid view in the inflated layout. configureGridColumns compares it against four
     * layout-variant names.
     */
    public static String gridTag;
    /**
     * cellSize, cellSizeLarge, cellSizeSmall and thumbMaxSize are all picked per layout variant
     * and screen size in configureGridColumns.
     */
    public static int cellSizeLarge;
    public static int cellSize;
    public static int cellSizeSmall;
    public static int thumbMaxSize;
    public static boolean showLabels;
    /**
     * Index chosen in the grid-size dialog and persisted as "GridFSize" (default 1).
     */
    public static int gridSize;
    /**
     * Columns for the grouped bucket query. bucket_id is first so that "GROUP BY 1" groups on it,
     * and BkCount is the number of images in each group.
     */
    static final String[] projection;
    /**
     * Only meaningful when pickRequest is true: true for ACTION_PICK, false for
     * ACTION_GET_CONTENT.
     */
    public static boolean pickMode;
    /**
     * True when the activity was started to return a picked image, so folder opens use
     * startActivityForResult with request code 0.
     */
    public static boolean pickRequest;
    /**
     * ORDER BY clause used by the loader, loadBucketPaths and the tasks. It is rewritten from
     * folderSortOrder in onCreate and by the sort spinner.
     */
    static String sortOrder;
    /**
     * Toggled from the menu and persisted as "THD"; each change empties the bitmap cache.
     */
    public static boolean highDefinition;
    /**
     * Intent extra keys read by MainActivity for the tapped bucket's id, name and folder label.
     */
    public final String bucketIdExtraKey = "com.zalvazo.aa_image_viewer.BUCKET_ID_MESSAGE";
    public final String bucketNameExtraKey;
    public final String dcimExtraKey = "com.zalvazo.aa_image_viewer.BUCKET_DCIM";
    /**
     * SQL fragment made of "and bucket_id <> '…' " terms that is spliced into selectionClause.
     * Null or empty means nothing is hidden.
     */
    public String excludedFolders;
    /**
     * Grid of folder cells. Its checked positions drive the share, delete, copy, move and exclude
     * actions.
     */
    public ZoomGrid gridView;

    static
    {
        pickRequest = false;
        // The same column list is rebuilt locally in loadBucketPaths; the two must stay identical
        // so their rows line up.
        projection = new String[]{"bucket_id", "_id", "_data", "count(bucket_id) as BkCount", "bucket_display_name", "orientation"};
        // Placeholder only; onCreate replaces it when folderSortOrder is in 0–4.
        StartActivity.sortOrder = "_data";
    }

    /**
     * Fields with initializers run before this body, so the final bucketNameExtraKey is assigned
     * here.
     */
    public StartActivity()
    {
        this.bucketNameExtraKey = "com.zalvazo.aa_image_viewer.BUCKET_NAME_MESSAGE";
        // Closes the selection and appends a GROUP BY on the bucket column
        this.selectionClause = "1) GROUP BY 1,(1";
    }

    /**
     * Collects a content URI for every image in the bucket of the cursor's current row. The caller
     * must position the cursor first. Returns null if the query yields no cursor.
     */
    private ArrayList<Uri> getBucketImageUris(Intent intent, Cursor cursor)
    {
        ArrayList<Uri> uris = null;

        // _data holds each image's file path; the other columns are not read here.
        String[] projection = new String[]{"_id", "_data", "bucket_id", "bucket_display_name", "_display_name"};

        // The bucket id is quoted into the WHERE text, so the query returns every image in that
        // one bucket.
        String selection = "bucket_id = '" + cursor.getString(cursor.getColumnIndex("bucket_id")) + "'";

        Cursor cur = getApplicationContext().getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);

        if (cur != null)
        {
            cur.moveToFirst();
            int count = cur.getCount();

            uris = new ArrayList<Uri>();
            // moveToPosition on each index walks every row, whatever moveToFirst did.
            for (int i = 0; i < count; i++)
            {
                cur.moveToPosition(i);
                String path = cur.getString(cur.getColumnIndex("_data"));
                String filename = path.substring(path.lastIndexOf(File.separatorChar));
                // Turns the file path into a content URI under the given authority. FileProvider
                // throws IllegalArgumentException if the file is outside its configured roots.
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.zalvazo.aa.FileProvider", new File(path));
                uris.add(uri);
            }

            if (cur != null)
                cur.close();
        }

        return uris;
    }


    /**
     * A null path returns null instead of reaching LruCache, which throws on a null key.
     */
    public static Bitmap getCachedBitmap(String filePath)
    {
        if (filePath == null)
            return null;

        return bitmapCache.get(filePath);

    }

    public String selectionClause;
    boolean lightTheme;
    MenuItem searchMenuItem;

    /**
     * Opens a FolderBrowser dialog for the checked buckets. It passes this activity's query pieces
     * and the grid cursor so the browser works on the same rows the grid shows. Callers pass
     * operation 1 for the copy items and 2 for the move items. isBucket is true for the "to
     * folder" variants.
     */
    private void showFolderChooser(int operation, String title, boolean isBucket)
    {

        FolderBrowser folderBrowser = new FolderBrowser();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = View.inflate(this, R.layout.folder_chooser, null);

        folderBrowser.toFolder = isBucket;
        folderBrowser.activity = this;
        folderBrowser.projection = StartActivity.projection;

        folderBrowser.selection = this.selectionClause;
        folderBrowser.sortOrder = StartActivity.sortOrder;

        folderBrowser.showDialog(this, view, adapter.getCursor(), operation, title, true);
    }

    /**
     * Index of the custom color theme (0 for none), persisted as "CustomTheme".
     */
    int customThemeIndex;
    /**
     * Spinner position 0–4, persisted as "FolderListOrder".
     */
    int folderSortOrder;
    /**
     * safOperation and safToFolder are set by requestTreeAccess and read in onActivityResult for
     * code 42, after the tree picker returns.
     */
    int safOperation;
    boolean safToFolder;

    /**
     * Creates the cache only on the first call, then fills gridTag from the current layout if it
     * is still null.
     */
    static void initBitmapCache(Activity myActivity)
    {
        // maxMemory is in bytes, so dividing by 1024 gives kilobytes. The cache gets a tenth of
        // that: a 256 MB heap gives 262144 KB and a 26214 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 10;


        if (bitmapCache == null)
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap)
                {
                    // Sizes are counted in kilobytes to match the KB budget; a bitmap under 1 KB
                    // counts as 0.
                    return bitmapSize(key, bitmap);
                }

                protected int bitmapSize(String key, Bitmap bitmap)
                {
                    // Bytes per row times rows. For example, 512 × 512 ARGB_8888 gives 2048 × 512
                    // = 1048576 bytes, counted as 1024 KB.
                    int bitmapMem = bitmap.getRowBytes() * bitmap.getHeight();
                    return bitmapMem / 1024;
                }
            };

        if (StartActivity.gridTag == null)
        {
            GridView gridView;
            gridView = myActivity.findViewById(R.id.gridview);
            StartActivity.gridTag = (String) gridView.getTag();
        }
    }

    /**
     * Keeps the first bitmap stored for a path. A later put for the same path is ignored until
     * removeCachedBitmap or evictAllBitmaps clears it.
     */
    public static void cacheBitmap(String filePath, Bitmap bitmap)
    {

        if (filePath == null)
            return;

        if (getCachedBitmap(filePath) == null)
            bitmapCache.put(filePath, bitmap);
    }

    /**
     * Saves the target kind and operation because the tree picker answers asynchronously to
     * onActivityResult with code 42.
     */
    @TargetApi(21)
    private void requestTreeAccess(boolean toFolder, int operation)
    {
        safToFolder = toFolder;
        safOperation = operation;
        startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 42);
    }

    /**
     * Returns the removed bitmap, or null if the path was not cached or is null.
     */
    public static Bitmap removeCachedBitmap(String filePath)
    {

        if (filePath == null)
            return null;

        return bitmapCache.remove(filePath);

    }

    /**
     * Requires API 21, and every caller checks SDK_INT first. Color.parseColor throws
     * IllegalArgumentException on an unparsable string.
     */
    @TargetApi(21)
    private void setStatusBarColor(String color)
    {
        Window window;
        window = getWindow();

        window.setStatusBarColor(Color.parseColor(color));
    }

    /**
     * Drops every entry, so all cells reload their thumbnails on the next draw.
     */
    public static void evictAllBitmaps()
    {
        bitmapCache.evictAll();
    }

    FolderAdapter adapter;

    /**
     * Turns each bucket's sample file path into a label naming the folder's parent. For example,
     * "/storage/emulated/0/DCIM/Camera/a.jpg" loses its first four leading segments to become
     * "DCIM/Camera/a.jpg", then "DCIM/Camera", then "DCIM", and is stored as " DCIM ".
     */
    private void loadBucketPaths()
    {

        String[] projection = {"bucket_id", "_id", "_data", "count(bucket_id) as BkCount", "bucket_display_name", "orientation"};

        // Uses the loader's selection and sort order, so row i here is the same bucket as adapter
        // position i.
        Cursor cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, projection, this.selectionClause, null, sortOrder);

        if (cursor != null)
        {
            bucketPaths = null;
            // Sized to the row count; rows with a null path leave their slot null.
            bucketPaths = new String[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                String myString = cursor.getString(cursor.getColumnIndex("_data"));

                if (myString == null)
                    continue;

                // Paths under /storage/emulated have one more leading segment ("storage",
                // "emulated", "0") than paths such as "/mnt/sdcard/…". This extra strip lets both
                // reach the same depth.
                if (myString.indexOf("/storage/emulated") == 0)
                {
                    // When no separator remains, indexOf gives -1, so index becomes 0 and
                    // substring(0) leaves the string unchanged.
                    int index = myString.indexOf(File.separatorChar) + 1;
                    if (index != -1)
                        myString = myString.substring(index);
                }

                int index = myString.indexOf(File.separatorChar) + 1;
                if (index != -1)
                    myString = myString.substring(index);

                index = myString.indexOf(File.separatorChar) + 1;
                if (index != -1)
                    myString = myString.substring(index);

                index = myString.indexOf(File.separatorChar) + 1;
                if (index != -1)
                    myString = myString.substring(index);

                // Drops the file name, leaving the bucket folder's relative path.
                int index2 = myString.lastIndexOf(File.separatorChar);

                if (index2 != -1)
                    myString = myString.substring(0, index2);

                index2 = myString.lastIndexOf(File.separatorChar);

                String dcimFolder = null;

                // Keeps everything before the bucket folder's own name. "Pictures/a.jpg" becomes
                // "Pictures", which has no separator left, so that entry stays null.
                if (index2 != -1)
                    dcimFolder = myString.substring(0, index2);


                // Pads with one space on each side, so "DCIM" becomes " DCIM ".
                if (dcimFolder != null)
                    dcimFolder = " " + dcimFolder + " ";

                bucketPaths[i] = dcimFolder;
            }

            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Builds a SEND_MULTIPLE intent carrying every image of every checked bucket. It walks adapter
     * positions in step with the cursor so getBucketImageUris reads the bucket of the matching
     * row.
     */
    private Intent buildShareIntent()
    {
        Intent shareIntent = new Intent("android.intent.action.SEND_MULTIPLE");

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        shareIntent.setType("image/*");
        ArrayList<Uri> imageUris = new ArrayList<Uri>();

        SparseBooleanArray checked = gridView.getCheckedItemPositions();

        Cursor cursor = adapter.getCursor();

        // Starts at row 0, and each moveToNext keeps the cursor row equal to pos.
        cursor.moveToFirst();

        for (int pos = 0; pos < adapter.getCount(); pos++)
        {

            if (checked.get(pos))
            {
                imageUris.addAll(getBucketImageUris(shareIntent, cursor));
            }

            cursor.moveToNext();
        }

        // Without the read grant the receiving app cannot open the FileProvider URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The URI list travels as the standard EXTRA_STREAM key.
        shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", imageUris);

        return shareIntent;
    }

    /**
     * Swaps in the new cursor before rebuilding bucketPaths, so the path array matches the rows
     * the grid now shows.
     */
    public void onCursorReady(Loader<Cursor> loader, Cursor cursor)
    {
        adapter.swapCursor(cursor);
        loadBucketPaths();
    }

    /**
     * The grant counts only if the tree is a volume root and that volume is the removable one. A
     * root tree URI ends with the encoded colon "%3A" and has no path after it. On mismatch it says
     * so and answers false, and the caller asks again; else the tree is stored under "SDRoot".
     */
    static boolean storeSdRoot(Activity activity, Uri treeUri)
    {
        ImageCompactTask manager = new ImageCompactTask();

        // The removable volume's directory, wrapped so its name can be compared with the name of
        // the chosen tree.
        DocumentFile rootSD = DocumentFile.fromFile(manager.findRemovableStorageDir(activity.getApplicationContext()));

        DocumentFile folder = DocumentFile.fromTreeUri(activity, treeUri);

        String rootPath = rootSD.getName();
        String treePath = folder.getName();

        String uriPath = treeUri.toString();

        // A tree at the volume root, such as ".../tree/NAME%3A", has its last "%3A" exactly three
        // characters from the end. A subfolder tree such as ".../tree/NAME%3ADCIM" fails this
        // test.
        if ((uriPath.lastIndexOf("%3A") != uriPath.length() - 3) || (rootPath.compareTo(treePath) != 0))
        {
            Toast.makeText(activity, "Wrong selection: not SD Card root", Toast.LENGTH_LONG).show();
            return false;
        }

        SharedPreferences.Editor editor = activity.getSharedPreferences("ListOptions", MODE_PRIVATE).edit();
        editor.putString("SDRoot", treeUri.toString());
        // commit writes the preference synchronously before the grant is made persistent.
        editor.commit();
        takeUriPermission(activity, treeUri);
        return true;
    }

    /**
     * Makes the read and write grant last across restarts. The resolver throws SecurityException
     * if the intent that delivered treeUri did not offer a persistable grant.
     */
    @TargetApi(21)
    static void takeUriPermission(Context context, Uri treeUri)
    {

        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

        ContentResolver resolver = context.getContentResolver();

        resolver.takePersistableUriPermission(treeUri, takeFlags);

    }

    /**
     * The threshold blocks on the longest side, in pixels, run in ascending order,
     * and each later match overwrites the one before, so only the largest threshold passed takes
     * effect. The column count is gridSize plus the offset of the layout variant. For example,
     * sw320dp-Port with gridSize 1 gives 3 columns and, on a 1080 px wide screen, a cellWidth of
     * 360. A gridTag matching none of the four strings leaves every value unchanged.
     */
    void configureGridColumns(GridView view)
    {
        DisplayMetrics metrics;
        int longestSide;

        metrics = this.getResources().getDisplayMetrics();

        // The longest side is used so the same thresholds apply in both orientations.
        if (metrics.widthPixels > metrics.heightPixels)
            longestSide = metrics.widthPixels;
        else
            longestSide = metrics.heightPixels;

        if (gridTag.equals("sw600dp-Port"))
        {
            columnOffset = 3;
            // Integer division truncates. For example, 1080 px across 3 columns gives 360.
            cellWidth = metrics.widthPixels / (StartActivity.gridSize + columnOffset);

            cellSize = 118;
            cellSizeLarge = 158;
            cellSizeSmall = 94;

            thumbMaxSize = 480;

            // The tier blocks are cumulative: each larger screen overwrites the values the smaller
            // tier set.
            if (longestSide > 800)
            {
                thumbMaxSize = 850;
                cellSize = 148;
                cellSizeLarge = 198;
                cellSizeSmall = 100;
            }
            if (longestSide > 1024)
            {
                thumbMaxSize = 850;
                cellSize = 198;
                cellSizeLarge = 258;
                cellSizeSmall = 158;
            }
            if (longestSide > 1280)
            {
                thumbMaxSize = 1280;
                cellSize = 298;
                cellSizeLarge = 398;
                cellSizeSmall = 238;
            }

            view.setNumColumns(StartActivity.gridSize + columnOffset);
        }

        // Landscape adds two more columns than portrait in the same variant. With gridSize 0 and
        // 1920 px across, this gives 5 columns of 384 px.
        if (gridTag.equals("sw600dp-Land"))
        {
            columnOffset = 5;
            cellWidth = metrics.widthPixels / (StartActivity.gridSize + 5);

            cellSize = 118;
            cellSizeLarge = 158;
            cellSizeSmall = 94;

            thumbMaxSize = 480;

            if (longestSide > 800)
            {
                thumbMaxSize = 850;
                cellSize = 148;
                cellSizeLarge = 198;
                cellSizeSmall = 680;
            }
            if (longestSide > 1024)
            {
                thumbMaxSize = 850;
                cellSize = 198;
                cellSizeLarge = 258;
                cellSizeSmall = 158;
            }
            if (longestSide > 1280)
            {
                thumbMaxSize = 1280;
                cellSize = 298;
                cellSizeLarge = 398;
                cellSizeSmall = 238;
            }

            view.setNumColumns(StartActivity.gridSize + 5);
        }


        // The small-screen variants use a lower base tier and extra thresholds at 320, 480 and
        // 854.
        if (gridTag.equals("sw320dp-Port"))
        {
            columnOffset = 2;
            cellWidth = metrics.widthPixels / (StartActivity.gridSize + columnOffset);

            cellSize = 78;
            cellSizeLarge = 118;
            cellSizeSmall = 58;
            thumbMaxSize = 210;


            if (longestSide > 320)
            {
                cellSize = 104;
                cellSizeLarge = 158;
                cellSizeSmall = 78;
                thumbMaxSize = 318;
            }
            if (longestSide > 480)
            {
                cellSize = 158;
                cellSizeLarge = 238;
                cellSizeSmall = 118;
                thumbMaxSize = 530;
            }
            if (longestSide > 854)
            {
                cellSize = 178;
                cellSizeLarge = 268;
                cellSizeSmall = 132;
                thumbMaxSize = 640;
            }

            if (longestSide > 1024)
            {
                thumbMaxSize = 850;
                cellSize = 238;
                cellSizeLarge = 358;
                cellSizeSmall = 178;
            }
            if (longestSide > 1280)
            {
                thumbMaxSize = 1280;
                cellSize = 358;
                cellSizeLarge = 538;
                cellSizeSmall = 268;
            }

            view.setNumColumns(StartActivity.gridSize + 2);
        }


        // Same thresholds as sw320dp-Port but with offset 4; at longestSide 321–480 thumbMaxSize
        // is 320 here instead of 318.
        if (gridTag.equals("sw320dp-Land"))
        {
            columnOffset = 4;
            cellWidth = metrics.widthPixels / (StartActivity.gridSize + 4);

            cellSize = 78;
            cellSizeLarge = 118;
            cellSizeSmall = 58;
            thumbMaxSize = 210;


            if (longestSide > 320)
            {
                cellSize = 104;
                cellSizeLarge = 158;
                cellSizeSmall = 78;
                thumbMaxSize = 320;
            }
            if (longestSide > 480)
            {
                cellSize = 158;
                cellSizeLarge = 238;
                cellSizeSmall = 118;
                thumbMaxSize = 530;
            }

            if (longestSide > 854)
            {
                cellSize = 178;
                cellSizeLarge = 268;
                cellSizeSmall = 132;
                thumbMaxSize = 640;
            }
            if (longestSide > 1024)
            {
                thumbMaxSize = 850;
                cellSize = 238;
                cellSizeLarge = 358;
                cellSizeSmall = 178;
            }
            if (longestSide > 1280)
            {
                thumbMaxSize = 1280;
                cellSize = 358;
                cellSizeLarge = 538;
                cellSizeSmall = 268;
            }

            view.setNumColumns(StartActivity.gridSize + 4);
        }
    }

    /**
     * Changes the column count while keeping the first visible cell in view. It records that
     * position, re-runs configureGridColumns, then scrolls back with setSelection.
     */
    public void setGridSizeKeepPosition(int id)
    {
        int position;
        ZoomGrid gridView;

        gridView = findViewById(R.id.gridview);


        position = gridView.getFirstVisiblePosition();

        gridSize = id;

        // In HD mode the cache is emptied before the columns change, so no cached thumbnail
        // survives the resize.
        if (highDefinition)
            evictAllBitmaps();


        configureGridColumns(gridView);

        gridView.setSelection(position);

    }

    /**
     * Changes the column count without restoring the scroll position and without clearing the
     * cache. The grid-size dialog uses this one.
     */
    public void setGridSize(int id)
    {
        GridView gridView;
        int position;

        gridView = findViewById(R.id.gridview);

        position = gridView.getFirstVisiblePosition();

        gridSize = id;

        configureGridColumns(gridView);

    }

    /**
     * Puts a five-entry sort list in the toolbar. Positions 0–4 map to the same ORDER BY strings
     * as the switch in onCreate.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setupSortSpinner()
    {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // List navigation turns the action bar title area into a spinner fed by the adapter set
        // below.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        ActionBar.OnNavigationListener listener = new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int position, long id) {

                switch (position)
                {
                    case 0:
                        StartActivity.sortOrder = "bucket_display_name ASC";
                        // Restarts only when loader 0 already exists, that is after initLoader ran
                        // with storage permission, so a sort change never starts the first query.
                        if ((Loader) StartActivity.this.getLoaderManager().getLoader(0) != null)
                            StartActivity.this.getLoaderManager().restartLoader(0, null, StartActivity.this);
                        break;

                    case 1:
                        StartActivity.sortOrder = "bucket_display_name DESC";
                        if ((Loader) StartActivity.this.getLoaderManager().getLoader(0) != null)
                            StartActivity.this.getLoaderManager().restartLoader(0, null, StartActivity.this);
                        break;

                    case 2:
                        StartActivity.sortOrder = "datetaken ASC";
                        if ((Loader) StartActivity.this.getLoaderManager().getLoader(0) != null)
                            StartActivity.this.getLoaderManager().restartLoader(0, null, StartActivity.this);
                        break;

                    case 3:
                        StartActivity.sortOrder = "datetaken DESC";
                        if ((Loader) StartActivity.this.getLoaderManager().getLoader(0) != null)
                            StartActivity.this.getLoaderManager().restartLoader(0, null, StartActivity.this);
                        break;

                    case 4:
                        StartActivity.sortOrder = "_data DESC";
                        if ((Loader) StartActivity.this.getLoaderManager().getLoader(0) != null)
                            StartActivity.this.getLoaderManager().restartLoader(0, null, StartActivity.this);
                        break;
                }

                // Stored even for positions outside 0–4, which leave sortOrder unchanged. onPause
                // persists it.
                folderSortOrder = position;

                return true;
            }
        };

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(), R.array.FolderOrder, android.R.layout.simple_spinner_dropdown_item);

        getSupportActionBar().setListNavigationCallbacks(adapter, listener);

        // Selects the restored sort position so the spinner shows the order onCreate applied.
        getSupportActionBar().setSelectedNavigationItem(folderSortOrder);
    }

    /**
     * Closes any progress dialog left by the three background tasks. Called from onPause and again
     * in onResume before the running tasks reopen theirs. Only the CacheCleanupTask reference is
     * reset to null here.
     */
    void dismissDialogs()
    {
        if (ImageCompactTask.progressDialog != null)
            ImageCompactTask.progressDialog.dismiss();
        if (CompactTask.progressDialog != null)
            CompactTask.progressDialog.dismiss();


        if (CacheCleanupTask.progressDialog != null)
            CacheCleanupTask.progressDialog.dismiss();

        CacheCleanupTask.progressDialog = null;
    }

    public void refreshGrid()
    {
        ((GridView) this.findViewById(R.id.gridview)).invalidateViews();
    }

    /**
     * Asks for confirmation, then opens the tree picker with code 43. If storeSdRoot rejects the
     * choice, onActivityResult calls this again, so the prompt repeats until a valid root is
     * picked or the user cancels.
     */
    @TargetApi(21)
    void requestSdCardPermission()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.Grant_Permission));
        builder.setNegativeButton(getResources().getString(R.string.Txt_Cancel), null);

        builder.setPositiveButton(getResources().getString(R.string.Txt_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                startActivityForResult(intent, 43);
            }
        });

        builder.create().show();
    }

    /**
     * Re-runs the bucket query so the current selectionClause and sortOrder take effect.
     */
    public void reloadBuckets()
    {
        getLoaderManager().restartLoader(0, null, StartActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {

        // Request code 41 comes from the folder-browse menu's tree picker. 42 is a copy or move
        // after requestTreeAccess. 43 is the SD card root grant. 0 is the pick flow from a folder
        // click.
        if ((requestCode == 41) && (resultCode == RESULT_OK))
        {
            Uri treeUri;
            treeUri = returnedIntent.getData();

            // Opens the chosen tree in MainActivity as a URI-backed folder. In pick mode the
            // result comes back under code 0 and is passed on.
            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            intent.putExtra("isFolder", true);
            intent.putExtra("isUri", true);
            intent.putExtra("BrowseDir", treeUri.toString());
            if (StartActivity.pickRequest)
                this.startActivityForResult(intent, 0);
            else
                this.startActivity(intent);
        }


        if ((requestCode == 42) && (resultCode == RESULT_OK))
        {
            Uri treeUri;
            treeUri = returnedIntent.getData();

            DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);

            // Hands the checked buckets to ImageCompactTask with the target tree, the stored
            // operation, and the same query pieces the grid uses. The third constructor argument
            // is the grid's current cursor.
            ImageCompactTask manager = new ImageCompactTask(this, folder, adapter.getCursor(), this.safOperation, true);
            // The task is given the number of checked cells as its total.
            manager.totalCount = this.gridView.getCheckedItemCount();
            manager.useBucketName = this.safToFolder;
            manager.gridView = this.gridView;
            manager.projection = projection;
            manager.selection = this.selectionClause;
            manager.sortOrder = sortOrder;
            manager.execute();
        }

        // storeSdRoot runs only for a successful result; when it rejects the tree the permission
        // prompt is shown again.
        if ((requestCode == 43) && (resultCode == RESULT_OK) && !storeSdRoot(this, returnedIntent.getData()))
            requestSdCardPermission();

        // Passes the picked image URI back to the app that asked for it, with a read grant, and
        // closes this activity.
        if ((requestCode == 0) && (resultCode == RESULT_OK))
        {

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setData(returnedIntent.getData());
            setResult(RESULT_OK, intent);

            finish();
        }

    }

    /**
     * Reads preferences, applies the theme and sort order, builds the grid and its listeners, and
     * starts the loader if storage permission is already granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent myIntent = getIntent();

        // GET_CONTENT and PICK both route folder clicks through startActivityForResult. pickMode
        // tells the two apart. Any other start is a plain one.
        pickRequest = false;
        // A launch with any other action leaves pickRequest false.
        if (Intent.ACTION_GET_CONTENT.equals(myIntent.getAction()))
        {
            pickRequest = true;
            pickMode = false;
        }

        if (Intent.ACTION_PICK.equals(myIntent.getAction()))
        {
            pickRequest = true;
            pickMode = true;
        }


        SharedPreferences prefs;

        // Every value read here is written back under the same key in onPause.
        prefs = getSharedPreferences("ListOptions", Context.MODE_PRIVATE);
        this.folderSortOrder = prefs.getInt("FolderListOrder", 0);
        StartActivity.gridSize = prefs.getInt("GridFSize", 1);
        highDefinition = prefs.getBoolean("THD", false);
        lightTheme = prefs.getBoolean("LightTheme", true);
        this.customThemeIndex = prefs.getInt("CustomTheme", 0);
        excludedFolders = prefs.getString("ExcludedFolders", null);


        // For example, excludedFolders "and bucket_id <> '5' " gives the clause "1) and bucket_id
        // <> '5' GROUP BY 1,(1".
        if (excludedFolders != null)
            this.selectionClause = "1) " + this.excludedFolders + "GROUP BY 1,(1";

        int theme = 0;

        if (lightTheme)
            theme = R.style.AppBaseThemeLight;


        // The theme must be set before setContentView, because the layout is inflated with the
        // current theme.
        if (lightTheme)
            setTheme(theme);

        if (lightTheme)
            setContentView(R.layout.activity_main_light);
        else
            setContentView(R.layout.activity_main);

        // A stored value outside 0–4 keeps the static default of "_data".
        switch (this.folderSortOrder)
        {
            case 0:
                StartActivity.sortOrder = "bucket_display_name ASC";
                break;
            case 1:
                StartActivity.sortOrder = "bucket_display_name DESC";
                break;
            case 2:
                StartActivity.sortOrder = "datetaken ASC";
                break;
            case 3:
                StartActivity.sortOrder = "datetaken DESC";
                break;
            case 4:
                StartActivity.sortOrder = "_data DESC";
                break;
        }


        // Needs the toolbar from the layout set above, so it runs after setContentView.
        setupSortSpinner();

        getSupportActionBar().setTitle(getResources().getString(R.string.album));

        // Index 0 means no custom colors. Otherwise the palette is loaded and used for the action
        // bar and, on API 21+, the status bar.
        if (this.customThemeIndex > 0)
        {
            ColorPickerAdapter.applyThemeColors(customThemeIndex);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(ColorPickerAdapter.primaryColor)));

            if (Build.VERSION.SDK_INT >= 21)
                setStatusBarColor(ColorPickerAdapter.darkColor);
        }

        BitmapLoader.paused = false;
        prefs = getSharedPreferences("ListOptions", Context.MODE_PRIVATE);


        showLabels = prefs.getBoolean("ShowLabels", false);


        String[] fromColumns = {"bucket_display_name", "bucket_id", "BkCount"};

        // Starts with a null cursor; the first loader result fills it through onCursorReady.
        this.adapter = new FolderAdapter(this, R.layout.activity_disp_pic, null, fromColumns, new int[]{R.id.T1, R.id.T2}, 0);

        gridView = findViewById(R.id.gridview);

        // Re-read on every create because portrait and landscape layouts can carry different tags.
        StartActivity.gridTag = (String) gridView.getTag();

        if (lightTheme == false)
            gridView.setBackgroundColor(Color.BLACK);
        else
            gridView.setBackgroundColor(Color.WHITE);

        // Gives the ZoomGrid a reference back to this activity.
        this.gridView.startActivity = this;

        // Sets the column count before the adapter is attached.
        configureGridColumns(gridView);

        gridView.setAdapter(this.adapter);
        // A long press starts the action mode below; plain taps still go to the item click
        // listener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        gridView.setMultiChoiceModeListener(new MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The title shows the number of checked cells, and the views are redrawn so each
                // cell reflects its checked state.
                mode.setTitle(String.valueOf(gridView.getCheckedItemCount()));
                gridView.invalidateViews();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                // Returning false cancels the action mode while there is no folder data to act on.
                if ((StartActivity.this.adapter == null) || (StartActivity.this.adapter.getCursor() == null))
                    return false;

                // The status bar turns black for the action mode; onDestroyActionMode restores the
                // theme color.
                if ((StartActivity.this.customThemeIndex > 0) && (Build.VERSION.SDK_INT >= 21))
                    StartActivity.this.setStatusBarColor("#000000");

                actionMode = mode;

                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_menu, menu);

                mode.setTitle(String.valueOf(gridView.getCheckedItemCount()));
                StartActivity.actionModeActive = true;

                MenuItem item1;
                MenuItem item2;
                MenuItem item3;

                item1 = menu.findItem(R.id.action_delete_ctx);
                item2 = menu.findItem(R.id.action_share_ctx);
                item3 = menu.findItem(R.id.action_select_all);

                if (Build.VERSION.SDK_INT < 21)
                {
                    item1.setIcon(R.drawable.ic_action_discard);
                    item2.setIcon(R.drawable.ic_action_share_holo_dark);
                    item3.setIcon(R.drawable.ic_action_select_all_holo_dark);
                }
                else
                {
                    item1.setIcon(R.drawable.ic_menu_delete_material);
                    item2.setIcon(R.drawable.ic_menu_share_material);
                    item3.setIcon(R.drawable.ic_menu_selectall_material);
                }


                // Finds the smaller screen side in dp. For example, 1080 × 1920 px at density 3 is
                // 360 × 640 dp, so smallWidth is 360 and Select all stays on the bar.
                DisplayMetrics metrics = StartActivity.this.getApplicationContext().getResources().getDisplayMetrics();
                float density = metrics.density;
                float dpHeight = metrics.heightPixels / density;
                float dpWidth = metrics.widthPixels / density;

                int smallWidth;

                if (dpWidth < dpHeight)
                    smallWidth = (int) dpWidth;
                else
                    smallWidth = (int) dpHeight;

                if (smallWidth >= 360)
                    item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {

                // False tells the framework the menu did not change.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.action_select_all:
                        // Checks every cell; each change fires onItemCheckedStateChanged, which
                        // updates the title.
                        for (int i = 0; i < gridView.getCount(); i++)
                            gridView.setItemChecked(i, true);
                        break;


                    case R.id.action_share_ctx:

                        // The chooser lets the user pick the receiving app each time.
                        Intent sendIntent = buildShareIntent();
                        StartActivity.this.startActivity(Intent.createChooser(sendIntent, null));
                        break;

                    case R.id.action_delete_ctx:

                        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);

                        builder.setMessage(StartActivity.this.getResources().getString(R.string.Txt_DeleteFolder));

                        builder.setNegativeButton(StartActivity.this.getResources().getString(R.string.Txt_Cancel), null);

                        builder.setPositiveButton(StartActivity.this.getResources().getString(R.string.Txt_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The task gets the grid cursor, the grid, and the query pieces,
                                // with operation 0 and no target folder.
                                CompactTask compactTask = new CompactTask(StartActivity.this, null, adapter.getCursor(), 0, true);
                                compactTask.grid = StartActivity.this.gridView;
                                compactTask.projection = StartActivity.projection;
                                compactTask.selection = StartActivity.this.selectionClause;
                                compactTask.sortOrder = StartActivity.sortOrder;
                                compactTask.execute();
                            }
                        });
                        builder.create().show();
                        break;

                    // The copy items pass 1 and the move items pass 2. The last argument is true
                    // for the "to folder" variants.
                    case R.id.action_copy_to_folder:
                        showFolderChooser(1, item.getTitle().toString(), true);
                        break;

                    case R.id.action_move_to_folder:
                        showFolderChooser(2, item.getTitle().toString(), true);
                        break;

                    case R.id.action_copy_to_file:
                        showFolderChooser(1, item.getTitle().toString(), false);
                        break;

                    case R.id.action_move_to_file:
                        showFolderChooser(2, item.getTitle().toString(), false);
                        break;

                    case R.id.action_exclude:
                        // A fresh cursor with the grid's selection and sort, so position pos here
                        // is the same bucket as grid position pos.
                        Cursor cursor = getApplicationContext().getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, StartActivity.projection, StartActivity.this.selectionClause, null, StartActivity.sortOrder);

                        String extraExclusion = null;
                        List<String> folders = new ArrayList<String>();

                        if (StartActivity.this.excludedFolders == null)
                            StartActivity.this.excludedFolders = "";


                        for (int pos = 0; pos < adapter.getCount(); pos++)
                        {

                            if (gridView.getCheckedItemPositions().get(pos))
                            {
                                cursor.moveToPosition(pos);
                                extraExclusion = cursor.getString(cursor.getColumnIndex("bucket_id"));
                                folders.add(extraExclusion);
                                // For example, checking bucket 7 when nothing was hidden leaves
                                // excludedFolders as "and bucket_id <> '7' ".
                                StartActivity.this.excludedFolders += "and bucket_id <> '" + extraExclusion + "' ";
                            }

                        }
                        cursor.close();

                        if (StartActivity.this.excludedFolders != null)
                            StartActivity.this.selectionClause = "1) " + StartActivity.this.excludedFolders + "GROUP BY 1,(1";

                        // Reloads so the hidden buckets drop out of the grid.
                        StartActivity.this.getLoaderManager().restartLoader(0, null, StartActivity.this);

                        // Rebuilds the options menu so onPrepareOptionsMenu can enable the
                        // excluded-folders item.
                        StartActivity.this.invalidateOptionsMenu();
                        break;

                    // The storage access framework variants ask for a tree first; the copy or move
                    // itself starts in onActivityResult with code 42.
                    case R.id.action_copy_to_folder_saf:
                        requestTreeAccess(true, 1);
                        break;

                    case R.id.action_move_to_folder_saf:
                        requestTreeAccess(true, 2);
                        break;

                    case R.id.action_copy_to_file_saf:
                        requestTreeAccess(false, 1);
                        break;

                    case R.id.action_move_to_file_saf:
                        requestTreeAccess(false, 2);
                        break;

                    default:
                        return false;
                }

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                if ((StartActivity.this.customThemeIndex > 0) && (Build.VERSION.SDK_INT >= 21))
                {
                    ColorPickerAdapter.applyThemeColors(StartActivity.this.customThemeIndex);
                    StartActivity.this.setStatusBarColor(ColorPickerAdapter.darkColor);
                }

                // Both static flags reset here so other code sees that no selection bar is
                // showing.
                StartActivity.actionModeActive = false;
                StartActivity.actionMode = null;
            }

        });


        // Without permission, no loader starts here. onResume requests the permission, and
        // onRequestPermissionsResult starts the loader once it is granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        {
            getLoaderManager().initLoader(0, null, this);
        }

        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
            {

                Intent intent;
                Cursor cursor;


                // Taps are ignored while BitmapLoader.noDiskCache is true.
                if (BitmapLoader.noDiskCache == true)
                    return;

                intent = new Intent(StartActivity.this, MainActivity.class);
                cursor = StartActivity.this.adapter.getCursor();
                cursor.moveToPosition(position);
                String bucketId = cursor.getString(cursor.getColumnIndex("bucket_id"));
                String bucketName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));

                intent.putExtra(bucketIdExtraKey, bucketId);
                intent.putExtra(bucketNameExtraKey, bucketName);

                // The label is added only when bucketPaths has a slot for this position; a null
                // slot is passed as null.
                if (StartActivity.bucketPaths.length > position)
                    intent.putExtra(dcimExtraKey, StartActivity.bucketPaths[position]);

                // Pauses thumbnail loading and empties the cache before MainActivity takes over;
                // onResume undoes both.
                BitmapLoader.paused = true;
                StartActivity.evictAllBitmaps();

                if (StartActivity.pickRequest)
                    StartActivity.this.startActivityForResult(intent, 0);
                else
                    StartActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * The selection and sort are read when the loader is created, so later changes need
     * restartLoader to apply.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        return new CursorLoader(StartActivity.this, Images.Media.EXTERNAL_CONTENT_URI, StartActivity.projection, this.selectionClause, null, StartActivity.sortOrder);
    }

    /**
     * Restores the checked state of the three toggles from their current fields and connects the
     * search view to this activity's searchable configuration.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_start, menu);

        menu.findItem(R.id.menu_showlabel).setChecked(showLabels);
        menu.findItem(R.id.menu_hd).setChecked(highDefinition);
        menu.findItem(R.id.menu_light_theme).setChecked(lightTheme);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        this.searchMenuItem = menu.findItem(R.id.search);

        if (Build.VERSION.SDK_INT < 21)
            this.searchMenuItem.setIcon(R.drawable.ic_menu_search_holo_dark);
        else
            this.searchMenuItem.setIcon(R.drawable.ic_search_api_material);

        return true;
    }

    /**
     * Raw loader types come from implementing LoaderCallbacks without a type argument, so the
     * result is cast to Cursor here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        onCursorReady(loader, (Cursor) data);
    }

    /**
     * Passes null so the adapter stops using a cursor the loader is about to release.
     */
    @Override
    public void onLoaderReset(Loader loader)
    {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        View view;
        switch (item.getItemId())
        {
            case R.id.menu_settings:

                // The text holds two string resources and a fixed version number. Linkify then
                // turns any e-mail address in it into a link.
                SpannableString s = new SpannableString(getResources().getString(R.string.author) + "\n\n" + getResources().getString(R.string.version) + " 0.9533");

                Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);

                final AlertDialog dialog;

                AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);

                builder.setTitle("AA Image Viewer");
                builder.setMessage(s);

                builder.setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });

                dialog = builder.create();
                dialog.show();

                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                break;

            case R.id.menu_browsefolder:
                view = (View) View.inflate(StartActivity.this, R.layout.folder_chooser, null);
                FolderBrowser folderBrowser = new FolderBrowser();

                // Operation 3 opens the folder browser for browsing rather than copying or moving.
                folderBrowser.showDialog(this, view, this.adapter.getCursor(), 3, getResources().getString(R.string.browse_folder),
                        true);
                break;

            case R.id.menu_showlabel:

                // Flips the check mark and takes the new state; the grid is redrawn so labels
                // appear or disappear.
                item.setChecked(!item.isChecked());
                showLabels = item.isChecked();

                GridView gridView;

                gridView = findViewById(R.id.gridview);
                gridView.invalidateViews();
                break;

            case R.id.menu_grid:

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

                builder1.setTitle(getResources().getString(R.string.menu_grid));

                // The dialog preselects the current gridSize, and a tap applies it through
                // setGridSize.
                builder1.setSingleChoiceItems(getResources().getStringArray(R.array.GridSizeF), StartActivity.gridSize, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item)
                    {
                        setGridSize(item);
                        dialog.dismiss();
                    }
                });
                builder1.show();
                break;


            case R.id.menu_hd:

                item.setChecked(!item.isChecked());
                highDefinition = item.isChecked();

                // Changing HD mode empties the cache so every cell reloads under the new setting.
                evictAllBitmaps();

                ((GridView) findViewById(R.id.gridview)).invalidateViews();
                break;

            case R.id.menu_light_theme:
                item.setChecked(!item.isChecked());
                lightTheme = item.isChecked();
                // recreate runs onPause, which saves LightTheme, before the new onCreate reads it
                // back.
                this.recreate();
                break;

            case R.id.menu_custom_theme:

                // Eighteen color choices shown five per row; the tapped position becomes
                // customThemeIndex, and position 0 leaves colors off because onCreate checks for a
                // value above 0.
                String[] layoutItems = new String[]{
                        "1", "2", "3", "4", "5", "6", "7",
                        "8", "9", "10", "11", "12", "13", "14",
                        "15", "16", "17", "18"};

                GridView gridView2 = new GridView(this);
                ColorPickerAdapter adapter2 = new ColorPickerAdapter(this, android.R.layout.select_dialog_item, layoutItems);
                gridView2.setNumColumns(5);
                gridView2.setAdapter(adapter2);

                AlertDialog.Builder builder2 = new AlertDialog.Builder(StartActivity.this);
                builder2.setTitle(item.getTitle());

                builder2.setView(gridView2);

                final AlertDialog dialog1 = builder2.create();

                gridView2.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        customThemeIndex = position;


                        // The activity is rebuilt so onCreate applies the new colors; onPause
                        // saves the index first.
                        StartActivity.this.recreate();

                        dialog1.dismiss();

                    }
                });
                dialog1.show();
                break;

            case R.id.menu_excluded_folders:
                ExcludedFoldersDialog excludedFA = new ExcludedFoldersDialog();
                excludedFA.activity = this;
                // The dialog receives the current exclusion fragment and the grid cursor.
                excludedFA.showExcludedFoldersDialog(this, this.excludedFolders, adapter.getCursor());
                break;

            case R.id.menu_compactcache:
                CacheCleanupTask cacheCleaner = new CacheCleanupTask(this);
                cacheCleaner.execute();
                break;

            case R.id.menu_browsefolder_SAF:
                // Code 41 sends the chosen tree to MainActivity for browsing.
                startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 41);
                break;

            case R.id.menu_set_sdcard:
                requestSdCardPermission();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves every setting read in onCreate. commit writes synchronously, so a recreate that
     * follows reads the new values.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        SharedPreferences prefs = getSharedPreferences("ListOptions", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowLabels", showLabels);
        editor.putInt("FolderListOrder", this.folderSortOrder);
        editor.putInt("GridFSize", StartActivity.gridSize);
        editor.putBoolean("THD", highDefinition);
        editor.putBoolean("LightTheme", lightTheme);
        editor.putInt("CustomTheme", this.customThemeIndex);

        editor.putString("ExcludedFolders", this.excludedFolders);

        editor.commit();


        // Collapses an open search field so it is closed when the activity returns.
        if (this.searchMenuItem != null)
            this.searchMenuItem.collapseActionView();

        dismissDialogs();
    }

    /**
     * On API 21 and above, the SD card item is shown only when removable storage is found. The
     * excluded-folders item is enabled only when something is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        ImageCompactTask manager = new ImageCompactTask();

        if (Build.VERSION.SDK_INT >= 21)
            if (manager.hasRemovableStorage(this.getApplicationContext()) == false)
                menu.findItem(R.id.menu_set_sdcard).setVisible(false);
            else
                menu.findItem(R.id.menu_set_sdcard).setVisible(true);


        if ((this.excludedFolders == null) || (this.excludedFolders.length() == 0))
            menu.findItem(R.id.menu_excluded_folders).setEnabled(false);
        else
            menu.findItem(R.id.menu_excluded_folders).setEnabled(true);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        switch (requestCode)
        {
            // 153 is the request code used in onResume. A first result of 0 equals
            // PackageManager.PERMISSION_GRANTED.
            case 153:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                {
                    getLoaderManager().initLoader(0, null, this);

                }
            default:
                return;
        }
    }

    /**
     * Requests storage permission if missing, resumes thumbnail loading, and reattaches any
     * running task to this instance so its progress dialog shows again.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 153);

        BitmapLoader.paused = false;

        // The cache is emptied only when neither copy nor compact task is running.
        if ((ImageCompactTask.instance == null) && (CompactTask.instance == null))
            StartActivity.evictAllBitmaps();

        ((GridView) this.findViewById(R.id.gridview)).invalidateViews();

        dismissDialogs();

        if (ImageCompactTask.instance != null)
        {
            // A task still running from an earlier instance gets this activity as its context
            // before it reopens its progress dialog.
            ImageCompactTask.instance.context = this;
            ImageCompactTask.instance.showProgressDialog();
        }

        if (CompactTask.instance != null)
        {
            CompactTask.instance.context = this;
            CompactTask.instance.showProgress();
        }

        if (CacheCleanupTask.currentTask != null)
            CacheCleanupTask.currentTask.showProgress();

    }

    /**
     * Runs before onResume, so the cache exists before onResume can call evictAllBitmaps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        StartActivity.initBitmapCache(this);

        // Asks ImageFileUtils to clear cached files each time the activity starts.
        ImageFileUtils cleaner = new ImageFileUtils();
        cleaner.clearCachedFiles(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

}
