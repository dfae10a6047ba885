/*
 * Dialog that lets the user pick apps from those with a launcher entry. onCreate builds the list
 * view over an empty list and adapter, shows a progress bar and starts loadApps on a new thread.
 * loadApps gathers entries off the UI thread and posts them back, after which UpdateAppsRunnable
 * hides the bar and refreshes the list. Row switches set AppInfo.selected in that same list, which
 * getSelectedPackages reads, and the two buttons run the listeners given to the constructor.
 */
package com.dorrelia.gui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
   /**
    * Stays null until onCreate, so call getSelectedPackages only after it. It is created once and
    * shared with the adapter, so later loads change its contents and never the reference.
    */
   private List apps;
   private ListView listView;
   /**
    * Its getAppFirewalls list names packages that loadApps leaves out of the picker.
    */
   private VpnConfigStore excludeStore;
   private Typeface typeface;

   static {
      int[] ids = new int[3];
      ids[0] = R.id.app_icon;
      ids[1] = R.id.app_name;
      ids[2] = R.id.app_checked_btn;
      viewIds = ids;
   }

   public SelectAppDialog(MainActivity activity, View.OnClickListener positiveListener, View.OnClickListener negativeListener, String positiveText, String negativeText, Typeface typeface) {
      super(activity);
      this.activity = activity;
      this.positiveListener = positiveListener;
      this.negativeListener = negativeListener;
      this.excludeStore = VpnConfigStore.getInstance(activity);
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
         Intent launcherIntent = new Intent("android.intent.action.MAIN", null);
         launcherIntent.addCategory("android.intent.category.LAUNCHER");
         List activities = packageManager.queryIntentActivities(launcherIntent, 0);
         ResolveInfo.DisplayNameComparator comparator = new ResolveInfo.DisplayNameComparator(packageManager);
         // Sorting by display name here fixes the order in which the rows appear.
         Collections.sort(activities, comparator);
         List excluded = this.excludeStore.getAppFirewalls();
         Iterator iterator = activities.iterator();

         while(iterator.hasNext()) {
            try {
               // An entry that throws while being read is skipped and the loop goes on. A failure
               // outside the loop, such as in the query, still posts both runnables, so the list
               // ends up empty with the bar hidden.
               appInfo = ((ResolveInfo)iterator.next()).activityInfo.applicationInfo;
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

      this.activity.runOnUiThread(new Runnable() {
         public void run() {
            // Clearing before addAll replaces the rows rather than appending, so a second run of
            // loadApps would not double them.
            apps.clear();
            apps.addAll(loaded);
         }
      });
      this.activity.runOnUiThread(new UpdateAppsRunnable(this));
   }

   /**
    * Walks the shared list in display order and returns the package names of rows whose switch is
    * on. A package shown on two rows and selected on both comes out twice. The result is empty
    * when nothing is selected or loading has not finished.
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
      // This has to come before setContentView; Android throws if a window feature is requested
      // after content is added.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // The transparent window background leaves only the inflated layout's own background
      // visible.
      this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      LayoutInflater inflater = this.getLayoutInflater();
      LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.select_app_dialog, null, true);
      this.listView = layout.findViewById(R.id.listApps);
      this.apps = new ArrayList();
      this.adapter = new AppListAdapter(this, this.activity, this.apps);
      this.listView.setAdapter(this.adapter);
      this.progressBar = layout.findViewById(R.id.progressBar);
      this.progressBar.setVisibility(View.VISIBLE);
      Button positiveButton = layout.findViewById(R.id.positive_button);
      positiveButton.setText(this.positiveText);
      positiveButton.setOnClickListener(this.positiveListener);
      positiveButton.setTypeface(this.typeface);
      Button negativeButton = layout.findViewById(R.id.negative_button);
      negativeButton.setText(this.negativeText);
      negativeButton.setOnClickListener(this.negativeListener);
      negativeButton.setTypeface(this.typeface);
      this.setContentView(layout);
      super.onCreate(null);
      // The window size is set after setContentView: MATCH_PARENT width spans the screen, and
      // WRAP_CONTENT height grows with the content.
      this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
      this.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
      (new Thread(new LoadAppsRunnable(this))).start();
   }
}
