/*
 * Binds one row of the CA/CRL list. Each row's data is a CertDeleteClickListener, and its certName
 * is looked up in certStore again for every bound view. Text views get the activity typeface and
 * the record's text. The name text and the delete icon both take the listener, so either click
 * opens the delete prompt.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorrelia.api.model.CertListType;
import com.dorrelia.xnmvpntrial.R;

final class CertRowViewBinder implements SimpleAdapter.ViewBinder {
    final PkiController owner;

    CertRowViewBinder(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final boolean setViewValue(View view, Object data, String textRepresentation) {
        if (data instanceof CertDeleteClickListener) {
            CertDeleteClickListener certDeleteClickListener = (CertDeleteClickListener) data;
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTypeface(this.owner.activity.getTypeface());
                if (view.getId() == R.id.iv_name) {
                    textView.setText(this.owner.certStore.findCaCrl(certDeleteClickListener.certName).path);
                    textView.setOnClickListener(certDeleteClickListener);
                } else if (view.getId() == R.id.iv_valid_from_label) {
                    if (this.owner.certStore.findCaCrl(certDeleteClickListener.certName).type == CertListType.CRL) {
                        textView.setText(this.owner.activity.getLocalizedString(R.string.crl_effective_date));
                    } else {
                        textView.setText(this.owner.activity.getLocalizedString(R.string.mycert_valid_from));
                    }
                } else if (view.getId() == R.id.iv_valid_to_label) {
                    if (this.owner.certStore.findCaCrl(certDeleteClickListener.certName).type == CertListType.CRL) {
                        textView.setText(this.owner.activity.getLocalizedString(R.string.crl_next_update));
                    } else {
                        textView.setText(this.owner.activity.getLocalizedString(R.string.mycert_valid_to));
                    }
                } else if (view.getId() == R.id.iv_valid_from) {
                    // Despite their ids, the two value fields are filled with the record's issuer
                    // and url.
                    textView.setText(this.owner.certStore.findCaCrl(certDeleteClickListener.certName).issuer);
                } else if (view.getId() == R.id.iv_valid_to) {
                    textView.setText(this.owner.certStore.findCaCrl(certDeleteClickListener.certName).url);
                }
            } else if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                if (view.getId() == R.id.pki_cacrl_delete) {
                    imageView.setOnClickListener(certDeleteClickListener);
                }
            } else {
                return false;
            }
            // This is reached for any TextView or ImageView, so a view with an unlisted id still
            // counts as bound, with at most its typeface set.
            return true;
        }
        return false;
    }
}
