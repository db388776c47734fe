/*
 * Shows a dialog for browsing directories, starting from external storage, with subfolders listed
 * first as enabled rows and files after them as disabled rows. Going down, going up and creating a
 * folder each update currentPath and refill the shared entries list by calling loadFolders and
 * then loadFiles. That order is required, because loadFolders clears the list and sets dirCount,
 * the boundary the adapter uses to enable rows. The OK button starts a CompactTask on currentPath
 * in modes 1 and 2 and opens MainActivity on that folder in mode 3.
 */
package com.zalvazo.imageviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.aa_image_viewer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// ##########################################   
// ##### Folder Browser Class ###############
// ##########################################

public class FolderBrowser {

	int mode;
	/**
	 * Passed to CompactTask as its total.
	 */
	int selectedCount;
	boolean toFolder;
	Context context;
	Cursor cursor;
	/**
	 * Number of leading folder entries; the adapter enables only the rows below it.
	 */
	int dirCount;
	/**
	 * Kept across showDialog calls, so the dialog reopens where the user left off.
	 */
	String currentPath;
	ListView listView;
	TextView pathText;
	EditText folderNameInput;
	ArrayAdapter<String> adapter;
	/**
	 * The same list object backs the adapter, so it is refilled in place and then
	 * notifyDataSetChanged is called.
	 */
	List<String> entries = new ArrayList<String>();
	StartActivity activity;
	MainActivity mainActivity;
	/**
	 * selection, sortOrder and projection are handed to CompactTask unchanged.
	 */
	String selection;
	String sortOrder;
	String[] projection;


