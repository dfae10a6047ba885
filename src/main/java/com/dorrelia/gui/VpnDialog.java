/*
 * Hosts a full-screen dialog for creating or editing a single VPN property across three tabs
 * (general, IKE and IPsec). onCreate inflates the layout and attaches input filters. It then fills
 * the fields from the passed VpnProp and from app-wide settings held by XnVpnActor, and only after
 * that attaches the text and selection listeners. The Save button is enabled only while every
 * required text field is non-empty, and on trial licences some spinner choices are reset with a
 * notice dialog. getVpnProp reads the widgets back into a new VpnProp and, as a side effect,
 * writes the app-wide settings back to the actor.
 */
package com.dorrelia.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrelia.api.XnVpnActor;
import com.dorrelia.api.models.LicenseStatus;
import com.dorrelia.api.models.VpnProp;
import com.dorrelia.api.models.WanAccleAlg;
import com.dorrelia.xnmvpntrial.R;

/**
 * Acts as its own text watcher and spinner selection listener, so one afterTextChanged and one
 * onItemSelected serve every registered field.
 */
class VpnDialog extends AlertDialog implements TextWatcher, View.OnClickListener,
										AdapterView.OnItemSelectedListener {
	private Context mContext;
	
	/**
	 * Click handler for the Save button, attached unchanged in onCreate.
	 */
	private final View.OnClickListener mListener;
	/**
	 * Source property used to fill the fields; getVpnProp never modifies it and copies only its
	 * key into the new object.
	 */
	private final VpnProp mProp;

	private View mView;
	/**
	 * Starts as the constructor flag, but onCreate forces it to true when the loaded property
	 * leaves any required field empty.
	 */
	private boolean mEditing;
	private String server;
	
	private RelativeLayout layout_general;
	private RelativeLayout layout_ike;
	private RelativeLayout layout_ipsec;
	
	private LinearLayout generalLayout;
	private LinearLayout ikeLayout;
	private LinearLayout ipsecLayout;
	
	private TextView text_general;
	private TextView text_ike;
	private TextView text_ipsec;
			
	private TextView mPropName;
	private TextView mVpnGateway;
	private TextView mLocalID;
	private TextView mRemoteID;
	private TextView mPsk;
	private TextView mLocalAddress;
	private TextView mRemoteAddress;
    
	private Spinner dh_exchange;
	private Spinner exchange_type;
	private Spinner ikefrags;
	private Spinner dpds;
	private Spinner connect_startup;
	private Spinner only_lte;
	private TextView p1_time_limit;
	private Spinner enc_alg;
    private Spinner hash_alg;
    
    private TextView idle_mode_timeout;
	private Spinner enc_p2_alg;
    private Spinner hash_p2_alg;
	private Spinner pfs_exchange;
	private TextView p2_time_limit;
	private Spinner ipcomp;
	
	private Spinner mAppFirewall;
	private Spinner trap_mode;
	
	/**
	 * Nothing is inflated here, so the view fields stay null until onCreate runs and view-touching
	 * methods must not be called before then.
	 */
	VpnDialog(Context context, View.OnClickListener listener, VpnProp prop, boolean edit) {
		super(context);
		mListener = listener;
		mProp = prop;
		mEditing = edit;
		mContext = context;
	}
	
	/**
	 * Maps the exchange type to its spinner index; it must stay the exact inverse of
	 * selectionToExchangeType, and a null type throws NullPointerException at the switch.
	 */
	private int exchangeTypeToSelection(VpnProp.ExchangeType type) {
		int pos = 0;
		switch (type) {
		case IKEV2:
			pos = 1;
			break;
		case AGGRESSIVE_MODE:
		default:
			break;
		}
		return pos;
	}
	
	/**
	 * Any index other than 0 or 1 falls back to the initial AGGRESSIVE_MODE value.
	 */
	private VpnProp.ExchangeType selectionToExchangeType(int pos) {
		VpnProp.ExchangeType exchange = VpnProp.ExchangeType.AGGRESSIVE_MODE;
		switch (pos) {
		case 0:
			exchange = VpnProp.ExchangeType.AGGRESSIVE_MODE;
			break;
		case 1:
			exchange = VpnProp.ExchangeType.IKEV2;
			break;
		}
		return exchange;
	}
	
	/**
	 * DH groups map to indices 0 to 6 in increasing size, with MODP1024 and any unlisted value at
	 * 0.
	 */
	private int dhGroupToSelection(VpnProp.DHGroup type) {
		int pos = 0;
		switch (type) {
		case MODP1536:
			pos = 1;
			break;
		case MODP2048:
			pos = 2;
			break;
		case MODP3072:
			pos = 3;
			break;
		case MODP4096:
			pos = 4;
			break;
		case MODP6144:
			pos = 5;
			break;
		case MODP8192:
			pos = 6;
			break;
		case MODP1024:
		default:
			break;
		}
		return pos;
	}
	
	/**
	 * Unknown indices keep the MODP1024 default.
	 */
	private VpnProp.DHGroup selectionToDhGroup(int pos) {
		VpnProp.DHGroup exchange = VpnProp.DHGroup.MODP1024;
		switch (pos) {
		case 0:
			exchange = VpnProp.DHGroup.MODP1024;
			break;
		case 1:
			exchange = VpnProp.DHGroup.MODP1536;
			break;
		case 2:
			exchange = VpnProp.DHGroup.MODP2048;
			break;
		case 3:
			exchange = VpnProp.DHGroup.MODP3072;
			break;
		case 4:
			exchange = VpnProp.DHGroup.MODP4096;
			break;
		case 5:
			exchange = VpnProp.DHGroup.MODP6144;
			break;
		case 6:
			exchange = VpnProp.DHGroup.MODP8192;
			break;
		}
		return exchange;
	}
	
	/**
	 * Index 0 is NONE, so every group sits one index higher than in the DH spinner; for example
	 * MODP2048 is 3 here but 2 there.
	 */
	private int pfsGroupToSelection(VpnProp.PFSGroup type) {
		int pos = 0;
		switch (type) {
		case MODP1024:
			pos = 1;
			break;
		case MODP1536:
			pos = 2;
			break;
		case MODP2048:
			pos = 3;
			break;
		case MODP3072:
			pos = 4;
			break;
		case MODP4096:
			pos = 5;
			break;
		case MODP6144:
			pos = 6;
			break;
		case MODP8192:
			pos = 7;
			break;
		case NONE:
		default:
			break;
		}
		return pos;
	}
	
	/**
	 * Unknown indices fall back to NONE.
	 */
	private VpnProp.PFSGroup selectionToPfsGroup(int pos) {
		VpnProp.PFSGroup pfs_exchange = VpnProp.PFSGroup.NONE;
		switch (pos) {
		case 0:
			pfs_exchange = VpnProp.PFSGroup.NONE;
			break;
		case 1:
			pfs_exchange = VpnProp.PFSGroup.MODP1024;
			break;
		case 2:
			pfs_exchange = VpnProp.PFSGroup.MODP1536;
			break;
		case 3:
			pfs_exchange = VpnProp.PFSGroup.MODP2048;
			break;
		case 4:
			pfs_exchange = VpnProp.PFSGroup.MODP3072;
			break;
		case 5:
			pfs_exchange = VpnProp.PFSGroup.MODP4096;
			break;
		case 6:
			pfs_exchange = VpnProp.PFSGroup.MODP6144;
			break;
		case 7:
			pfs_exchange = VpnProp.PFSGroup.MODP8192;
			break;
		}
		return pfs_exchange;
	}
	
	/**
	 * AUTO and unlisted ciphers share index 0, which the trial check in onItemSelected also uses
	 * as its reset value.
	 */
	private int cipherAlgToSelection(VpnProp.IKECipher type) {
		int pos = 0;
		switch (type) {
		case AES_128:
			pos = 1;
			break;
		case TRIPLE_DES:
			pos = 2;
			break;
		case SEED:
			pos = 3;
			break;
		case ARIA_128:
			pos = 4;
			break;
		case ARIA_192:
			pos = 5;
			break;
		case AUTO:
		default:
			break;
		}
		return pos;
	}
	
	/**
	 * Indices 3, 4 and 5 give SEED, ARIA_128 and ARIA_192, the three that onItemSelected blocks on
	 * trial licences.
	 */
	private VpnProp.IKECipher selectionToCipherAlg(int pos) {
		VpnProp.IKECipher cipher_alg = VpnProp.IKECipher.AUTO;
		switch (pos) {
		case 0:
			cipher_alg = VpnProp.IKECipher.AUTO;
			break;
		case 1:
			cipher_alg = VpnProp.IKECipher.AES_128;
			break;
		case 2:
			cipher_alg = VpnProp.IKECipher.TRIPLE_DES;
			break;
		case 3:
			cipher_alg = VpnProp.IKECipher.SEED;
			break;
		case 4:
			cipher_alg = VpnProp.IKECipher.ARIA_128;
			break;
		case 5:
			cipher_alg = VpnProp.IKECipher.ARIA_192;
			break;
		}
		return cipher_alg;
	}
	
	/**
	 * SHA1 is 1 and SHA2_256 is 2; anything else is 0.
	 */
	private int hashAlgToSelection(VpnProp.HashAlg type) {
		int pos = 0;
		switch (type) {
		case SHA1:
			pos = 1;
			break;
		case SHA2_256:
			pos = 2;
			break;
		case AUTO:
		default:
			break;
		}
		return pos;
	}
	
	private VpnProp.HashAlg selectionToHashAlg(int pos) {
		VpnProp.HashAlg hash = VpnProp.HashAlg.AUTO;
		switch (pos) {
		case 0:
			hash = VpnProp.HashAlg.AUTO;
			break;
		case 1:
			hash = VpnProp.HashAlg.SHA1;
			break;
		case 2:
			hash = VpnProp.HashAlg.SHA2_256;
			break;
		}
		return hash;
	}
		
	/**
	 * ESP ciphers use indices 0 to 6; positions 4, 5 and 6 are the trial-blocked SEED, ARIA_192
	 * and ESP_NULL.
	 */
	private int transformAlgToSelection(VpnProp.ESPCipher type) {
		int pos = 0;
		switch (type) {
		case AES_128:
			pos = 1;
			break;
		case AES_256:
			pos = 2;
			break;
		case TRIPLE_DES:
			pos = 3;
			break;
		case SEED:
			pos = 4;
			break;
		case ARIA_192:
			pos = 5;
			break;
		case ESP_NULL:
			pos = 6;
			break;
		case AUTO:
		default:
			break;
		}
		return pos;
	}

	private VpnProp.ESPCipher selectionToTransformAlg(int pos) {
		VpnProp.ESPCipher transform_alg = VpnProp.ESPCipher.AUTO;
		switch (pos) {
		case 0:
			transform_alg = VpnProp.ESPCipher.AUTO;
			break;
		case 1:
			transform_alg = VpnProp.ESPCipher.AES_128;
			break;
		case 2:
			transform_alg = VpnProp.ESPCipher.AES_256;
			break;
		case 3:
			transform_alg = VpnProp.ESPCipher.TRIPLE_DES;
			break;
		case 4:
			transform_alg = VpnProp.ESPCipher.SEED;
			break;
		case 5:
			transform_alg = VpnProp.ESPCipher.ARIA_192;
			break;
		case 6:
			transform_alg = VpnProp.ESPCipher.ESP_NULL;
			break;
		}
		return transform_alg;
	}
	
	/**
	 * Indices do not follow the case order: DISABLE 0, UDPOPTIMIZATION 1, REORDERING 2,
	 * UDPOPTIMIZATION_REORDERING 3, FEC 4, UDPOPTIMIZATION_FEC 5.
	 */
	private int wanAccelerationToSelection(WanAccleAlg type) {
		int pos = 0;
		switch (type) {
		case REORDERING:
			pos = 2;
		    break;
		case UDPOPTIMIZATION_FEC:
			pos = 5;
		    break;
		case UDPOPTIMIZATION_REORDERING:
			pos = 3;
		    break;
		case UDPOPTIMIZATION:
			pos = 1;
		    break;
		case FEC:
			pos = 4;
		    break;
		case DISABLE:
		default:
			break;
		}
		return pos;
	}
	
	/**
	 * Must mirror wanAccelerationToSelection index for index; an unknown index gives DISABLE.
	 */
	private WanAccleAlg selectionTowanAcceleration(int pos) {
		WanAccleAlg alg = WanAccleAlg.DISABLE;
		switch (pos) {
		case 0:
			alg = WanAccleAlg.DISABLE;
			break;
		case 2:
			alg = WanAccleAlg.REORDERING;
			break;
		case 5:
			alg = WanAccleAlg.UDPOPTIMIZATION_FEC;
			break;
		case 3:
			alg = WanAccleAlg.UDPOPTIMIZATION_REORDERING;
			break;
		case 1:
			alg = WanAccleAlg.UDPOPTIMIZATION;
			break;
		case 4:
			alg = WanAccleAlg.FEC;
			break;
		}
		return alg;
	}
	
	/**
	 * Only SHA1 has its own index (1); everything else shares 0 with AUTO.
	 */
	private int hmacAlgToSelection(VpnProp.HMACAlg type) {
		int pos = 0;
		switch (type) {
		case SHA1:
			pos = 1;
			break;
		case AUTO:
		default:
			break;
		}
		return pos;
	}
	
	private VpnProp.HMACAlg selectionToHmacAlg(int pos) {
		VpnProp.HMACAlg hmac = VpnProp.HMACAlg.AUTO;
		switch (pos) {
		case 0:
			hmac = VpnProp.HMACAlg.AUTO;
			break;
		case 1:
			hmac = VpnProp.HMACAlg.SHA1;
			break;
		}
		return hmac;
	}
	
	/**
	 * Builds and shows a fresh one-button notice each call, which the close button dismisses; the
	 * no-title feature is requested before the dialog is shown, and the local mView shadows the
	 * dialog's own field.
	 */
	void showNotSupportDialog(String message) {	
	    final AlertDialog mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
     
	    LayoutInflater mInflater = mDialog.getLayoutInflater();   	
		View mView = mInflater.inflate(R.layout.alert_dialog, null);
    
		TextView mTitle = mView.findViewById(R.id.topbanner);
        mTitle.setText("Not Support");  // title of alert dialog
        mTitle.setTextSize(18);
        
    	TextView mMessage = mView.findViewById(R.id.alert_message);
    	mMessage.setText(message);   // not support message
    	mMessage.setTextSize(18);
    
        Button positiveButton = mView.findViewById(R.id.positive_button);
        positiveButton.setText(mContext.getResources().getString(R.string.vpn_close));  // close button name
        positiveButton.setTextColor(Color.parseColor("#F68C1B"));
        positiveButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	     	mDialog.dismiss();
		}			
        });
    
        mDialog.setView(mView);	
	    mDialog.show();
	}
	
    /**
     * Each tab method makes one panel VISIBLE and the other two INVISIBLE, so hidden panels keep
     * their layout space while only one is shown.
     */
    private void selectGeneralLayout() {
		
		generalLayout.setVisibility(View.VISIBLE);
		text_general.setTextColor(Color.parseColor("#F68C1B")); 
		layout_general.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_selected1));
		
		ikeLayout.setVisibility(View.INVISIBLE);
		text_ike.setTextColor(Color.WHITE);
		layout_ike.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_unselected2));
		
		ipsecLayout.setVisibility(View.INVISIBLE);
		text_ipsec.setTextColor(Color.WHITE);
		layout_ipsec.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_unselected3));
	}
	
	private void selectIKELayout() {
   
		generalLayout.setVisibility(View.INVISIBLE);
		text_general.setTextColor(Color.WHITE); 
		layout_general.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_unselected1));
		
		ikeLayout.setVisibility(View.VISIBLE);
		text_ike.setTextColor(Color.parseColor("#F68C1B"));
		layout_ike.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_selected2));
				
		ipsecLayout.setVisibility(View.INVISIBLE);
		text_ipsec.setTextColor(Color.WHITE);
		layout_ipsec.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_unselected3));
	}
		
	private void selectIPsecLayout() {
		generalLayout.setVisibility(View.INVISIBLE);
		text_general.setTextColor(Color.WHITE);
	    layout_general.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_unselected1));
			
		ikeLayout.setVisibility(View.INVISIBLE);
		text_ike.setTextColor(Color.WHITE);
		layout_ike.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_unselected2));
			
		ipsecLayout.setVisibility(View.VISIBLE);
		text_ipsec.setTextColor(Color.parseColor("#F68C1B"));
		layout_ipsec.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_selected3));
	}
	
	/**
	 * Looks up both ids inside the inflated view, so it only works after onCreate. It colours the
	 * field, focuses it, shows the message and switches tabs: select 1 opens IKE, 2 opens IPsec,
	 * and any other value opens General.
	 */
	public void setColorTextView(int field_id, int color, int error_id, String error_message, int select) {
		TextView field = mView.findViewById(field_id);
		field.setTextColor(color);
		field.setFocusable(true);
		field.requestFocus();
		
		TextView errorfield = mView.findViewById(error_id);
		errorfield.setVisibility(View.VISIBLE);
		errorfield.setText(error_message);
		
		if(select == 1) // IKE error
			selectIKELayout();
		
		else if(select == 2) // IPSec error
			selectIPsecLayout();
		
		else
			selectGeneralLayout();
	}
	
	/**
	 * The order matters: the view is built and set before super.onCreate, so the controller
	 * installs it. Fields are filled before listeners are attached, and validation runs last.
	 */
	@Override protected void onCreate(Bundle savedState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mView = getLayoutInflater().inflate(R.layout.vpn_dialog, null);
		// setView must precede super.onCreate further down, otherwise the custom layout would not
		// be the installed content.
		setView(mView);
		
		if (mEditing) {
			TextView mTitle = mView.findViewById(R.id.topbanner);
	        mTitle.setText("Edit VPN Property");  // title of alert dialog
		}
		else {
			TextView mTitle = mView.findViewById(R.id.topbanner);
	        mTitle.setText("Add VPN Property");  // title of alert dialog
		}
		
		setInverseBackgroundForced(true);
		// All view lookups below depend on mView, which exists only from the inflate above.
		layout_general = mView.findViewById(R.id.layout_general);
		layout_ike = mView.findViewById(R.id.layout_ike);
		layout_ipsec = mView.findViewById(R.id.layout_ipsec);
		generalLayout = mView.findViewById(R.id.vpn_editting_general);
		ikeLayout = mView.findViewById(R.id.vpn_editting_ike);
		ipsecLayout = mView.findViewById(R.id.vpn_editting_ipsec);
		text_general = mView.findViewById(R.id.text_general);
		text_ike = mView.findViewById(R.id.text_ike);
		text_ipsec = mView.findViewById(R.id.text_ipsec);
	
		layout_general.setOnClickListener(new View.OnClickListener() {
		   	@Override
			public void onClick(View v) {
				selectGeneralLayout();
			}
		});
        
		layout_ike.setOnClickListener(new View.OnClickListener() {
			@Override
		   	public void onClick(View v) {
				selectIKELayout();
			}
		});
		
		layout_ipsec.setOnClickListener(new View.OnClickListener() {
			@Override
		   	public void onClick(View v) {
		    	selectIPsecLayout();
			}
		});
    
		
		mPropName = mView.findViewById(R.id.name);
		
		mVpnGateway = mView.findViewById(R.id.server);
		
		mLocalID = mView.findViewById(R.id.ipsec_identifier);
		
		mRemoteID = mView.findViewById(R.id.remote_identifier);
		
		mPsk = mView.findViewById(R.id.ipsec_secret);
		
		mLocalAddress = mView.findViewById(R.id.ipsec_ip);
		// Returns null to accept the edit unchanged, or "" to drop the inserted text; deletions
		// (end equal to start) are always accepted.
		InputFilter filterIpAddress = new InputFilter() {
        	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        		if (end > start) {
        			String destTxt = dest.toString();
        			// Validates the text as it would look after the edit, not only the inserted
        			// characters.
        			String resultingTxt = destTxt.substring(0, dstart) +
        									source.subSequence(start, end) +
        									destTxt.substring(dend);
        			// Allows partial dotted entries of up to four groups of one to three digits;
        			// for example "192.168." passes, but "192..1" fails and is dropped.
        			if (!resultingTxt.matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
        				return "";
        			} else {
        				// split drops a trailing empty piece, so "10.0." gives two parts. Typing
        				// "256" matches the pattern but is rejected here because 256 exceeds 255.
        				String[] splits = resultingTxt.split("\\.");
        				for (int i=0; i<splits.length; i++) {
        					if (Integer.valueOf(splits[i]) > 255) {
        						return "";
        					}
        				}
        			}
        		}
        		return null;
        	}
        };
        mLocalAddress.setFilters(new InputFilter[] { filterIpAddress });
		
		mRemoteAddress = mView.findViewById(R.id.routes);
		
		exchange_type = mView.findViewById(R.id.phase1_modes);
		
		dh_exchange = mView.findViewById(R.id.dh_exchange);
		
		enc_alg = mView.findViewById(R.id.enc_alg);
		
		hash_alg = mView.findViewById(R.id.hash_alg);
		
		ikefrags = mView.findViewById(R.id.ikefrags);

  		dpds = mView.findViewById(R.id.dpds);
		
  		ipcomp = mView.findViewById(R.id.ipcomp);
  		  		
  		connect_startup = mView.findViewById(R.id.connect_startup);
        only_lte = mView.findViewById(R.id.only_lte);
  		
  		p1_time_limit = mView.findViewById(R.id.p1_time_limit);
  		trap_mode = mView.findViewById(R.id.trap_mode);
  		idle_mode_timeout = mView.findViewById(R.id.idle_mode_timeout);

        enc_p2_alg = mView.findViewById(R.id.enc_p2_alg);
		hash_p2_alg = mView.findViewById(R.id.hash_p2_alg);

		pfs_exchange = mView.findViewById(R.id.pfs_exchanges);

		p2_time_limit = mView.findViewById(R.id.p2_time_limit);
		
		mAppFirewall = mView.findViewById(R.id.app_filters);
    	
		// Caps the typed value at 691200: adding "7" to "69120" gives 691207 and is dropped.
		InputFilter filterTimeLimit = new InputFilter() {
        	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        		if (end > start) {
        			String destTxt = dest.toString();
        			String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
        			if (Long.valueOf(resultingTxt) > 691200) {
        				return "";
        			}
        		}
        		return null;
        	}
        };
        
         // Accepts an insertion only if every character's code is in the listed ranges or single
         // values, and only if the result stays within 256 characters.
         InputFilter characterLimit = new InputFilter() {
        	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        		if (end > start) {
        			boolean keepOriginal = true;
					for (int i = start; i < end; i++) {
        				int c = source.charAt(i);
        				if ( !((c>=65 && c<=90) || (c>=97 && c<=122) || (c>=48 && c<=57) || c==33
        						|| c==64 || c==35 || c==36 || c==37 || c==94 || c==38 || c==42 || c==58 
        						|| c==59 || c==44 || c==46 || c==95 || c==43 || c==45 || c==34 || c==39)) {
        					keepOriginal = false;
        					break;
        				}
        			}
        			if (keepOriginal == false) {
        				return "";
        			} else {
						String destTxt = dest.toString();
        				String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) +destTxt.substring(dend);
        				// Pasting text that would push a field past 256 characters discards the
        				// whole paste, not just the overflow.
        				if (resultingTxt.length() > 256) {
        					return "";
        				}
        			}
        		}
        		return null;
        	}
        };
        
        InputFilter characterNumber = new InputFilter() {
        	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        		if (end > start) {
        			boolean keepOriginal = true;
        			for (int i = start; i < end; i++) {
        				int c = source.charAt(i);
        				if ( !((c>=48 && c<=57) || c==44 )) {
        					keepOriginal = false;
        					break;
        				}
        			}
        			if (keepOriginal == false) {
        				return "";
        			} else {
        				String destTxt = dest.toString();
        				String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) +destTxt.substring(dend);
        				if (resultingTxt.length() > 256) {
        					return "";
        				}
        			}
        		}
        		return null;
        	}
        };
        
        p1_time_limit.setFilters(new InputFilter[] { filterTimeLimit });
      	p2_time_limit.setFilters(new InputFilter[] { filterTimeLimit });
      	idle_mode_timeout.setFilters(new InputFilter[] { filterTimeLimit});
        mPropName.setFilters(new InputFilter[] { characterLimit });
        mLocalID.setFilters(new InputFilter[] { characterLimit });
        mRemoteID.setFilters(new InputFilter[] { characterLimit });
        mPsk.setFilters(new InputFilter[] { characterLimit });
        
        // Allows only the listed character codes, with the resulting text at most 18 characters
        // long.
        InputFilter routeLimit = new InputFilter() {
        	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        		if (end > start) {
        			boolean keepOriginal = true;
        			for (int i = start; i < end; i++) {
        				int c = source.charAt(i);
        				if ( !((c>=48 && c<=57) || c==47 || c==46)) {
        					keepOriginal = false;
        					break;
        				}
        			}
        			if (keepOriginal == false) {
        				return "";
        			} else {
        				String destTxt = dest.toString();
        				String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
        				if (resultingTxt.length() > 18) {
        					return "";
        				}
        			}
        		}
        		return null;
        	}
        };
        mRemoteAddress.setFilters(new InputFilter[] { routeLimit });
        
        // Set the values of the spinners and text fields.
        
        exchange_type.setOnItemSelectedListener(this);
        // All fourteen spinners report to onItemSelected, where the trial checks run.
        dh_exchange.setOnItemSelectedListener(this);
        enc_alg.setOnItemSelectedListener(this);
        hash_alg.setOnItemSelectedListener(this);
        ikefrags.setOnItemSelectedListener(this);
        dpds.setOnItemSelectedListener(this);
        connect_startup.setOnItemSelectedListener(this);
        only_lte.setOnItemSelectedListener(this);
        trap_mode.setOnItemSelectedListener(this);
        enc_p2_alg.setOnItemSelectedListener(this);
        hash_p2_alg.setOnItemSelectedListener(this);
        pfs_exchange.setOnItemSelectedListener(this);
        mAppFirewall.setOnItemSelectedListener(this);
        ipcomp.setOnItemSelectedListener(this);
        
        // Auto-connect, LTE-only, app firewall, trap mode and idle timeout come from the app-wide
        // actor, not from mProp.
        XnVpnActor actor = XnVpnActor.getInstance(mContext);
        
        mPropName.setText(mProp.prop_name);
		
		mVpnGateway.setText(mProp.vpn_gateways);

        mLocalID.setText(mProp.local_id);
        
        mRemoteID.setText(mProp.remote_id);
        
        mPsk.setText(mProp.preshared_key);
       
        mLocalAddress.setText(mProp.local_ip);
        
        mRemoteAddress.setText(mProp.remote_ip);
        
		// Each spinner is set through its mapping method, so the spinner's entry order must match
		// those index tables.
		exchange_type.setSelection(exchangeTypeToSelection(mProp.exchange_type));
		
		dh_exchange.setSelection(dhGroupToSelection(mProp.dh_group));
		
		enc_alg.setSelection(cipherAlgToSelection(mProp.cipher_alg));
		
		hash_alg.setSelection(hashAlgToSelection(mProp.hash_alg));
		
		// Boolean options use index 1 for enabled and 0 for disabled, the same rule getVpnProp
		// applies when reading back.
		ikefrags.setSelection(mProp.ike_frag_enable ? 1 : 0);
		
		dpds.setSelection(mProp.dpd_enable ? 1 : 0);
		
		ipcomp.setSelection(mProp.ipcomp ? 1 : 0);
		
		if(actor.isAutoConnectOnBootCompleted())
			connect_startup.setSelection(1);
		else
			connect_startup.setSelection(0);
		
		if(actor.isOnlyLTEMode())
			only_lte.setSelection(1);
		else
			only_lte.setSelection(0);
		
		if(actor.isAppFirewallEnabled())
			mAppFirewall.setSelection(1);
		else
			mAppFirewall.setSelection(0);
		
		if(actor.isTrapModeEnabled())
			trap_mode.setSelection(1);
		else
			trap_mode.setSelection(0);
		idle_mode_timeout.setText(String.valueOf(actor.getIdleTimeout()));		
		p1_time_limit.setText(String.valueOf(mProp.ike_lifetime));
		
		enc_p2_alg.setSelection(transformAlgToSelection(mProp.transform_alg));

		hash_p2_alg.setSelection(hmacAlgToSelection(mProp.hmac_alg));

		pfs_exchange.setSelection(pfsGroupToSelection(mProp.pfs_group));
		
		p2_time_limit.setText(String.valueOf(mProp.ipsec_lifetime));
		
		// Text watchers are added only after the fields are filled, so loading does not trigger
		// afterTextChanged. Remote address is not watched, so editing it does not re-check the Save
		// button.
		mPropName.addTextChangedListener(this);
		mVpnGateway.addTextChangedListener(this);
		mLocalID.addTextChangedListener(this);
		mRemoteID.addTextChangedListener(this);
		mPsk.addTextChangedListener(this);
		mLocalAddress.addTextChangedListener(this);
		idle_mode_timeout.addTextChangedListener(this);
		p1_time_limit.addTextChangedListener(this);
		p2_time_limit.addTextChangedListener(this);
	
		boolean valid = validate(true);
		// Forces editing mode when the loaded property is incomplete, so a blank new property is
		// treated as editing.
		mEditing = mEditing || !valid;
		final Button positiveButton = mView.findViewById(R.id.positive_button);
	    final Button negativeButton = mView.findViewById(R.id.negative_button);
		
		// The editing flag is ignored by validate, so this second call returns the same result as
		// the first.
		if(!mEditing) {
			valid=validate(false);	
		}
        
		// Save starts disabled and grey unless all nine required fields are non-empty.
		positiveButton.setEnabled(valid);
		positiveButton.setText(mContext.getResources().getString(R.string.vpn_save));  // save button name
        // Green means enabled and grey means disabled; afterTextChanged uses the same pair of
        // colours.
        positiveButton.setTextColor(positiveButton.isEnabled() ? Color.parseColor("#6FC12C") : Color.GRAY);
        
        negativeButton.setText(mContext.getResources().getString(R.string.vpn_cancel));  // cancel button name
        negativeButton.setTextColor(Color.parseColor("#F68C1B"));
       
        // Save does not dismiss the dialog here; closing is left to the supplied listener.
        positiveButton.setOnClickListener(mListener);
        negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
	     	public void onClick(View v) {
				dismiss();
		}			
        });
        
		// Passing null means no saved instance state is restored.
		super.onCreate(null);
		// The dialog fills the screen in both width and height.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Re-checks the required fields after every change to the nine watched text fields.
	 */
	@Override
	public void afterTextChanged(Editable field) {
		// Fetches the button by id on each change instead of keeping a reference.
		Button positiveButton = mView.findViewById(R.id.positive_button);
		positiveButton.setEnabled(validate(mEditing));
		positiveButton.setTextColor(positiveButton.isEnabled() ? Color.parseColor("#6FC12C") : Color.GRAY);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	@Override
	public void onClick(View showOptions) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Also fires for the initial setSelection calls and for the resets below, so validation
		// and the trial checks run again then.
		getButton(BUTTON1).setEnabled(validate(mEditing));
		//
		// Set the text color to be white when the item is selected.
		//
	    ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
		
	    // Restrictions apply only when the licence is VALID and its version is TRIAL; other states
	    // leave every choice untouched.
	    XnVpnActor actor = XnVpnActor.getInstance(mContext);
		LicenseStatus mLicenseStatus = actor.getLicenseStatus();
		
        if(mLicenseStatus.state == LicenseStatus.State.VALID)
        {
        	 if(mLicenseStatus.version == LicenseStatus.Version.TRIAL)
        	 {
        		// Each restricted feature sits at index 1, so resetting to 0 turns it off after
        		// the notice is shown.
        		if(connect_startup.getSelectedItemPosition() ==1)  // connect on startup
            	{
            		showNotSupportDialog("This feature is only support in premium version");
            		connect_startup.setSelection(0);
            	}  
            	 
        		 if(only_lte.getSelectedItemPosition() ==1)  // only LTE
             	{
             		showNotSupportDialog("This feature is only support in premium version");
             		only_lte.setSelection(0);
             	} 
        		 
        		if(mAppFirewall.getSelectedItemPosition() ==1)  // App Firewall
	          	{
	          		showNotSupportDialog("This feature is only support in premium version");
	          		mAppFirewall.setSelection(0);
	          	} 
        		
        		if(trap_mode.getSelectedItemPosition() ==1)  //Trap Mode
	         	{
	         		showNotSupportDialog("This feature is only support in premium version");
	         		trap_mode.setSelection(0);
	        	}
        		
        		 // Converts the position back to the enum so the restriction is checked by cipher
        		 // name, not by raw index.
        		 VpnProp.IKECipher cipher = selectionToCipherAlg(enc_alg.getSelectedItemPosition());
        		if(cipher == VpnProp.IKECipher.SEED || cipher == VpnProp.IKECipher.ARIA_128 || cipher == VpnProp.IKECipher.ARIA_192 ) 
        		{
        			 showNotSupportDialog("Algorithm " + cipher.name() + " is only support in premium version");
	         		enc_alg.setSelection(0);
        		}
		         
        		// SEED, ARIA_192 and ESP_NULL are blocked, and the reset selects index 0, which is
        		// AUTO.
        		VpnProp.ESPCipher esp_cipher = selectionToTransformAlg(enc_p2_alg.getSelectedItemPosition());
		         if(esp_cipher == VpnProp.ESPCipher.SEED || esp_cipher == VpnProp.ESPCipher.ARIA_192 || esp_cipher == VpnProp.ESPCipher.ESP_NULL )  // Encryption SEED, ARIA_192 and ESP_NULL
		         {
		         		showNotSupportDialog("Algorithm " + esp_cipher.name() + " is only support in premium version");
		         		enc_p2_alg.setSelection(0);
		         }
		          
		         if(ipcomp.getSelectedItemPosition() ==1)  // IPCOMP Enable
	          	 {
	          	 		showNotSupportDialog("This feature is only support in premium version");
	          		ipcomp.setSelection(0);
	          	 }
        	 }
        }
        
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	/**
	 * The editing flag is never consulted. The result depends only on the nine fields being
	 * non-empty, and remote address is not required.
	 */
	private boolean validate(boolean editing) {
		return
			   mPropName.getText().length() != 0 &&
			   mVpnGateway.getText().length() != 0 &&
			   mLocalID.getText().length() != 0 &&
			   mRemoteID.getText().length() != 0 &&
			   mPsk.getText().length() != 0 &&
			   mLocalAddress.getText().length() != 0 &&
			   idle_mode_timeout.getText().length() != 0 &&
			   p1_time_limit.getText().length() != 0 &&
			   p2_time_limit.getText().length() != 0;
	}
	
	/**
	 * May return true even when the dialog was opened for adding, because onCreate sets the flag
	 * when loaded fields are empty.
	 */
	boolean isEditing() {
		return mEditing;
	}
	
	/**
	 * Builds a new VpnProp from the widgets and keeps the original key, so it replaces the same
	 * entry. Its calls to actor setters change app-wide settings as soon as it runs.
	 */
	VpnProp getVpnProp() {
		VpnProp prop = new VpnProp();
		XnVpnActor actor = XnVpnActor.getInstance(mContext);
		
		prop.setKey(mProp.getKey());
	
		prop.prop_name = mPropName.getText().toString();
		// Only the gateway and remote address are trimmed; name, identifiers, key and local
		// address are kept exactly as typed.
		prop.vpn_gateways = mVpnGateway.getText().toString().trim();
		
		prop.local_id = mLocalID.getText().toString();
		prop.remote_id = mRemoteID.getText().toString();
		prop.preshared_key = mPsk.getText().toString();
	
        prop.local_ip = mLocalAddress.getText().toString();
        prop.remote_ip = mRemoteAddress.getText().toString().trim();
              
        // Each spinner position goes back through its selectionTo mapping, so unexpected positions
        // turn into that mapping's default.
        prop.exchange_type = selectionToExchangeType(exchange_type.getSelectedItemPosition());
        
        prop.dh_group = selectionToDhGroup(dh_exchange.getSelectedItemPosition());
        		
        prop.pfs_group = selectionToPfsGroup(pfs_exchange.getSelectedItemPosition());
        
        prop.cipher_alg = selectionToCipherAlg(enc_alg.getSelectedItemPosition());

        prop.hash_alg = selectionToHashAlg(hash_alg.getSelectedItemPosition());
        
        prop.ike_frag_enable = ikefrags.getSelectedItemPosition() == 1;
        
        prop.dpd_enable = dpds.getSelectedItemPosition() == 1;
        
        prop.ipcomp = ipcomp.getSelectedItemPosition() == 1;
     
        // WAN acceleration is switched off on every call, whatever it was before.
        actor.setWanAccelerationAlgorithm(WanAccleAlg.DISABLE);
        
        if(connect_startup.getSelectedItemPosition() == 1)
        	actor.setAutoConnectOnBootCompleted(true);
        else
        	actor.setAutoConnectOnBootCompleted(false);
        
        if(only_lte.getSelectedItemPosition() == 1)
        	actor.setOnlyLTEMode(true);
        else
        	actor.setOnlyLTEMode(false);
        
        if(mAppFirewall.getSelectedItemPosition() == 1)
		{
			// A failure to change the firewall is logged and skipped, so the remaining settings
			// are still saved.
			try {
				actor.setAppFirewallEnabled(true, R.layout.filter_dialog);
			} catch (Exception e) {
				Log.e("xnvpn", "Fail to set application firewall because " + e);
			}
		}
		else {
			try {
				actor.setAppFirewallEnabled(false, 0);
			} catch (Exception e) {
				Log.e("xnvpn", "Fail to set application firewall because " + e);
			}
		}
        
        if(trap_mode.getSelectedItemPosition() == 1)
        	actor.setTrapModeEnable(true);
        else
        	actor.setTrapModeEnable(false);
        // parseInt relies on validate having kept this field non-empty and on the filter keeping
        // its value at most 691200.
        actor.setIdleTimeout(Integer.parseInt(idle_mode_timeout.getText().toString().trim()));
        prop.ike_lifetime = Integer.parseInt(p1_time_limit.getText().toString().trim());
        
        prop.transform_alg = selectionToTransformAlg(enc_p2_alg.getSelectedItemPosition());
        
        prop.hmac_alg = selectionToHmacAlg(hash_p2_alg.getSelectedItemPosition());
        
        // Like the IKE lifetime, this value goes through the same 691200 filter before it is
        // parsed.
        prop.ipsec_lifetime = Integer.parseInt(p2_time_limit.getText().toString().trim());
		return prop;
	}
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
