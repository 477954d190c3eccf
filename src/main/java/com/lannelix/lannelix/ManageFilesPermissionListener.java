/*
 * Dialog button handler that closes the dialog and opens the Android settings screen for granting
 * this app access to all files.
 */
package com.lannelix.lannelix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ManageFilesPermissionListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;
    public ManageFilesPermissionListener(MainActivity activity)
    {
        mainActivity=activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        {
            dialog.dismiss();
            // The settings page for this package is tried first, with request code 1111 for the
            // activity's result. If starting it throws, the general all-files access list opens
            // instead, without a result.
            try
            {
                Uri uri = Uri.parse("package:" + BuildConfig.APPLICATION_ID);
                Intent intent = new Intent(android.provider.Settings.
                        ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                mainActivity.startActivityForResult(intent, 1111);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                mainActivity.startActivity(intent);
            }
        }
    }
}
