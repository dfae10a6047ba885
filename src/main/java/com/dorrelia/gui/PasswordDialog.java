/*
 * Shows a dialog without a title bar, holding one password field and two buttons whose click
 * listeners come from the caller. The constructor only stores its arguments. onCreate inflates the
 * layout, fills the field, caps its length through PasswordLengthFilter and registers the dialog
 * as the field's TextWatcher. afterTextChanged keeps the positive button enabled and coloured only
 * while the field holds text, and getPassword reads the field's current content.
 */
package com.dorrelia.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorrelia.xnmvpntrial.R;

final class PasswordDialog extends AlertDialog implements android.content.DialogInterface.OnDismissListener, TextWatcher
{
    private String initialText;
    private String hint;
    private String title;
    private Context context;
    private View dialogView;
    private TextView passwordField;
    private Button positiveButton;
    private Button negativeButton;
    View.OnClickListener positiveListener;
    View.OnClickListener negativeListener;

    PasswordDialog(final Context context, String title, final android.view.View.OnClickListener positiveListener, final android.view.View.OnClickListener negativeListener, String hint, String text)
    {
        super(context);
          
        initialText = "";
        this.hint = hint;
        this.context = context;
        this.negativeListener = negativeListener;
        this.positiveListener = positiveListener;
        initialText = text;
      
        this.title = title;
    }
    
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the title bar.

        LayoutInflater layoutInflater = getLayoutInflater();
        // The view is inflated with no parent and handed to setView. The field and buttons are
        // looked up inside it, so it must exist first.
        dialogView = layoutInflater.inflate(R.layout.password_dialog, null);

        passwordField = dialogView.findViewById(R.id.profile_password);

        passwordField.setText(initialText);

        setView(dialogView);
        setInverseBackgroundForced(true);
        
        // setFilters replaces any filters from the layout with this single one, which rejects
        // edits that would leave more than 50 characters.
        passwordField.setFilters(new InputFilter[]{new PasswordLengthFilter(this)});
        // The watcher is added after the initial setText, so that text does not call
        // afterTextChanged while positiveButton is still unassigned; the button state for it is
        // set explicitly further down.
        passwordField.addTextChangedListener(this);
                
        positiveButton = dialogView.findViewById(R.id.positive_button);
                
        negativeButton = dialogView.findViewById(R.id.negative_button);
        
        positiveButton.setOnClickListener(positiveListener);
        negativeButton.setOnClickListener(negativeListener);

        // super.onCreate runs after setView and the button wiring, so the AlertDialog builds its
        // content with dialogView already set.
        super.onCreate(null);

        negativeButton.setTextColor(Color.parseColor("#ff567f"));
        
        // The button starts enabled only for a non-empty field, as afterTextChanged sets it on
        // each edit.
        positiveButton.setEnabled(passwordField.getText().length()>0);
        if (passwordField.getText().length()>0)
        {    
            positiveButton.setTextColor(Color.parseColor("#48d5c5"));
        }
        else
        {
            positiveButton.setTextColor(Color.GRAY);
        }
        
        // Shows the soft keyboard when the dialog opens, and resizes the window to make room for
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  
    }
    
    public void onDismiss(DialogInterface dialog)
    {
        Log.i("xnvpn", "onDismiss");
    }
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
    
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
    
    public void afterTextChanged(Editable s)
    {
        if (passwordField.getText().length()>0)
        {
            positiveButton.setEnabled(true);
            positiveButton.setTextColor(Color.parseColor("#48d5c5"));
        }
        else
        {
            positiveButton.setEnabled(false);
            positiveButton.setTextColor(Color.GRAY);
        }
    }
    
    /**
     * Must be called after onCreate, which is where passwordField is assigned.
     */
    public final String getPassword()
    {
        return passwordField.getText().toString();
    }

}
