package com.dorrelia.gui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.xnmvpntrial.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Lets the user pick launchable apps. The list loads on a background thread, and
 * getSelectedPackages returns the package names whose switch is on.
 */
public final class SelectAppDialog extends Dialog {
   private static final String[] vpnTags = {"vpn", "vpn", "vpn", "vpn"};
   private static final int[] viewIds;
   MainActivity activity;
   AppListAdapter adapter;
   private View.OnClickListener negativeListener;
   private String negativeText;
   private View.OnClickListener positiveListener;
   private String positiveText;
   ProgressBar progressBar;
   private List apps;
   private ListView listView;
   private VpnConfigStore excludeStore;
   private Typeface typeface;

   static {
      int[] ids = new int[3];
      int iconId = R.id.app_icon;
      ids[0] = iconId;
      int nameId = R.id.app_name;
      ids[1] = nameId;
      int checkedId = R.id.app_checked_btn;
      ids[2] = checkedId;
      viewIds = ids;
   }

   public SelectAppDialog(MainActivity activity, View.OnClickListener positiveListener, View.OnClickListener negativeListener, String positiveText, String negativeText, Typeface typeface) {
      super(activity);
      this.activity = activity;
      this.positiveListener = positiveListener;
      this.negativeListener = negativeListener;
      // Packages already in this store's app firewall list are left out of the picker.
      VpnConfigStore store = VpnConfigStore.getInstance(activity);
      this.excludeStore = store;
      this.positiveText = positiveText;
      this.negativeText = negativeText;
      this.typeface = typeface;
   }

   /**
    * Runs off the UI thread. Entries are made per launcher activity, not per package. They are
    * collected apart and put into the adapter's list on the UI thread, just before it is notified.
    */
   public final void loadApps() {
      PackageManager packageManager = this.activity.getPackageManager();
      ApplicationInfo appInfo;
      final List loaded = new ArrayList();
      try {
         Intent launcherIntent = new Intent("android.intent.action.MAIN", (Uri)null);
         launcherIntent.addCategory("android.intent.category.LAUNCHER");
         List activities = packageManager.queryIntentActivities(launcherIntent, 0);
         ResolveInfo.DisplayNameComparator comparator = new ResolveInfo.DisplayNameComparator(packageManager);
         // Sorting happens before filtering, so the kept entries stay in display-name order.
         Collections.sort(activities, comparator);
         List excluded = this.excludeStore.getAppFirewalls();
         Iterator iterator = activities.iterator();

         while(iterator.hasNext()) {
            // A failing entry is skipped on its own. The outer catch covers failures of the query
            // or the store, which can leave the list partial.
            try {
               appInfo = ((ResolveInfo)iterator.next()).activityInfo.applicationInfo;
               // This app's own package is never offered.
               if(!excluded.contains(appInfo.packageName) && !this.activity.getPackageName().equals(appInfo.packageName)) {
                  AppInfo entry = new AppInfo(this);
                  entry.uid = appInfo.uid;
                  entry.packageName = appInfo.packageName;
                  String label;
                  if(packageManager.getApplicationLabel(appInfo) != null) {
                     label = packageManager.getApplicationLabel(appInfo).toString();
                  } else {
                     label = "<Unkown App>";
                  }

                  entry.label = label;
                  entry.icon = packageManager.getApplicationIcon(appInfo);
                  loaded.add(entry);
               }
            } catch (Exception ignored) {
               ;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      MainActivity currentActivity = this.activity;
      // apps is created in onCreate, so this must not run before it. The clear lets a repeat
      // call rebuild the list in place.
      currentActivity.runOnUiThread(new Runnable() {
         public void run() {
            apps.clear();
            apps.addAll(loaded);
         }
      });
      UpdateAppsRunnable updateRunnable = new UpdateAppsRunnable(this);
      // The UI update runs even after a failure, so the progress bar is hidden either way.
      currentActivity.runOnUiThread(updateRunnable);
   }

   /**
    * Returns a new list of package names for entries whose switch is on. The list is empty if none
    * are.
    */
   public final List getSelectedPackages() {
      ArrayList selected = new ArrayList();
      Iterator iterator = this.apps.iterator();

      while(iterator.hasNext()) {
         AppInfo entry = (AppInfo)iterator.next();
         if(entry.selected) {
            selected.add(entry.packageName);
         }
      }

      return selected;
   }

   protected final void onCreate(Bundle bundle) {
      // Feature 1 is no title, and it must be requested before setContentView.
      this.requestWindowFeature(1);
      // The window background is transparent, so only the inflated layout is drawn.
      ColorDrawable background = new ColorDrawable(0);
      this.getWindow().setBackgroundDrawable(background);
      LayoutInflater inflater = this.getLayoutInflater();
      LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.select_app_dialog, (ViewGroup)null, true);
      ListView list = (ListView)layout.findViewById(R.id.listApps);
      this.listView = list;
      // apps and the adapter share one list. loadApps fills it in place, and the adapter is
      // notified afterwards.
      ArrayList appList = new ArrayList();
      this.apps = appList;
      AppListAdapter appAdapter = new AppListAdapter(this, this.activity, this.apps);
      this.adapter = appAdapter;
      ListView currentList = this.listView;
      AppListAdapter currentAdapter = this.adapter;
      currentList.setAdapter(currentAdapter);
      ProgressBar progress = (ProgressBar)layout.findViewById(R.id.progressBar);
      this.progressBar = progress;
      ProgressBar currentProgress = this.progressBar;
      // 0 is View.VISIBLE. The bar stays visible until UpdateAppsRunnable hides it.
      byte visible = 0;
      currentProgress.setVisibility(visible);
      Button positiveButton = (Button)layout.findViewById(R.id.positive_button);
      String positive = this.positiveText;
      positiveButton.setText(positive);
      View.OnClickListener positiveClick = this.positiveListener;
      positiveButton.setOnClickListener(positiveClick);
      Typeface positiveFace = this.typeface;
      positiveButton.setTypeface(positiveFace);
      Button negativeButton = (Button)layout.findViewById(R.id.negative_button);
      String negative = this.negativeText;
      negativeButton.setText(negative);
      View.OnClickListener negativeClick = this.negativeListener;
      negativeButton.setOnClickListener(negativeClick);
      Typeface negativeFace = this.typeface;
      negativeButton.setTypeface(negativeFace);
      this.setContentView(layout);
      Bundle savedState = null;
      super.onCreate(savedState);
      Window window = this.getWindow();
      // The window size is set after setContentView: full width and wrapped height.
      int width = WindowManager.LayoutParams.MATCH_PARENT;
      int height = WindowManager.LayoutParams.WRAP_CONTENT;
      window.setLayout(width, height);
      WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
      int animationStyle = R.style.DialogAnimation;
      attributes.windowAnimations = animationStyle;
      // Loading starts last, because loadApps and its UI update need the list, the adapter and the
      // progress bar to exist.
      LoadAppsRunnable loadRunnable = new LoadAppsRunnable(this);
      (new Thread(loadRunnable)).start();
   }
}
