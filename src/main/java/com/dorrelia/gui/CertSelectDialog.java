/*
 * Dialog that offers five certificate and key file types as tappable rows. onCreate inflates the
 * layout, finds the five rows and gives them the same click listener and font. It then sizes the
 * window to full width, with a transparent background and the dialog animation style.
 */
package com.dorrelia.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrelia.xnmvpntrial.R;

public final class CertSelectDialog extends Dialog
{

  private Context context;
  private View contentView;
  private LinearLayout fileTypeCert, fileTypePrivateKey, fileTypeCertKey, fileTypeCa, fileTypeCrl;
  private View.OnClickListener clickListener;
  private Typeface typeface;

  public CertSelectDialog(Context c, View.OnClickListener listener, Typeface face)
  {
    super(c);
    context = c;
    clickListener = listener;
    typeface = face;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState)
  {
    // The title feature has to be requested before setContentView, or the framework throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = getLayoutInflater();
    contentView = inflater.inflate(R.layout.cert_select_dialog, null);
    setContentView(contentView);
    // Clearing the window background leaves only what the inflated layout draws visible.
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // The layout must hold these five ids as LinearLayouts whose first child is a TextView, or the
    // lookups here and the casts below throw.
    fileTypeCert = contentView.findViewById(R.id.file_type_cert);
    fileTypePrivateKey = contentView.findViewById(R.id.file_type_prkey);
    fileTypeCertKey = contentView.findViewById(R.id.file_type_cert_prkey);
    fileTypeCa = contentView.findViewById(R.id.file_type_ca);
    fileTypeCrl = contentView.findViewById(R.id.file_type_crl);
    
    // One shared listener serves all five rows, so it must tell them apart by the view passed to
    // onClick.
    fileTypeCert.setOnClickListener(clickListener);
    fileTypePrivateKey.setOnClickListener(clickListener);
    fileTypeCertKey.setOnClickListener(clickListener);
    fileTypeCa.setOnClickListener(clickListener);
    fileTypeCrl.setOnClickListener(clickListener);
    ((TextView)fileTypeCert.getChildAt(0)).setTypeface(typeface);
    ((TextView)fileTypePrivateKey.getChildAt(0)).setTypeface(typeface);
    ((TextView)fileTypeCertKey.getChildAt(0)).setTypeface(typeface);
    ((TextView)fileTypeCa.getChildAt(0)).setTypeface(typeface);
    ((TextView)fileTypeCrl.getChildAt(0)).setTypeface(typeface);
    super.onCreate(null);
    // This is set after setContentView so the dialog spans the screen width and takes only the
    // height its content needs.
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    WindowManager.LayoutParams params = this.getWindow().getAttributes();
    // The attributes object returned by the window is changed in place to set the enter and exit
    // animation style.
    params.windowAnimations = R.style.DialogAnimation;
  }
}
