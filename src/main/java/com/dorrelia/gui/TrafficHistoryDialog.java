/*
 * Shows a full-screen dialog of traffic for the active VPN's connections whose start time falls in
 * the chart's inspected range. The top part shows overall received and sent totals with a pie
 * chart; below it is one list row per UID, sorted by total bytes. onCreate wires the views, gives
 * the chart a 60-day visible range and fills both parts once. The chart listener refills both
 * parts whenever the inspected range changes and then asks the adapter to redraw on the parent
 * activity's UI thread. Rows live in appListViewContent, a list the adapter holds and
 * buildDetailData refills in place.
 */
package com.dorrelia.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorrelia.api.XnVpnActor;
import com.dorrelia.api.models.AppStatEntry;
import com.dorrelia.api.models.ConnectionHistory;
import com.dorrelia.api.models.VpnProp;
import com.dorrelia.gui.widgets.ChartDataUsageView;
import com.dorrelia.gui.widgets.DataUsageUtils;
import com.dorrelia.gui.widgets.PieChartView;
import com.dorrelia.xnmvpntrial.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Needs both a Context and an Activity: the context drives resources, package lookups and chart
 * binding, while the activity is used only to post adapter refreshes to its UI thread.
 */
class TrafficHistoryDialog extends AlertDialog implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	private static final String ROWITEM_KEY = "vpn";
	
	private TextView mUsageSummary;
	private TextView mUsageSummaryRx;
	private TextView mUsageSummaryTx;
	private TextView mTitleDuringRange;
	private PieChartView mAppPieChart;
	
	private View mView;

	private ListView appListView;
	private List<Map<String, AppViewItem>> appListViewContent;
	private SimpleAdapter appListAdapter;
	private AppViewBinder appViewBinder = new AppViewBinder();
	
	private Context mContext;
    private ChartDataUsageView mChart;
    private XnVpnActor actor;
    private Activity parentActivity;
    private static final String TAG = "xnvpn";
	HashMap<String, int[]> historiesByKey;
	HashMap<Integer, int[]> historiesByUid;
	HashMap<Integer, HashMap<String, int[]>> historiesByUidAndKey;

	/**
	 * Seven copies of one key line up with the seven view IDs below, so SimpleAdapter hands the
	 * same AppViewItem to each view and AppViewBinder decides what each one shows.
	 */
	private static final String[] APP_VIEW_KEYS = new String[] { ROWITEM_KEY, ROWITEM_KEY, ROWITEM_KEY, ROWITEM_KEY, ROWITEM_KEY, ROWITEM_KEY, ROWITEM_KEY, };
	private static final int[] APP_VIEWS = new int[] { R.id.iv_icon, R.id.iv_name, R.id.progress, R.id.app_pie_chart, R.id.summary , R.id.summary_rx, R.id.summary_tx};
	/**
	 * Fallback labels, read only when getNameForUid returns null for a non-zero UID.
	 */
	private static final SparseArray<String> sSystemUids;
	
    protected void onCreate(Bundle savedInstanceState) 
    {    
		// Must come before content is added to the window, which happens in super.onCreate below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        mView = getLayoutInflater().inflate(R.layout.traffichistory_dialog, null);
        setView(mView);
		TextView topBanner = mView.findViewById(R.id.topbanner);
		topBanner.setText("Traffic History");
		setInverseBackgroundForced(true);
	    
		appListViewContent = new ArrayList<Map<String, AppViewItem>>();
		appListView = mView.findViewById(R.id.listApps);
		mChart = mView.findViewById( R.id.chart);
		
	    mUsageSummary = mView.findViewById(R.id.usage_summary);
	    mUsageSummaryRx = mView.findViewById(R.id.usage_summary_rx);
	    mUsageSummaryTx = mView.findViewById(R.id.usage_summary_tx);
	    mTitleDuringRange = mView.findViewById(R.id.title_during_range);
	    mAppPieChart = mView.findViewById(R.id.all_pie_chart);
	    
	    mChart.setListener(mChartListener);
	    mChart.bindNetworkStats(mContext);

	    // Show the last 60 days
	    long currentTimeMillis = System.currentTimeMillis();
	    // 60 * 24 * 60 * 60 is 5,184,000 in int arithmetic; the final 1000L widens it to
	    // 5,184,000,000 ms, a value an int could not hold.
	    mChart.setVisibleRange( currentTimeMillis - 60 * 24 * 60 * 60 * 1000L, currentTimeMillis );
	    
        actor = XnVpnActor.getInstance(mContext);
        
	    // Both builders read the chart's inspect range and the actor, so they run after those are
	    // set; appListViewContent must already exist because buildDetailData fills it.
	    buildSummaryData();
		buildDetailData();

		// The adapter keeps this same list object, which is why later rebuilds refill it rather
		// than replace it.
		appListAdapter = new SimpleAdapter(mContext, appListViewContent, R.layout.traffichistory_item, APP_VIEW_KEYS, APP_VIEWS);
		appListAdapter.setViewBinder(appViewBinder);
		appListView.setAdapter(appListAdapter);
		
        // AlertDialog builds its content from the view passed to setView here, so all view setup
        // comes first.
        super.onCreate(null);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog fills the screen. It is applied after super.onCreate
        // has set up the window.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
    
    /**
     * Sums received and sent bytes over the active VPN's connections that started inside the
     * inspected range, and shows them as text and as a two-slice pie.
     */
    private void buildSummaryData() {
    	
    	long mStart = mChart.getInspectStart();
    	long mEnd = mChart.getInspectEnd();
    	
    	long total = 0;
    	long rx = 0;
    	long tx = 0;
		List<ConnectionHistory> tmpList = new ArrayList<ConnectionHistory>();

		// Stays null when no VPN is active, and that null is passed on as the key.
		String vpnKey = null;
		VpnProp activeVpn = actor.getActiveVpnProp();
		if (activeVpn != null) {
			vpnKey = activeVpn.getKey();
		}
    	List<ConnectionHistory> mConnectionHistories = actor.getConnectionHistories(vpnKey);

		if (mConnectionHistories .size() > 0){
			for (ConnectionHistory ch: mConnectionHistories){
				// connectTime is compared in milliseconds after multiplying by 1000, so 90 becomes
				// 90000; both ends of the range are inclusive.
				long tmpLong = ch.connectTime * 1000L;
				if ((tmpLong >= mStart) && (tmpLong <= mEnd) ){
					tmpList.add(ch);
				}
			}
		} 
		
		if (tmpList.size() > 0){
			for (ConnectionHistory ch: tmpList){
				// E.g. two kept connections with rx/tx of 300/100 and 200/50 give rx 500, tx 150
				// and total 650.
				total = total + ch.rxBytes + ch.txBytes;
				rx = rx + ch.rxBytes;
				tx = tx + ch.txBytes;
			}
		} 		
		
    	mUsageSummary.setText(mContext.getString(R.string.data_usage_total_during_range, Formatter.formatFileSize(mContext, total) ) );
    	mUsageSummaryRx.setText(mContext.getString(R.string.data_usage_total_rx, Formatter.formatFileSize(mContext, rx) ) );
    	mUsageSummaryTx.setText(mContext.getString(R.string.data_usage_total_tx, Formatter.formatFileSize(mContext, tx) ) );
    	
    	mTitleDuringRange.setText(mContext.getString( R.string.title_during_range, DataUsageUtils.formatDateRange(mContext, mStart, mEnd) ) );
    	
    	mAppPieChart.setOriginAngle( 175 );
		// Cleared first because this method runs again on every range change.
		mAppPieChart.removeAllSlices();

		mAppPieChart.addSlice( rx, Color.parseColor("#d88d3a") );
		mAppPieChart.addSlice( tx, Color.parseColor("#666666") );

		mAppPieChart.generatePath();
    }
    
    /**
     * Builds one row per UID found in the app statistics of in-range connections, holding that
     * UID's summed bytes, a label, an icon and a bar length relative to the busiest UID.
     */
    private void buildDetailData() {
    	
    	long mStart = mChart.getInspectStart();
    	long mEnd = mChart.getInspectEnd();
    	
    	PackageManager pm = mContext.getPackageManager();
    	
    	long maxTotal = 0; 
		List<AppViewItem> itemList = new ArrayList<AppViewItem>();
		
		String vpnKey = null;
		VpnProp activeVpn = actor.getActiveVpnProp();
		if (activeVpn != null) {
			vpnKey = activeVpn.getKey();
		}
		List<ConnectionHistory> mConnectionHistories = actor.getConnectionHistories(vpnKey);

		List<AppStatEntry> tmpList = new ArrayList<AppStatEntry>();
		for (ConnectionHistory ch: mConnectionHistories){
			long tmpLong = ch.connectTime * 1000L;
			if ((tmpLong >= mStart) && (tmpLong <= mEnd) ){
				// Connections without app statistics add no rows here, though their bytes still
				// count in the summary totals.
				if ((ch.appStatEntries != null) && (!ch.appStatEntries.isEmpty())){
					tmpList.addAll(ch.appStatEntries);
				}
			}
		} 

		HashMap<Integer, AppStatEntry> appStatHash = new HashMap<Integer, AppStatEntry> ();

		// --- Convert List to HashMap
		appStatHash.clear();
		for (AppStatEntry ase : tmpList){
			if (!appStatHash.containsKey(ase.mUid)){
				// new one.
				AppStatEntry tmpAppStatEntry = new AppStatEntry();
				tmpAppStatEntry.mUid = ase.mUid;
				tmpAppStatEntry.txBytes = ase.txBytes;
				tmpAppStatEntry.rxBytes = ase.rxBytes;

				appStatHash.put(ase.mUid, tmpAppStatEntry);
			}else{
				AppStatEntry tmpAppStatEntry = appStatHash.get(ase.mUid); // Figured out UID already exists; get the data and sum it up.

				// E.g. entries for one UID of rx 100/tx 20 and rx 50/tx 5 end as rx 150, tx 25.
				tmpAppStatEntry.txBytes += ase.txBytes;
				tmpAppStatEntry.rxBytes += ase.rxBytes;
			}
		}
		
		// ---- Convert Hash back to List  to ViewItem List
		if (!appStatHash.isEmpty()){
			for (Integer uid : appStatHash.keySet()){
				// Negative UIDs get no row and do not affect maxTotal.
				if (uid >= 0) {
					AppViewItem item = new AppViewItem();
					item.uid = uid;
					// UID 0 is labelled here and so never reaches the sSystemUids lookup.
					if (uid == 0){
						item.iv_uid = "System";
						item.iv_name = "Unknown App";
					}else{
						item.iv_uid = pm.getNameForUid(uid);
						if (item.iv_uid == null){
							if (sSystemUids.get(uid) != null){
								item.iv_name = sSystemUids.get(uid) ;
							}else{
								item.iv_name = "-- (UID=" + uid + ")";
							}
						}else{
							// Several packages can share a UID; each successful lookup overwrites
							// the name and icon, so the last package that resolves decides what is
							// shown.
							String appPackage[] = pm.getPackagesForUid(uid);
							if ((appPackage != null) && (appPackage.length > 0)){
								for (String ap : appPackage){
									try {
										PackageInfo pkgInfo = pm.getPackageInfo(ap,PackageManager.GET_ACTIVITIES);
										item.iv_name = pkgInfo.applicationInfo.loadLabel(pm).toString();
										item.iv_icon = pkgInfo.applicationInfo.loadIcon(pm);
									} catch (PackageManager.NameNotFoundException e) {
										// An unresolved package falls back to the UID's name and
										// keeps any icon set by an earlier package.
										item.iv_name = item.iv_uid;													
									} 
								}
							}else{
								item.iv_name = item.iv_uid;
							}
						}
					}
					// Covers rows left without an icon: UID 0, unnamed UIDs and UIDs whose
					// packages did not resolve.
					if (item.iv_icon == null){															
						item.iv_icon = pm.getDefaultActivityIcon();
					}
					
					// Set Data
					AppStatEntry tmpAppStatEntry = appStatHash.get(uid);
					item.iv_total =  tmpAppStatEntry.rxBytes + tmpAppStatEntry.txBytes;
					item.iv_rxBytes = tmpAppStatEntry.rxBytes ;
					item.iv_txBytes = tmpAppStatEntry.txBytes ;
					if (item.iv_total > maxTotal) maxTotal = item.iv_total;
					itemList.add(item);
		        }
		      }
			}

    	// Uses AppViewItem.compareTo; Collections.sort is stable, so UIDs with equal totals keep
    	// the HashMap's iteration order.
    	Collections.sort(itemList);		
    	// Cleared and refilled in place because the adapter holds this list; the adapter must be
    	// notified afterwards to redraw.
    	appListViewContent.clear();
    	
		for (AppViewItem item : itemList) {
			// The busiest UID gets 100 and others scale to it, e.g. 500 of a 2000-byte maximum
			// gives 25; the long multiply keeps large byte counts from overflowing, and a zero
			// maximum gives 0.
			item.iv_percent = maxTotal > 0 ? (int)( item.iv_total * 100L / maxTotal ) : 0;

			// Creating HashMap
			Map<String, AppViewItem> rowItem = new HashMap<String, AppViewItem>();
			rowItem.put(ROWITEM_KEY, item);
			appListViewContent.add(rowItem); 
		}    	
    }
    
	final class AppViewItem implements Comparable<AppViewItem> {
		public String iv_uid;
		public String iv_name;
		public Drawable iv_icon;
		public int		iv_percent;
		public long		iv_total;
		public long		iv_rxBytes;
		public long		iv_txBytes;
		public int		uid;

		public String toString() {
			// Returns the name from getNameForUid, which is "System" for UID 0 and may be null for
			// others.
			return iv_uid;
		}
		// Sorts by total traffic, largest first
		public int compareTo(AppViewItem appViewItem) {
			return iv_total > appViewItem.iv_total ? -1 : iv_total == appViewItem.iv_total ? 0 : 1;
		}
	}    
	
	/**
	 * Returning true tells SimpleAdapter a view is handled; returning false leaves the default
	 * binding to it.
	 */
	final class AppViewBinder implements SimpleAdapter.ViewBinder {
		public boolean setViewValue(View view, Object data, String textRepresentation) 
		{
			boolean ret = false;
			// Data other than an AppViewItem is left to SimpleAdapter.
			if (data instanceof AppViewItem) {
				AppViewItem item = (AppViewItem) data;
				ret = true;

				// Types are tested in this order, so a view matching an earlier branch is never
				// checked against a later one.
				if (view instanceof ImageView) {
					((ImageView) view).setImageDrawable(item.iv_icon);
				}else if (view instanceof TextView) {
					TextView tv = (TextView) view;
					// A TextView whose ID matches none of these cases is still reported as handled
					// and is left unchanged.
					if (tv.getId() == R.id.iv_name){
						tv.setText(item.iv_name);
						tv.setTextSize(13);
					}else if (tv.getId() == R.id.summary_rx){
						tv.setText(mContext.getString(R.string.data_usage_total_rx, Formatter.formatFileSize(mContext, item.iv_rxBytes) ));
					}else if (tv.getId() == R.id.summary_tx){
						tv.setText(mContext.getString(R.string.data_usage_total_tx, Formatter.formatFileSize(mContext, item.iv_txBytes) ));
					}else if (tv.getId() == R.id.summary){
						tv.setText(Formatter.formatFileSize(mContext, item.iv_total));
					}

				}else if (view instanceof PieChartView) {
					PieChartView mAppPieChart = (PieChartView) view;
					mAppPieChart.setOriginAngle( 175 );
					// List rows are recycled, so slices from a previously bound item are cleared
					// before this item's received and sent slices are added.
					mAppPieChart.removeAllSlices();

					mAppPieChart.addSlice( item.iv_rxBytes, Color.parseColor("#d88d3a") );
					mAppPieChart.addSlice( item.iv_txBytes, Color.parseColor("#666666") );
					mAppPieChart.generatePath();
				}else if (view instanceof ProgressBar) {
					ProgressBar progress = (ProgressBar) view;
					progress.setVisibility(View.VISIBLE);
					progress.setProgress( item.iv_percent );
				} else {
					ret = false;
				}
			}
			return ret;
		}
	}
	
    static 
    {
            sSystemUids = new SparseArray<String>(32);

            sSystemUids.put(0, "Android Root Process");
            sSystemUids.put(1000, "Android System Process");
            sSystemUids.put(1001, "Android Telephony Subsystem");
            sSystemUids.put(1002, "Android Bluetooth Subsystem");
            sSystemUids.put(1003, "Android Graphics Devices");
            sSystemUids.put(1004, "Android Input Devices");
            sSystemUids.put(1005, "Android Audio Devices");
            sSystemUids.put(1006, "Android Camera Devices");
            sSystemUids.put(1007, "Android Log Devices");
            sSystemUids.put(1008, "Android Compass Device");			
            sSystemUids.put(1009, "Android Mountd Socket");
            sSystemUids.put(1010, "Android Wifi Subsystem");
            sSystemUids.put(1011, "Android Debug Bridge");
            sSystemUids.put(1012, "Android Install Process");
            sSystemUids.put(1013, "Android Mediaserver Process");
            sSystemUids.put(1014, "Android Dhcp Client");
            sSystemUids.put(1015, "External Storage W.Access");
            sSystemUids.put(1016, "Android Vpn System");
            sSystemUids.put(1017, "Android Keystore Subsystem");
            sSystemUids.put(1018, "Android Usb Device");
            sSystemUids.put(1019, "Android DRM Server");
            sSystemUids.put(1020, "Android MulticastDNSResponder");
            sSystemUids.put(1021, "Android GPS Daemon");
            sSystemUids.put(1023, "Internal Storage W.Access");
            sSystemUids.put(1024, "MTP USB Driver Access");            
            sSystemUids.put(1026, "Group For DRM RPC");
            sSystemUids.put(1027, "Android NFC Subsystem");
            sSystemUids.put(1028, "External Storage R.Access");
            sSystemUids.put(1029, "Clat Part Of nat464");
            sSystemUids.put(1030, "Loop Radio Devices");
			
            sSystemUids.put(2000, "Android Shell System");
            sSystemUids.put(2001, "Android Cache");
            sSystemUids.put(2002, "Android Diag");			
            sSystemUids.put(3001, "Android Bluetooth System");			
            sSystemUids.put(3002, "Android Bluetooth System");
            sSystemUids.put(3003, "Android Inet");
            sSystemUids.put(3004, "Android Net Raw");
            sSystemUids.put(3005, "Android Net Admin");
            sSystemUids.put(3006, "Android Bandwidth Stats");
            sSystemUids.put(3007, "Android Bandwidth Stats");
            sSystemUids.put(3008, "Android Bluetooth System");
            sSystemUids.put(9998, "Android Misc");
            sSystemUids.put(9999, "Android Nobody");			
    }

		/**
		 * Runs both builders again for the new range, then posts the adapter refresh through
		 * parentActivity, so the list redraws only when that runnable runs on the UI thread.
		 */
		private ChartDataUsageView.DataUsageChartListener mChartListener = new ChartDataUsageView.DataUsageChartListener() {

			@Override
			public void onInspectRangeChanged() {
					
				buildSummaryData();
				buildDetailData();

				parentActivity.runOnUiThread(new Runnable(){
		          	public void run(){
			            appListAdapter.notifyDataSetChanged();
			        }});				
			}
		};		
	  
	public void onItemSelected(AdapterView<?> adapterview, View view, int position, long id) {
	}

	public void onNothingSelected(AdapterView<?> adapterview) {
	}

	public void onClick(View view) {
	}
	
	/**
	 * mContext must be set here, since onCreate uses it for the chart, resources and package
	 * lookups.
	 */
	TrafficHistoryDialog(Context context, Activity act ) {
        super(context);            
        
        mContext = context;
        parentActivity = act;
    }
}
