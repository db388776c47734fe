/*
 * Saves the part of the image that is currently visible as a new JPEG in the public Pictures
 * folder. The constructor records itself in currentTask and takes a copy of the activity's
 * adjustment values. onPreExecute then shows a modal wait dialog, and doInBackground runs
 * saveImage under AA.lockA. That step copies the view's crop from AA.fullBitmap for the current
 * rotation, applies the copied adjustments, writes the file with its EXIF orientation and asks the
 * media scanner to index it. onPostExecute closes the dialog and clears currentTask.
 */
package com.zalvazo.imageviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Time;

import com.zalvazo.aa_image_viewer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class SaveImageTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * Static, so the dialog shown by one task can be dismissed through this class on the UI
	 * thread.
	 */
	public static ProgressDialog progressDialog;			//display a wait dialog

	Context context;
	String filePath;
	ZoomView zoomView;
	float brightness;
	float contrast;
	float saturation;
	float temperature;
	boolean dNormalize;
	boolean whiteBalance;

	/**
	 * Set by the constructor, before execute runs, and cleared in dismissProgressDialog.
	 */
	public static SaveImageTask currentTask;				//task currently saving, null when done


	// constructor
	//
	public SaveImageTask(Context context, String filePath, ZoomView zoomView)
	{
		this.context	= context;
		this.filePath	= filePath;
		this.zoomView	= zoomView;

		// The task counts as current from construction onward, even if it is never executed.
		currentTask = this;

    	//take over the current adjustment settings
    	brightness		= ImageDetailActivity.activeInstance.brightness;
    	// Values are read once, when the task is created, so changes made during the save do not
    	// reach this file.
    	contrast		= ImageDetailActivity.activeInstance.contrast;
    	saturation		= ImageDetailActivity.activeInstance.saturation;
    	temperature	= ImageDetailActivity.activeInstance.temperature;
    	dNormalize		= ImageDetailActivity.activeInstance.dNormalize;
    	whiteBalance	= ImageDetailActivity.activeInstance.whiteBalance;
	}

	// save this image
	//
	protected Void saveImage(Void... params)
	{
		// Holding AA.lockA keeps the save from running at the same time as LoadImageTask cache
		// building.
		synchronized( AA.lockA )
		{
			String specificTimestamp;
			String storageState;
			int width, height;
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();

			// Year, month, day, hour, minute and second, each padded to its full width.
			specificTimestamp = now.format("%Y%m%d%H%M%S");

			storageState = Environment.getExternalStorageState();
			// The name is the base file name without its extension, followed by the 14-digit
			// timestamp, so "/dir/IMG_1.png" is saved as IMG_1 plus that timestamp plus ".jpg".
			String tempImageFn = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);
			// Drops the extension from its last dot.
			if (tempImageFn.lastIndexOf('.') >= 0) tempImageFn = tempImageFn.substring(0, tempImageFn.lastIndexOf('.'));
			String tempImageFn2 = tempImageFn + specificTimestamp + ".jpg";
			// When external storage is not mounted nothing is written, and the task ends quietly.
			if (Environment.MEDIA_MOUNTED.equals(storageState))
			{
				//create the output folder
				File tempDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AAIVSaved");
				tempDir.mkdirs();
				File tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/AAIVSaved", tempImageFn2);
				Bitmap bmp = null;
				try
				{
					// Save Image
					FileOutputStream outStream = new FileOutputStream(tempFile);
					// Exactly one of the four rotation blocks runs. Any other rotation value
					// leaves bmp null, so the file is deleted at the end.
					if ( zoomView.rotation == 0 )
					{
						// The visible size is divided by scale / doubleTapScale and capped at the
						// display size. A contentWidth of 1080 at scale 4 with doubleTapScale 2
						// gives 1080 / 2 = 540.
						width = (int) (zoomView.contentWidth / (zoomView.scale / zoomView.doubleTapScale));
						height = (int) (zoomView.contentHeight / (zoomView.scale / zoomView.doubleTapScale));
						if ( width > zoomView.displayWidth )
						{
							width = (int) zoomView.displayWidth;
						}
						if ( height > zoomView.displayHeight )
						{
							height = (int) zoomView.displayHeight;
						}
						try
						{
							bmp = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
						}
						catch ( OutOfMemoryError ignored ) {}
						if ( bmp != null )
						{
							// The crop origin is the view offset divided by the same factor, so
							// the copied region matches what is on screen.
							AA.NativeCopyBitmap( AA.fullBitmap, bmp, (int) (ZoomView.offsetX / (zoomView.scale / zoomView.doubleTapScale)),
									(int) (ZoomView.offsetY / (zoomView.scale / zoomView.doubleTapScale)), width, height, (int) zoomView.displayWidth,
									(int) zoomView.displayHeight );
							// Normalize runs first, then white balance, then levels, all in place
							// on bmp, so each step sees the output of the one before.
							if ( dNormalize )
							{
								AA.applyNormalize( bmp, bmp, bmp.getWidth(), bmp.getHeight(), 1 );
							}
							if ( whiteBalance )
							{
								AA.applyWhiteBalance( bmp, bmp, bmp.getWidth(), bmp.getHeight(), 1 );
							}
							AA.applyLevels( bmp, bmp, bmp.getWidth(), bmp.getHeight(), brightness, saturation, contrast, (int) temperature, false, false );

							bmp.compress( Bitmap.CompressFormat.JPEG, 100, outStream );
						}
					}
					if ( zoomView.rotation == 180 )
					{
						width = (int) (zoomView.contentWidth / (zoomView.scale / zoomView.doubleTapScale));
						height = (int) (zoomView.contentHeight / (zoomView.scale / zoomView.doubleTapScale));
						if ( width > zoomView.displayWidth )
						{
							width = (int) zoomView.displayWidth;
						}
						if ( height > zoomView.displayHeight )
						{
							height = (int) zoomView.displayHeight;
						}
						try
						{
							bmp = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
						}
						catch ( OutOfMemoryError ignored ) {}
						if ( bmp != null )
						{
							// At 180 degrees the origin is mirrored. A displayWidth of 2000, a
							// width of 540 and an offsetX of 200 with factor 2 give 2000 - 540 -
							// 100 = 1360.
							AA.NativeCopyBitmap( AA.fullBitmap, bmp, (int) zoomView.displayWidth - width - (int) (ZoomView.offsetX / (zoomView.scale / zoomView.doubleTapScale)),
									(int) zoomView.displayHeight - height - (int) (ZoomView.offsetY / (zoomView.scale / zoomView.doubleTapScale)), width, height, (int) zoomView.displayWidth,
									(int) zoomView.displayHeight );
							if ( dNormalize )
							{
								AA.applyNormalize( bmp, bmp, bmp.getWidth(), bmp.getHeight(), 1 );
							}
							if ( whiteBalance )
							{
								AA.applyWhiteBalance( bmp, bmp, bmp.getWidth(), bmp.getHeight(), 1 );
							}
							AA.applyLevels( bmp, bmp, bmp.getWidth(), bmp.getHeight(), brightness, saturation, contrast, (int) temperature, false, false );

							bmp.compress( Bitmap.CompressFormat.JPEG, 100, outStream );
						}
					}
					if ( zoomView.rotation == 90 )
					{
						// At 90 degrees the content width and height swap roles, x comes from
						// offsetY, and y is mirrored from offsetX.
						width = (int) (zoomView.contentHeight / (zoomView.scale / zoomView.doubleTapScale));
						height = (int) (zoomView.contentWidth / (zoomView.scale / zoomView.doubleTapScale));
						if ( width > zoomView.displayWidth )
						{
							width = (int) zoomView.displayWidth;
						}
						if ( height > zoomView.displayHeight )
						{
							height = (int) zoomView.displayHeight;
						}
						try
						{
							bmp = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
						}
						catch ( OutOfMemoryError ignored ) {}
						if ( bmp != null )
						{
							AA.NativeCopyBitmap( AA.fullBitmap, bmp, (int) (ZoomView.offsetY / (zoomView.scale / zoomView.doubleTapScale)), (int) zoomView.displayHeight - height -
							(int) (ZoomView.offsetX / (zoomView.scale / zoomView.doubleTapScale)), width, height, (int) zoomView.displayWidth, (int) zoomView.displayHeight );
							if ( dNormalize )
							{
								AA.applyNormalize( bmp, bmp, bmp.getWidth(), bmp.getHeight(), 1 );
							}
							if ( whiteBalance )
							{
								AA.applyWhiteBalance( bmp, bmp, bmp.getWidth(), bmp.getHeight(), 1 );
							}
							AA.applyLevels( bmp, bmp, bmp.getWidth(), bmp.getHeight(), brightness, saturation, contrast, (int) temperature, false, false );

							bmp.compress( Bitmap.CompressFormat.JPEG, 100, outStream );
						}
					}
					if ( zoomView.rotation == 270 )
					{
						// At 270 degrees x is mirrored from offsetY and y comes from offsetX, the
						// mirror image of the 90-degree case.
						width = (int) (zoomView.contentHeight / (zoomView.scale / zoomView.doubleTapScale));
						height = (int) (zoomView.contentWidth / (zoomView.scale / zoomView.doubleTapScale));
						if ( width > zoomView.displayWidth )
						{
							width = (int) zoomView.displayWidth;
						}
						if ( height > zoomView.displayHeight )
						{
							height = (int) zoomView.displayHeight;
						}
						try
						{
							bmp = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
						}
						catch ( OutOfMemoryError ignored ) {}
						if ( bmp != null )
						{
							AA.NativeCopyBitmap( AA.fullBitmap, bmp, (int) zoomView.displayWidth - width - (int) (ZoomView.offsetY / (zoomView.scale / zoomView.doubleTapScale)),
									(int) (ZoomView.offsetX / (zoomView.scale / zoomView.doubleTapScale)), width, height, (int) zoomView.displayWidth,
									(int) zoomView.displayHeight );
							if ( dNormalize )
							{
								AA.applyNormalize( bmp, bmp, bmp.getWidth(), bmp.getHeight(), 1 );
							}
							if ( whiteBalance )
							{
								AA.applyWhiteBalance( bmp, bmp, bmp.getWidth(), bmp.getHeight(), 1 );
							}
							AA.applyLevels( bmp, bmp, bmp.getWidth(), bmp.getHeight(), brightness, saturation, contrast, (int) temperature, false, false );

							bmp.compress( Bitmap.CompressFormat.JPEG, 100, outStream );
						}
					}
					// The stream must be closed before ExifInterface reopens the file to add the
					// tag.
					outStream.close();

					//set the EXIF orientation to match the view rotation
					String oValues = String.valueOf( ExifInterface.ORIENTATION_NORMAL );
					// The pixels are copied unturned and the view rotation is stored only as the
					// EXIF orientation tag. Rotations other than 90, 180 and 270 map to normal.
					switch( (int) zoomView.rotation )
					{
						case 90:
							oValues = String.valueOf( ExifInterface.ORIENTATION_ROTATE_90 );
							break;

						case 180:
							oValues = String.valueOf( ExifInterface.ORIENTATION_ROTATE_180 );
							break;

						case 270:
							oValues = String.valueOf( ExifInterface.ORIENTATION_ROTATE_270 );
							break;

						default:
							oValues = String.valueOf( ExifInterface.ORIENTATION_NORMAL );
							break;
					}
					ExifInterface exif2 = new ExifInterface( tempFile.toString() );
					exif2.setAttribute( ExifInterface.TAG_ORIENTATION, oValues );
					exif2.saveAttributes();

				}
				catch ( FileNotFoundException e )
				{
					e.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				// Only a file that received pixels is handed to the media scanner.
				if ( bmp != null )
				{
				    MediaScannerConnection.scanFile( context.getApplicationContext(), new String[]
				    { tempFile.toString() }, null, null );

				}

				// release the saved bitmap, or remove the empty file if nothing was written
				if ( bmp != null )
				{
					bmp.recycle();
				}
				// A file with no pixels written, whether from allocation failure or an unmatched
				// rotation, is removed so no empty JPEG stays in the gallery folder.
				if ( bmp == null )
				{
					tempFile.delete();
				}
			}
			return null;
		}
	}

	//display a wait dialog
	public void showProgressDialog()
	{
			// Runs on the UI thread from onPreExecute, before saveImage starts.
			progressDialog= new ProgressDialog( context );
			progressDialog.setMessage( context.getResources().getString( R.string.Txt_Saving) );
			// Not cancelable, so the user cannot dismiss it while the file is still being written.
			progressDialog.setCancelable( false );
			progressDialog.show(); // show progressdialog
	}

	//close the wait dialog
	protected void dismissProgressDialog(Void result)
	{
		// dismiss the progress dialog on the UI thread.
		if( progressDialog != null )
		{
			progressDialog.dismiss();
		}
		// Clearing currentTask marks that no save is in progress any more.
		currentTask = null;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// Runs off the UI thread; the params are ignored.
		return saveImage( params );
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// Runs on the UI thread after saveImage returns, whether the save worked or not.
		dismissProgressDialog(result);
	}

	@Override
	protected void onPreExecute ()
	{
		showProgressDialog();
	}
}
