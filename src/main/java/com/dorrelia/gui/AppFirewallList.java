/*
 * Shows the apps flagged in the VPN store's app-firewall set as a list with an icon, a name and a
 * delete control for each. setupViews wires the ListView to a SimpleAdapter over the shared apps
 * list and attaches the add button. reloadApps then resolves each flagged package through the
 * PackageManager into an AppFirewallEntry and notifies the adapter. The save and delete listeners
 * reach back through this object's package-visible fields and call reloadApps after they change
 * the set.
 */
package com.dorrelia.gui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.xnmvpntrial.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class AppFirewallList
{
  private static final String mapKeys[] = {"vpn", "vpn", "vpn", "vpn"};
  private static final int viewIds[] = {R.id.appfw_icon, R.id.appfw_name, R.id.appfw_delete};

  private ListView listView;
  private SimpleAdapter adapter;
  private TextView addButton;
  private TextView addTitleView;
  private TextView subTitleView;
  /**
   * Backs the adapter directly: reloadApps clears and refills this same list, so it must never be
   * replaced by a new list object.
   */
  private List apps;
  MainActivity activity;
  VpnConfigStore vpnManager;
  FirewallManager firewallManager;
  SelectAppDialog saveDialog;

  public AppFirewallList(MainActivity act)
  {
    activity = act;
    vpnManager = activity.getVpnManager();
    firewallManager = activity.getProfileStore();
    apps = new ArrayList();
  }
  
  public final void refresh()
  {
    reloadApps();
  }

  /**
   * Needs setupViews to have run first, since it ends by notifying the adapter created there.
   * Packages the PackageManager cannot resolve throw and are skipped, so the list can be shorter
   * than the stored set.
   */
  public final void reloadApps()
  {
    PackageManager pm = activity.getPackageManager();
    ApplicationInfo ai;
    AppFirewallEntry entry;
    List pkgs = (List)vpnManager.getAppFirewalls();
    apps.clear();
    for (Iterator iterator = pkgs.iterator(); iterator.hasNext();)
    {
      String pkgName = (String)iterator.next();
      try
      {
        ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        if (ai != null)
        {
          entry = new AppFirewallEntry(this);
          entry.uid = ai.uid;
          entry.packageName = pkgName;
          entry.label = pm.getApplicationLabel(ai) == null ? "<Unkonwn App>" : pm.getApplicationLabel(ai).toString();
          entry.icon = pm.getApplicationIcon(ai);
          // Every row map stores the entry under the single key "vpn", so the binder receives the
          // whole entry for each view.
          HashMap map = new HashMap();
          map.put("vpn", entry);
          apps.add(map);
        }
      }
      catch (Exception e)
      {
        // packages that cannot be resolved are skipped
      }
    }

    adapter.notifyDataSetChanged();
  }


  public final void refreshLabels()
  {
    addTitleView.setText(activity.getLocalizedString(R.string.add_allow_app));
    subTitleView.setText(activity.getLocalizedString(R.string.allow_apps));
  }

  public final void setupViews()
  {
    listView = activity.findViewById(R.id.listAppFirewalls);
    adapter = new SimpleAdapter(activity, apps, R.layout.my_appfirewall_item, mapKeys, viewIds);
    adapter.setViewBinder(viewBinder);
    listView.setAdapter(adapter);
    addButton = activity.findViewById(R.id.btnAddAllowedApp);
    addButton.setTypeface(activity.getTypeface());
    addButton.setOnClickListener(new AddAllowedAppClickListener(this));
    // This looks up the same id as addButton, so refreshLabels sets its text on the add button
    // itself.
    addTitleView = activity.findViewById(R.id.btnAddAllowedApp);
    subTitleView = activity.findViewById(R.id.sub_title_allow_apps);
  }

  private AppFirewallViewBinder viewBinder = new AppFirewallViewBinder(this);

}
