/*
 * Shows a full-screen, swipeable image viewer whose pages come from one of three sources: a
 * MediaStore cursor (a gallery selection, a camera-review album, or one viewed file), file names
 * listed under a folder path, or URIs listed from a document tree. onCreate reads the saved
 * options and the intent extras, builds the cursor or list, and sizes the ImagePagerAdapter from
 * it. Page-change callbacks settle on a position, and then showImage works out the path, title and
 * ZoomView for that page and starts a decode. State is shared through static fields on AA and
 * ImageLoader and through activeInstance, and the lifecycle methods call AA.Stop and AA.disable
 * again and again. The options menu and the bottom controls drive edits, rendering mode, rotation,
 * immersive flags, slideshow, deletion and the EXIF details, and onPause saves the viewer options.
 */
package com.zalvazo.imageviewer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.aa_image_viewer.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Listens to its own ViewPager for page changes, so the pager's callbacks and the menu handlers
 * all read and write the same position and view fields declared below.
 */
public class ImageDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener 
{
	
/**
 * Static, so it keeps one value for the whole process; onCreate loads it from the
 * "LinearColorSpace" preference and onPause writes it back.
 */
public static boolean linearColorSpace;

/**
 * At most one viewer holds this slot: onCreate finishes any previous holder before taking it, and
 * onDestroy frees the shared bitmaps only when the slot still points at the instance being
 * destroyed.
 */
public static ImageDetailActivity activeInstance;

private ImagePagerAdapter pagerAdapter;
private ViewPager viewPager;
/**
 * Index of the page being shown, in the order of the cursor, fileNames or uriList; it is saved as
 * "CurPosition" and restored when the activity is recreated.
 */
public int currentPosition;
/**
 * ZoomView whose pageIndex matched the shown position during the last showImage call; it stays
 * null if no child of the pager matched, so most uses check it first.
 */
public ZoomView currentView;
/**
 * Folder path that showImage joins directly to each entry of fileNames, so it must already end
 * with a separator.
 */
String rootPath;

/**
 * Non-null only while a slideshow is running; stopSlideshow sets it back to null, and the posted
 * task checks this before it reposts itself.
 */
Handler slideshowHandler;
Runnable slideshowTask;

DocumentFile browseDir;

/**
 * Read from the gallery's "ListOptions" preferences, not from this screen's own preferences, and
 * used to pick the theme and layout.
 */
boolean lightTheme;

public LinearLayout seekbarLayout;
public LinearLayout renderModeLayout;

public boolean showRenderingMode;

private DisabledTextView brightnessText;
private DisabledTextView contrastText;
private DisabledTextView saturationText;
private DisabledTextView temperatureText;

private ShareActionProvider shareProvider;

/**
 * Rows come either from the MediaStore images table or from the viewed content URI; showImage
 * reads the DATA and _ID columns at the page index.
 */
public Cursor cursor;
private String sortOrder;
/**
 * Where clause and sort order passed in by the caller's intent; they are reused to query again
 * after a deletion.
 */
private String selection;
/**
 * Album filter built in the camera-review path and used again after a deletion when singleImage is
 * set.
 */
private String bucketSelection;

/**
 * MediaStore _ID of the current row, or the page index as text in folder mode; it names the
 * thumbnail cache files and builds the delete URI.
 */
private String imageId;

/**
 * True for any single image that is viewed from a copy in the cache: a content URI, an attachment,
 * a document URI, or a file with no MediaStore row. In all of these the adapter gets exactly one
 * page.
 */
boolean isContentUri;
/**
 * Path shown as the title and in the details dialog when imagePath points at a cache copy instead
 * of the real source.
 */
private String attachmentPath;

public boolean hdThumbnails;
public int cellSize;
public int cellSizeL;
public int cellSizeS;
public int sdSize;

public 	boolean fastMode;
public 	boolean showFastMode;

/**
 * Set from the "isFolder" extra; it switches page lookup from the cursor to fileNames or uriList.
 */
boolean isFolder;
/**
 * Only meaningful together with isFolder: true means pages come from uriList in a document tree,
 * and false means they come from fileNames under rootPath.
 */
boolean isUri;

/**
 * Worked out from the file extension in showImage; onPrepareOptionsMenu uses it to show or hide
 * the GIF play item.
 */
boolean isGif;

/**
 * Position for which showImage last found a view and started loading; it differs from
 * currentPosition while a page change is still unhandled. The delete handler sets it to -1 to
 * force a reload.
 */
public 	int lastPosition;

/**
 * File that is decoded, shared and deleted; for URI sources it is a cache copy ("attach.tmp" or
 * "full.tmp").
 */
public 	String	imagePath;

/**
 * These four edit values are derived from seek bars that are neutral at 50; each is 0 at the
 * neutral point and resets to 0 whenever a new page is selected.
 */
public  float 	brightness;
public 	float 	contrast;
public 	float 	saturation;
public 	float 	temperature;

public  SeekBar  brightnessBar;
public 	SeekBar  contrastBar;
public 	SeekBar  saturationBar;
public 	SeekBar  temperatureBar;

/**
 * Shared decode options; requestCancelDecode is called on them whenever the page changes, the
 * activity pauses or it is destroyed.
 */
public 	BitmapFactory.Options  decodeOptions;

public boolean	dNormalize; 
public boolean 	whiteBalance;

/**
 * System UI visibility flags that applySystemUiFlags applies, and applies again whenever the
 * system clears fullscreen.
 */
public 	int uiFlags;
/**
 * Only set from the "IMode" preference on SDK 19 and higher, and only when the display metrics
 * differ from the real screen size; otherwise it keeps its default or is forced false.
 */
public 	boolean immersiveMode;

/**
 * Index into the PageTransitions array: 0 none, 1 slide, 2 rotate, 3 scale-fade (the default), 4
 * zoom-out.
 */
public int transitionStyle;

final String ExtraImage = "extra_image";

/**
 * Adapter whose page count is set by hand; it does not read the cursor or lists itself, so
 * setCount must follow any change to the data.
 */
public static class ImagePagerAdapter extends android.support.v13.app.FragmentStatePagerAdapter 
{
	private int count;
	/**
	 * The pager, passed to every new ImageDetailFragment; onCreate assigns it right after
	 * setAdapter and before any page has been built.
	 */
	public ViewPager pageView;
		
    public ImagePagerAdapter(FragmentManager fm, int count) 
    {
        super(fm);
        this.count = count;
    }
    
    /**
     * Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so that
     * after a deletion each fragment binds again to its new index.
     */
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) 
    {
        // Each page is a new fragment that is told only its position; what it shows depends on the
        // activity's fields for that index.
        return ImageDetailFragment.newInstance(position, pageView);
    }

    @Override
    public int getCount() 
    {
        return count;
    }
    
    /**
     * Used after a deletion; notifyDataSetChanged must be called afterwards for the pager to see
     * the new count.
     */
    public void setCount(int count)
    {
    	this.count = count;
    }
         
}

/**
 * Resets alpha, translation, scale and rotation on every child, so that a page left part way
 * through a transformer animation is drawn normally again.
 */
private void resetPageTransforms()
{
	for (int i = 0; i < viewPager.getChildCount(); i++) 
	{
		View v = viewPager.getChildAt(i);

		if (v != null) 
		{
			v.setAlpha(1);
			v.setTranslationX(0);
			v.setTranslationY(0);
			v.setScaleX(1);
			v.setScaleY(1);
			v.setRotation(0);
		}

	}
}

@TargetApi(14)
private void refreshShareIntent()
{
	if (Build.VERSION.SDK_INT < 14)
	{           
        if (shareProvider != null) 
        {
            shareProvider.setShareIntent(buildShareIntent());
        }
	}			
}

private Intent buildShareIntent() 
{
	if (imagePath == null) 
	{
		return null;
	}
	
	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	
	shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
	shareIntent.setType("image/*");

	shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
	
	return shareIntent;
}

/**
 * Ignores negative positions; for a new page it records the index, resets and disables the edit
 * controls, and calls AA.Stop(1) and AA.disable. Loading waits for onPageScrollStateChanged to
 * report idle.
 */
@Override
public void onPageSelected(int arg0) 
{
	if(arg0 >= 0)
	{
		currentPosition = arg0;
		resetEditControls(true);
		AA.Stop(1);
		AA.disable();	
	}
}

/**
 * Called on every scroll frame; it disables the edit controls without resetting their values, so
 * dragging cannot apply edits to a half-visible page.
 */
@Override
public void onPageScrolled(int arg0, float arg1, int arg2) 
{
	resetEditControls(false);		
}

/**
 * Starts true and is cleared the first time showImage finds a view for its page; onDestroy sets it
 * back to true.
 */
public boolean firstLoad = true;

/**
 * Makes page i the current image: it resolves the path, cache key and title for the active source,
 * finds the ZoomView already built for that page, and starts the right loader. It needs the pager
 * to have laid out that page; if no child matches, only the path and title are updated and no
 * decode starts.
 */
