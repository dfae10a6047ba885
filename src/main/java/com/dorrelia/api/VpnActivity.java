/*
 * Shows an untitled, transparent activity. For the "connect" action, it obtains the system VPN
 * consent through VpnService.prepare. The tunnel is started if consent is granted and disconnected
 * if it is refused, and the activity finishes in every case.
 */
package com.dorrelia.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;

public class VpnActivity extends Activity{
	private String action;
	
	private FirewallManager vpnTunnel;
	private VpnConfigStore profileStore;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		vpnTunnel = FirewallManager.getInstance(getApplicationContext());
		profileStore = VpnConfigStore.getInstance(getApplicationContext());
		
		if (profileStore.getActiveProfile() != null) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					vpnTunnel.doConnect();
				} catch (Exception e) {
					Log.e("xnvpn", "Fail to connect because "+e);
				}
				finish();
			} else {
				finish();
				try {
					// USER DENIED THE REQUEST
					vpnTunnel.disconnect();
				} catch (Exception e) {
					Log.e("xnvpn", "Fail to connect because "+e);
				}
			}
		} else
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getCallingPackage is non-null only for launches via startActivityForResult, so only
		// plain startActivity launches go on.
		if (this.getCallingPackage() != null) {
			Log.e("xnvpn", this.getCallingPackage() + " cannot start this activity");
			finish();
			return;
		}
		
		this.action = getIntent().getStringExtra("xn.api.action");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setBackgroundColor(Color.TRANSPARENT);
		setContentView(relativeLayout);
		
		
		if (action != null && action.equals("connect")){
			// prepare returns null when consent is already granted, and then the result is handled
			// as RESULT_OK at once.
			Intent intent = VpnService.prepare(this);
			if (intent != null) {
				startActivityForResult(intent, 0);
			} else {
				onActivityResult(0, Activity.RESULT_OK, null);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
