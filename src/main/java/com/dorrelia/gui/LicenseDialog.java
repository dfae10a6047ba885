/*
 * Shows a license dialog in which the user picks one of three options, activate with a key,
 * evaluate or purchase, each drawn as a row with a checkbox image. The chosen option lives in
 * mode. onCreate inflates the layout, marks the matching checkbox, shows the key field only for
 * activation and wires up the row, button and text listeners. The Next button stays disabled while
 * activation is chosen and the key field is empty. updateButtons sets this state at creation, and
 * afterTextChanged keeps it in step on each edit.
 */
package com.dorrelia.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrelia.api.ConnectionService;
import com.dorrelia.api.callback.ToggleCallback;
import com.dorrelia.api.model.LicenseStatus;
import com.dorrelia.api.model.LicenseType;
import com.dorrelia.xnmvpntrial.R;

public final class LicenseDialog
        extends Dialog
        implements DialogInterface.OnDismissListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
    /**
     * Supplied by the caller and attached unchanged to the Cancel button in onCreate.
     */
    View.OnClickListener cancelListener;
    EditText licenseKeyEdit;
    /**
     * Currently chosen option. onCreate, updateButtons and applyMode read it to set the
     * checkboxes, the key-field visibility and the button state.
     */
    DialogType mode;
    private TextView noteInfo;
    private TextView evaluateNoteInfo;
    /**
     * Set through setNote. onCreate shows it under the activate option in ACTIVATE mode and under
     * the evaluate option in EVALUATE mode, and does not show it in PURCHASE mode.
     */
    private String noteText;
    /**
     * Created per dialog in the constructor and installed as the key field's only filter in
     * onCreate.
     */
    InputFilter keyFilter;
    private LinearLayout activateLayout;
    private LinearLayout evaluateLayout;
    private LinearLayout purchaseLayout;
    private View contentView;
    private Button positiveButton;
    private Button negativeButton;
    ToggleCallback settings;
    LinearLayout licenseKeyArea;
    Context context;
    ImageView activateState;
    ImageView evaluateState;
    ImageView purchaseState;
    private TextView activateName;
    private TextView evaluateName;
    private TextView purchaseName;
    /**
     * Fetched once in the constructor and queried for the license status when the view is built.
     */
    ConnectionService licenseManager;
    Typeface typeface;

    /**
     * key is the mode the dialog opens in and replaces the EVALUATE default set first. No views
     * exist yet, so the view fields stay null until onCreate runs.
     */
    public LicenseDialog(Context context, ToggleCallback settings, View.OnClickListener negativeListener, DialogType key,Typeface typeface) {
        super(context);
        mode = DialogType.EVALUATE;
        keyFilter = new FieldInputFilter(this);
        this.context = context;
        this.settings = settings;
        cancelListener = negativeListener;
        mode = key;
        this.licenseManager = ConnectionService.getInstance(this.context);
        this.typeface = typeface;
    }

    /**
     * Must run after onCreate has found the key field and the Next button. In ACTIVATE mode, Next
     * is enabled with the accent color only while the key field holds text. In the other modes the
     * key field is disabled and Next is always enabled.
     */
    final void updateButtons() {
        if (mode == DialogType.ACTIVATE) {
            licenseKeyEdit.setEnabled(true);
            if (licenseKeyEdit.getText().length() > 0) {
                positiveButton.setEnabled(true);
                positiveButton.setTextColor(Color.parseColor("#48d5c5"));
            } else {
                positiveButton.setEnabled(false);
                positiveButton.setTextColor(-7829368);
            }
        } else {
            licenseKeyEdit.setEnabled(false);
            positiveButton.setEnabled(true);
            positiveButton.setTextColor(Color.parseColor("#48d5c5"));
        }
    }

    /**
     * Switches the checkbox image's background between the checked and unchecked drawables from
     * the dialog's context.
     */
    final void setCheckState(ImageView paramImageView, boolean paramBoolean) {
        if (paramBoolean) {
            paramImageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.my_checkbox_checked));
        } else {
            paramImageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.my_checkbox_unchecked));
        }
    }

    // Marks the option of the current mode and shows the key field only for activation.
    static void applyMode(LicenseDialog dialog) {
        switch (dialog.mode) {
            case ACTIVATE:
                dialog.setCheckState(dialog.activateState, true);
                dialog.setCheckState(dialog.evaluateState, false);
                dialog.setCheckState(dialog.purchaseState, false);
                dialog.licenseKeyEdit.setEnabled(true);
                dialog.licenseKeyArea.setVisibility(View.VISIBLE);
                break;
            case EVALUATE:
                dialog.setCheckState(dialog.activateState, false);
                dialog.setCheckState(dialog.evaluateState, true);
                dialog.setCheckState(dialog.purchaseState, false);
                dialog.licenseKeyEdit.setEnabled(false);
                dialog.licenseKeyArea.setVisibility(View.GONE);
                break;
            case PURCHASE:
                dialog.setCheckState(dialog.activateState, false);
                dialog.setCheckState(dialog.evaluateState, false);
                dialog.setCheckState(dialog.purchaseState, true);
                dialog.licenseKeyEdit.setEnabled(false);
                dialog.licenseKeyArea.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Takes effect only if called before the dialog is first shown, because onCreate reads
     * noteText once when it fills the note views.
     */
    public final void setNote(String note) {
        noteText = note;
    }

    @Override
    public final void afterTextChanged(Editable paramEditable) {
        if (licenseKeyEdit.getText().length() > 0) {
            positiveButton.setEnabled(true);
            positiveButton.setTextColor(Color.parseColor("#48d5c5"));
        } else {
            positiveButton.setEnabled(false);
            positiveButton.setTextColor(-7829368);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
    }

    @Override
    public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
    }

    @Override
    public final void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The window feature and the transparent background are set before setContentView, because
        // Android requires window features to be requested before content is added.
        requestWindowFeature(1);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        contentView = getLayoutInflater().inflate(R.layout.activate_dialog, null);
        licenseKeyArea = (LinearLayout) contentView.findViewById(R.id.license_key_area);
        licenseKeyEdit = (EditText) contentView.findViewById(R.id.license_key);
        noteInfo = (TextView) contentView.findViewById(R.id.note_info);
        evaluateNoteInfo = (TextView)contentView.findViewById(R.id.evaluate_note_info);
        activateLayout = (LinearLayout) contentView.findViewById(R.id.layout_activate);
        evaluateLayout = (LinearLayout) contentView.findViewById(R.id.layout_evaluate);
        purchaseLayout = (LinearLayout) contentView.findViewById(R.id.layout_purchase);
        activateState = (ImageView) contentView.findViewById(R.id.state_activate);
        evaluateState = (ImageView) contentView.findViewById(R.id.state_evaluate);
        purchaseState = (ImageView) contentView.findViewById(R.id.state_purchase);
        activateName = (TextView) contentView.findViewById(R.id.name_activate);
        evaluateName = (TextView) contentView.findViewById(R.id.name_evaluate);
        purchaseName = (TextView) contentView.findViewById(R.id.name_purchase);
        activateName.setTypeface(typeface);
        evaluateName.setTypeface(typeface);
        purchaseName.setTypeface(typeface);
        noteInfo.setTypeface(this.typeface);
        evaluateNoteInfo.setTypeface(this.typeface);
        // The key field is cleared before the text watcher is attached below, so this reset cannot
        // trigger afterTextChanged while positiveButton is still null.
        licenseKeyEdit.setText("");
        if (mode == DialogType.ACTIVATE) {
            noteInfo.setText(noteText);
            noteInfo.setTextColor(-65536);
        } else if (mode == DialogType.EVALUATE) {
            evaluateNoteInfo.setText(noteText);
            evaluateNoteInfo.setTextColor(-65536);
        }
        // Uses the same mapping as applyMode, but any mode other than ACTIVATE or PURCHASE falls
        // through to the evaluate layout.
        if (mode == DialogType.ACTIVATE) {
            setCheckState(activateState, true);
            setCheckState(evaluateState, false);
            setCheckState(purchaseState, false);
            licenseKeyEdit.setEnabled(true);
            licenseKeyArea.setVisibility(View.VISIBLE);
        } else if (mode == DialogType.PURCHASE) {
            setCheckState(activateState, false);
            setCheckState(evaluateState, false);
            setCheckState(purchaseState, true);
            licenseKeyEdit.setEnabled(false);
            licenseKeyArea.setVisibility(View.GONE);
        } else {
            setCheckState(activateState, false);
            setCheckState(evaluateState, true);
            setCheckState(purchaseState, false);
            licenseKeyEdit.setEnabled(false);
            licenseKeyArea.setVisibility(View.GONE);
        }
        setContentView(contentView);
        getContext();
        // setFilters replaces any filters declared in the layout, so keyFilter is the only one on
        // the key field.
        licenseKeyEdit.setFilters(new InputFilter[]{keyFilter});
        licenseKeyEdit.addTextChangedListener(this);
        LicenseStatus status = licenseManager.getLicenseStatus();
        // A TRIAL status adds its days left to the evaluate title. For example, daysLeft 5 gives
        // the title, " (", 5, the days-left string and " )". A null status or any other type keeps
        // the plain title.
        if ((status != null) && (status.type == LicenseType.TRIAL)) {
            evaluateName.setText(context.getResources().getString(R.string.evaluate_title)+ " ("  + status.daysLeft + context.getResources().getString(R.string.trialdays_left)+" )");
        } else {
            evaluateName.setText(context.getResources().getString(R.string.evaluate_title));
        }
        activateLayout.setOnClickListener(new com.dorrelia.gui.ActivateModeListener(this));
        evaluateLayout.setOnClickListener(new com.dorrelia.gui.EvaluateModeListener(this));
        purchaseLayout.setOnClickListener(new com.dorrelia.gui.PurchaseModeListener(this));
        // positiveButton is assigned only here. updateButtons and afterTextChanged both
        // dereference it, so neither may run before this point.
        positiveButton = (Button) contentView.findViewById(R.id.positive_button);
        negativeButton = (Button) contentView.findViewById(R.id.negative_button);
        positiveButton.setText(context.getResources().getString(R.string.btn_next));
        negativeButton.setText(context.getResources().getString(R.string.btn_cancel));
        positiveButton.setTypeface(typeface);
        negativeButton.setTypeface(typeface);
        positiveButton.setOnClickListener(new com.dorrelia.gui.ConfirmClickListener(this));
        negativeButton.setOnClickListener(cancelListener);
        super.onCreate(null);
        // Sets the opening state of Next. In ACTIVATE mode it starts disabled, because the key
        // field was just cleared.
        updateButtons();
        getWindow().setSoftInputMode(20);
        getWindow().setLayout(-1, -2);
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Log.i("xnvpn", "onDismiss");
    }


}
