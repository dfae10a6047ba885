/*
 * Two-button confirmation dialog built from a message, button texts, listeners and a font supplied
 * by the caller. onCreate inflates the confirm layout, fills in the message and both buttons, and
 * then sizes the window to full width. The buttons only run the given listeners, and nothing here
 * dismisses the dialog, so each listener has to close it when that is wanted.
 */
package com.dorrelia.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrelia.xnmvpntrial.R;

public final class ConfirmDialog extends Dialog
{
  private Context context;
  private Typeface typeface;
  private String message, positiveText, negativeText;
  private View.OnClickListener positiveListener;
  private View.OnClickListener negativeListener;

  public ConfirmDialog(Context c, View.OnClickListener okListener, View.OnClickListener cancelListener, String txtMessage, String okText, String cancelText, Typeface face)
  {
    super(c);
    context = c;
    positiveListener = okListener;
    negativeListener = cancelListener;
    message = txtMessage;
    positiveText = okText;
    negativeText = cancelText;
    typeface = face;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState)
  {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    LayoutInflater inf = getLayoutInflater();
    // With a null root the attach flag has no effect and inflate returns the layout root, which
    // must be a LinearLayout or the cast throws.
    LinearLayout lay = (LinearLayout)inf.inflate(R.layout.alert_confirm_dialog, null, true);
    TextView err = lay.findViewById(R.id.alert_message);
    err.setText(message);
    err.setTypeface(typeface);

    Button btn = lay.findViewById(R.id.positive_button);
    btn.setText(positiveText);
    btn.setOnClickListener(positiveListener);
    btn.setTypeface(typeface);

    // The same local is reused for the negative button, and each button keeps its own text and
    // listener.
    btn = lay.findViewById(R.id.negative_button);
    btn.setText(negativeText);
    btn.setOnClickListener(negativeListener);
    btn.setTypeface(typeface);

    setContentView(lay);
    super.onCreate(null);
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.windowAnimations = R.style.DialogAnimation;
  }
}
