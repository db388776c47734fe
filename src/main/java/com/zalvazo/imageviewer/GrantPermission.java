package com.zalvazo.imageviewer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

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

        // As StartActivity hides its item: without a removable volume there is nothing to set.
        if (new ImageCompactTask().hasRemovableStorage(getApplicationContext()))
            requestSdCardPermission();
        else
            finish();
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
        // The same check as StartActivity's request 43: on a wrong pick the user is asked again.
        if ((requestCode == 43) && (resultCode == RESULT_OK) && !StartActivity.storeSdRoot(this, returnedIntent.getData()))
        {
            requestSdCardPermission();
            return;
        }

        finish();
    }
}
