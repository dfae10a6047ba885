/*
 * Drives the main screen, which shows a list of VPN profiles sorted by name and a connection bar
 * with the active profile, its state and a connect or disconnect button. setupViews must run
 * first; it finds the bar views, builds the list through loadProfiles and wires the add button.
 * updateStatus sets up the bar from the active profile and connection status. While connected, it
 * re-posts a StatusRefresher one second ahead on the handler, and that refresher posts a
 * ConnectionTimeUpdater to the UI thread if the status is still connected.
 */
package com.dorrelia.gui;

import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.address.CryptoUtil;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.xnmvpntrial.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class VpnListScreen
{

  /**
   * Every view id reads the "vpn" key, so the binder receives the row's ProfileClickListener for
   * each view.
   */
  private static final String labelKeys[] = {"vpn", "vpn", "vpn", "vpn", "vpn"};
  private static final int viewIds[] = {R.id.profile_state, R.id.profile_name, R.id.profile_layout, R.id.profile_edit};
  private ListView vpnList;
  private SimpleAdapter adapter;
  private ProfileViewBinder profileBinder;
  /**
   * Shared with the adapter: loadProfiles creates it once and afterwards only clears and refills
   * it.
   */
  private List vpns;
  private ImageView addButton;
  private TextView connectionButton;
  private TextView connectionName;
  TextView connectionStatus;
  MainActivity activity;
  VpnConfigStore vpnManager;
  FirewallManager firewallManager;
  ConfirmDialog confirmDialog;
  MessageDialog alertDialog;

  public VpnListScreen(MainActivity act)
  {
    activity = act;
    vpnManager = activity.getVpnManager();
    firewallManager = activity.getProfileStore();
  }

  /**
   * Needs loadProfiles to have built the adapter first, and it redraws rows without re-reading
   * profiles from the store.
   */
  public final void refreshAll()
  {
    updateStatus();
    adapter.notifyDataSetChanged();
  }

  /**
   * Opens the named profile in the profile form and turns the top button into a delete control
   * bound to the same name.
   */
  public final void connectProfile(String name)
  {
    VpnProperties prof = activity.getVpnManager().getProfile(name);
    activity.getProfileForm().loadProfile(prof);
    activity.setTopButton(true, activity.getDeleteIcon(), new DeleteProfileClickListener(this, name));
  }

  public final void setupAddButton()
  {
    Point screenSize = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
    addButton = activity.findViewById(R.id.add_btn);
    addButton.setOnClickListener(new AddProfileClickListener(this));
  }

  public final void updateStatus()
  {

    VpnProperties activeProf = vpnManager.getActiveProfile();
    ConnectionStatus status = vpnManager.getConnStatus();

    // With no active profile the whole bar is hidden, whatever the connection state.
    if (activeProf == null)
    {
      connectionName.setVisibility(View.INVISIBLE);
      connectionStatus.setVisibility(View.INVISIBLE);
      connectionStatus.setVisibility(View.INVISIBLE);
      connectionButton.setVisibility(View.INVISIBLE);
    } else
    {
      connectionName.setText(activeProf.profileName);
      connectionName.setVisibility(View.VISIBLE);
      connectionButton.setVisibility(View.VISIBLE);
      if (status.state == ConnectionState.CONNECTED)
      {

        // Elapsed time is the current time minus connectTime, both in milliseconds: a connection
        // made 65,000 ms ago gives an interval of 65000 for formatDuration.
        long inMillis = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();

        // time elapsed since the connection was established
        long interval = inMillis - vpnManager.getConnStatus().connectTime;
        connectionStatus.setText(CryptoUtil.formatDuration(interval));
        connectionStatus.setVisibility(View.VISIBLE);

        connectionButton.setText(activity.getLocalizedString(R.string.connection_disconnect));
        connectionButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.my_btn_connected));
        try
        {
          // Removing before posting keeps at most one tick pending, so repeated updateStatus calls
          // don't stack timers.
          handler.removeCallbacks(statusRunnable);
          handler.postDelayed(statusRunnable, 1000);
        } catch (Exception e)
        {
          e.printStackTrace();
        }

      } else if (status.state == ConnectionState.CONNECTING || status.state == ConnectionState.WAITING_FOR_NET)
      {
        connectionStatus.setText(activity.getLocalizedString(R.string.connection_connecting));
        connectionStatus.setVisibility(View.VISIBLE);
        connectionButton.setText(activity.getLocalizedString(R.string.connection_disconnect));
        connectionButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.my_btn_connected));
      } else if (status.state == ConnectionState.DISCONNECTING)
      {
        connectionStatus.setText(activity.getLocalizedString(R.string.connection_disconnecting));
        connectionStatus.setVisibility(View.VISIBLE);
        connectionButton.setText(activity.getLocalizedString(R.string.connection_disconnect));
        connectionButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.my_btn_connected));
      } else
      {
        connectionStatus.setVisibility(View.INVISIBLE);
        connectionButton.setText(activity.getLocalizedString(R.string.connection_connect));
        connectionButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.my_btn_disconnected));
      }
    }

  }

  public final void refreshList()
  {
    adapter.notifyDataSetChanged();
  }

  public final void loadProfiles()
  {
    List profiles;
    VpnProperties currentProf;
    ProfileClickListener listener;
    if (vpns == null)
    {
      vpns = new ArrayList();
    }

    // The list view is looked up again on every call, and a new adapter and binder replace the old
    // ones.
    vpnList = activity.findViewById(R.id.listVpns);

    vpns.clear();
    Collection en = vpnManager.getProfiles().values();
    profiles = new ArrayList(en);
    // Sorted with ProfileNameComparator, so the row order does not depend on the order of the
    // store's map.
    Collections.sort(profiles, new ProfileNameComparator(this));
    for (Iterator iterator = profiles.iterator(); iterator.hasNext();)
    {
      currentProf = (VpnProperties)iterator.next();
      // Each row map holds one ProfileClickListener carrying the profile key, stored under "vpn".
      listener = new ProfileClickListener(this, activity);
      listener.profileName = currentProf.key;
      HashMap map = new HashMap();
      map.put("vpn", listener);
      vpns.add(map);
    }

    profileBinder = new ProfileViewBinder(this);
    adapter = new SimpleAdapter(activity, vpns, R.layout.my_profile_item, labelKeys, viewIds);
    adapter.setViewBinder(profileBinder);
    vpnList.setAdapter(adapter);
  }
  /**
   * Created along with this object, so its looper belongs to the constructing thread and the
   * delayed ticks run on that thread.
   */
  Handler handler = new Handler();
  Runnable statusRunnable = new StatusRefresher(this);
  long lastUpdate = 0;

  public final void setupViews()
  {
    connectionName = activity.findViewById(R.id.connection_name);
    connectionName.setTypeface(activity.getTypeface());
    connectionStatus = activity.findViewById(R.id.connection_status);
    connectionStatus.setTypeface(activity.getTypeface());

    connectionButton = activity.findViewById(R.id.connection_btn);
    connectionButton.setTypeface(activity.getTypeface());
    connectionButton.setOnClickListener(new ToggleConnectionClickListener(this));

    loadProfiles();
    setupAddButton();
    // Touches on the connection bar go to the activity's shared touch handler.
    activity.findViewById(R.id.layoutConnection).setOnTouchListener(activity.getTouchHandler());
  }
}
