/*
 * Shows a confirmation dialog for deactivating the software license. Pressing the deactivate
 * button registers a result listener on the shared XnVpnActor and then starts deactivation. When
 * the result arrives, a second dialog built on the parent activity shows the returned notification
 * text. Closing or cancelling that dialog finishes the parent activity. The cancel button just
 * dismisses this dialog.
 */
package com.dorrelia.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrelia.api.OnLicenseActivateListener;
import com.dorrelia.api.XnVpnActor;
import com.dorrelia.xnmvpntrial.R;

/**
 * Implements text-change, dismiss and checked-change callbacks, but of these only onDismiss does
 * anything, and it just logs.
 */
class DeactivateDialog extends AlertDialog implements TextWatcher,
		DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "xnvpn";

	View.OnClickListener mCancellistener;

	private Context mContext;
	MainActivity mParent;

	private Button positiveButton;
	private Button negativeButton;
	/**
	 * Starts empty and is replaced by the constructor argument, which onCreate shows in red under
	 * the banner.
	 */
	private String note = "";
	private TextView noteInfo;
	private View mView;
	private boolean debugLicenseCheck = false;
	private SharedPreferences sharedPrefs;

	DeactivateDialog(Context context, MainActivity parent,
			View.OnClickListener cancellistener, String note) {
		super(context);
		this.mContext = context;
		this.mParent = parent;
		this.note = note;
		mCancellistener = cancellistener;

		// Reads the app's default shared preferences once, when the dialog is built.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	protected void onCreate(Bundle savedState) {
		// A window feature must be requested before the dialog's content is installed, so this
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mView = getLayoutInflater().inflate(R.layout.deactivate_dialog, null);
		
		TextView tv = (TextView) mView.findViewById(R.id.topbanner);
		tv.setText("Software Deactivation");
		
		noteInfo = (TextView) mView.findViewById(R.id.note_info);
		noteInfo.setText(note);
		noteInfo.setTextColor(Color.RED);

		// The custom view must be set before super.onCreate runs so that AlertDialog lays it out
		// instead of its default content.
		setView(mView);

		setInverseBackgroundForced(true);
		// These buttons come from the custom layout, not from AlertDialog's built-in button slots.
		Button positiveButton = (Button) mView.findViewById(R.id.positive_button);
		Button negativeButton = (Button) mView.findViewById(R.id.negative_button);

		positiveButton.setText(mContext.getString(R.string.vpn_deactivate));
		positiveButton.setTextColor(Color.parseColor("#6FC12C"));
		negativeButton.setText(mContext.getResources().getString(
				R.string.vpn_cancel));
		negativeButton.setTextColor(Color.parseColor("#F68C1B"));

		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				XnVpnActor actor = XnVpnActor.getInstance(mContext);
				// The listener is registered before deactivateLicense is called, so the result
				// callback has a receiver.
				actor.setOnLicenseDeactivateListener( new OnLicenseActivateListener(){

					@Override
					public void onPostExecute(boolean state, String notification) {
						// Built with the parent activity as its context; its message is the
						// notification string returned by the deactivation.
						AlertDialog mDialog = new AlertDialog.Builder(mParent).create();
						mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						View mView = mDialog.getLayoutInflater().inflate(R.layout.alert_dialog, null);
						
						TextView mTitle = (TextView) mView.findViewById(R.id.topbanner);
						mTitle.setText("Software Deactivation");
						mTitle.setTextSize(18);
						
						TextView mMeassage = (TextView) mView.findViewById(R.id.alert_message);
						mMeassage.setText(notification);
						mMeassage.setTextSize(18);

						Button positiveButton = (Button) mView.findViewById(R.id.positive_button);
						positiveButton.setText(mContext.getResources().getString(R.string.vpn_close));
						positiveButton.setTextColor(Color.parseColor("#F68C1B"));
						positiveButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mParent.finish();
							}
						});
						
						mDialog.setView(mView);
						// Back or outside-touch cancellation also finishes the parent, so both
						// ways out of the result dialog leave the screen.
						mDialog.setOnCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								mParent.finish();
							}
						});

						mDialog.show();
					}
				});
				
				// Starts deactivation; the outcome comes back through onPostExecute above.
				actor.deactivateLicense();
				
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismisses only; no deactivation call is made.
				dismiss();
			}
		});

		// Called last, after the view and buttons are set up; null means no saved state is passed
		// to AlertDialog.
		super.onCreate(null);
	}

	public void onDismiss(DialogInterface dialog) {
		Log.i(TAG, "onDismiss");
	}

	public void afterTextChanged(Editable s) {

	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}
}
