/*
 * Handles a tap on one of the five file-type options in the type dialog. It maps the tapped view
 * to an index from 0 to 4, closes the type dialog, and opens the system file chooser with request
 * code index + 1. When the user picks a certificate or private key and the store already holds
 * one, it first shows a confirm dialog whose continue listener carries the same request code.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.xnmvpntrial.R;

final class FileTypeClickListener
  implements View.OnClickListener
{
  final PkiController owner;

  FileTypeClickListener(PkiController controller)
  {
    this.owner = controller;
  }

  @Override
  public final void onClick(View view)
  {
    // The index starts at 0, so a view id that matches none of the five options is handled as a
    // certificate import.
    int fileTypeIndex = 0;
    if (view.getId() == R.id.file_type_cert) {
      fileTypeIndex = 0;
    }
    else if (view.getId() == R.id.file_type_prkey) {
      fileTypeIndex = 1;
    }
    else if (view.getId() == R.id.file_type_cert_prkey) {
      fileTypeIndex = 2;
    }
    else if (view.getId() == R.id.file_type_ca) {
      fileTypeIndex = 3;
    } else if (view.getId() == R.id.file_type_crl) {
      fileTypeIndex = 4;
    }
    if (this.owner.fileTypeDialog != null) {
      this.owner.fileTypeDialog.dismiss();
    }

    // Request codes run from 1 to 5. For example, the CRL option gives index 4 and code 5, and
    // startFileChooser hands this code to startActivityForResult.
    int requestCode = fileTypeIndex + 1;

    DismissAndRunListener continueListener = new DismissAndRunListener(this, requestCode);
    DismissInnerDialogListener cancelListener = new DismissInnerDialogListener(this);
    // Only the certificate (0) and the private key (1) would replace a single stored item, so only
    // these two ask first. The cancel listener just closes the prompt.
    if (fileTypeIndex == 0) {
      if (this.owner.certStore.getCertificate() != null) {
        this.owner.confirmDialog = new ConfirmDialog(this.owner.activity, continueListener, cancelListener, this.owner.activity.getLocalizedString(R.string.import_cert_confirm), this.owner.activity.getLocalizedString(R.string.btn_continue), this.owner.activity.getLocalizedString(R.string.btn_cancel), this.owner.activity.getTypeface());
        this.owner.confirmDialog.show();
      }
      else {
        PkiController.startFileChooser(this.owner, requestCode);
      }
    } else if (fileTypeIndex == 1) {
      if (this.owner.certStore.getKey() != null) {
        this.owner.confirmDialog = new ConfirmDialog(this.owner.activity, continueListener, cancelListener, this.owner.activity.getLocalizedString(R.string.import_prkey_confirm), this.owner.activity.getLocalizedString(R.string.btn_continue), this.owner.activity.getLocalizedString(R.string.btn_cancel), this.owner.activity.getTypeface());
        this.owner.confirmDialog.show();
      }
      else {
        PkiController.startFileChooser(this.owner, requestCode);
      }

    }
    else
    {
      // The combined certificate-and-key, CA and CRL types go straight to the file chooser with no
      // prompt.
      PkiController.startFileChooser(this.owner, requestCode);
    }
  }
}
