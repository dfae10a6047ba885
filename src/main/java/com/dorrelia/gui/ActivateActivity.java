/*
 * Handles an activation link opened with a URI, using its path segments to choose between showing
 * a LicenseDialog in ACTIVATE mode and starting the connection service with a promo value. With
 * fewer than three segments the dialog is shown and onCreate returns. Otherwise the second segment
 * becomes the promo, an ActivateCallback carrying it is registered on the ConnectionService
 * singleton, and the service is started.
 */
package com.dorrelia.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dorrelia.api.ConnectionService;
import com.dorrelia.api.callback.ToggleCallback;

import java.util.List;

public class ActivateActivity extends Activity {
    ConnectionService vpnManager = null;
    LicenseDialog activationDialog = null;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHolder.layoutHolder.activity_splash);



        Uri data = getIntent().getData();
        List<String> pathSegments = data.getPathSegments();
        String promo = "";
        // The listener and callback fields are assigned before the branch because the dialog
        // constructor takes both of them.
        activateClickListener = new ActivateCancelListener(this);
        activateCallback = new ActivateTrialLauncher(this);
        if (pathSegments.size()<3) {
            if (activationDialog!=null) activationDialog.dismiss();
            activationDialog=new LicenseDialog(this,activateCallback,
                    activateClickListener, DialogType.ACTIVATE,Typeface.createFromAsset(this.getAssets(),"OpenSans-Semibold.ttf"));
            activationDialog.setNote("");
            activationDialog.show();
            return;
        }
        // For a path /a/b/c the segments are [a, b, c] and promo is "b".
        promo = pathSegments.get(1);
        // A third path segment is required
        pathSegments.get(2);
        for (String segment : pathSegments){
            Log.e("xnvpn", "poath="+segment);
        }

        context = getApplicationContext();
        vpnManager = ConnectionService.getInstance(context);

        // The listener is added before start(), so it is already registered when the service
        // begins.
        vpnManager.addListener(new ActivateCallback(this, promo));
        vpnManager.start();
    }
    View.OnClickListener activateClickListener;
    ToggleCallback activateCallback=null;
}
