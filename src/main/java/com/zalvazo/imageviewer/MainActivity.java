/*
 * Shows a grid of images taken from one of three sources: a media-store query for one bucket or
 * search term, a list of file names under a path, or a list of document uris under a tree uri.
 * onCreate reads the saved options and the launch intent, then picks the adapter and builds a
 * selection string and sort order. For the media-store case, the loader builds a CursorLoader from
 * the selection and sortOrder fields and swaps each delivered cursor into the thumbnail adapter.
 * Later changes to either field need restartLoader before they show. The grid supports
 * multi-select actions (share, delete, rename, copy, move), picking an image for a caller, and
 * opening an image in a detail view. Sizing statics and the sort and display options are saved to
 * the "ListOptions" preferences in onPause and read back in onCreate.
 */
package com.zalvazo.imageviewer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.zalvazo.aa_image_viewer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own loader callback, so getLoaderManager() calls pass this activity and id 0 for the
 * single media-store query.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Thumbnail and cell sizes in pixels, set by applyGridSizing. They are static, so every
	 * instance shares them and the last instance to size its grid wins.
	 */
	public static int thumbMaxSize;
	public static int cellSize;
	public static int cellSizeLarge;
	public static int cellSizeSmall;
	/**
	 * Column setting chosen by the user; the grid gets columnCount + columnBias columns. In
	 * onPause it is saved minus one under "GridSize", and onCreate adds the one back.
	 */
	public static int columnCount;
	public static int columnWidth;
   	public static int columnBias;
   	/**
   	 * Only kept true when the bucket is the camera DCIM folder; onCreate forces it false for any
   	 * other bucket.
   	 */
   	public static boolean fastMode;
	public static boolean showFileLabels;	
	public static boolean useThumbnailHd;

	boolean isSearch;
	boolean isFolder;	
	boolean isUri;
	boolean useSaf;
	/**
	 * True only when the launch extra equals " DCIM " exactly, spaces included. It decides whether
	 * the fast-mode menu item is visible and whether fastMode is saved.
	 */
	public  static boolean showFastMode;
	
	/**
	 * Directory prefix for path listings; item paths are built as rootPath + name, with no
	 * separator added.
	 */
	String  rootPath;
	/**
	 * Taken from the grid view's tag; applyGridSizing matches it against four exact strings.
	 */
	public  static String screenSizeClass;
	/**
	 * Index 0 to 3 into the sort orders: name ascending, name descending, date taken ascending,
	 * date taken descending.
	 */
	int     sortOption;	
	boolean lightTheme;
	int     customTheme;
	
	/**
	 * Static, so it reflects the contextual mode of whichever instance last opened or closed it.
	 */
	public static boolean actionModeActive;
	public static ActionMode actionMode = null;
	
	ZoomGrid gridView;
	
	// Cursor adapter for the media store thumbnails
	ThumbnailAdapter imageCursorAdapter;
	// Adapter for folder listings by path
	ImagePathAdapter pathAdapter;
	// Adapter for folder listings by document uri
	UriAdapter		 uriAdapter;
	/**
	 * Backing lists for the folder adapters, kept so a click position can be mapped back to a name
	 * or uri.
	 */
	List<String> pathList;
	List<Uri>    uriList;
	
	MenuItem searchMenuItem;
	
	// Columns requested from the media store
	final static String[] PROJECTION = {
		MediaStore.Images.Media._ID,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.Media.BUCKET_ID,
		MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
		MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.ORIENTATION
	};
	/**
	 * SQL WHERE clause for the media-store query, also passed to the detail activity and the
	 * background tasks so they see the same rows.
	 */
	public String selection;
	public String sortOrder;

	/**
	 * Intent extra keys shared with the detail activity; the receiving side must read the same
	 * strings.
	 */
	final String extraMessage = "com.zalvazo.aa_image_viewer.MESSAGE"; 
	final String extraSelection = "com.zalvazo.aa_image_viewer.SELECTION"; 
	final String extraOrder = "com.zalvazo.aa_image_viewer.ORDER";
	final String extraBucketId = "com.zalvazo.aa_image_viewer.BUCKET_ID_MESSAGE"; 
	final String extraBucketName = "com.zalvazo.aa_image_viewer.BUCKET_NAME_MESSAGE";

	final String extraBucketDcim = "com.zalvazo.aa_image_viewer.BUCKET_DCIM";
	
	/**
	 * Extra keys carrying the sizing statics, so the detail activity uses this grid's computed
	 * sizes.
	 */
	final String extraCellSize   = "com.zalvazo.aa_image_viewer.CellSize"; 
	final String extraCellSizeLarge   = "com.zalvazo.aa_image_viewer.CellSizeL"; 
	final String extraCellSizeSmall   = "com.zalvazo.aa_image_viewer.CellSizeS";
	final String extraThumbMaxSize = "com.zalvazo.aa_image_viewer.SDSize";
	final String extraThumbnailHd = "com.zalvazo.aa_image_viewer.THD";
	final String extraFastMode = "com.zalvazo.aa_image_viewer.FastMode";
	final String extraShowFastMode = "com.zalvazo.aa_image_viewer.ShowFastMode";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Set default values
        SharedPreferences mainPref = getSharedPreferences("ListOptions", MODE_PRIVATE);
        // Defaults apply on first run: sort 3 (newest taken first), no labels, and a stored grid
        // size of 0, which gives columnCount 1.
        sortOption 	    = mainPref.getInt("ListOrder", 3);
        showFileLabels  = mainPref.getBoolean("FileLabels", false);
        columnCount     = mainPref.getInt("GridSize", 0) + 1;
        useThumbnailHd  = mainPref.getBoolean("THD", false);
        lightTheme      = mainPref.getBoolean("LightTheme", true);
        customTheme     = mainPref.getInt("CustomTheme", 0);
        fastMode 		= mainPref.getBoolean("FastModeM", false);
        String sdrootString = mainPref.getString("SDRoot", null);
        useSaf 			= mainPref.getBoolean("SAF", false);
        // When a storage tree uri was saved under "SDRoot", it is restored as treeRoot before any
        // copy or move runs.
        if (sdrootString != null) treeRoot = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(sdrootString));
              
		int mainThemeResource = 0;
		if (lightTheme) mainThemeResource = R.style.AppBaseThemeLight;
		// The theme must be set before setContentView so the light layout inflates with the light
		// style.
		if (lightTheme) this.setTheme (mainThemeResource);
		if (lightTheme) {
			setContentView(R.layout.activity_main_light);		
		} else {
			setContentView(R.layout.activity_main);
		}
	    // Below API 14 no toolbar is installed. The getSupportActionBar() calls that follow expect
	    // one.
	    if (Build.VERSION.SDK_INT >= 14) setupToolbar();
		if (customTheme > 0) {
			ColorPickerAdapter.applyThemeColors(customTheme);
		    // Changes toolbar color.
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(ColorPickerAdapter.primaryColor)));
            // Change status bar color.
			if (Build.VERSION.SDK_INT >= 21) setStatusBarColor(ColorPickerAdapter.darkColor);
		}
		
		// Get the intent that started this activity and extract the bucket to show.
		Intent intent = getIntent();
		String bucketId = intent.getStringExtra(extraBucketId);
		String bucketDisplayName = intent.getStringExtra(extraBucketName);
		String bucketDcim = intent.getStringExtra(extraBucketDcim);
		// Both flags come from the launching intent. isUri only has an effect when isFolder is
		// also true.
		isFolder = intent.getBooleanExtra("isFolder", false);
		isUri    = intent.getBooleanExtra("isUri", false);
	
		// Folder listings always start with the first sort option.
		if (isFolder) sortOption = 0;
		// Apply sort order.
		switch (sortOption) {
			// Any stored value outside 0 to 3 leaves sortOrder null, which the loader treats as
			// the provider's default order.
			case 0:
				sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
				break;
			case 1:
				sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
				break;
			case 2:
				sortOrder = MediaStore.Images.Media.DATE_TAKEN + " ASC";
				break;
			case 3:
				sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
				break;
		}
			
		// Check if folder is camera dcim
		if (bucketDcim != null && bucketDcim.compareTo(" DCIM ") == 0) {
			showFastMode = true;
		} else {
			showFastMode = false;
			fastMode = false;
		}
		
		// Set grid title
		getSupportActionBar().setTitle(bucketDisplayName);
		
		// Set selection to extracted bucket id.
		selection =	MediaStore.Images.Media.BUCKET_ID + " = " + "'"+String.valueOf(bucketId).replace("'", "''")+"'";
		// Extract search query and change selection (search).
		// Modify toolbar title to indicate search query.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// A search replaces the bucket filter with a substring match on the file name. For
			// example, the query cat's gives _display_name like '%cat''s%'.
			selection = "_display_name like " + "'%" + query.replaceAll("'", "''") + "%'";
			getSupportActionBar().setTitle(query);
			isSearch = true;
		}

		
		// Create adapter to map columns of the image data of each grid item in the grid view. 
		String[] fromColumns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// Only the first source column gets a target view.
		int[] toViews = {R.id.Pic1}; // The TextView used to show the pic text
		// Created with a null cursor; onLoadFinished supplies the real one later. It is created
		// even for folder listings, where its cursor stays null.
		imageCursorAdapter = new ThumbnailAdapter(this, R.layout.activity_disp_pic, null, fromColumns, toViews, 0);
			
		// Get a reference to the gridview.
		gridView = findViewById(R.id.gridview);
		// The cast assumes the tag is a String.
		screenSizeClass = (String) gridView.getTag();

		if(!lightTheme) gridView.setBackgroundColor(Color.BLACK);				
		// Get a back reference to this activity from ZoomGrid object.
		gridView.mainActivity = this;
		// Apply sizing to the grid, based on screen size class.
		applyGridSizing(gridView);
		
		// Different type of gridview adapters are used for path, uri or mediastore cursor.
		if (isFolder) {
            // Document-tree listing: the tree uri arrives as a string extra and is listed in the
            // current sort order.
            if (isUri) {
                String uriString = intent.getStringExtra("BrowseDir");
                treeDocument = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(uriString));
            	ImageFileUtils imageUtils = new ImageFileUtils();
                uriList = new ArrayList<>();
                // The empty list made on the line above is replaced by the returned list.
                uriList = imageUtils.listImageUris(treeDocument, sortOption);
                uriAdapter = new UriAdapter(this, R.layout.activity_disp_pic, uriList);
            	gridView.setAdapter(uriAdapter);
            } else {
				// Path listing: the adapter receives bare names, and pathPrefix supplies the
				// directory for loading them.
				rootPath = intent.getStringExtra("Root");
				ImageFileUtils imageUtils = new ImageFileUtils();

				pathList = new ArrayList<>();
				pathList = imageUtils.listImageNames(rootPath, sortOption);
				pathAdapter = new ImagePathAdapter(this, R.layout.activity_disp_pic, pathList);
				pathAdapter.pathPrefix = rootPath;
				gridView.setAdapter(pathAdapter);
			}
        } else {
			gridView.setAdapter(imageCursorAdapter);
		}
				
		// Set to multiple choice. Checking this will result into contextual action mode showing up.
		// Folder listings do not use it.
		if (isFolder == false) {
			// Multi-choice modal selection only makes sense with a cursor; onCreateActionMode also
			// refuses the mode when the cursor is null.
			gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		}
		
		// Assign event handlers for tapping multiple pictures.
		// Since we have called setChoiceMode, this will result into enabling the contextual action mode.
		gridView.setMultiChoiceModeListener(new GridView.MultiChoiceModeListener() {
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean retVal = true;
				
				switch (item.getItemId()) {
					case R.id.action_select_all_ma:
                        // Checks every position one at a time; each check fires
                        // onItemCheckedStateChanged, which updates the title count.
                        for (int i = 0; i < gridView.getCount(); i++) {
                            gridView.setItemChecked(i, true);
                        }
                        break;
					case R.id.action_share_ctx_ma:
                        Intent sendIntent = buildShareIntent();
                        MainActivity.this.startActivity(Intent.createChooser(sendIntent, null));
                        break;
					case R.id.action_delete_ctx_ma:
						AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(MainActivity.this);
						mDialogBuilder.setMessage(MainActivity.this.getResources().getString(R.string.Txt_DeleteImages));
						mDialogBuilder.setNegativeButton(MainActivity.this.getResources().getString(R.string.Txt_Cancel), null);
						mDialogBuilder.setPositiveButton(MainActivity.this.getResources().getString(R.string.Txt_OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                // The dialog's OK handler runs the task on the current cursor. It
                                // gets the checked count as its total, plus the grid, selection
                                // and sort order so its work matches what the grid shows.
                                CompactTask cTask = new CompactTask(MainActivity.this, null, imageCursorAdapter.getCursor(), 0, false);
                                cTask.total = gridView.getCheckedItemCount();
                                cTask.grid = gridView;
                                cTask.selection = selection;
                                cTask.sortOrder = sortOrder;
                                cTask.execute();
							}
						});
						AlertDialog dialog = mDialogBuilder.create();
						dialog.show();
						break;
					case R.id.action_rename:
                        // Same task type as delete, but with the last flag true, and it shows its
                        // rename dialog instead of executing at once.
                        CompactTask uTask = new CompactTask(MainActivity.this, null, imageCursorAdapter.getCursor(), 0, true);
                        uTask.grid = gridView;
                        uTask.selection = selection;
                        uTask.sortOrder = sortOrder;
                        uTask.showRenameDialog(item.getTitle().toString());
                        break;
					case R.id.action_copy_to:
						// Action code 1 copies and 2 moves; the same codes are stored in
						// pendingTreeAction for the tree-picker variants.
						showFolderChooser(1, item.getTitle().toString(), gridView.getCheckedItemCount());
						break;
					case R.id.action_move_to:
						showFolderChooser(2, item.getTitle().toString(), gridView.getCheckedItemCount());
						break;
                    case R.id.action_copy_to_saf:
                        // Copying or moving to a document tree first asks the user to pick a tree;
                        // the work starts in onActivityResult.
                        startDocumentTreePick(1);
                        break;
                    case R.id.action_move_to_saf:
                        startDocumentTreePick(2);
                        break;
					default:
						retVal = false;
						break;
				}				
				return retVal;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                boolean retVal = false;
                // The action mode starts only when imageCursorAdapter.getCursor() is non-null; if it is
                // null, returning false cancels the mode.
                if (MainActivity.this.imageCursorAdapter!=null) {
					// The mode only starts when a media-store cursor exists; returning false
					// cancels the mode.
					if (MainActivity.this.imageCursorAdapter.getCursor() != null) {
						// While the mode is shown, a custom-themed status bar is set to black;
						// onDestroyActionMode restores the theme's dark color.
						if (customTheme > 0 && Build.VERSION.SDK_INT >= 21)
							setStatusBarColor("#000000");
					
						actionMode = mode;
						
						MenuInflater inflater = mode.getMenuInflater();
						inflater.inflate(R.menu.context_menu_ma, menu);
					
						// The title is the number of checked items, e.g. "3".
						mode.setTitle(String.valueOf(gridView.getCheckedItemCount()));
						actionModeActive = true;
					
						// Check for Api level 21 or higher.
						if (Build.VERSION.SDK_INT < 21) {				
							menu.findItem(R.id.action_delete_ctx_ma).setIcon(R.drawable.ic_action_discard);
							menu.findItem(R.id.action_share_ctx_ma).setIcon(R.drawable.ic_action_share_holo_dark);						
							menu.findItem(R.id.action_select_all_ma).setIcon(R.drawable.ic_action_select_all_holo_dark);
						} else {						
							menu.findItem(R.id.action_delete_ctx_ma).setIcon(R.drawable.ic_menu_delete_material);
							menu.findItem(R.id.action_share_ctx_ma).setIcon(R.drawable.ic_menu_share_material);						
							menu.findItem(R.id.action_select_all_ma).setIcon(R.drawable.ic_menu_selectall_material);
						}
						
						if (Build.VERSION.SDK_INT < 21) {
						}
						
						// Show the select all button in the action bar only when the
						// smaller screen side is at least 360dp.
						DisplayMetrics metrics = MainActivity.this.getApplicationContext().getResources().getDisplayMetrics();
						float widthDp = metrics.widthPixels / metrics.density;
						float heightDp = metrics.heightPixels / metrics.density;
						// The smaller side is compared in dp. For example, 1080×1920 px at density
						// 3 is 360×640 dp, so the minimum of 360 passes and select-all stays on
						// the bar.
						if ((widthDp < heightDp ? (int) widthDp : (int) heightDp) >= 360) {
							menu.findItem(R.id.action_select_all_ma).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						}
					
						retVal = true;							
					}
				}
				return retVal;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// applyThemeColors is called again before reading darkColor so the status bar gets
				// the theme's color back.
				if (customTheme > 0 && Build.VERSION.SDK_INT >= 21) {                    
					// Apply light and dark colors to app GUI.
					ColorPickerAdapter.applyThemeColors(customTheme);
					setStatusBarColor(ColorPickerAdapter.darkColor);
				}
				
				// Clearing the statics marks that no contextual mode is open.
				actionModeActive = false;
				actionMode = null;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				mode.setTitle(String.valueOf(gridView.getCheckedItemCount()));
                // Redraws all cells so each one's checked state is shown right away.
                gridView.invalidateViews();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Rename is offered only when at most one item is checked, and it is re-evaluated
				// each time the mode is prepared.
				if (gridView.getCheckedItemCount() > 1) {
					menu.findItem(R.id.action_rename).setVisible(false);
				} else {
					menu.findItem(R.id.action_rename).setVisible(true);
				}
				return false;
			}
		});
				
		//
		// Fire off the loader only if we have permissions. Otherwise it is started after the permission is granted.
		// Prepare the loader.  Either re-connect with an existing one, or start a new one.
		//
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Without the permission the loader is not created here; onRequestPermissionsResult
			// starts it once the user grants access.
			getLoaderManager().initLoader(0, null, this);
		};
	    
	    // Set event handler for picking image.
	    gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// Do not allow clicks if all threads have been cancelled. 
				if (ImageLoadTask.cancelAll == false) {
					// In pick mode the tapped image is returned to the caller as the result data
					// and the activity finishes instead of opening the viewer.
					if (StartActivity.pickRequest == true) {
						Intent resultIntent = new Intent();
						// The cursor row is positioned to match the tapped grid cell before any
						// column is read.
						Cursor cur = imageCursorAdapter.getCursor();
						cur.moveToPosition(position);
						
						Uri iUri;
						// Folder listings have no media store rows: a document listing returns
						// the item's own uri, a path listing its file through the FileProvider.
						if (isFolder) {
							// Path listings build the file from rootPath plus the name, so
							// rootPath must end with a separator. For example, "/sdcard/Pictures/"
							// plus "a.jpg".
							iUri = isUri ? uriList.get(position) : FileProvider.getUriForFile(getApplicationContext(), "com.zalvazo.aa.FileProvider", new File(rootPath + pathList.get(position)));
						} else if (StartActivity.pickMode == false) {
							iUri = Uri.fromFile(new File(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA))));
							iUri = FileProvider.getUriForFile(getApplicationContext(), "com.zalvazo.aa.FileProvider", new File(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA))));
						} else {
							// When pickMode is on, a media-store content uri is returned:
							// EXTERNAL_CONTENT_URI with the row's _ID appended, e.g.
							// .../images/media/57.
							iUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cur.getString(cur.getColumnIndex(MediaStore.Images.Media._ID)) );
						}
						
						resultIntent.setData(iUri);
						setResult(Activity.RESULT_OK, resultIntent);
						// The static request flag is cleared so later taps in any grid open the
						// viewer again.
						StartActivity.pickRequest = false;
						finish();
					} else {
						Intent intent = new Intent(MainActivity.this, ImageDetailActivity.class);
					
						imageCursorAdapter.getCursor().moveToPosition(position);
					
						// The detail activity gets the position plus the same selection and order,
						// so it can rerun this query and land on the tapped row.
						intent.putExtra(extraMessage, position);					
						intent.putExtra(extraSelection, selection);
						intent.putExtra(extraOrder, sortOrder);					
						intent.putExtra(extraCellSize, cellSize);
						intent.putExtra(extraCellSizeLarge, cellSizeLarge);
						intent.putExtra(extraCellSizeSmall, cellSizeSmall);
						intent.putExtra(extraThumbMaxSize, thumbMaxSize);
						intent.putExtra(extraThumbnailHd, useThumbnailHd);
						intent.putExtra(extraFastMode, fastMode);
						intent.putExtra(extraShowFastMode, showFastMode);
					
						// For folder listings the viewer also needs the source (tree uri or root
						// path) and the sort index so it rebuilds the same list.
						if (isFolder) {
							intent.putExtra("isFolder", true);
							intent.putExtra("ListOrder", sortOption);
                            if (isUri) {
                                intent.putExtra("isUri", true);
                                intent.putExtra("BrowseDir", treeDocument.getUri().toString());
                            } else {
                                intent.putExtra("isUri", false);
                                intent.putExtra("Root", rootPath);
                            }
						}
					
						startActivity(intent);
					}
				}
			}
	    });
		
	}

	/**
	 * Opens the folder-browser dialog for copy (1) or move (2). It hands over the checked count,
	 * the current cursor and the query so the chosen folder operation works on the checked rows.
	 */
	private void showFolderChooser(int action, String title, int cnt) {
		FolderBrowser fb = new FolderBrowser();	
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = View.inflate(this, R.layout.folder_chooser, null);

        fb.selectedCount = cnt;
        fb.mainActivity = this;
        fb.selection = selection;
        fb.sortOrder = sortOrder;
        fb.showDialog(this, view, imageCursorAdapter.getCursor(), action, title, false);
    }
	/**
	 * treeRoot holds the last chosen storage tree; it is restored from preferences in onCreate or
	 * set by a tree pick. treeDocument is the tree being browsed in uri mode.
	 */
	DocumentFile treeRoot=null;
	/**
	 * Set just before the tree picker starts and read when its result arrives, so the copy or move
	 * choice survives the round trip.
	 */
	int pendingTreeAction;
	DocumentFile treeDocument;

	@TargetApi(21)
	private void setStatusBarColor(String hex) {
	    // API 21 only; callers check the SDK level before calling.
	    getWindow().setStatusBarColor(Color.parseColor(hex));
	}

	@TargetApi(21)	
	private void startDocumentTreePick(int action) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        pendingTreeAction = action;
        // Request code 42 ties the tree picker's result to the copy or move branch in
        // onActivityResult.
        startActivityForResult(intent, 42);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultintent) {
        // A cancelled pick leaves treeRoot and pendingTreeAction as they were and starts no task.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) treeRoot = DocumentFile.fromTreeUri(this, resultintent.getData());
		if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
			// Runs the pending copy or move into the picked tree. It gets the checked count and
			// the same query so it acts on the rows shown.
			ImageCompactTask imageCompactTask = new ImageCompactTask(MainActivity.this, treeRoot, imageCursorAdapter.getCursor(), pendingTreeAction, false);
			imageCompactTask.rootFolder = treeRoot;
			imageCompactTask.totalCount = gridView.getCheckedItemCount();
			imageCompactTask.gridView = gridView;
			imageCompactTask.selection = selection;
			imageCompactTask.sortOrder = sortOrder;
			imageCompactTask.execute();
		}
		// Request code 100 only shows a toast with the returned uri.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			Toast.makeText(this, "Image saved to:\n" + resultintent.getData(), Toast.LENGTH_LONG).show();

		}
	}

	private Intent buildShareIntent() {
	// Builds one multi-send intent that holds a content uri for every checked image.
	Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.setType("image/*");

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        Cursor cur = imageCursorAdapter.getCursor();
        cur.moveToFirst();
        // The cursor is stepped in lockstep with grid positions, so row i belongs to cell i. For
        // example, with positions 0 and 2 checked out of 3, two uris are added.
        for (int i = 0; i < imageCursorAdapter.getCount(); i++) {
            if (gridView.getCheckedItemPositions().get(i) == true) {
                Uri uri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        "com.zalvazo.aa.FileProvider",
                        new File(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA))));
                uriList.add(uri);
            }
            cur.moveToNext();
        }
        // Receivers are granted read access to the FileProvider uris; without the grant they could
        // not open the shared files.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

        return sendIntent;
    }
	
	// Called every time the loader delivers a cursor.
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Delivered cursors all go through applyCursor, which other code can also call to swap in
		// a cursor directly.
		applyCursor(loader, data);
	}
	
	/**
	 * swapCursor hands over the cursor without closing the old one; the loader owns the cursors it
	 * delivers.
	 */
	public void applyCursor(Loader<Cursor> loader, Cursor data) {
        // Hand the new cursor to the adapter.
        imageCursorAdapter.swapCursor(data);
	}
	
	/**
	 * Sets the column count and the cell and thumbnail sizes from the size class and the larger
	 * screen side in pixels. Within each class the thresholds run in rising order, so the highest
	 * one exceeded wins. For example, sw320dp-Port on a 1080×1920 screen gives 1920 > 1280, so
	 * cellSize 358 and thumbMaxSize 1280. With columnCount 1 and bias 1 it gives 2 columns of 540
	 * px each. A size class that matches none of the four branches leaves the columns and sizes
	 * unchanged.
	 */
	void applyGridSizing(ZoomGrid gvd) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
    	int intMaxResolution = 0;	
    	
    	if (metrics.widthPixels>metrics.heightPixels) {
    		intMaxResolution = metrics.widthPixels;
    	} else {
    		intMaxResolution = metrics.heightPixels;
    	}

    	// Column count and thumbnail sizes depend on the screen size class and the larger screen side.
		if (screenSizeClass.equals("sw600dp-Port")) {
	    	columnBias = 2;
	    	columnWidth = metrics.widthPixels/(columnCount+columnBias);	    	
	    	cellSize = 118; cellSizeLarge = 158; cellSizeSmall = 94; thumbMaxSize = 480;
	    	
	    	if (intMaxResolution > 800) {cellSize = 148; cellSizeLarge = 198; cellSizeSmall = 100; thumbMaxSize = 850;}		    	
	    	if (intMaxResolution > 1024) {cellSize = 198; cellSizeLarge = 258; cellSizeSmall = 158; thumbMaxSize = 850;}
	    	if (intMaxResolution > 1280) {cellSize = 298; cellSizeLarge = 398; cellSizeSmall = 238; thumbMaxSize = 1280;}		    	
	    	
	    	gvd.setNumColumns(columnCount+columnBias);
    	}
		
    	if (screenSizeClass.equals("sw600dp-Land")) {
	    	columnBias = 3;
	    	columnWidth = metrics.widthPixels/(columnCount+columnBias);		    	
	    	cellSize = 118; cellSizeLarge = 158; cellSizeSmall = 94; thumbMaxSize = 480;

	    	if (intMaxResolution > 800) {cellSize = 148; cellSizeLarge = 198; cellSizeSmall = 100; thumbMaxSize = 850;}
	    	if (intMaxResolution > 1024) {cellSize = 198; cellSizeLarge = 258; cellSizeSmall = 158; thumbMaxSize = 850;}
	    	if (intMaxResolution > 1280) {cellSize = 298; cellSizeLarge = 398; cellSizeSmall = 238; thumbMaxSize = 1280;}		    	

	    	gvd.setNumColumns(columnCount+columnBias);
    	}
    	
    	if (screenSizeClass.equals("sw320dp-Port")) {
			columnBias = 1;
	    	columnWidth = metrics.widthPixels/(columnCount+columnBias);
	    	cellSize = 78; cellSizeLarge = 118; cellSizeSmall = 58; thumbMaxSize = 210;
	    	
	    	if (intMaxResolution > 320) {cellSize = 104; cellSizeLarge = 158; cellSizeSmall = 78; thumbMaxSize = 318;}
	    	if (intMaxResolution > 480) {cellSize = 158; cellSizeLarge = 238; cellSizeSmall = 118; thumbMaxSize = 530;}
	    	if (intMaxResolution > 854) {cellSize = 178; cellSizeLarge = 268; cellSizeSmall = 132; thumbMaxSize = 640;}
	    	if (intMaxResolution > 1024) {cellSize = 238; cellSizeLarge = 358; cellSizeSmall = 178; thumbMaxSize = 850;}
	    	if (intMaxResolution > 1280) {cellSize = 358; cellSizeLarge = 538; cellSizeSmall = 268; thumbMaxSize = 1280;}
	    	
	    	gvd.setNumColumns(columnCount+columnBias);
    	}

    	if (screenSizeClass.equals("sw320dp-Land")) {
    		columnBias = 2;
	    	columnWidth = metrics.widthPixels/(columnCount+columnBias);	    	
	    	cellSize = 78; cellSizeLarge = 118; cellSizeSmall = 58; thumbMaxSize = 210;

	    	if (intMaxResolution > 320) {cellSize = 104; cellSizeLarge = 158; cellSizeSmall = 78; thumbMaxSize = 320;}
	    	if (intMaxResolution > 480) {cellSize = 158; cellSizeLarge = 238; cellSizeSmall = 118; thumbMaxSize = 530;}
	    	if (intMaxResolution > 854) {cellSize = 178; cellSizeLarge = 268; cellSizeSmall = 132; thumbMaxSize = 640;}

	    	if (intMaxResolution > 1024) {cellSize = 238; cellSizeLarge = 358; cellSizeSmall = 178; thumbMaxSize = 850;}
	    	if (intMaxResolution > 1280) {cellSize = 358; cellSizeLarge = 538; cellSizeSmall = 268; thumbMaxSize = 1280;}
	    	gvd.setNumColumns(columnCount+columnBias);
    	}
	}
	
	/**
	 * Applies a new column setting permanently. The first visible position is saved first, because
	 * resetting the adapter scrolls back to the top.
	 */
	public void setGridColumns(int columns) {
    	ZoomGrid gvd = findViewById(R.id.gridview);
        int position = gvd.getFirstVisiblePosition();
    	columnCount = columns;
    	applyGridSizing(gvd);
    	
    	// Detaching and reattaching the current adapter forces every cell to be rebuilt at the new
    	// size.
    	gvd.setAdapter(null);
    	if (isFolder == false) { 
    		gvd.setAdapter(imageCursorAdapter);
    	} else {
            if (isUri == false) {
                gvd.setAdapter(pathAdapter);
            } else {
                gvd.setAdapter(uriAdapter);
            }
    	}	
        gvd.setSelection(position);
	}
	
	/**
	 * Updates the column count and sizes without rebuilding cells or restoring scroll, for an
	 * interim change.
	 */
	public void previewGridColumns(int columns) {
    	ZoomGrid gvd = findViewById(R.id.gridview);
        gvd.getFirstVisiblePosition();
    	columnCount = columns;
    	applyGridSizing(gvd);
	}
	
	/**
	 * Closes any progress dialogs held statically by the background tasks, so none stays attached
	 * to a window that is going away.
	 */
	void dismissDialogs() {
		if (ImageCompactTask.progressDialog != null) ImageCompactTask.progressDialog.dismiss();
		if (CompactTask.progressDialog != null) CompactTask.progressDialog.dismiss();
		if (CacheCleanupTask.progressDialog != null) CacheCleanupTask.progressDialog.dismiss();
		CacheCleanupTask.progressDialog = null;
	}

	public void refreshGrid() {
		// In fast mode the redraw is skipped.
		if (fastMode == false) {
	    	GridView gvd = findViewById(R.id.gridview);
	    	gvd.invalidateViews();
		}
    }
	
	@TargetApi(14)
	public void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// List navigation turns the toolbar into a sort-order dropdown whose positions match
		// sortOption indexes 0 to 3.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// Sort order list in the toolbar.
		ActionBar.OnNavigationListener onNavigationListener = new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				switch (itemPosition) {
					case 0:
						sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
						// The loader is only restarted if it exists; before storage permission is
						// granted there is none to restart.
						if (getLoaderManager().getLoader(0) != null) {
							getLoaderManager().restartLoader(0, null, MainActivity.this);						
						}
						break;
					case 1:
						sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
						if (getLoaderManager().getLoader(0) != null) {
							getLoaderManager().restartLoader(0, null, MainActivity.this);						
						}
						break;
					case 2:
						sortOrder = MediaStore.Images.Media.DATE_TAKEN + " ASC";
						if (getLoaderManager().getLoader(0) != null) {
							getLoaderManager().restartLoader(0, null, MainActivity.this);						
						}
						break;
					case 3:
						sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
						if (getLoaderManager().getLoader(0) != null) {
							getLoaderManager().restartLoader(0, null, MainActivity.this);						
						}
						break;
				}

				// Saved here and written in onPause for media-store grids only.
				sortOption = itemPosition;
				
				// Folder listings have no loader, so the files are listed again in the new order
				// and the adapter contents replaced.
				if (isFolder) {
                    if (isUri) {
                        uriList.clear();
                        ImageFileUtils imageUtils = new ImageFileUtils();
                        uriList = imageUtils.listImageUris(treeDocument, sortOption);
                        uriAdapter.clear();
                        uriAdapter.addAll(uriList);
                    } else {
                        pathList.clear();
						ImageFileUtils imageUtils = new ImageFileUtils();
						pathList = imageUtils.listImageNames(rootPath, sortOption);
						pathAdapter.clear();
						pathAdapter.addAll(pathList);
					}
				}
				return true;
			}
		};		
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(), R.array.FOrder, android.R.layout.simple_spinner_dropdown_item);		
		getSupportActionBar().setListNavigationCallbacks(list, onNavigationListener);
		// Shows the stored or forced sort option as the initial dropdown choice.
		getSupportActionBar().setSelectedNavigationItem(sortOption);
	}	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Reads the selection and sortOrder fields at creation time, which is why each change is
		// followed by restartLoader.
		return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection,	null, sortOrder);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to a cursor the loader is about to close.
		imageCursorAdapter.swapCursor(null);
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		// Makes sure the shared bitmap cache exists whenever the grid becomes visible.
		StartActivity.initBitmapCache(this);
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		
		// The menu mirrors the current options; the fast-mode item is hidden for any bucket other
		// than DCIM.
		menu.findItem(R.id.menu_m_showfilelabel).setChecked(showFileLabels);
		if (showFastMode) {
			menu.findItem(R.id.menu_m_fast_mode).setChecked(fastMode);
		} else {
			menu.findItem(R.id.menu_m_fast_mode).setVisible(false);
		}

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView = (SearchView) menu.findItem(R.id.search_m).getActionView();
	    // Links the search widget to this activity's searchable configuration, so submitted
	    // queries come back as ACTION_SEARCH intents.
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    
	    searchMenuItem = menu.findItem(R.id.search_m);
	    if (Build.VERSION.SDK_INT < 21) {
	    	searchMenuItem.setIcon(R.drawable.ic_menu_search_holo_dark);		    	
	    } else {
	    	searchMenuItem.setIcon(R.drawable.ic_search_api_material);		    	
	    }
	    
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Detaches the cursor so the adapter holds nothing from a finished activity.
		imageCursorAdapter.swapCursor(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		// Ask permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED	){ 		
			// Request code 153 is matched in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},	153);
		};

		// Activate gridview
    	ImageLoadTask.requestGeneration = hashCode();
    	GridView gvd = findViewById(R.id.gridview);
    	gvd.invalidateViews();
    	
    	// Cleanup dialog windows
    	// Make sure activity that is currently running is associated with the progress dialogs.
    	dismissDialogs();    	
		if (ImageCompactTask.instance != null) {
			ImageCompactTask.instance.context = this;
			ImageCompactTask.instance.showProgressDialog();
		}
		if (CompactTask.instance != null) {
			CompactTask.instance.context = this;
			CompactTask.instance.showProgress();
		}
		
		if (CacheCleanupTask.currentTask != null) CacheCleanupTask.currentTask.showProgress();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		AA.Stop(3);
		// The generation is reset only if no other instance has since claimed it, so a newer
		// resumed grid keeps loading.
		if (ImageLoadTask.requestGeneration == hashCode()) ImageLoadTask.requestGeneration = 0;

		SharedPreferences mainPrefs = getSharedPreferences("ListOptions", MODE_PRIVATE);
		SharedPreferences.Editor editor = mainPrefs.edit();
		// Folder grids do not store their sort, so a forced name order does not overwrite the
		// media-store choice.
		if (isFolder == false) editor.putInt("ListOrder", sortOption);
		editor.putBoolean("FileLabels", showFileLabels);
		editor.putInt("GridSize", columnCount-1);
		editor.putBoolean("THDM", useThumbnailHd);
		editor.putBoolean("LightThemeM", lightTheme);
		editor.putInt("CustomThemeM", customTheme);
		editor.putBoolean("SAF", useSaf);
		// Fast mode is saved only where it can be toggled, so visiting another bucket, which
		// forces it off, does not clear the saved value.
		if (showFastMode == true) editor.putBoolean("FastModeM", fastMode);
	    editor.commit();
	    
	    // Make sure search widget is properly closed.
	    if (searchMenuItem != null) searchMenuItem.collapseActionView();

		dismissDialogs();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case android.R.id.home:				
				NavUtils.navigateUpFromSameTask(this);
				return true;

			case R.id.menu_m_showfilelabel:
				// Menu checkboxes do not toggle themselves, so the state is flipped by hand and
				// then copied into the static.
				item.setChecked(item.isChecked() ? false : true);
				showFileLabels = item.isChecked();
				GridView gVdh = findViewById(R.id.gridview);
				gVdh.invalidateViews();
				return true;
				
			case R.id.menu_m_grid:
			    AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			    mBuilder.setTitle(getResources().getString(R.string.menu_grid));
			    // The highlighted choice is the current columnCount, and the chosen index becomes
			    // the new columnCount through setGridColumns.
			    mBuilder.setSingleChoiceItems(getResources().getStringArray(R.array.GridSize), columnCount, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				setGridColumns(which);
	    			    dialog.dismiss();
	    			}
	    		});
			    mBuilder.show();
			    return true;
				
			case R.id.menu_m_fast_mode:
				// Toggle option.
				item.setChecked(item.isChecked() ? false : true);
				fastMode = item.isChecked();
				
				// Turning fast mode on sets the load generation to 0. Turning it off restores this
				// instance's generation and evicts all cached bitmaps, so thumbnails are loaded
				// again.
				if (fastMode == true) {
			    	ImageLoadTask.requestGeneration = 0;
			    } else {
			    	ImageLoadTask.requestGeneration = hashCode();
			    	StartActivity.evictAllBitmaps();
			    }
				
			    GridView gVdhm = findViewById(R.id.gridview);
				gVdhm.invalidateViews();
				return true;

			case R.id.menu_set_sdcard:
				Intent	intent = new Intent(this, GrantPermission.class);
				startActivity(intent);
				return true;
							
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// If we were called from Search dialog, handle the query and force a refresh.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// A search delivered to the running activity replaces the selection and title, then
			// reruns the existing query.
			selection = "_display_name like " + "'%" + query.replaceAll("'", "''") + "%'";
			getSupportActionBar().setTitle(query);

	    	if (getLoaderManager().getLoader(0) != null) {
				getLoaderManager().restartLoader(0, null, this);
	    	}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 153: {
                // On grant, restartLoader creates the loader if onCreate skipped it, then the grid
                // fills. A denial leaves the grid empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getLoaderManager().restartLoader(0, null, this);
				}
                return;
            }
        }
	}

}
