/*
 * Runs the app-lock flow as a chain of dialogs: choosing a lock type, entering and confirming a
 * PIN or drawn pattern, and unlocking or re-checking before a change. Each stage is a new
 * AppPassDialog whose stage code sits in mEditing. onCreate picks the layout and wires the buttons
 * for that stage. Moving on means dismissing the current dialog and showing the next one. Values
 * travel between stages through constructor arguments (the first entry to confirm, or the stored
 * secret to check), an error flag, and mRetryCount copied before show. Results are written to the
 * default SharedPreferences.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrelia.gui.widgets.LockPatternUtils;
import com.dorrelia.gui.widgets.LockPatternView;
import com.dorrelia.xnmvpntrial.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the TextWatcher for the PIN field; afterTextChanged drives the positive button state
 * from it.
 */
class AppPassDialog extends AlertDialog implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface.OnDismissListener {

    /**
     * Preference keys used by every stage. The use key holds "yes" or "no". The pass key holds the
     * PIN as typed or the string from LockPatternUtils.patternToSha1. The type key holds "pin" or
     * "pattern". The last-login key holds epoch milliseconds, written on each successful setup or
     * unlock.
     */
    public static final String KEY_PREF_APP_PASS_USE = "android.xnmvpn.app.pass.use";
    public static final String KEY_PREF_APP_PASS = "android.xnmvpn.app.pass";
    public static final String KEY_PREF_APP_PASS_TYPE = "android.xnmvpn.app.pass.type";
    public static final String KEY_PREF_APP_PASS_LASTLOGIN = "android.xnmvpn.app.pass.lastlogin";

    /**
     * Stage codes stored in mEditing; onCreate, the listeners and validate branch on them.
     * SELECT_IE is 0, which is why successors built with a literal 0 show the type-selection list.
     */
    private static int SELECT_IE = 0;
    private static int SELECT_PIN_IE = 1;
    private static int SELECT_PIN_AGAIN_IE = 2;
    private static int SELECT_PATTERN_IE = 3;
    private static int SELECT_PATTERN_AGAIN_IE = 4;
    private static int LOGIN_PIN_IE = 5;
    private static int LOGIN_EDIT_PIN_IE = 6;
    private static int LOGIN_PATTERN_IE = 7;
    private static int LOGIN_EDIT_PATTERN_IE = 8;

    /**
     * Failed-attempt counter. PIN stages raise it in onCreate when shown with an error and hand it
     * to the next dialog. Pattern stages raise it in doComparePattern. Reaching 10 cancels the
     * dialog.
     */
    private int mRetryCount = 0;
    private static int SELECT_TYPE_PIN = 0;
    private static int SELECT_TYPE_PATTERN = 1;

    /**
     * Stage code given by the caller; it is fixed for the life of the dialog.
     */
    private int mEditing = 0;
    /**
     * Value to compare against: the first PIN or pattern string during confirmation, or the stored
     * PIN during PIN login. It is null for stages that have nothing to check.
     */
    private String mAppLock;
    private Context mContext;
    /**
     * Passed to every successor dialog, so a cancel from any stage reports to the same listener.
     */
    private OnCancelListener mCancelListener;
    private TextView mAppPass;
    private TextView mTxtInfo;
    private View mView;
    private SharedPreferences sharedPrefs;
    /**
     * 1 means the previous attempt failed; PIN stages then show the error text, and PIN login
     * stages also count the attempt.
     */
    private 	int mShowError;
    /**
     * These buttons come from the inflated layouts, not from AlertDialog's own buttons, so they
     * stay null in the type-selection stage; the pattern listener checks for that.
     */
    private Button negativeButton;
    private Button neutralButton;
    private Button positiveButton;
    /**
     * CreatePattern for setup stages and ComparePattern for unlock stages; onPatternDetected
     * dispatches on it.
     */
    private LPMode mMode;
    private LockPatternView mLockPatternView;
    /**
     * Copy of the last accepted drawing of at least four cells. The first setup stage hashes it
     * when Continue is pressed and clears it when a new drawing starts.
     */
    private List<LockPatternView.Cell> mLastPattern;
    public static enum LPMode {CreatePattern, ComparePattern}