void showImage(int i, boolean swipePage)
{	
	// Indexes outside the adapter's range, such as -1 after a failed lookup, return without
	// touching any state.
	if (i<0 || i>pagerAdapter.getCount())
	{
		return;
	}
	
	currentPosition = i;
	AA.Stop(1);
	AA.disable();
	decodeOptions.requestCancelDecode();	

	// Labels show the raw offset from the neutral value, so a progress of 65 is shown as "15".
	brightnessText.setText(getResources().getString(R.string.Txt_Brightness) + ": " + String.valueOf(brightnessBar.getProgress() - 50 ));	
	contrastText.setText(getResources().getString(R.string.Txt_Contrast) + ": " + String.valueOf(contrastBar.getProgress() - 50));
	saturationText.setText(getResources().getString(R.string.Txt_Saturation) + ": " + String.valueOf(saturationBar.getProgress() - 50));
	temperatureText.setText(getResources().getString(R.string.Txt_Temperature) + ": " + String.valueOf(temperatureBar.getProgress() - 50));
		
	// The cursor source covers the gallery and single-image cases; for content URIs imagePath
	// keeps the cache copy made in onCreate and is not read from the row.
	if (!isFolder)
	{
		if (cursor != null)
		{
			cursor.moveToPosition(i);
			if (!isContentUri) imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			// The ID is taken only when the cursor has rows, so an empty cursor leaves imageId as
			// it was.
			if (cursor.getCount() > 0 && !isContentUri) imageId =  cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));			
			
			// An attachment or cache copy is titled by its original path, not by the cache file
			// name.
			if (attachmentPath != null)
			{
				getSupportActionBar().setTitle(attachmentPath.substring(attachmentPath.lastIndexOf(File.separatorChar) + 1));
		
			}
			else
			{
				getSupportActionBar().setTitle(imagePath.substring(imagePath.lastIndexOf(File.separatorChar) + 1));
			}
		}
	}
	else
	{
		ImageFileUtils fUtils = new ImageFileUtils();
		if (isUri)
		{
			// A document-tree image is decoded from a fixed cache file, while the title comes from
			// the URI path after its last slash.
			imagePath		= getCacheDir().getPath() + "/full.tmp";
			attachmentPath	= uriList.get(i).getPath();			
			getSupportActionBar().setTitle(attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
		}
		else
		{
			imagePath		= rootPath + fileNames.get(i);
			getSupportActionBar().setTitle(imagePath.substring(imagePath.lastIndexOf(File.separatorChar) + 1));
		}
		
		// Folder images have no MediaStore ID, so the page index serves as the cache name.
		imageId = String.valueOf(i);		
	}	
	
	
	
	currentView = null;
	ZoomView tempView = null;
	
	// The pager keeps up to two off-screen pages on each side alive, so the page just selected is
	// normally among the children and is found by its ZoomView's pageIndex.
	for(int g=0;g<viewPager.getChildCount();g++)
	{	
		View v  = viewPager.getChildAt(g);
		tempView = v.findViewById(R.id.imageView);

		if (tempView.pageIndex == i)
		{
			currentView = tempView;
			break;
		}
	}	
	
	// Only a matched view gets a decode; tempView equals currentView here because the loop breaks
	// on the match.
	if (currentView != null)
	{
		firstLoad = false;
	
		if (!isFolder)
		{
			// File paths from the cursor and from a folder both decode through ImageLoader; only
			// document-tree URIs use ImageLoadTask2, which is given the URI itself.
			ImageLoader load = new ImageLoader(this, tempView, imagePath);
			load.cacheName = imageId;
			load.decodeImage();
		}
		else if (isUri)
		{
			ImageLoadTask2 load2 = new ImageLoadTask2();			
			load2.cacheName = imageId;
			load2.context = this;
			load2.uri = uriList.get(i);
			load2.imageView = tempView;
			load2.execute(null,null,null);
		}
		else
		{
			ImageLoader load = new ImageLoader(this, tempView, imagePath);
			load.cacheName = imageId;
			load.decodeImage();
		}
		
		// Compares the extension after the last dot, ignoring case; ".gif" and ".GIF" both count
		// as GIF.
		if(!imagePath.substring(imagePath.lastIndexOf(".")).toUpperCase().equals(".GIF"))
			isGif = false;
		else
			isGif = true;	

		// Recording the position here stops onPageScrollStateChanged from calling showImage again
		// for the same page.
		lastPosition = currentPosition;	
		// Rebuilds the menu so the GIF play item and the items that depend on the view follow the
		// new page.
		invalidateOptionsMenu();	
	
        if (Build.VERSION.SDK_INT >= 14)
        {
        	refreshShareIntent();
        }	
		
		// Clears transformer leftovers after the pager has settled, so the shown page is not left
		// faded or scaled.
		resetPageTransforms();
	}
}

/**
 * Drives loading from scroll state: while the pager moves, in-flight decodes for middle pages are
 * cancelled; once it is idle, either a new page is shown or the same page is decoded again.
 */
@Override
public void onPageScrollStateChanged(int state) 
{	
	if (currentPosition >= 0 && currentPosition <= pagerAdapter.getCount())
	{
		// On a change of page, the old view's flags are cleared so that it does not keep using a
		// cached render or stay busy.
		if (currentPosition != lastPosition)
		{
			if (currentView != null) currentView.useCache = false;
			if (currentView != null) currentView.busy = false;
			if (currentView != null) currentView.fitToView = false;
		}
			
		// The first and last pages are left out of this cancel, so a decode already running there
		// keeps going.
		if (currentPosition > 0 && currentPosition < (pagerAdapter.getCount() - 1)) 
		{
			decodeOptions.requestCancelDecode();	
			AA.Stop(1);
			AA.disable();
		}
		
		// Bringing the page's container to the front keeps the current page drawn above its
		// neighbours after transformers have overlapped them.
		if (state == ViewPager.SCROLL_STATE_IDLE)
		{
			if (currentView != null) ((View) currentView.getParent()).bringToFront();
			if (currentView != null) currentView.invalidate();
			
			// For example, after a swipe from 3 to 4, currentPosition is 4 and lastPosition is 3,
			// so showImage(4) runs; a drag that snaps back to the same page only calls startDecode
			// again.
			if (currentPosition != lastPosition)
			{
				showImage(currentPosition, false);		
			}
			else
			{
				if (currentView != null) currentView.startDecode();				
			}
		}
	}	
}

/**
 * Always disables the seek bars and the rendering-mode buttons; with drawImage it also moves every
 * bar back to 50, zeroes the four edit values and resets the labels.
 */
void resetEditControls(boolean drawImage)
{
	brightnessBar.setEnabled(false);
	contrastBar.setEnabled(false);
	saturationBar.setEnabled(false);
	temperatureBar.setEnabled(false);
			
	for(int i=0; i<renderGroup.getChildCount(); i++)  
	{
	    renderGroup.getChildAt(i).setEnabled(false);
	} 
	
	// The bars are set to 50 before the values are zeroed, because setProgress fires the
	// listeners, which would otherwise recompute from the old progress. 50 gives 0 for all four
	// values.
	if (drawImage)
	{
		brightnessBar.setProgress(50);
		contrastBar.setProgress(50);
		saturationBar.setProgress(50);
		temperatureBar.setProgress(50);
		
		brightness 	= 0;
		contrast	= 0;
		saturation 	= 0;
		temperature = 0;
		
		brightnessText.setText(getResources().getString(R.string.Txt_Brightness) + ": 0");
		contrastText.setText(getResources().getString(R.string.Txt_Contrast) + ": 0");
		saturationText.setText(getResources().getString(R.string.Txt_Saturation) + ": 0");
		temperatureText.setText(getResources().getString(R.string.Txt_Temperature) + ": 0");
	}
	
	invalidateOptionsMenu();	
}

/**
 * Installs the toolbar as the action bar each time it is called, then shows or hides it;
 * home-as-up stays enabled so that the home item finishes the activity.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public void setActionBarVisible(boolean visible) 
{
	setSupportActionBar((Toolbar) findViewById(R.id.detail_toolbar));
	
	if (visible)
		getSupportActionBar().show();
	else
		getSupportActionBar().hide();
	
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	getSupportActionBar().setHomeButtonEnabled(true);
}

/**
 * Enables or disables the four seek bars and every child of the rendering-mode group together.
 */
void setEditControlsEnabled(boolean enabled)
{
	brightnessBar.setEnabled(enabled);
	contrastBar.setEnabled(enabled);
	saturationBar.setEnabled(enabled);
	temperatureBar.setEnabled(enabled);
			
	for(int i=0; i<renderGroup.getChildCount(); i++)  
	{
	    renderGroup.getChildAt(i).setEnabled(enabled);
	} 
}

public boolean controlsVisible = false;
public boolean showEditControls = false;

/**
 * Shows or hides the bottom panels and the toolbar and picks matching system UI flags. Each panel
 * appears only if its menu option is on, and on SDK 16 and higher the layout stays fullscreen even
 * while the controls are visible.
 */
