/*
 * On click, asks the activity for storage permissions on API 23 and later. On older releases it
 * opens the file type dialog directly.
 */
package com.dorrelia.gui;

import android.os.Build;
import android.view.View;

final class SdkAwareClickListener implements View.OnClickListener {
    final PkiController owner;

    SdkAwareClickListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Runtime storage permissions are needed from API 23 on
        if (sdkInt >= Build.VERSION_CODES.M) {
            this.owner.activity.requestStoragePermissions();
        } else {
            this.owner.showFileTypeDialog();
        }
    }
}