    /**
     * Only stores the arguments and reads preferences. The view is built in onCreate, which runs
     * on first show, so fields such as mRetryCount can still be set between construction and show.
     */
    AppPassDialog(final Context context,
            final OnCancelListener cancelListener, final int editing,
            final String appLock, 
            final int showError) {
        // Makes the dialog cancelable and registers the listener, so cancel() reports to
        // cancelListener while the dismiss() used for stage changes does not.
        super(context, true, cancelListener);
        mContext = context;
        mEditing = editing;
        mCancelListener = cancelListener;
        mAppLock = appLock;
        mShowError = showError;

        sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
    }
    /**
     * Returns the stored secret (PIN text or pattern string), or an empty string when none is
     * saved.
     */
    private String getAppPass() {
        return sharedPrefs.getString(KEY_PREF_APP_PASS, "");
    }

    /**
     * Drives the pattern stages. Start and clear reset the view and disable the positive button,
     * and a finished drawing is routed by mMode.
     */
    private final LockPatternView.OnPatternListener mPatternViewListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Clears any red Wrong display left by a previous failed drawing.
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            if (mMode == LPMode.CreatePattern) {
                if (positiveButton !=null)
                {

                    positiveButton.setEnabled(false);
                    // The confirmation stage labels its button Finish and the first stage
                    // Continue. The button stays disabled until doCreatePattern accepts a drawing.
                    if (mEditing == SELECT_PATTERN_AGAIN_IE) {
                        positiveButton.setTextColor(Color.GRAY);
                        positiveButton.setText(mContext
                                .getResources().getString(R.string.vpn_finish));
                    } else {
                        positiveButton.setTextColor(Color.GRAY);
                        positiveButton.setText(mContext
                                .getResources().getString(R.string.vpn_continue));
                    }
                }
                // Starting a new drawing in the first stage drops the previously accepted pattern,
                // so only a drawing that doCreatePattern accepts again can be hashed.
                if (mEditing == SELECT_PATTERN_IE) {
                    mLastPattern = null;

                }
            }
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // mMode is set in onCreate before this listener is attached, so a branch always
            // matches.
            switch (mMode) {
                case CreatePattern:
                    doCreatePattern(pattern);
                    break;
                case ComparePattern:
                    doComparePattern(pattern);
                    break;
            }
        }

        @Override        public void onPatternCleared() {
            // Clearing the grid resets the prompt text to match the stage.
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            switch (mMode) {
                case CreatePattern:
                    if (positiveButton !=null)
                    {
                        positiveButton.setEnabled(false);

                        if (mEditing == SELECT_PATTERN_AGAIN_IE) {

                            positiveButton.setTextColor(Color.GRAY);
                            positiveButton.setText(mContext
                                    .getResources().getString(R.string.vpn_finish));
                        } else {
                            positiveButton.setTextColor(Color.GRAY);
                            positiveButton.setText(mContext
                                    .getResources().getString(R.string.vpn_continue));
                        }
                    }
                    // The first stage also forgets the accepted drawing; the confirmation stage
                    // asks for the redraw again.
                    if (mEditing == SELECT_PATTERN_IE) {
                        mLastPattern = null;
                        mTxtInfo.setText(R.string.alp_msg_draw_select);
                    } else {
                        mTxtInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
                    }
                    break;
                case ComparePattern:
                    mTxtInfo.setText(R.string.alp_msg_draw_pattern_to_unlock);
                    break;
            }
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

    };

    /**
     * Builds the stage chosen by mEditing in two passes: inflate the layout and set it as the
     * dialog view, then fill in texts and listeners. Each branch calls super.onCreate only after
     * setView, because AlertDialog installs its content there. Pattern branches restyle their
     * buttons after that call.
     */
    @Override        protected void onCreate(Bundle savedInstanceState) {
        // Must come before the content is installed, which super.onCreate does later in each
        // branch.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout choice: a plain list for type selection, the PIN layout for PIN setup and PIN
        // re-check, the pattern layout for every pattern stage, and a three-button PIN layout for
        // PIN unlock, whose neutral button opens the edit path.
        if (mEditing == SELECT_IE) {
            mView = getLayoutInflater().inflate(
                    R.layout.apppass_select_dialog, null);
            this.setView(mView);
        } else if (mEditing == SELECT_PIN_IE || mEditing == SELECT_PIN_AGAIN_IE || mEditing == LOGIN_EDIT_PIN_IE) {
            mView = getLayoutInflater().inflate(
                    R.layout.apppass_select_pin_dialog, null);
            this.setView(mView);
            positiveButton = mView.findViewById(R.id.positive_button);
            negativeButton = mView.findViewById(R.id.negative_button);
        }
        else if (mEditing == SELECT_PATTERN_IE || mEditing == SELECT_PATTERN_AGAIN_IE || mEditing == LOGIN_PATTERN_IE|| mEditing == LOGIN_EDIT_PATTERN_IE) {
            mView = getLayoutInflater().inflate(
                    R.layout.apppass_select_pattern_dialog, null);
            this.setView(mView);

            positiveButton = mView.findViewById(R.id.positive_button);
            negativeButton = mView.findViewById(R.id.negative_button);
        } else if (mEditing == LOGIN_PIN_IE) {
            mView = getLayoutInflater().inflate(
                    R.layout.apppass_select_pin_dialog_2, null);
            this.setView(mView);

            positiveButton = mView.findViewById(R.id.positive_button);
            negativeButton = mView.findViewById(R.id.negative_button);
            neutralButton = mView.findViewById(R.id.neutral_button);
        }
        setInverseBackgroundForced(true);
        final Context context = getContext();

        if (mEditing == SELECT_IE) {
            mTxtInfo = mView.findViewById(R.id.alp_lpa_text_info);
            mTxtInfo.setText("Select Screen Lock Type:");

            ListView listView = mView.findViewById(R.id.mylist);


            // Row positions 0, 1 and 2 map to the branches in the click listener below.
            String[] lockTypes = new String[] { "Pin", "Pattern", "Don't Use" };

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    mContext, android.R.layout.simple_list_item_1,
                    android.R.id.text1, lockTypes);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                        int position, long id) {

                    // Position 0 starts PIN setup and position 1 starts pattern setup. Neither
                    // passes a value to check, and neither carries an error.
                    if (position == 0) {
                        final AppPassDialog mAppPassDialog = new AppPassDialog(
                                mContext, mCancelListener, SELECT_PIN_IE,
                                null, 0);
                        mAppPassDialog.show();
                        AppPassDialog.this.dismiss();

                    } else if (position == 1) {
                         final AppPassDialog mAppPassDialog = new AppPassDialog(
                                mContext, mCancelListener, SELECT_PATTERN_IE,
                                null, 0);
                        mAppPassDialog.show();
                        AppPassDialog.this.dismiss();

                    } else if (position == 2) {
                        // Don't Use only sets the use flag to "no"; the stored secret and type are
                        // left as they were. commit writes synchronously before the dialog closes.
                        final SharedPreferences.Editor prefsEditor = sharedPrefs
                                .edit();
                        prefsEditor.putString(KEY_PREF_APP_PASS_USE, "no");
                        prefsEditor.commit();

                        AppPassDialog.this.dismiss();
                    }
                }
            });
                         super.onCreate(null);

        }
        else if (mEditing == SELECT_PIN_IE || mEditing == SELECT_PIN_AGAIN_IE) {
            // The same layout serves both the first entry and the confirmation; only the label and
            // button text differ.
            TextView mAppPassLabel = mView
                    .findViewById(R.id.app_pass_label);
            if (mEditing == SELECT_PIN_IE) {
                mAppPassLabel.setText(context.getString(R.string.app_pass));
            } else if (mEditing == SELECT_PIN_AGAIN_IE) {
                mAppPassLabel.setText(context
                        .getString(R.string.app_pass_confirm));
            }

            mAppPass = mView.findViewById(R.id.app_pass);

            // create a custom filter
            InputFilter characterLimit = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start,
                        int end, Spanned dest, int dstart, int dend) {
                    // Returning an empty string rejects an edit whose result would exceed 10
                    // characters; returning null keeps the edit as typed. For example, pasting
                    // "12" into a 9-character field would give 11 characters, so nothing is
                    // inserted, not even one character. Deletions have end equal to start and
                    // always pass.
                    if (end > start) {
                        String destTxt = dest.toString();
                        // Rebuilds the text the field would hold: the kept prefix, the inserted
                        // slice, then the suffix after the replaced range.
                        String resultingTxt = destTxt.substring(0, dstart)
                                + source.subSequence(start, end)
                                + destTxt.substring(dend);
                        if (resultingTxt.length() > 10) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            mAppPass.setFilters(new InputFilter[] { characterLimit });

            // afterTextChanged enables Continue or Finish only while the field is non-empty.
            mAppPass.addTextChangedListener(this);

            if(mShowError==1)
            {
               TextView mAppPassError = mView.findViewById(R.id.app_pass_error);
               mAppPassError.setVisibility(View.VISIBLE);
            }



            positiveButton.setText(mContext
                    .getResources().getString(R.string.vpn_save));
            // Starts disabled and grey; afterTextChanged turns it green once the field has text.
            positiveButton.setEnabled(false);
            positiveButton.setTextColor(Color.GRAY);
            if (mEditing == SELECT_PIN_IE) {
                positiveButton
                        .setText(context.getString(R.string.vpn_continue));
            } else {
                positiveButton.setText(context.getString(R.string.vpn_finish));
            }

            negativeButton.setText(context.getString(R.string.vpn_cancel));
            negativeButton.setTextColor(Color.parseColor("#F68C1B"));

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // First entry: the typed PIN becomes mAppLock of the confirmation dialog,
                    // which compares the second entry against it.
                    if (mEditing == SELECT_PIN_IE) {
                        AppPassDialog.this.dismiss();
                        final AppPassDialog mAppPassDialog = new AppPassDialog(
                                mContext, mCancelListener, SELECT_PIN_AGAIN_IE,
                                mAppPass.getText().toString(), 0);
                        mAppPassDialog.show();
                    } else if (mEditing == SELECT_PIN_AGAIN_IE) {
                        // On a match, the PIN is saved as typed along with the use flag, the type
                        // and the current time. On a mismatch, the confirmation stage reopens with
                        // the error shown and the same first entry, so the user retries only the
                        // second entry.
                        if (mAppLock != null && mAppPass.getText().toString().equals(mAppLock))
                        {                    	
                        	
                            AppPassDialog.this.dismiss();
                            final SharedPreferences.Editor prefsEditor = sharedPrefs
                                    .edit();
                            prefsEditor.putString(KEY_PREF_APP_PASS_USE, "yes");
                            prefsEditor.putString(KEY_PREF_APP_PASS, mAppLock);
                            prefsEditor.putString(KEY_PREF_APP_PASS_TYPE, "pin");
                            prefsEditor.putLong(KEY_PREF_APP_PASS_LASTLOGIN, System.currentTimeMillis());
                            prefsEditor.commit();
                        }
                        else
                        {
                        	AppPassDialog.this.dismiss();
                            final AppPassDialog mAppPassDialog = new AppPassDialog(
                                	mContext, mCancelListener, SELECT_PIN_AGAIN_IE,
                                           mAppLock,1);
                            mAppPassDialog.show();                        	
                        }
                    }
                }
            });

            // Cancel from PIN setup returns to the type-selection list (stage 0) instead of
            // cancelling the whole flow.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AppPassDialog.this.dismiss();
                    final AppPassDialog mAppPassDialog = new AppPassDialog(
                            mContext, mCancelListener, 0, null, 0);
                    mAppPassDialog.show();
                }
            });

            super.onCreate(null);
        }  else if (mEditing == LOGIN_PIN_IE || mEditing == LOGIN_EDIT_PIN_IE) {
           // Serves both unlock (LOGIN_PIN_IE) and the re-check of the current PIN before a change
           // (LOGIN_EDIT_PIN_IE); mAppLock holds the stored PIN to check.
           mAppPass = mView.findViewById(R.id.app_pass);
            TextView mAppPassLabel = mView.findViewById(R.id.app_pass_label);            
            mAppPassLabel .setText(context.getString(R.string.confirm_your_pin));

            // mRetryCount was copied from the failed dialog before show, so this increment counts
            // the attempt that led here. For example, the first wrong PIN produces a dialog that
            // reaches 1 and shows the error; the tenth wrong PIN reaches 10 and is cancelled
            // instead.
            if(mShowError==1)
            {
                // Too many wrong entries cancel the dialog.
            	mRetryCount++;
            	if(	mRetryCount>=10)
            	{
            		// cancel does not close a dialog that is not showing yet, so it runs once
            		// show has added the window.
            		mView.post(new Runnable() {
            			public void run() {
            				cancel();
            			}
            		});
            	}
            	else
            	{
                    TextView mAppPassError = mView.findViewById(R.id.app_pass_error);
                    mAppPassError.setVisibility(View.VISIBLE);
            	}
             }

            // create a custom filter
            InputFilter characterLimit = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (end > start) {
                        String destTxt = dest.toString();
                        String resultingTxt = destTxt.substring(0, dstart) +
                        source.subSequence(start, end) + destTxt.substring(dend);
                        if (resultingTxt.length() > 10) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            // Same 10-character limit as in PIN setup.
            mAppPass.setFilters(new InputFilter[] { characterLimit });                  
                               
            mAppPass.addTextChangedListener(this);
            positiveButton.setEnabled(false);
            positiveButton.setText(context
                    .getString(R.string.vpn_continue));            
            positiveButton.setTextColor(Color.GRAY);
            negativeButton.setTextColor(Color.parseColor("#F68C1B"));
            // Unlock offers Cancel, which ends the flow; the re-check offers Back to the unlock
            // dialog.
            if (mEditing == LOGIN_PIN_IE) {
                negativeButton.setText(context
                        .getString(R.string.vpn_cancel));
            } else {
                negativeButton
                        .setText(context.getString(R.string.vpn_back));
            }
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The current dialog always closes first. A wrong entry is answered by a new
                    // dialog of the same stage that carries the error flag and the retry count.
                    AppPassDialog.this.dismiss();
                    if (mEditing == LOGIN_PIN_IE) {
                        // A correct PIN only records the unlock time and closes. It does not call
                        // cancel, so the cancel listener is not notified.
                        if (mAppLock!=null && mAppPass.getText().toString().equals(mAppLock)) {
                        	sharedPrefs.edit().putLong(KEY_PREF_APP_PASS_LASTLOGIN, System.currentTimeMillis()).commit();	
                        }
                        else
                        {
                            final AppPassDialog mAppPassDialog = new AppPassDialog(
                                    mContext, mCancelListener, LOGIN_PIN_IE,
                                    mAppLock,1);
                            mAppPassDialog.mRetryCount = mRetryCount;
                            mAppPassDialog.show();

                        }

                    } else if (mEditing == LOGIN_EDIT_PIN_IE) {
                        // A correct PIN in the re-check opens the type-selection list so a new
                        // lock can be chosen.
                        if (mAppLock!=null && mAppPass.getText().toString().equals(mAppLock)) {
                            final AppPassDialog mAppPassDialog = new AppPassDialog(
                                    mContext, mCancelListener, 0,null, 0);
                            mAppPassDialog.show();
                        }
                        else
                        {
                            final AppPassDialog mAppPassDialog = new AppPassDialog(
                                    mContext, mCancelListener, LOGIN_EDIT_PIN_IE,
                                    mAppLock,1);
                            mAppPassDialog.mRetryCount = mRetryCount;
                            mAppPassDialog.show();

                        }
                    }
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mEditing == LOGIN_PIN_IE) {
                        // cancel notifies mCancelListener, unlike the dismiss used for stage
                        // changes.
                        AppPassDialog.this.cancel();
                    } else {
                        AppPassDialog.this.dismiss();
                        // Back reloads the stored PIN from preferences and keeps the retry count.
                        final AppPassDialog mAppPassDialog = new AppPassDialog(
                                mContext, mCancelListener, LOGIN_PIN_IE,
                                getAppPass(),0);
                        mAppPassDialog.mRetryCount = mRetryCount;
                        mAppPassDialog.show();
                    }
                }
            });
            // Only the unlock layout has a neutral button. It opens the re-check stage with the
            // stored PIN and the current retry count.
            if (mEditing == LOGIN_PIN_IE) {
                neutralButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                AppPassDialog.this.dismiss();
                                final AppPassDialog mAppPassDialog = new AppPassDialog(
                                        mContext, mCancelListener,
                                        LOGIN_EDIT_PIN_IE,
                                        getAppPass(),0);
                                mAppPassDialog.mRetryCount = mRetryCount;
                                mAppPassDialog.show();
                            }
                        });
            }
            if (mEditing == LOGIN_PIN_IE) {
            neutralButton.setText(context
                        .getString(R.string.vpn_edit2));
                neutralButton.setTextColor(Color.GREEN);
            }
            super.onCreate(null);

        }  else if (mEditing == SELECT_PATTERN_IE|| mEditing == SELECT_PATTERN_AGAIN_IE) {
           	// mLockPatternView reports drawings to mPatternViewListener, which in create mode
           	// hands them to doCreatePattern.
           	mLockPatternView = mView.findViewById(R.id.alp_lpa_lockPattern);
            mTxtInfo = mView.findViewById(R.id.alp_lpa_text_info);

            mMode = LPMode.CreatePattern;
            mLockPatternView.setOnPatternListener(mPatternViewListener);

            if (mEditing == SELECT_PATTERN_IE) {
                mTxtInfo.setText(R.string.alp_msg_draw_select);
            } else {
                mTxtInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
            }

            positiveButton.setText(context.getString(R.string.vpn_save));
            // The first stage hashes the accepted drawing and passes that string to the
            // confirmation stage. The confirmation stage saves it, since doCreatePattern enables
            // this button only after the second drawing gives the same string.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AppPassDialog.this.dismiss();
                    if (mEditing == SELECT_PATTERN_IE) {

                        final AppPassDialog mAppPassDialog = new AppPassDialog(
                                mContext, mCancelListener,
                                SELECT_PATTERN_AGAIN_IE,
                                LockPatternUtils.patternToSha1(mLastPattern),
                                0);
                        mAppPassDialog.show();
                    } else if (mEditing == SELECT_PATTERN_AGAIN_IE) {
                        // mAppLock is the patternToSha1 string from the first stage; the cell list
                        // itself is never stored.
                        if (mAppLock != null) {
                            final SharedPreferences.Editor prefsEditor = sharedPrefs
                                    .edit();
                            prefsEditor.putString(KEY_PREF_APP_PASS_USE, "yes");
                        	prefsEditor.putString(KEY_PREF_APP_PASS, mAppLock);
                            prefsEditor.putString(KEY_PREF_APP_PASS_TYPE, "pattern");
                            prefsEditor.putLong(KEY_PREF_APP_PASS_LASTLOGIN, System.currentTimeMillis());
                            prefsEditor.commit();
                        }
                    }
                 }
            });

            negativeButton
                    .setText(context.getString(R.string.vpn_cancel));
            // Cancel from pattern setup returns to the type-selection list.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AppPassDialog.this.dismiss();
                    final AppPassDialog mAppPassDialog = new AppPassDialog(
                            mContext, mCancelListener, 0, null, 0);
                    mAppPassDialog.show();
                }
            });
            // Button state is set after super.onCreate here; it starts disabled and grey until
            // doCreatePattern accepts a drawing.
            super.onCreate(null);

            positiveButton.setEnabled(false);

            positiveButton.setTextColor(Color.GRAY);
            if (mEditing == SELECT_PATTERN_IE) {
                positiveButton.setText(mContext.getResources().getString(
                        R.string.vpn_continue));
            }  else {
                positiveButton.setText(mContext.getResources().getString(
                        R.string.vpn_finish));
            }		    

            negativeButton.setText(context
                    .getString(R.string.vpn_cancel));
            negativeButton.setTextColor(Color.parseColor("#F68C1B"));

        }
	    else if (mEditing == LOGIN_PATTERN_IE  || mEditing == LOGIN_EDIT_PATTERN_IE) {
	    	// Covers unlock and the re-check before a change. Each drawing is checked by
	    	// doComparePattern against the stored string read from preferences, so mAppLock is not
	    	// used on this path.
	    	mLockPatternView = mView.findViewById(R.id.alp_lpa_lockPattern);
	        mTxtInfo = mView.findViewById(R.id.alp_lpa_text_info);
	        mMode = LPMode.ComparePattern;
	        mLockPatternView.setOnPatternListener(mPatternViewListener);
	        mTxtInfo.setText(R.string.alp_msg_draw_pattern_to_unlock);

	        positiveButton.setText(context.getString(R.string.vpn_save));
	        // This button acts as Edit (its label is set after super.onCreate below) and opens the
	        // re-check stage; it does not check any drawing itself.
	        positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(final View v) {
	                AppPassDialog.this.dismiss();
	                final AppPassDialog mAppPassDialog = new AppPassDialog(mContext,
	                        mCancelListener, LOGIN_EDIT_PATTERN_IE, getAppPass(), 0);
	                mAppPassDialog.show();                       	
	            }
	        });

	        negativeButton.setText(context.getString(R.string.vpn_cancel));

	        negativeButton.setOnClickListener(new View.OnClickListener() {                        	
	            @Override
	            public void onClick(final View v) {
	                // The unlock stage cancels the flow; the re-check stage returns to the unlock
	                // stage.
	                if (mEditing == LOGIN_PATTERN_IE) {
	                       AppPassDialog.this.cancel();
	                } else {
	            		AppPassDialog.this.dismiss();
	            		final AppPassDialog mAppPassDialog = new AppPassDialog(
	    	                    mContext, mCancelListener, LOGIN_PATTERN_IE,
	    	                    getAppPass(),0);
	    	            mAppPassDialog.show();
	                }
	            }
	        });

	        super.onCreate(null);
	        // Enabled at once, because this button switches to editing instead of confirming an
	        // entry.
	        positiveButton.setEnabled(true);
	        positiveButton.setText(mContext.getResources().getString(
	                R.string.vpn_edit2));
	        positiveButton.setTextColor(Color.parseColor("#6FC12C"));
	        negativeButton
	                .setText(mContext.getResources().getString(
	                        R.string.vpn_cancel));
	        negativeButton.setTextColor(Color.parseColor("#F68C1B"));
	    		              	                     
	    }
                           
        // Shows the soft keyboard and resizes the window for it, so PIN fields stay visible above
        // the keyboard.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
     }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Recomputes the positive button on each edit of the PIN field: green and enabled when
     * validate passes, grey and disabled otherwise. The label is Finish for confirmation stages
     * and Continue for every other stage, login stages included.
     */
    @Override
    public void afterTextChanged(Editable field) {
        positiveButton.setEnabled(validate());
        if (positiveButton.isEnabled()) {
        	 positiveButton.setTextColor(Color.parseColor("#6FC12C"));
             if ((mEditing == SELECT_PATTERN_AGAIN_IE)||(mEditing == SELECT_PIN_AGAIN_IE)) {
                 positiveButton.setText(mContext
                         .getResources().getString(R.string.vpn_finish));
             } else {
            	 positiveButton.setText(mContext
                             .getResources().getString(R.string.vpn_continue));
             }
        } else {
        	 positiveButton.setTextColor(Color.GRAY);
             if ((mEditing == SELECT_PATTERN_AGAIN_IE)||(mEditing == SELECT_PIN_AGAIN_IE)) {
                 positiveButton.setText(mContext
                         .getResources().getString(R.string.vpn_finish));
             } else {
            	 positiveButton.setText(mContext
                         .getResources().getString(R.string.vpn_continue));
             }
        }
       }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only PIN stages can pass, and only with at least one character; the upper limit of 10 is
     * enforced by the input filter, not here.
     */
    private boolean validate() {
        if (mEditing == SELECT_PIN_IE || mEditing == SELECT_PIN_AGAIN_IE || mEditing == LOGIN_PIN_IE|| mEditing == LOGIN_EDIT_PIN_IE) {
            return (mAppPass.getText().length() > 0);
        }
        return false;
    }


    /**
     * Handles a finished drawing during setup. A drawing of fewer than four cells is marked wrong
     * and changes nothing else; a three-cell drawing, for example, leaves the button disabled as
     * onPatternStart set it. In the first stage, an accepted drawing is copied into mLastPattern
     * and enables Continue. In the confirmation stage, it is hashed and compared with mAppLock,
     * and Finish is enabled only on a match.
     */
    private void doCreatePattern(List<LockPatternView.Cell> pattern) {
        // need to redraw pattern(s)
        if (pattern.size() < 4) {
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            mTxtInfo.setText(R.string.alp_msg_connect_4dots);
        } else {
            if (mEditing == SELECT_PATTERN_IE) {
                mLastPattern = new ArrayList<LockPatternView.Cell>();
                mLastPattern.addAll(pattern);
                if (positiveButton !=null) {
                    positiveButton.setEnabled(true);                            	
                    positiveButton.setTextColor(Color.parseColor("#6FC12C"));
                    
                    positiveButton.setText(mContext
                            .getResources().getString(R.string.vpn_continue));  
                }
            }
            else if (mEditing == SELECT_PATTERN_AGAIN_IE) {
                // The comparison is between strings, since mAppLock holds the first stage's
                // patternToSha1 result.
                if (mAppLock.equals(LockPatternUtils.patternToSha1(pattern))) {
                    mTxtInfo.setText(R.string.alp_msg_your_new_unlock_pattern);
                    if (positiveButton !=null) {
                        positiveButton.setEnabled(true);                            	
                        positiveButton.setTextColor(Color.parseColor("#6FC12C"));
                        
                        positiveButton.setText(mContext
                                .getResources().getString(R.string.vpn_finish));  
                    }
                } else {
                    // On a mismatch, Finish stays disabled and the grid turns red until the next
                    // drawing starts.
                    mTxtInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm_wrong);
                    if (positiveButton !=null) {
                        positiveButton.setEnabled(false);                            	
                        positiveButton.setTextColor(Color.GRAY);
                        
                        positiveButton.setText(mContext
                                .getResources().getString(R.string.vpn_finish));  
                    }
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                }
            }
        }
    }

    /**
     * Checks a drawing against the stored string, read from preferences on each attempt. A match
     * records the unlock time, then closes the unlock stage or, in the re-check stage, opens type
     * selection. A mismatch counts toward the limit: after nine wrong drawings the count is 9, and
     * the tenth makes it 10 and cancels the dialog, notifying mCancelListener.
     */
    private void doComparePattern(List<LockPatternView.Cell> pattern) {
        if (pattern != null) {
            mLastPattern = new ArrayList<LockPatternView.Cell>();
            mLastPattern.addAll(pattern);
            String currentPattern = getAppPass();
            if (LockPatternUtils.patternToSha1(pattern).equals(currentPattern)) {
            	// commit writes the unlock time before the dialog closes or the next stage opens.
            	sharedPrefs.edit().putLong(KEY_PREF_APP_PASS_LASTLOGIN, System.currentTimeMillis()).commit();	
            	if (mEditing == LOGIN_PATTERN_IE) {
            	AppPassDialog.this.dismiss();
            } else  {
                if (mEditing == LOGIN_EDIT_PATTERN_IE) {
                    final AppPassDialog mAppPassDialog = new AppPassDialog(
                                    mContext, mCancelListener, 0,null, 0);
                    mAppPassDialog.show();
                    AppPassDialog.this.dismiss();
                }

            }
            } else {
                mRetryCount++;
                if (mRetryCount >= 10) {
                    // This dialog is already showing when a drawing arrives, so cancel closes it
                    // directly without posting.
                    this.cancel();
                }
                else {
                	// Below the limit, the grid turns red and the prompt asks for another try in
                	// the same dialog.
                	mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                	mTxtInfo.setText(R.string.alp_msg_try_again);
                }
            }
        }
    }
}