void setControlsVisible(boolean visible)
{
	if (visible)
	{
		if (showRenderingMode) 	renderModeLayout.setVisibility(LinearLayout.VISIBLE);
		if (showEditControls)	seekbarLayout.setVisibility(LinearLayout.VISIBLE);
		if (Build.VERSION.SDK_INT >= 14) setActionBarVisible(true);
		controlsVisible = true;
		
		// Below SDK 16 the window FLAG_FULLSCREEN is used instead of the system UI flags, so
		// showing the controls clears it and empties uiFlags.
		if (Build.VERSION.SDK_INT < 16) 
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			uiFlags = 0;
		}
		else
			uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	}
	else
	{
		renderModeLayout.setVisibility(LinearLayout.GONE);
		seekbarLayout.setVisibility(LinearLayout.GONE);
		if (Build.VERSION.SDK_INT >= 14) setActionBarVisible(false);
		controlsVisible = false;
		
		// When hidden, immersive mode uses the full immersive set; otherwise only low profile is
		// used, and the fullscreen flags are added below in both cases.
		if (immersiveMode)
			uiFlags = fullscreenFlags;	
		else
			uiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			
		if (Build.VERSION.SDK_INT < 16) 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
		{
			uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= 19) uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
	}
	
	applySystemUiFlags();
}

/**
 * Applies uiFlags to the decor view and sets a listener that applies them again whenever the
 * system drops SYSTEM_UI_FLAG_FULLSCREEN, for example when the user reveals the bars.
 */
@TargetApi(14)
public void applySystemUiFlags()
{
	final View decorView = getWindow().getDecorView();
	decorView.setSystemUiVisibility(uiFlags);
	decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() 
	{
		@Override
		public void onSystemUiVisibilityChange(int visibility) 
		{
			if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) 
				decorView.setSystemUiVisibility(uiFlags);
		}             
	});
}

/**
 * Fits the current image inside the screen, taking its rotation into account, and then rebuilds
 * the shared screen bitmap at the screen size and resets zoom. In immersive mode the real screen
 * size is used instead of the display metrics, which leave out the system bars.
 */
void recalculateImageSize()
{
	DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
	float width = dm.widthPixels;
	float height = dm.heightPixels;

	if (immersiveMode)
	{
		height = ImageLoader.getRealScreenSize().y;
		width = ImageLoader.getRealScreenSize().x;
	}
	
	if (currentView != null) currentView.viewWidth = width;
	currentView.viewHeight = height;
	if (currentView != null) currentView.contentWidth = width;
	currentView.contentHeight = height;
	
	ImageLoader.screenHeight = height;
	ImageLoader.screenWidth = width;
	
	if (currentView != null)
	{
		if (currentView.rotation == 0 || currentView.rotation == 180)
		{
			if (currentView != null)
			{
				// Sets the content to full width and works out its height when the image is wider
				// than the screen, or the other way round. For example, a 4000x3000 image on a
				// 1080x1920 screen has ratio 1.333 > 0.5625, so contentHeight = (int)(1080/1.333 +
				// 0.49) = 810 and contentWidth stays 1080.
				if (currentView.displayWidth/currentView.displayHeight > width/height)
					currentView.contentHeight = (int) (width / (currentView.displayWidth/currentView.displayHeight) + 0.49);
				else
					currentView.contentWidth = (int) (height / (currentView.displayHeight/currentView.displayWidth) + 0.49);
			}
		}
		else 
		{
			// At 90 or 270 degrees the image ratio is compared against height/width. For the same
			// 4000x3000 image, 1.333 < 1.778, so contentHeight = (int)(1080/0.75 + 0.49) = 1440.
			if (currentView.displayWidth/currentView.displayHeight > height/width)
				currentView.contentWidth = (int) (height / (currentView.displayWidth/currentView.displayHeight) + 0.49);
			else
				currentView.contentHeight = (int) (width / (currentView.displayHeight/currentView.displayWidth) + 0.49);
		}
	}
	
	// The screen bitmap is swapped while holding AA.lockA, so code that synchronizes on the same
	// lock never sees it half replaced.
	synchronized (AA.lockA)
	{
		AA.screenBitmap.recycle();
		AA.screenBitmap = null;
		AA.screenBitmap = Bitmap.createBitmap((int)ImageLoader.screenWidth, (int)ImageLoader.screenHeight, Bitmap.Config.ARGB_8888);
	}
	
	if (currentView != null) currentView.bitmapWidth = (int) currentView.contentWidth;
	currentView.bitmapHeight = (int) currentView.contentHeight;
	
	if (currentView != null)
	{
		if (currentView.rotation == 0 || currentView.rotation == 180)
		{
			// Allows zooming to five times the scale at which the source fills the content width.
			// For 4000 px shown across 1080, maxScale is about 18.5 and the double-tap scale about
			// 3.7.
			currentView.maxScale = (currentView.displayWidth/currentView.contentWidth) * 5.0f;
			currentView.doubleTapScale = (currentView.displayWidth/currentView.contentWidth);
		}
		else
		{
			currentView.maxScale = (currentView.displayWidth/currentView.contentHeight) * 5.0f;
			currentView.doubleTapScale = (currentView.displayWidth/currentView.contentHeight);
		}
		
		// Zoom goes back to 1, the offsets are recomputed and clamped, and a decode starts at the
		// new size.
		currentView.scale = 1.0f;
		currentView.updateOffsets();
		currentView.clampPosition(true);
		currentView.startDecode();
	}
}

/**
 * Intent extra keys shared with the launching screen; MessageExtra carries the start position here
 * and the image path when GIFPlayer is started.
 */
final String MessageExtra = "com.zalvazo.aa_image_viewer.MESSAGE";
final String SelectionExtra = "com.zalvazo.aa_image_viewer.SELECTION";
final String OrderExtra = "com.zalvazo.aa_image_viewer.ORDER";
final String CellSizeExtra = "com.zalvazo.aa_image_viewer.CellSize";
final String CellSizeLExtra = "com.zalvazo.aa_image_viewer.CellSizeL";
final String CellSizeSExtra = "com.zalvazo.aa_image_viewer.CellSizeS";
final String SdSizeExtra = "com.zalvazo.aa_image_viewer.SDSize";
final String ThdExtra = "com.zalvazo.aa_image_viewer.THD";
final String FastModeExtra = "com.zalvazo.aa_image_viewer.FastMode";
final String ShowFastModeExtra = "com.zalvazo.aa_image_viewer.ShowFastMode";

/**
 * Pages for folder mode; only the list that matches isUri is filled, and the adapter count is
 * taken from its size.
 */
List<Uri> uriList = new ArrayList<Uri>();
List<String> fileNames = new ArrayList<String>();


public boolean singleImage = false;
public boolean fromReview = false;

/**
 * Name of the preferences file that onCreate reads and onPause writes.
 */
final public String prefsName = "DetailsOptions";

/**
 * The full immersive set: content is laid out behind the hidden status and navigation bars, and
 * sticky immersive lets the user reveal them for a moment.
 */
final public int fullscreenFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

/**
 * Hides the controls, keeps the screen on, and moves forward one page every 5000 ms until the last
 * page, where it stops by itself.
 */
void startSlideshow()
{
	setControlsVisible(false);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
	// Any running slideshow is stopped first, so only one chain of posted tasks exists at a time.
	if (slideshowHandler != null) 
		stopSlideshow();
	
	slideshowHandler = new Handler();
	
	slideshowTask = new Runnable() 
	{
		public void run() 
		{
			// Using setCurrentItem lets the normal scroll-state callbacks load each page. From the
			// last page the slideshow ends and does not wrap, so with 10 images started at 7, it
			// shows 8 and 9 and then stops.
			if (currentPosition < pagerAdapter.count - 1)
			{
				currentPosition++;
				viewPager.setCurrentItem(currentPosition, true);
				// The repost checks the handler again, because stopSlideshow may have set it to
				// null while this task was running.
				if (slideshowHandler != null) slideshowHandler.postDelayed(this, 5000);
			}
			else
			{
				stopSlideshow();
			}
		}
	};
	
	slideshowHandler.postDelayed(slideshowTask, 5000);	
}

/**
 * Removes the pending step and allows the screen to turn off again; it does nothing when no
 * slideshow is running.
 */
