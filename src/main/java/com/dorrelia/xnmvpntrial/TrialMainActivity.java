package com.dorrelia.xnmvpntrial;

import com.dorrelia.gui.MainActivity;

/**
 * The trial build's main activity, which SplashScreen and ActivateActivity open: the main activity
 * under this package's name.
 */
public class TrialMainActivity extends MainActivity {
}
