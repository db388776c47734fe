/*
 * Helpers for image files that share no state. copyUriToCache copies a content URI into the app
 * cache and returns the path. listImageUris and listImageNames filter a document folder or a plain
 * directory by image extension and sort it in one of four orders. clearCachedFiles deletes the
 * cache files whose names match a single-character test.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ImageFileUtils
{
    /// Copy from URI to cached folder
    String copyUriToCache(Context context, Uri uri, String fileName) {
        String result = null;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return result;
        }

        File f = new File(context.getCacheDir().getPath(), fileName);

        f.delete();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                in.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return result;
        }

        final byte[] buffer = new byte[1024];
        int size;

        try {
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer,0,size);
            }

            // out is closed here and again in finally. Closing a FileOutputStream twice is
            // allowed.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            f.delete();
            return result;
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        result = f.getPath();

        return result;
    }

    /**
     * Returns the URIs of the non-directory children whose names end in .jpg, .png, .gif or .bmp,
     * in any case. Children with a null name are skipped.
     */
    List<Uri> listImageUris(DocumentFile source, int sortOrder) {
        List<Uri> imageUris = new ArrayList<Uri>();
        List<DocumentFile> images = new ArrayList<DocumentFile>();

        imageUris.clear();
        images.clear();

        DocumentFile[] sourceList = source.listFiles();

        for (DocumentFile file: sourceList) {
            if (!file.isDirectory()) {
                String fileName = file.getName();

                // For example, "IMG_1.JPG" matches and "a.jpeg" does not.
                if (fileName != null && (fileName.toLowerCase().endsWith(".jpg") ||
                        fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".gif") ||
                        fileName.toLowerCase().endsWith(".bmp"))) {

                    images.add(file);
                }
            }
        }

        // sortOrder 0 and 1 sort by name ascending and descending, and 2 and 3 sort by lastModified()
        // ascending and descending. Any other value keeps the listing order.
        if (sortOrder == 0) {
            Collections.sort(images, new Comparator<DocumentFile>(){
                public int compare(DocumentFile f1, DocumentFile f2) {
                    // Upper-casing makes the order ignore case. "a.jpg" and "B.jpg" sort as a, B,
                    // while a plain compare would put B first.
                    return f1.getName().toUpperCase(Locale.getDefault()).compareTo(f2.getName().toUpperCase(Locale.getDefault()));
                }
            });
        }

        if (sortOrder == 1) {
            Collections.sort(images, new Comparator<DocumentFile>(){
                public int compare(DocumentFile f1, DocumentFile f2)
                {
                    return f2.getName().toUpperCase(Locale.getDefault()).compareTo(f1.getName().toUpperCase(Locale.getDefault()));
                }
            });
        }

        if (sortOrder == 2) {
            Collections.sort(images, new Comparator<DocumentFile>(){
                public int compare(DocumentFile f1, DocumentFile f2)
                {
                    Long dt1 = f1.lastModified();

                    // Long.compareTo orders by timestamp without the overflow risk of subtracting
                    // two longs.
                    return dt1.compareTo(f2.lastModified());
                }
            });
        }

        if (sortOrder == 3) {
            Collections.sort(images, new Comparator<DocumentFile>(){
                public int compare(DocumentFile f1, DocumentFile f2)
                {
                    Long dt1 = f1.lastModified();

                    return Long.valueOf(f2.lastModified()).compareTo(dt1);
                }
            });
        }

        for (int i = 0; i < images.size(); i++) {
            imageUris.add(images.get(i).getUri());
        }

        return imageUris;
    }

    /**
     * Applies the same extension filter and the same four orders to a java.io directory and
     * returns bare file names. An unreadable or missing directory gives an empty list.
     */
    List<String> listImageNames(String source, int sortOrder) {
        List<String> imageNames = new ArrayList<String>();
        List<File> images = new ArrayList<File>();
        File dir = new File(source);
        File[] sourceList = dir.listFiles();

        imageNames.clear();
        images.clear();

        if (sourceList != null) {
            for (int i = 0; i < sourceList.length; i++) {
                if (!sourceList[i].isDirectory()) {
                    String fileName = sourceList[i].toString();

                    if (fileName != null && (fileName.toLowerCase().endsWith(".jpg") ||
                            fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".gif") ||
                            fileName.toLowerCase().endsWith(".bmp"))) {

                        images.add(sourceList[i]);
                    }
                }
            }
        }

        if (sortOrder == 0) {
            Collections.sort(images, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    // Compares the full paths, which within one directory orders by file name.
                    return f1.toString().toUpperCase(Locale.getDefault()).compareTo(f2.toString().toUpperCase(Locale.getDefault()));
                }
            });
        }

        if (sortOrder == 1) {
            Collections.sort(images, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    return f2.toString().toUpperCase(Locale.getDefault()).compareTo(f1.toString().toUpperCase(Locale.getDefault()));
                }
            });
        }

        if (sortOrder == 2) {
            Collections.sort(images, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    Long dt1 = f1.lastModified();

                    return dt1.compareTo(f2.lastModified());
                }
            });
        }

        if (sortOrder == 3) {
            Collections.sort(images, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    Long dt1 = f1.lastModified();

                    return Long.valueOf(f2.lastModified()).compareTo(dt1);
                }
            });
        }

        for (int i = 0; i < images.size(); i++) {
            String fileName = images.get(i).toString();

            // Strips the directory, so "/sdcard/Pictures/b.png" becomes "b.png".
            fileName = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1);
            imageNames.add(fileName);
        }

        return imageNames;
    }

    /**
     * Deletes every cache file whose name has "D" as its ninth character from the end. A name of 9
     * characters or fewer is compared whole, so only a file named exactly "D" matches.
     */
    void clearCachedFiles(Context context) {
        File imagesDir = new File(context.getApplicationContext().getCacheDir().getPath());
        File[] fileList = imagesDir.listFiles();

        for (int i = 0; i< fileList.length; i++) {
            String dim = fileList[i].getName();

            if (dim.length() > 9)
                dim = dim.substring(dim.length() - 9, dim.length() - 8);

            if (dim.compareTo("D") == 0)
                fileList[i].delete();
        }
    }
}