void stopSlideshow()
{
	if (slideshowHandler != null) 
	{
		slideshowHandler.removeCallbacks(slideshowTask);
		slideshowHandler = null;	
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}

@Override
public void onConfigurationChanged(Configuration newConfig ) 
{
   super.onConfigurationChanged( newConfig );
}

public RadioGroup renderGroup;

/**
 * Sets up the screen in a fixed order: options and theme before setContentView, widgets and
 * listeners, then the image source chosen from the intent, then the adapter, transformer and
 * system UI flags. Without the storage permission it finishes at once, before any source is
 * opened.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	
	// Viewer options persisted by onPause; the defaults apply on first run.
	SharedPreferences options = getSharedPreferences(prefsName, MODE_PRIVATE);
	
	showRenderingMode = options.getBoolean("ShowRenderingMode", true);
	showEditControls = options.getBoolean("ShowEditControls", false);
	linearColorSpace = options.getBoolean("LinearColorSpace", true);
	dNormalize = options.getBoolean("DNormalization", false);
	whiteBalance = options.getBoolean("WhiteBalance", false);			
	transitionStyle = options.getInt("Transition", 3);	
	
	SharedPreferences galleryOptions = getSharedPreferences("ListOptions", MODE_PRIVATE);
	lightTheme = galleryOptions.getBoolean("LightTheme", true);
			
	int theme = 0;
	
	if (lightTheme) theme = R.style.FullscreenThemeLight;
	if (lightTheme) setTheme(theme);
			
	// The light layout is used only together with the light theme set just above.
	if (lightTheme)
	{
		setContentView(R.layout.image_detail_pager_light);
	}
	else
	{
		setContentView(R.layout.image_detail_pager);
	}
	
	controlsVisible = false;
	
	AA.Stop(1);
	AA.Stop(2);
	AA.Stop(3);
	AA.disable();
	
	// ARGB_8888 without dithering keeps full colour precision for decoding; the cancel request is
	// issued at once, before any decode has started.
	decodeOptions = new BitmapFactory.Options();
	decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	decodeOptions.inDither = false;
	decodeOptions.requestCancelDecode();
	
	seekbarLayout = findViewById(R.id.seekbarL);
	renderModeLayout = findViewById(R.id.RenderingMode);
	renderGroup = findViewById(R.id.RenderGroup);
	
	// Both panels start hidden, and controlsVisible is false until setControlsVisible(true) is
	// called.
	seekbarLayout.setVisibility(LinearLayout.GONE);
	renderModeLayout.setVisibility(LinearLayout.GONE);
	
	renderModeText = findViewById(R.id.RMode);
	
    if (Build.VERSION.SDK_INT >= 14 ) setActionBarVisible(false);
        
    // Rendering mode 0, 1 or 2 maps to the standard, natural and sharp buttons; onRenderClicked
    // sets it and onPause saves it.
    AA.zoomMode = options.getInt("RenderingMode", 0);
        
    RadioButton standardButton = findViewById(R.id.render_standard);
    RadioButton naturalButton = findViewById(R.id.render_natural);
    RadioButton sharpButton = findViewById(R.id.render_sharp);
        
    if (AA.zoomMode == 0) standardButton.setChecked(true); 
    if (AA.zoomMode == 1) naturalButton.setChecked(true); 
    if (AA.zoomMode == 2) sharpButton.setChecked(true); 
        
    // When linear colour space is on, the label gets a "(Linear)" suffix; the menu toggle updates
    // it the same way.
    if (!linearColorSpace)
        renderModeText.setText(getResources().getString(R.string.Txt_Rendering_mode));
	else
		renderModeText.setText(getResources().getString(R.string.Txt_Rendering_mode) + " (" + getResources().getString(R.string.Txt_Linear) + ")");
		
	brightnessBar = findViewById(R.id.your_dialog_seekbar);
	contrastBar = findViewById(R.id.your_dialog_seekbar1);
	saturationBar = findViewById(R.id.your_dialog_seekbar2);
	temperatureBar = findViewById(R.id.temperature_seekbar);
	
	// 50 is the neutral midpoint for every edit bar; the bars stay disabled until
	// setEditControlsEnabled(true) is called.
	brightnessBar.setProgress(50);
	contrastBar.setProgress(50);
	saturationBar.setProgress(50);
	temperatureBar.setProgress(50);
	
	brightnessBar.setEnabled(false);
	contrastBar.setEnabled(false);
	saturationBar.setEnabled(false);
	temperatureBar.setEnabled(false);
	
	for(int i=0; i<renderGroup.getChildCount(); i++)  
	{
	    renderGroup.getChildAt(i).setEnabled(false);
	} 
	
	brightnessText = findViewById(R.id.brightness_text);
	contrastText = findViewById(R.id.contrast_text);
	saturationText = findViewById(R.id.saturation_text);
	temperatureText = findViewById(R.id.temperature_text);
	
	brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// Equivalent to 255*(p-50)/50, done by dividing twice: 75 gives 50/25 = 2 and then
			// 127.5, and 0 gives -255. At 50 the inner division gives infinity, so the result is
			// 0.
			brightness = 255/(50/((float)progress - 50));
			brightnessText.setText(getResources().getString(R.string.Txt_Brightness) + ": " + String.valueOf(progress - 50));
			
			// Edits are drawn live only while the view is fitted to the screen; otherwise the new
			// value is only stored and the label updated.
			if (currentView != null)
			{
				if (!currentView.fitToView)
				{
					return;
				}
			}
			
			AA.applyLevels(AA.previewBitmap, AA.screenBitmap,(int)currentView.contentWidth, (int)currentView.contentHeight, brightness ,saturation ,contrast, (int)temperature, true, false);
			if (currentView != null) currentView.invalidate(); 
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{			
		}
	});	
	
	contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// Sign is inverted: progress 75 gives -0.5 and 25 gives 0.5.
			contrast = ((float)progress - 50) / 50 * -1;
			contrastText.setText(getResources().getString(R.string.Txt_Contrast) + ": " + String.valueOf(progress - 50));
			
			if (currentView != null)
			{
				if (!currentView.fitToView)
				{
					return;
				}
			}
			
			AA.applyLevels(AA.previewBitmap, AA.screenBitmap,(int)currentView.contentWidth, (int)currentView.contentHeight, brightness ,saturation ,contrast, (int)temperature, true, false);
			if (currentView != null) currentView.invalidate(); 
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
		}
	});	

	saturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// Same inverted mapping as contrast: progress 100 gives -1 and 0 gives 1.
			saturation = ((float)progress - 50) / 50 * -1;
			saturationText.setText(getResources().getString(R.string.Txt_Saturation) + ": " + String.valueOf(progress - 50));
		
			if (currentView != null)
			{
				if (!currentView.fitToView)
				{
					return;
				}
			}	
			
			AA.applyLevels(AA.previewBitmap, AA.screenBitmap,(int)currentView.contentWidth, (int)currentView.contentHeight, brightness ,saturation ,contrast, (int)temperature, true, false);
			if (currentView != null) currentView.invalidate(); 
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
		}
	});	
	
	temperatureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// Equivalent to 100*(p-50)/50: 75 gives 50 and 20 gives -60. The value is cast to int
			// when passed to applyLevels.
			temperature = 100/(50/((float)progress - 50));
			
			temperatureText.setText(getResources().getString(R.string.Txt_Temperature) + ": " + String.valueOf(progress - 50));
			
			if (currentView != null)
			{
				if (!currentView.fitToView)
				{
					return;
				}
			}
			
			AA.applyLevels(AA.previewBitmap, AA.screenBitmap,(int)currentView.contentWidth, (int)currentView.contentHeight, brightness ,saturation ,contrast, (int)temperature, true, false);
			if (currentView != null) currentView.invalidate(); 
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
		}
	});		
			
	// Extras from the gallery come first; an ACTION_VIEW or camera-review intent overrides the
	// position and the source further down.
	Intent intent = getIntent();
	currentPosition = intent.getIntExtra(MessageExtra, 0);
	selection = intent.getStringExtra(SelectionExtra);
	sortOrder = intent.getStringExtra(OrderExtra);
	cellSize = intent.getIntExtra(CellSizeExtra, 0);
	cellSizeL = intent.getIntExtra(CellSizeLExtra, 0);
	cellSizeS = intent.getIntExtra(CellSizeSExtra, 0);
	sdSize =  intent.getIntExtra(SdSizeExtra, 0);
	hdThumbnails = intent.getBooleanExtra(ThdExtra, false);
	fastMode = intent.getBooleanExtra(FastModeExtra, false);
	showFastMode = intent.getBooleanExtra(ShowFastModeExtra, false);		
	isFolder = intent.getBooleanExtra("isFolder", false);
	
	// A saved position wins over the intent's starting position when the activity is recreated.
	if (savedInstanceState != null)
	{
		currentPosition = savedInstanceState.getInt("CurPosition");
	}
	
	isContentUri = false;
	
    // Without write access to external storage the activity closes here, before any query or
    // source setup.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
    	finish();
    	return;
    }
	
	// Viewing a single file or URI from outside starts at page 0 and sets singleImage, so the
	// general gallery query below is skipped.
	if (Intent.ACTION_VIEW.equals(intent.getAction())) 
	{
		currentPosition = 0;
		
		Uri uri = intent.getData();
		
		// MMS part URIs are refused with a toast and the activity closes at once.
		if (uri.getSchemeSpecificPart().contains("//mms/part"))
		{
			Toast.makeText(this, "AA Image Viewer: MMS not supported (since READ_SMS permission is not required)", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		imagePath = uri.getPath();	
		// Single quotes in the path are doubled to make a valid SQL string literal, so it's.jpg
		// becomes '...it''s.jpg'.
		String where = MediaStore.Images.Media.DATA + " = '" + imagePath.replaceAll("'", "''") + "'";
		
		// A file: URI is looked up in MediaStore by its path; any other scheme queries the URI
		// itself.
		if (uri.getScheme().compareToIgnoreCase( "file" ) == 0)
		{
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, null, null);
		}
		else
		{
			cursor = getContentResolver().query(uri, null, null, null, null);
		}
				
		// Only an exact "content" scheme sets the flag here; other sources may still set it
		// further down.
		if (uri.getScheme().compareTo("content")==0)
		{				
			isContentUri = true;
		}		
		
		singleImage = true;	
		
		// Content URIs, attachments and document URIs are copied to "attach.tmp" in the cache and
		// decoded from there. onDestroy deletes that copy.
		if (isContentUri || uri.getSchemeSpecificPart().contains("attachment") || DocumentFile.isDocumentUri(getApplicationContext(), uri))
		{			
			// If the URI could not be queried, a query with "0=1" gives an empty but non-null
			// cursor, so the code that follows still has a cursor to use.
			if (cursor == null)
				cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "0=1", null, null);
			
			if (!uri.getSchemeSpecificPart().contains("attachment"))
			{
				attachmentPath = uri.getPath().toString();
			}
			
			ImageFileUtils imageUtils = new ImageFileUtils();
			isContentUri = true;
			// From here on imagePath is the cache copy, while attachmentPath, when it was set,
			// keeps the source path for the title and details.
			imagePath = imageUtils.copyUriToCache(getApplicationContext(), uri, "attach.tmp");
		}

		if (cursor != null)
		{	
			// A file with no MediaStore row is treated like a copied attachment: one page, with
			// its path kept for display.
			if (cursor.getCount() == 0 && !isContentUri) 
			{
				isContentUri = true;
				attachmentPath = imagePath;
			}
		}
		
	}
	else if (intent.getAction() != null)
	{
		// launched to review a camera image: open the album (bucket) the image belongs to
		if (intent.getAction().equals("com.android.camera.action.REVIEW"))
		{
			currentPosition = 0;

			Uri uri = intent.getData();
			
			cursor = getContentResolver().query(uri, null, null, null, null);
			cursor.moveToFirst();
			// Looks up the reviewed image's album ID, then queries all images in that album,
			// newest first by date taken. The position is 0, so the newest image shows first.
			bucketSelection = MediaStore.Images.ImageColumns.BUCKET_ID+" = '" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)) + "'";
			cursor.close();
			
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, bucketSelection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
			
			singleImage = true;
			fromReview  = true;
		}
	}
		
	// Gallery launches query with the caller's selection and sort order; single-image paths keep
	// the cursor built above.
	if (!singleImage) cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, null, sortOrder);
	
	if (cursor == null) 
		finish();
			
	// Finishing the earlier viewer makes its onDestroy leave the shared bitmaps alone, because the
	// slot now points at this instance.
	if (activeInstance != null) activeInstance.finish();
	
	activeInstance = this;
	
	if (isFolder)
	{
		isUri = intent.getBooleanExtra("isUri", false);
		
		ImageFileUtils fUtils = new ImageFileUtils();
		
		if (isUri)
		{
			browseDir	= DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(intent.getStringExtra("BrowseDir")));
			// Both folder listers take the "ListOrder" extra, default 3, and their result sets the
			// page count below.
			uriList		= fUtils.listImageUris(browseDir, intent.getIntExtra("ListOrder", 3));
		}
		else
		{
			rootPath 	= intent.getStringExtra("Root");
			fileNames	= fUtils.listImageNames(rootPath, intent.getIntExtra("ListOrder", 3));
		}
	}
	
	// Page count: the folder list size, 1 for a single copied image, or the cursor's row count.
	if (isFolder)
	{
		if (isUri)	pagerAdapter = new ImagePagerAdapter(getFragmentManager(), uriList.size());
		else 		pagerAdapter = new ImagePagerAdapter(getFragmentManager(), fileNames.size());
	}
	else if (isContentUri)
		pagerAdapter = new ImagePagerAdapter(getFragmentManager(), 1);
	else
		pagerAdapter = new ImagePagerAdapter(getFragmentManager(), cursor.getCount());
	
	viewPager = findViewById(R.id.pager);
	
	viewPager.setAdapter(pagerAdapter);
	pagerAdapter.pageView = viewPager;
	viewPager.setOnPageChangeListener(this);
	
	// Only values 0 to 4 install a transformer; any other stored value leaves the pager with its
	// default.
	if (transitionStyle == 0)	viewPager.setPageTransformer(false, null);	
	if (transitionStyle == 1)	viewPager.setPageTransformer(true, new SlidePageTransformer());
	if (transitionStyle == 2)	viewPager.setPageTransformer(true, new RotatePageTransformer());
	if (transitionStyle == 3)	viewPager.setPageTransformer(true, new ScaleFadePageTransformer());
	if (transitionStyle == 4)	viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
	
	// Two pages on each side stay built, so neighbours are ready and showImage can find the
	// selected page's view among the pager's children.
	viewPager.setOffscreenPageLimit(2);
	
	// Immersive mode is only offered where the display metrics are smaller than the real screen
	// size; where they are equal it keeps its default.
	if (Build.VERSION.SDK_INT >= 19) 
	{
		if (getResources().getDisplayMetrics().heightPixels != ImageLoader.getRealScreenSize().y ||
				getResources().getDisplayMetrics().widthPixels != ImageLoader.getRealScreenSize().x)
		{
			immersiveMode = options.getBoolean("IMode", true);
		}
	}
	else
	{
		immersiveMode = false;		
	}
	
    // Starting flags hide the status bar with sticky behaviour where supported; immersive mode
    // replaces them with the full set.
    uiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    if (Build.VERSION.SDK_INT >= 16)  uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    if (Build.VERSION.SDK_INT >= 16)  uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    if (Build.VERSION.SDK_INT >= 19)  uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	    
    if (immersiveMode)
    {
		uiFlags = fullscreenFlags;		
    }	

   	AA.Stop(1);
   	AA.Stop(2);
   	AA.Stop(3);
   	AA.disable();
}

/**
 * Inflates the menu and hides the items the current source cannot support: delete only appears for
 * a gallery cursor, and share is hidden for copied single images.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) 
{
	getMenuInflater().inflate(R.menu.activity_image_detail, menu);

	if (isContentUri)
	{
		menu.findItem(R.id.action_delete).setVisible(false);
		menu.findItem(R.id.action_share).setVisible(false);
	}
	
	if (singleImage)
	{
		menu.findItem(R.id.action_delete).setVisible(false);
		menu.findItem(R.id.menu_ShowTransitions).setVisible(false);
	}
	
	if (isFolder)
	{
		menu.findItem(R.id.action_delete).setVisible(false);
	}
	
    if (Build.VERSION.SDK_INT >= 14 ) setupShareAction(menu);
    
	// The immersive toggle becomes visible under the same size check that onCreate uses to enable
	// immersive mode.
	if (Build.VERSION.SDK_INT >= 19) 
	{
		if (getResources().getDisplayMetrics().heightPixels != ImageLoader.getRealScreenSize().y ||
				getResources().getDisplayMetrics().widthPixels != ImageLoader.getRealScreenSize().x)
		{
			menu.findItem(R.id.menu_imode).setVisible(true);
		}
	}   
	
	return true;
}

@TargetApi(14)
private void setupShareAction(Menu menu) 
{
	if (Build.VERSION.SDK_INT < 14) 
	{
		MenuItem shareItem = menu.findItem(R.id.action_share);
		shareProvider = (ShareActionProvider) shareItem.getActionProvider();
		shareProvider.setShareIntent(buildShareIntent());
	}
}

/**
 * Every instance stops AA work and closes its cursor, but only the active instance also cancels
 * decoding, recycles the shared AA bitmaps and deletes its cache copy.
 */
@Override
public void onDestroy() 
{
	super.onDestroy();
	
	firstLoad = true;
	
	AA.Stop(1);
	AA.Stop(2);
	AA.Stop(3);
	AA.disable();
	
	File file;
	
	// A replaced instance returns early after closing its cursor, so it does not recycle bitmaps
	// that the newer viewer is using.
	if (activeInstance == this) activeInstance = null; else
	{
		if (cursor != null) cursor.close();
		return;
	}

	decodeOptions.requestCancelDecode();

	// All four shared bitmaps are recycled and set to null while holding AA.lockA, the same lock
	// recalculateImageSize uses when it swaps the screen bitmap.
	synchronized (AA.lockA) 
	{
		if (AA.fullBitmap != null)
		{
			AA.fullBitmap.recycle();
			AA.fullBitmap = null;
		}
	
		if (AA.reducedBitmap != null)
		{
			AA.reducedBitmap.recycle();
			AA.reducedBitmap = null;
		}

		if (AA.previewBitmap != null)
		{
			AA.previewBitmap.recycle();
			AA.previewBitmap = null;
		}

		if (AA.screenBitmap != null)
		{
			AA.screenBitmap.recycle();
			AA.screenBitmap = null;
		}
		
		// Deletes the copy made in onCreate; "full.tmp", used by folder URI pages, is not removed
		// here.
		if (isContentUri)
		{
			file = new File(getApplicationContext().getCacheDir().getPath(), "attach.tmp");
		    file.delete();			
		}
		
		if (showFastMode && fastMode) StartActivity.evictAllBitmaps();	
	}
	
	if (cursor != null) cursor.close();
	cursor = null;

	renderModeText = null;	
}

/**
 * Handles every menu action; each handled case returns true, and unknown items go to the
 * superclass.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) 
{
	String exifValue = null;
	String value = "";
	
	switch (item.getItemId()) 
	{
	case R.id.menu_play:
		// The GIF player gets the current path under the same extra key that carries the position
		// into this activity.
		Intent intent = new Intent(this, GIFPlayer.class);
		intent.putExtra(MessageExtra, imagePath);
		
        startActivity(intent);
        break;
		
	case R.id.action_share:
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("image/*");

		Uri uri;

		
		// Document-tree images are shared by their own URI; file images go through the app's
		// FileProvider authority, and the read-permission grant lets the receiving app open that
		// URI.
		if (isUri)
		{
			uri = uriList.get(currentPosition);
		}
		else
		{ 
			 uri = FileProvider.getUriForFile(getApplicationContext(), "com.zalvazo.aa.FileProvider", new File(imagePath));
		}
		
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					 
		startActivity(Intent.createChooser(sendIntent, null));
		
		break;			
			
	case R.id.menu_imode:
		
		// Switches between the immersive flag set and the low-profile set, then adds the
		// fullscreen flags in both cases.
		if (item.isChecked())
		{
			item.setChecked(false);
			uiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

		    if (Build.VERSION.SDK_INT >= 16)  uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		    if (Build.VERSION.SDK_INT >= 16)  uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		    if (Build.VERSION.SDK_INT >= 19)  uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		    
			immersiveMode = false;
		}
		else
		{
			item.setChecked(true);			
			uiFlags = fullscreenFlags;
			
			immersiveMode = true;
		}
		
		if (Build.VERSION.SDK_INT < 16) 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
		{
			uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
	
		// The usable screen size changes with immersive mode, so the image is fitted again and the
		// screen bitmap is rebuilt before the controls are hidden.
		recalculateImageSize();
		
		renderModeLayout.setVisibility(LinearLayout.GONE);
		seekbarLayout.setVisibility(LinearLayout.GONE);
		if (Build.VERSION.SDK_INT >= 14) setActionBarVisible(false);
		controlsVisible = false;
		
		applySystemUiFlags();
		
		break;
		
	case R.id.action_delete:

		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		
		dlgAlert.setMessage(getResources().getString(R.string.Txt_DeleteImage));
		dlgAlert.setNegativeButton(getResources().getString(R.string.Txt_Cancel), null);
		
		dlgAlert.setPositiveButton(getResources().getString(R.string.Txt_OK),
			    new DialogInterface.OnClickListener() 
			    {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
			    		// Builds the MediaStore row URI from imageId; this runs only for the
			    		// gallery cursor, since the delete item is hidden for folders and single
			    		// images.
			    		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
			    		File file = new File(imagePath);
			    		
			    		// A plain file delete is tried first; if the file is still there on SDK 21
			    		// or higher, the document path below is tried.
			    		if (file.exists()) file.delete();
			    		
			    		boolean failed;
			    		
			    		// a file that survived a plain delete is retried through the storage access framework
			    		if (file.exists() && Build.VERSION.SDK_INT >= 21) 
			    		{
			    			DocumentFile document = DocumentFile.fromFile(file);
			    		    
			    			ImageCompactTask compact = new ImageCompactTask();
			    			compact.context = getApplicationContext();
			    			
			    			failed = true;

			    			if (compact.restoreSdRoot(document))
			    			{
			    				DocumentFile sdFile = compact.findDocumentByPath(file.toString());
			    			    
			    				if (sdFile != null)
			    				{
			    					sdFile.delete();
			    					failed = sdFile.exists();
			    				}
			    			}
			    		}
			    		else
			    		{
			    			failed = true;
			    		}
			    		
			    		// failed only matters while the file still exists; a successful plain
			    		// delete skips the toast even though failed was set to true.
			    		if(file.exists() && failed)
			    		{
			    			Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_LONG).show();
			    		}
			    		else
			    		{
				    		// After the file is gone, its MediaStore row and the four thumbnail
				    		// cache files named after imageId are removed.
				    		getApplicationContext().getContentResolver().delete(uri, null, null);
				    		
				    		String cachePath = getApplicationContext().getCacheDir().getPath() + "/" + imageId;
				    		File tmpFile = new File(cachePath + "-LDT.img"); 
				    		tmpFile.delete();
				    		tmpFile = new File(cachePath + "-SDT.img"); 
				    		tmpFile.delete();
				    		tmpFile = new File(cachePath + "-XLT.img"); 
				    		tmpFile.delete();
				    		tmpFile = new File(cachePath + "-SMT.img"); 
				    		tmpFile.delete();		    			
			    		}
	    		
						// Deleting the only page closes the viewer; otherwise the same query is
						// run again and the adapter is resized and rebuilt.
						if (pagerAdapter.getCount() == 1)
						{
							finish();
						}
						else
						{
							cursor.close();
							cursor = null;
							if (!singleImage)
								cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, null, sortOrder);
							else
							{
								cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, bucketSelection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
							}
							
							pagerAdapter.setCount(cursor.getCount());
							pagerAdapter.notifyDataSetChanged();
		
							// This keeps the position inside the shortened list. With 2 pages left
							// after deleting at index 2, the position moves to 1. With 5 images
							// and the last one, at index 4, deleted, the count becomes 4, so the
							// else branch shows index 3.
							if (pagerAdapter.getCount() == 2 && currentPosition == 2)
							{
								currentPosition = 1;
							}
							
							// Setting lastPosition to -1 makes the rebuilt page load again even if
							// its index did not change.
							if (currentPosition < pagerAdapter.getCount())
							{
								viewPager.setCurrentItem(currentPosition);	            
					        	lastPosition = -1;
								showImage(currentPosition, false);
							}
							else
							{
								viewPager.setCurrentItem(currentPosition-1);	            
					        	lastPosition = -1;
								showImage(currentPosition-1, false);							
							}
						}				
			        }
		         });
        
		dlgAlert.create().show();
		
		break;	
		
	// Each panel toggle only becomes visible at once when the controls are already shown;
	// otherwise setControlsVisible shows it the next time the controls appear.
	case R.id.menu_ShowRenderingMode:
		if (item.isChecked())
		{
			showRenderingMode = false;
			item.setChecked(false);
			
			renderModeLayout.setVisibility(LinearLayout.GONE);
		}
		else
		{
			showRenderingMode = true;
			item.setChecked(true);
			
			if (controlsVisible) 
			{					
				renderModeLayout.setVisibility(LinearLayout.VISIBLE);
			}
		}
		break;
	
	case R.id.menu_ShowEditControls:
		if (item.isChecked())
		{
			showEditControls = false;
			item.setChecked(false);
			
			seekbarLayout.setVisibility(LinearLayout.GONE);
		}
		else
		{
			showEditControls = true;
			item.setChecked(true);
			
			if (controlsVisible) 
			{					
				seekbarLayout.setVisibility(LinearLayout.VISIBLE);
			}
		}
		break;
		
	// Any change to colour space, normalization or white balance starts a new decode of the
	// current view, since these options are read during decoding.
	case R.id.menu_LinearColorSpace:
		if (item.isChecked())
		{
			linearColorSpace = false;
			item.setChecked(false);
				
			renderModeText.setText(getResources().getString(R.string.Txt_Rendering_mode));
			
			if (currentView != null) currentView.startDecode();
		}
		else
		{
			linearColorSpace = true;
			item.setChecked(true);

			renderModeText.setText(getResources().getString(R.string.Txt_Rendering_mode) + " (" + getResources().getString(R.string.Txt_Linear) + ")");
			
			if (currentView != null) currentView.startDecode();
		}
		
		break;
		
	case R.id.menu_DNormalize:
		item.setChecked(item.isChecked() ? false : true);
		dNormalize = item.isChecked();
		if (currentView != null) currentView.startDecode();
		break;
		
	case R.id.menu_WhiteBalance:
		item.setChecked(item.isChecked() ? false : true);
		whiteBalance = item.isChecked();
		if (currentView != null) currentView.startDecode();
		break;
		
	case R.id.menu_ShowTransitions:
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.menu_transition));
		// Picking a transition resets the current page transforms before the new transformer is
		// installed, so no leftovers from the old style stay on screen.
		builder.setSingleChoiceItems(getResources().getStringArray(R.array.PageTransitions), transitionStyle, new DialogInterface.OnClickListener() 
		{		    
			@Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
				transitionStyle = which;
				
				resetPageTransforms();
									
				if (transitionStyle == 0)	viewPager.setPageTransformer(false, null);				
				if (transitionStyle == 1)	viewPager.setPageTransformer(true, new SlidePageTransformer());
				if (transitionStyle == 2)	viewPager.setPageTransformer(true, new RotatePageTransformer());
				if (transitionStyle == 3)	viewPager.setPageTransformer(true, new ScaleFadePageTransformer());
				if (transitionStyle == 4)	viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
				
				dialog.dismiss();
		    }        
		});
		builder.show();
	}
		break;	
		
	case R.id.menu_rotate_left:
		// Rotation stays in {0, 90, 180, 270}: left from 0 becomes 270, right from 270 becomes 0.
		// The fit is then worked out again.
		currentView.rotation -= 90;
		if (currentView.rotation < 0)
		{
			currentView.rotation = 270;
		}
		recalculateImageSize();
		break;
		
	case R.id.menu_rotate_right:
		currentView.rotation += 90;
		if (currentView.rotation > 270)
		{
			currentView.rotation = 0;
		}
		recalculateImageSize();
		break;		
		
	case R.id.menu_slideshow:
		startSlideshow();
		break;

	// The wallpaper is taken from the current view, so it uses the rendered image and not the
	// file.
	case R.id.menu_set_wp:
		WallpaperSetter.setWallpaper(currentView, getApplicationContext());
		break;		
		
	case R.id.menu_details:
	
		// Builds the details text from EXIF tags, adding a blank-line separator only when
		// something was already written. An IOException ends the building early, but the dialog
		// still shows whatever text was gathered.
		try 
		{
			ExifInterface exif = new ExifInterface(imagePath);
			
			if (exif.getAttribute(ExifInterface.TAG_DATETIME) != null)
			{
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
				// EXIF dates use the "yyyy:MM:dd HH:mm:ss" form and are shown again in the
				// device's medium date-time format; a date that does not parse is left out.
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
				
				try 
				{
					Date parseDate = inputFormat.parse(exif.getAttribute(ExifInterface.TAG_DATETIME));
					String dt = df.format(parseDate);
					
					if (value.length() > 0)
					{
						value += "\n\n";				
					}
					
					value += getResources().getString(R.string.Exif_Date) + ": " + dt;
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
				}
			}
			
			if (value.length() > 0)
			{
				value += "\r\n\r\n";				
			}
			
			String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
			
			
			// When EXIF has no size, or records it as "0", the view's decoded display size is
			// shown instead.
			if (width == null) width = String.valueOf(currentView.displayWidth);
			if (height == null) height = String.valueOf(currentView.displayHeight);
			if (width != null  && width.compareTo("0")==0) width = String.valueOf((int)currentView.displayWidth);
			if (height != null && height.compareTo("0")==0) height = String.valueOf((int)currentView.displayHeight);
				
			value += getResources().getString(R.string.Exif_Width) + ": " + width;
			
			if (value.length() > 0)
			{
				value += "\r\n\r\n";				
			}
			
			value += getResources().getString(R.string.Exif_Height) + ": " + height;
			
			exifValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			
			if (exifValue != null)
			{
				// Orientation codes 1, 3, 6 and 8 become degrees and 2 and 4 become flips; any
				// other code is shown as stored.
				if (exifValue.compareTo("1") ==0) exifValue = "0";
				if (exifValue.compareTo("2") ==0) exifValue = "Flip horizontal";
				if (exifValue.compareTo("3") ==0) exifValue = "180";
				if (exifValue.compareTo("4") ==0) exifValue = "Flip vertical";
				if (exifValue.compareTo("6") ==0) exifValue = "90";
				if (exifValue.compareTo("8") ==0) exifValue = "270";

				
				if (value.length() > 0)
				{
					value += "\r\n\r\n";				
				}
				
				value += getResources().getString(R.string.Exif_Orientation) + ": " + exifValue;
			}
			
			exifValue = exif.getAttribute(ExifInterface.TAG_FLASH);
			
			if (exifValue != null)
			{
				// Only the listed flash codes get translated labels; other values are shown as the
				// raw number.
				if (exifValue.compareTo("0") ==0) exifValue = getResources().getString(R.string.Exif_FlashNo);
				if (exifValue.compareTo("1") ==0) exifValue = getResources().getString(R.string.Exif_FlashYes);
				if (exifValue.compareTo("9") ==0) exifValue = getResources().getString(R.string.Exif_FlashYes);
				if (exifValue.compareTo("16") ==0) exifValue = getResources().getString(R.string.Exif_FlashNo);
				if (exifValue.compareTo("25") ==0) exifValue = getResources().getString(R.string.Exif_FlashYesAuto);
				if (exifValue.compareTo("24") ==0) exifValue = getResources().getString(R.string.Exif_FlashNoAuto);
				if (exifValue.compareTo("65") ==0) exifValue = getResources().getString(R.string.Exif_FlashYesRedEye);
	
				if (value.length() > 0)
				{
					value += "\r\n\r\n";				
				}
				
				value += getResources().getString(R.string.Exif_Flash) + ": " + exifValue;
			}
			
			exifValue = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
			
			if (exifValue != null)
			{
				if (value.length() > 0)
				{
					value += "\r\n\r\n";				
				}
				
				value += "ISO: " + exifValue;
			}
			
			exifValue = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
			
			if (exifValue != null)
			{				
				if (value.length() > 0)
				{
					value += "\r\n\r\n";				
				}

				value += getResources().getString(R.string.Exif_Aperture) + ": " + exifValue;
			}
			
			exifValue = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
			
			if (exifValue != null)
			{
				if (value.length() > 0)
				{
					value += "\r\n\r\n";				
				}
				
				// Exposure is shown with its reciprocal: "0.008" becomes "0.008 (1/125)".
				float time = 1/Float.valueOf(exifValue);
				
				value += getResources().getString(R.string.Exif_Exposure) + ": " + exifValue + " (" + 1 + "/" + Math.round(time) + ")";
			}
			
			exifValue = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			
			if (exifValue != null)
			{				
				// Focal length is stored as a rational: "4500/1000" gives 4.5 mm.
				float d1 = Float.valueOf(exifValue.substring(0, exifValue.indexOf("/")));
				float d2 = Float.valueOf(exifValue.substring(exifValue.indexOf("/") + 1));
				float fl = d1/d2;
				
				if (value.length() > 0)
				{
					value += "\r\n\r\n";				
				}

				value += getResources().getString(R.string.Exif_FocalLength) + ": " + fl + " mm";
			}
			
			exifValue = exif.getAttribute(ExifInterface.TAG_MAKE);
			
			if (exifValue != null)
			{				
				if (value.length() > 0)
				{
					value += "\r\n\r\n";				
				}
				
				value += getResources().getString(R.string.Exif_Make) + ": " + exifValue;
			}

			exifValue = exif.getAttribute(ExifInterface.TAG_MODEL);
			
			if (exifValue != null)
			{				
				if (value.length() > 0)
				{
					value += "\r\n\r\n";				
				}
				
				value += getResources().getString(R.string.Exif_Model) + ": " + exifValue;
			}
			
			exifValue = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
			
			if (exifValue != null)
			{				
				if (value.length() > 0)
				{
					value += "\r\n\r\n";				
				}
				
				String wb = (exifValue.compareTo("0") == 0) ? getResources().getString(R.string.Exif_WhiteBalanceAuto) : getResources().getString(R.string.Exif_WhiteBalanceManual);
				
				value += getResources().getString(R.string.Exif_WhiteBalance) + ": " + wb;
			}
						
			File file = new File(imagePath);
			// Size in megabytes to two decimals: 2621440 bytes shows as 2.50 MB.
			float fileSizeInMB = file.length()/1048576f;
			
			if (value.length() > 0)
			{
				value += "\r\n\r\n";				
			}
			
			value += getResources().getString(R.string.Exif_Size) + ": " + String.format("%.2f", fileSizeInMB) + " MB";
			
			if (value.length() > 0)
			{
				value += "\r\n\r\n";				
			}
			
			// Copied or URI images show the source path rather than the cache file.
			if (isContentUri || isUri)
				value += getResources().getString(R.string.Exif_Path) + ": " + attachmentPath;
			else
				value += getResources().getString(R.string.Exif_Path) + ": " + imagePath;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.menu_details));
		builder.setMessage(value);
		
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface arg0, int arg1) 
		    {
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();	
		break;	
		
	case R.id.menu_save: 
		// Saving runs in a SaveImageTask; its progress dialog is shown again in onResume and
		// dismissed in onStop.
		new SaveImageTask(this, imagePath, currentView).execute();
		break;
	case android.R.id.home:
		finish();
		break;
	default:
		return super.onOptionsItemSelected(item);
	}
	
	return true;
}

/**
 * Stops the slideshow and any decoding, then commits the viewer options so the next onCreate
 * starts with them.
 */
@Override
protected void onPause() 
{
	super.onPause();
	
	stopSlideshow();
	
	AA.Stop(1);
	AA.Stop(2);
	AA.Stop(3);
	AA.disable();
	
	decodeOptions.requestCancelDecode();
	
	SharedPreferences options = getSharedPreferences(prefsName, MODE_PRIVATE);
	SharedPreferences.Editor editor = options.edit();
	editor.putBoolean("ShowRenderingMode", showRenderingMode);
	editor.putBoolean("ShowEditControls", showEditControls);
	editor.putBoolean("LinearColorSpace", linearColorSpace);
	editor.putBoolean("DNormalization", dNormalize);
	editor.putBoolean("WhiteBalance", whiteBalance);
	editor.putInt("RenderingMode", AA.zoomMode);
	editor.putInt("Transition", transitionStyle);
	editor.putBoolean("IMode", immersiveMode);
	editor.commit();
}

/**
 * Ticks the toggle items to match the fields, then enables the items that need a rendered image
 * only when the current view has useCache set. onPageScrollStateChanged clears useCache when the
 * page changes.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) 
{
	super.onPrepareOptionsMenu(menu);
	
	menu.findItem(R.id.menu_ShowRenderingMode).setChecked(showRenderingMode);
	menu.findItem(R.id.menu_ShowEditControls).setChecked(showEditControls);
	menu.findItem(R.id.menu_LinearColorSpace).setChecked(linearColorSpace);
	menu.findItem(R.id.menu_DNormalize).setChecked(dNormalize);
	menu.findItem(R.id.menu_WhiteBalance).setChecked(whiteBalance);
	menu.findItem(R.id.menu_imode).setChecked(immersiveMode);
	
	boolean enabled = false;
	
	if (currentView != null)
	{
		enabled = currentView.useCache ? true : false;
	}
	
	menu.findItem(R.id.menu_details).setEnabled(enabled);
	menu.findItem(R.id.menu_imode).setEnabled(enabled);
	menu.findItem(R.id.menu_rotate_left).setEnabled(enabled);
	menu.findItem(R.id.menu_rotate_right).setEnabled(enabled);
	menu.findItem(R.id.menu_save).setEnabled(enabled);
	menu.findItem(R.id.menu_set_wp).setEnabled(enabled);
	
	// The play item appears only for GIF files and follows the same enabled state as the other
	// image items.
	if (!isGif)
		menu.findItem(R.id.menu_play).setVisible(false);
	else
	{
		menu.findItem(R.id.menu_play).setVisible(true);
		menu.findItem(R.id.menu_play).setEnabled(enabled);	
	}
	
	return true;
}

private TextView renderModeText;

/**
 * Called from the rendering-mode radio buttons; the mode changes only when the clicked button is
 * checked. Every case disables the edit controls and starts a new decode.
 */
public void onRenderClicked(View view)  
{
    boolean checked = ((RadioButton) view).isChecked();
    
    switch(view.getId()) 
    {
        case R.id.render_standard:
            if (checked)  AA.zoomMode = 0; 
            setEditControlsEnabled(false);
            if (currentView != null) currentView.startDecode();
       		break;
        case R.id.render_natural:
            if (checked) AA.zoomMode = 1; 	
            setEditControlsEnabled(false);
			if (currentView != null) currentView.startDecode();
			break;
        case R.id.render_sharp:
            if (checked) AA.zoomMode = 2;
            setEditControlsEnabled(false);
			if (currentView != null) currentView.startDecode();
			break;
    }
}

/**
 * Repaints the pager and the view and restores the saved position; it finishes if the source, the
 * active slot or the decode options are missing.
 */
@Override
public void onResume()
{
	super.onResume();
	
	if (viewPager != null) viewPager.invalidate();
	if (currentView != null) currentView.invalidate();
	
	if (!isFolder && cursor == null) finish();
	if (activeInstance == null) finish();
	if (decodeOptions == null) finish();
	
	viewPager.setCurrentItem(currentPosition);
	
    // A save that is still running gets its progress dialog shown again, after onStop dismissed
    // it.
    if (SaveImageTask.currentTask != null)
    {
    	SaveImageTask.currentTask.showProgressDialog();
    }
}

@Override
public void onSaveInstanceState(Bundle outState) 
{
	super.onSaveInstanceState(outState);
	
	// Restored as "CurPosition" in onCreate, where it takes priority over the intent's starting
	// position.
	outState.putInt("CurPosition", currentPosition);
}

@Override
protected void onStart() 
{
	super.onStart();
	
	AA.Stop(1);
	AA.Stop(2);
	AA.Stop(3);
	AA.disable();
		
	if (!isFolder && cursor == null) finish();
	
	// The system UI flags are applied again each time the screen becomes visible, since they may
	// have been cleared while it was away.
	if (Build.VERSION.SDK_INT >= 14) applySystemUiFlags();	
}

@Override
public void onStop()
{
	super.onStop();
	
	AA.Stop(1);
	AA.Stop(2);
	AA.Stop(3);
	AA.disable();			
	
	// The shared dialog reference is cleared on every stop, so onResume relies on
	// showProgressDialog to create a new one.
	if (SaveImageTask.currentTask != null) SaveImageTask.progressDialog.dismiss();
	SaveImageTask.progressDialog = null;
}

/**
 * Keeps the moving page in place, cancelling the pager's own offset, while it fades and narrows.
 * Pages at or beyond one page away are reset to normal.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SlidePageTransformer implements ViewPager.PageTransformer 
{
    @Override
    public void transformPage(View view, float position) 
    {
        if (position <= -1.0F || position >= 1.0F) 
        {
            view.setTranslationX(0.0F);
			view.setAlpha(1.0F);
			view.setScaleX(1.0F);
			view.setScaleY(1.0F);
			view.setRotation(0);
        } 
        else if (position > 0.0F) 
        {       
        	// At position 0.25 the page is shifted back by a quarter of its width, with alpha 0.75
        	// and horizontal scale 0.75.
        	view.setTranslationX(-position * view.getWidth());
        	view.setAlpha(Math.max(0.0F, 1.0F - position));
        	view.setScaleX(Math.max(0.0F, 1.0F - position));
        } 
        else 
        {	
        	view.setTranslationX(-position * view.getWidth());
        	view.setAlpha(Math.max(0.0F, 1.0F + position));
        	view.setScaleX(Math.max(0.0F, 1.0F + position));
        }
    }
}

/**
 * Fades and shrinks pages on both sides without moving them, so neighbours slide in smaller and
 * grow to full size at the centre.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ZoomOutPageTransformer implements ViewPager.PageTransformer 
{
    @Override
    public void transformPage(View view, float position) 
    {
    	if (position <= 0.0F) 
        {
    		view.setAlpha(Math.max(0.0F, 1.0F + position));
    		// At position -0.5 alpha is 0.5 and scale is 0.85; past -1 alpha is 0, while the scale
    		// only reaches 0 at position -3.33.
    		float val = Math.max(0.0F, 1.0F + position * 0.3f);
        	view.setScaleX(val);
           	view.setScaleY(val);
        } 
        else
        {
        	view.setAlpha(Math.max(0.0F, 1.0F - position));
    		float val = Math.max(0.0F, 1.0F - position * 0.3f);
        	view.setScaleX(val);
           	view.setScaleY(val);
        }
    }
}

/**
 * Leaves the page sliding out to the left untouched, while the incoming page on the right stays in
 * place behind it, fading and shrinking.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ScaleFadePageTransformer implements ViewPager.PageTransformer 
{
    @Override
    public void transformPage(View view, float position) 
    {
        if (position <= 0.0F || position >= 1.0F) 
        {
            view.setTranslationX(0.0F);
			view.setAlpha(1.0F);
			view.setScaleX(1.0F);
			view.setScaleY(1.0F);
			view.setRotation(0);
        } 
        else
        {
        	// At position 0.5 the incoming page is held at the centre with alpha 0.5 and scale
        	// 0.85.
        	view.setTranslationX(-position * view.getWidth());
        	view.setAlpha(Math.max(0.0F, 1.0F - position));
        	float val = Math.max(0.0F, 1.0F - 0.3f * position);
        	view.setScaleX(val);
        	view.setScaleY(val);
        }
    }
}

/**
 * Keeps the moving page in place while it fades and spins a full turn per page of travel.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RotatePageTransformer implements ViewPager.PageTransformer 
{
    @Override
    public void transformPage(View view, float position) 
    {
        if (position <= -1.0F || position >= 1.0F) 
        {
            view.setTranslationX(0.0F);
			view.setAlpha(1.0F);
			view.setScaleX(1.0F);
			view.setScaleY(1.0F);
			view.setRotation(0);
        } 
        else if (position > 0.0F) 
        {       
        	view.setTranslationX(-position * view.getWidth());
        	view.setAlpha(Math.max(0.0F, 1.0F - position));
			// At position 0.25 the page turns 90 degrees; at -0.5 it turns -180.
			view.setRotation(360*position);
        } 
        else 
        {	
        	view.setTranslationX(-position * view.getWidth());
        	view.setAlpha(Math.max(0.0F, 1.0F + position));
			view.setRotation(360*position);
        }
    }
}

}