	// Load all Directories of a given path in the entries list; returning the number of entries
	int loadFolders(String dir) 
	{
		// A null listing, such as for an unreadable path, leaves the list empty. An empty
		// "/storage/emulated" still gets the entry "0", so the primary storage stays reachable.
		// Names are sorted ignoring case in the default locale, and the return value equals
		// dirCount.
		int fileCount = 0;
		File[] files = new File(dir).listFiles();
		entries.clear();
		String s;
		if (files != null)
			for (int i = 0; i < files.length; i++) 
			{
				if (files[i].isDirectory()) {
					s = files[i].toString();   
					entries.add(s.substring(s.lastIndexOf(File.separatorChar) + 1));
				}
			}
		if (entries.isEmpty() && dir.compareTo("/storage/emulated") == 0)
		{
			entries.add("0");
		}
		Collections.sort(entries, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.toUpperCase(Locale.getDefault()).compareTo(
						rhs.toUpperCase(Locale.getDefault())); 
			}
		});
		dirCount = entries.size();
		fileCount = entries.size();
		return fileCount;
	}   

	// Show a dialog to allow the user to browse the directory structure
	String showDialog(final Context context, final View dialogView, Cursor cursor, int mode, String title, final boolean byBucket) {
		this.context = context;
		this.cursor = cursor;
		this.mode = mode;
		final FolderAdapter adapter;    
		adapter = new FolderAdapter(context, android.R.layout.simple_list_item_1, entries);
		this.adapter = adapter;
		if (currentPath == null) 
			currentPath = Environment.getExternalStorageDirectory().toString();
		loadFolders(currentPath);
		loadFiles(currentPath);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setNegativeButton(context.getResources().getString(R.string.Txt_Cancel), null);
		builder.setPositiveButton(context.getResources().getString(R.string.Txt_OK), new DialogInterface.OnClickListener() {      
			public void onClick(DialogInterface dialog, int which) { 

				if (FolderBrowser.this.mode == 1 || FolderBrowser.this.mode == 2) {
					CompactTask task = new CompactTask(context, currentPath, FolderBrowser.this.cursor, 
							FolderBrowser.this.mode, byBucket);
					task.total = selectedCount;
					task.useFolders = toFolder;
					if(activity != null) task.grid = activity.gridView;
					// If both activities are set, mainActivity's grid is the one used.
					if(mainActivity != null) task.grid = mainActivity.gridView;
					task.projection = projection;
					task.selection = FolderBrowser.this.selection;
					task.sortOrder = FolderBrowser.this.sortOrder;
					task.execute();
				}
				if (FolderBrowser.this.mode == 3)
				{						
					Intent i = new Intent(context, MainActivity.class);
					i.putExtra("isFolder", true);
					i.putExtra("isUri", false);
					// Root gets a trailing separator. Loaders are paused and memory bitmaps
					// evicted before the folder's screen opens.
					i.putExtra("Root", currentPath+"/");
					BitmapLoader.paused = true;
					StartActivity.evictAllBitmaps();
					// A pick goes on through the folder's grid, whose result the album screen hands back.
					if (StartActivity.pickRequest)
						((Activity) context).startActivityForResult(i, 0);
					else
						context.startActivity(i);
				}	
			}          
		});

		// create a new folder
		dialogView.findViewById(R.id.btn_new_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder grid_alert = new AlertDialog.Builder(context);
				folderNameInput = new EditText(context);
				folderNameInput.setSingleLine();               
				grid_alert.setNegativeButton(context.getResources().getString(R.string.Txt_Cancel), null);
				grid_alert.setPositiveButton(context.getResources().getString(R.string.Txt_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File folder = new File(currentPath + File.separatorChar + folderNameInput.getText());
						folder.mkdir();
						// Only when mkdir left no folder is createFolder tried; exists() is checked
						// again afterwards.
						if (!folder.exists())
							new ImageCompactTask().createFolder(context, currentPath, folderNameInput.getText().toString());
						if (!folder.exists())	
							Toast.makeText(context, "Permission denied or invalid folder name", Toast.LENGTH_SHORT).show();
						else {
							// On success the browser moves into the new folder.
							currentPath = currentPath + File.separatorChar + folderNameInput.getText();
							loadFolders(currentPath);  
							loadFiles(currentPath);  
							adapter.notifyDataSetChanged();
							listView.setSelectionAfterHeaderView();
							pathText.setText(currentPath);	      					      	         				     
						}
					}
				});
				grid_alert.setTitle(context.getResources().getString(R.string.Title_FolderName));
				grid_alert.setView(folderNameInput);
				AlertDialog dialog = grid_alert.create(); 
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show(); 
			}
		});

		// level up 
		dialogView.findViewById(R.id.btn_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cuts the last path segment. When the only separator left is the leading one, for
				// example "/storage/emulated" becoming "/storage", the up and new-folder buttons
				// are disabled, so the path can never be cut down to an empty string.
				currentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separatorChar));
				if (currentPath.lastIndexOf(File.separatorChar) == 0) {
					v.setEnabled(false);
					dialogView.findViewById(R.id.btn_new_folder).setEnabled(false);
				}
				loadFolders(currentPath);  
				loadFiles(currentPath);  
				adapter.notifyDataSetChanged();
				listView.setSelectionAfterHeaderView();
				pathText.setText(currentPath);	      					      	         				     
			}
		}); 

		pathText = dialogView.findViewById(R.id.txt_root);
		pathText.setText(currentPath);
		listView = dialogView.findViewById(R.id.fclistview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only enabled rows, which are folders, navigate. Moving down re-enables the up
				// and new-folder buttons.
				if (view.isEnabled()) {	
					currentPath = currentPath + File.separatorChar + entries.get(position);
					loadFolders(currentPath);  
					loadFiles(currentPath);  
					adapter.notifyDataSetChanged();
					listView.setSelectionAfterHeaderView();
					pathText.setText(currentPath);
					dialogView.findViewById(R.id.btn_up).setEnabled(true);
					dialogView.findViewById(R.id.btn_new_folder).setEnabled(true);	
				}
			}
		});
		builder.setView(dialogView);
		builder.show();
		return currentPath;
	}   

	// Append all files of a given path to the entries list and return the number of files
	int loadFiles(String path){
		int fileCount=0;
		String s;
		File[] files = new File(path).listFiles();
		List<String> fileList = new ArrayList<String>();
		if (files != null)
			for (int i = 0; i < files.length; i++) 
			{
				if (!files[i].isDirectory()) 
				{
					s = files[i].toString();  
					fileList.add(s.substring(s.lastIndexOf(File.separatorChar) + 1));
				}
			}

		Collections.sort(fileList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.toUpperCase(Locale.getDefault()).compareTo(
						rhs.toUpperCase(Locale.getDefault())); 
			}
		});
		fileCount = fileList.size();

		for (int i = 0; i < fileCount; i++)
		{
			entries.add(fileList.get(i));
		}     
		return fileCount;
	}

	// List adapter; rows after the folder entries (the files) are disabled
	public class FolderAdapter extends ArrayAdapter<String> {   

		Context context; 
		int layoutResourceId;    
		List<String> items; 

		public FolderAdapter(Context context, int layoutResourceId, List<String> items) {
			super(context, layoutResourceId, items);
			this.context = context;
			this.layoutResourceId = layoutResourceId;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new ViewHolder();
				holder.label = (TextView) row
						.findViewById(android.R.id.text1);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}      

			// Rows are recycled, so the enabled state must be set on every call.
			if (position < dirCount)
				row.setEnabled(true);
			else
				row.setEnabled(false);

			holder.label.setText(items.get(position));
			return row;
		}

		/**
		 * Caches the label lookup on each recycled row.
		 */
		class ViewHolder {
			TextView label;
		}
	}
}
