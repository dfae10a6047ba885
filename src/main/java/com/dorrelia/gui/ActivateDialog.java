/*
 * Shows a license dialog with three choices (evaluate, activate with a typed key, or open a store
 * page) and passes the chosen action to the shared actor. onCreate inflates the layout, restores
 * the radio choice and key given to the constructor, and wires the radio group and the text
 * watcher so the positive button is enabled only when the chosen action can go ahead. On a
 * positive click the dialog registers a result callback on the actor, starts evaluation or
 * activation, and dismisses itself. If that fails, the callback opens a fresh dialog that shows
 * the error as its red note and keeps the earlier choice and key.
 */
package com.dorrelia.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorrelia.api.OnLicenseActivateListener;
import com.dorrelia.api.XnVpnActor;
import com.dorrelia.api.models.LicenseStatus;
import com.dorrelia.xnmvpntrial.R;

class ActivateDialog extends AlertDialog implements TextWatcher, DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener {
    
	/**
	 * Radio codes pass between dialog instances through the constructor; onCreate treats any value
	 * other than 1 or 2 as evaluate.
	 */
	private static final int RADIO_SELECTED_EVALUATE = 0;
	private static final int RADIO_SELECTED_PURCHASE = 1;
	private static final int RADIO_SELECTED_ACTIVATE = 2;
	
	private View mView;
	private Button positiveButton;
	private Button negativeButton;
	private RadioGroup radioActivateGroup;
	private RadioButton radioActivateButton;
	private RadioButton radioEvaluateButton;
	private RadioButton radioPuchaseButton;
	private TextView licenseEdit;
	private TextView noteInfo;
	private String note;
	private Context mContext;
	MainActivity mParent;
	/**
	 * Tracks which radio is checked so a retry dialog can reopen on the same choice; the group
	 * listener updates it on each change.
	 */
	private int mRadioSelected = RADIO_SELECTED_EVALUATE;
	/**
	 * Holds the key text typed here, copied on each positive click so a retry dialog can show it
	 * again.
	 */
	private String mEnterKey = "";
	View.OnClickListener mCancellistener;
	private static final String TAG = "xnvpn";
	private XnVpnActor actor;

	/**
	 * Only stores its arguments; the views are built later in onCreate, because the layout is not
	 * inflated until the dialog is shown.
	 */
	ActivateDialog(Context context, MainActivity parent, View.OnClickListener cancellistener,String note, int radioSelected, String enterKey) {
		super(context);
		mContext = context;
		mParent = parent;
		this.note = note;
		mCancellistener = cancellistener;
		mRadioSelected = radioSelected;
		mEnterKey = enterKey;
		this.actor = XnVpnActor.getInstance(mContext);
	}

