package com.zalvazo.imageviewer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.zalvazo.aa_image_viewer.R;

/**
 * Started by MainActivity's "set SD card" menu. It does what StartActivity's own "set SD card"
 * does: explains, lets the user pick the removable volume's root tree, stores it under "SDRoot"
 * in "ListOptions" with a persistable grant, and then finishes. Cancel also finishes.
 */
@TargetApi(21)
public class GrantPermission extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestSdCardPermission();
    }

    void requestSdCardPermission()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.Grant_Permission));
        builder.setNegativeButton(getResources().getString(R.string.Txt_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.Txt_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 43);
            }
        });

        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        // The same check as StartActivity's request 43: the tree must be the root of the
        // removable volume. On mismatch the user is asked again.
        if ((requestCode == 43) && (resultCode == -1))
        {
            Uri treeUri = returnedIntent.getData();

            ImageCompactTask manager = new ImageCompactTask();

            DocumentFile rootSD = DocumentFile.fromFile(manager.findRemovableStorageDir(this.getApplicationContext()));

            DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);

            String rootPath = rootSD.getName();
            String treePath = folder.getName();

            String uriPath = treeUri.toString();

            if ((uriPath.lastIndexOf("%3A") != uriPath.length() - 3) || (rootPath.compareTo(treePath) != 0))
            {
                Toast.makeText(this, "Wrong selection: not SD Card root", Toast.LENGTH_LONG).show();
                requestSdCardPermission();
                return;
            }

            SharedPreferences.Editor editor = getSharedPreferences("ListOptions", MODE_PRIVATE).edit();
            editor.putString("SDRoot", treeUri.toString());
            editor.commit();
            // 3 is FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_WRITE_URI_PERMISSION, kept across
            // restarts.
            getContentResolver().takePersistableUriPermission(treeUri, 3);
        }

        finish();
    }
}
