/*
 * Single-button message dialog that shows a message from the caller in the given font. Below it is
 * an OK button whose text comes from the string resources and whose color is fixed. The window is
 * widened to the screen width with a transparent background. Tapping OK only calls the supplied
 * listener, which has to dismiss the dialog itself if it should close.
 */
package com.dorrelia.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.dorrelia.xnmvpntrial.R;

public final class MessageDialog extends Dialog
{
  private Context context;
  private Typeface typeface;
  private String message;
  private View.OnClickListener okListener;
  private DialogInterface.OnCancelListener cancelListener;

  public MessageDialog(Context c, View.OnClickListener listener, String txtMessage, Typeface face)
  {
    super(c);
    context = c;
    okListener = listener;
    message = txtMessage;
    typeface = face;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState)
  {
    // Requested before setContentView, as the framework requires, so no title bar is drawn above
    // the layout.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    LayoutInflater inf = getLayoutInflater();
    View view = inf.inflate(R.layout.alert_dialog, null);
    TextView err = view.findViewById(R.id.alert_message);
    err.setText(message);
    err.setTypeface(typeface);
    Button button = view.findViewById(R.id.positive_button);
    button.setText(context.getResources().getString(R.string.btn_ok));
    button.setTextColor(Color.parseColor("#48d5c5"));
    button.setOnClickListener(okListener);
    button.setTypeface(typeface);

    setContentView(view);
    setOnCancelListener(cancelListener);
    super.onCreate(null);
    // Applied after the content is set, and the height stays at what the message and button need.
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.windowAnimations = R.style.DialogAnimation;
  }
}