    @Override
    protected void onCreate(Bundle savedState) {
        // A window feature must be requested before the dialog content is installed, which happens
        // in super.onCreate below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mView = getLayoutInflater().inflate(R.layout.activate_dialog, null);
        ((TextView) mView.findViewById(R.id.topbanner)).setText("Software Activation");

        licenseEdit = (TextView) mView.findViewById(R.id.license_key);
        noteInfo = (TextView) mView.findViewById(R.id.note_info);
        radioActivateGroup = (RadioGroup) mView.findViewById(R.id.radioActivateGroup);
        radioActivateButton = (RadioButton) mView.findViewById(R.id.radioActivate);
        radioEvaluateButton = (RadioButton) mView.findViewById(R.id.radioEvaluate);
        radioPuchaseButton = (RadioButton) mView.findViewById(R.id.radioPurchase);
        licenseEdit.setText("");
        noteInfo.setText(note);
        noteInfo.setTextColor(Color.RED);
        
        // Only the activate choice restores the saved key and leaves the key field enabled; the
        // purchase and evaluate branches disable it.
        if (mRadioSelected == RADIO_SELECTED_ACTIVATE) {
        	radioActivateButton.setChecked(true);
        	radioEvaluateButton.setChecked(false);
        	radioPuchaseButton.setChecked(false);
        	licenseEdit.setText(mEnterKey);
        } else if (mRadioSelected == RADIO_SELECTED_PURCHASE) {
        	radioActivateButton.setChecked(false);
        	radioEvaluateButton.setChecked(false);
        	radioPuchaseButton.setChecked(true);
        	licenseEdit.setEnabled(false);
        } else {
        	radioActivateButton.setChecked(false);
        	radioEvaluateButton.setChecked(true);
        	radioPuchaseButton.setChecked(false);
        	licenseEdit.setEnabled(false);
        }

        setView(mView);

        setInverseBackgroundForced(true);

        getContext();
        /* limit the license key to 100 characters */
		InputFilter characterLimit = new InputFilter() {
			
		    // Rejects any insertion that would push the field past 100 characters, and drops the
		    // whole inserted text rather than trimming it. For example, pasting 5 characters into
		    // a 98-character field gives 103, so "" is returned and the field stays at 98.
		    @Override
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {                    
		        // When end equals start nothing is inserted (a deletion), so the change always
		        // passes.
		        if (end > start) {
		            String destTxt = dest.toString();
		            String resultingTxt = destTxt.substring(0, dstart) 
		                    + source.subSequence(start, end) + destTxt.substring(dend);

		            if (resultingTxt.length() > 100) {
		                return "";
		            }
		        }
		        // Returning null tells Android to accept the source text unchanged.
		        return null;
		    }
		};
		licenseEdit.setFilters(new InputFilter[] {characterLimit});
        licenseEdit.addTextChangedListener(this);
        
        LicenseStatus status = actor.getLicenseStatus();
        // The remaining trial days appear on the evaluate option only when the actor reports a
        // trial license; a null status falls through to the plain label.
        if(status != null && status.version == LicenseStatus.Version.TRIAL) {
        	radioEvaluateButton.setText("Evaluate XNmVPN ("+status.trialDayLeft+" trial days left)");
        } else {
        	radioEvaluateButton.setText("Evaluate XNmVPN");
        }
        radioActivateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // This reads positiveButton, which is assigned further down. The earlier setChecked
            // calls ran before this listener was registered, so it fires only on later user
            // changes.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	if (radioActivateButton.isChecked())
            	{
            		licenseEdit.setEnabled(true);
            		// Activation needs a non-empty key, so the button stays disabled until text
            		// exists; the other two choices enable it at once.
            		if (licenseEdit.getText() == null || licenseEdit.getText().length() <= 0)
            		{
            			positiveButton.setEnabled(false);
	                   	positiveButton.setTextColor(Color.GRAY);
            		}
            		else {
            			positiveButton.setEnabled(true);
	                   	positiveButton.setTextColor(Color.parseColor("#6FC12C"));
            		}
            		mRadioSelected = RADIO_SELECTED_ACTIVATE;
            	} else if (radioPuchaseButton.isChecked()){
            		licenseEdit.setEnabled(false);
            		positiveButton.setEnabled(true);
                   	positiveButton.setTextColor(Color.parseColor("#6FC12C"));
            		mRadioSelected = RADIO_SELECTED_PURCHASE;
            	} else {
            		licenseEdit.setEnabled(false);
            		positiveButton.setEnabled(true);
                   	positiveButton.setTextColor(Color.parseColor("#6FC12C"));
            		mRadioSelected = RADIO_SELECTED_EVALUATE;
            	}
            }
        });

        // The buttons come from the inflated layout, not from AlertDialog's own button slots, so
        // their text and listeners are set here by hand.
        positiveButton = (Button) mView.findViewById(R.id.positive_button);
        negativeButton = (Button) mView.findViewById(R.id.negative_button);
        positiveButton.setText(mContext.getResources().getString(R.string.vpn_activate));
        positiveButton.setTextColor(Color.parseColor("#6FC12C"));
        
        negativeButton.setText(mContext.getResources().getString(R.string.vpn_cancel));
        negativeButton.setTextColor(Color.parseColor("#F68C1B"));
        
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	// The key is read before any branch so that a failure callback can carry it into
            	// the retry dialog.
            	mEnterKey = licenseEdit.getText().toString();
            	
				if (radioEvaluateButton.isChecked()) {

					// The callback acts only on failure. It opens a new dialog whose note is the
					// returned message and whose choice and key are taken from this instance's
					// fields.
					actor.setOnLicenseEvaluateListener(new OnLicenseActivateListener() {
						public void onPostExecute(boolean state, String notification) {
							if(!state) {
								ActivateDialog mActivateDialog = new ActivateDialog(mParent, mParent,
										mCancellistener, notification,mRadioSelected,mEnterKey);
								mActivateDialog.show();
								dismiss();
							}
						}
					});
					actor.evaluateLicense();
					// This dialog closes right after the request starts, without waiting for the
					// result; any error is shown later through the retry dialog built in the
					// callback.
					dismiss();
					
				} else if (radioActivateButton.isChecked()){
					
					String productkey = licenseEdit.getText().toString();
					actor.setOnLicenseActivateListener(new OnLicenseActivateListener() {
						public void onPostExecute(boolean state, String notification) {
							if(!state){
								ActivateDialog mActivateDialog = new ActivateDialog(mParent, mParent,
										mCancellistener, notification,mRadioSelected,mEnterKey);
								mActivateDialog.show();
								dismiss();
							}
						}
					});
					// The listener is set before activateLicense is called, so the result is
					// routed to it.
					actor.activateLicense(productkey);
					dismiss();
				} else {
					// Purchase dismisses the dialog, opens the store page with a view intent, and
					// then finishes the parent activity.
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://market.android.com/details?id=com.dorrelia.xnmvpn"));
					dismiss();
					mContext.startActivity(marketIntent);
					mParent.finish();
				}
            }
        });
        
        // Cancel behaviour belongs entirely to the caller's listener, and the same listener is
        // passed on to any retry dialog.
        negativeButton.setOnClickListener(mCancellistener);

        // AlertDialog builds its content from the view given to setView above, so that call must
        // come first.
        super.onCreate(null);
        
        // After setup the colour is set again to match the current choice: grey only for activate
        // with an empty key.
        if (mRadioSelected == RADIO_SELECTED_ACTIVATE)
        {
        	if (licenseEdit.getText().length()>0)
        	{
        		positiveButton.setTextColor(Color.parseColor("#6FC12C"));
        	} else {
       			positiveButton.setTextColor(Color.GRAY);
        	}
        } else {
        	positiveButton.setTextColor(Color.parseColor("#6FC12C"));
        }
        // Opens the soft keyboard with the dialog and resizes the window so the key field stays
        // visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | 
        							 WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

	public void onDismiss(DialogInterface dialog) {
		Log.i(TAG, "onDismiss");
	}

    private boolean validate() {
        // Only checks that the key is non-empty; its format is not checked here.
        return licenseEdit.getText().length() > 0;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs after every edit to the key field and switches the positive button's enabled state and
     * colour together.
     */
    public void afterTextChanged(Editable s) {
        if (validate()) {
            positiveButton.setEnabled(true);
           	positiveButton.setTextColor(Color.parseColor("#6FC12C"));
        } else {
            positiveButton.setEnabled(false);
           	positiveButton.setTextColor(Color.GRAY);
        }
    }

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
}
