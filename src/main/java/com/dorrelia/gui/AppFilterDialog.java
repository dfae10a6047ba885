/*
 * Shows a full-screen dialog that lists the device's launcher apps a page at a time and lets the
 * user set each app's firewall rule to ask, allowed or denied. AppDatasource queries and sorts the
 * launcher activities once, then holds a filtered list that the search box rebuilds. LoadNextPage
 * and LoadSearchData copy pages of that list into wappListViewContent, which the SimpleAdapter
 * renders through AppViewBinder. Tapping any part of a row makes its AppViewItem the active one
 * and opens the QuickAction popup, whose handler stores the chosen rule through XnVpnActor. The
 * loading flag keeps at most one of the two tasks running at a time.
 */
package com.dorrelia.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorrelia.api.XnVpnActor;
import com.dorrelia.api.models.AppFirewallRule;
import com.dorrelia.gui.widgets.quickaction.ActionItem;
import com.dorrelia.gui.widgets.quickaction.QuickAction;
import com.dorrelia.xnmvpntrial.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AppFilterDialog extends AlertDialog implements View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener {
	/**
	 * Action ids given to each ActionItem and matched in the QuickAction handler; any other id
	 * falls to the default branch, which clears every row's active mark.
	 */
	private static final int ID_ASK = 1;
	private static final int ID_ALLOW = 2;
	private static final int ID_DENIED = 3;
	
	/**
	 * Rows fetched per load, both for the first page after a search and for each page added on
	 * scroll.
	 */
	protected static final int PAGESIZE = 10;

	private static final String TAG = "xnvpn";
	private static final String ROWITEM_KEY = "vpn";
	/**
	 * Every bound view reads the same map key, so AppViewBinder receives the whole AppViewItem for
	 * each view and decides what to show by the view's type and id.
	 */
	private static final String[] APP_VIEW_KEYS = {ROWITEM_KEY, ROWITEM_KEY, ROWITEM_KEY, ROWITEM_KEY};
	private static final int[] APP_VIEWS = {
			R.id.iv_icon, 
            R.id.iv_name,
            R.id.iv_icon_rule 
        };

	private LinearLayout whiteLayout;
	
	private String searchKey;
	/**
	 * True while a LoadNextPage or LoadSearchData task runs; it is set and cleared on the UI
	 * thread and keeps a second task from starting.
	 */
	private boolean loading;
	/**
	 * Set when the search text changes during a load, so the finishing task reruns the search with
	 * the box's latest text.
	 */
	private boolean searchPending;

	private ListView wappListView;
	/**
	 * Backing list of the adapter, holding one single-entry map per row under ROWITEM_KEY; tasks
	 * append to it or replace it on the UI thread, then notify the adapter.
	 */
	private List<Map<String, AppViewItem>> wappListViewContent;
	private SimpleAdapter wappListAdapter;
	private Context mContext;

	private XnVpnActor actor;
	private AppViewBinder appViewBinder = new AppViewBinder();
	private QuickAction mQuickAction;
	/**
	 * Row last tapped, which the QuickAction handler changes; null until a row is tapped.
	 */
	private AppViewItem mActiveAppViewItem;
	private View mView;
	TextView searchBox;
	TextView loadingbox;
	
	AppFilterDialog(Context context) {
		super(context);
		mContext = context;
		wappListViewContent = new ArrayList<Map<String, AppViewItem>>();
		actor = XnVpnActor.getInstance(mContext);

	}

	/**
	 * Scans the actor's rules in order and returns the rule of the first entry with this uid; an
	 * app with no entry shows as Ask.
	 */
	private AppFirewallRule.FwRule getAppRule(int appuid) {
		List<AppFirewallRule> firewallRules = actor.getAppFirewallRules();
		for (AppFirewallRule appFirewallRule : firewallRules) {
			if (appFirewallRule.mUid == appuid)
				return appFirewallRule.rule;
		}
		return AppFirewallRule.FwRule.Ask;

	}

	/**
	 * Appends the first page of the unfiltered app list to whatever rows the list already holds,
	 * resolving each app's rule, package name for its uid, label and icon.
	 */
	public void buildAppListView() {
		final PackageManager pm = mContext.getPackageManager();

		AppDatasource.getInstance(mContext).reloaddata("");
		List<AppInfoData> data = AppDatasource.getInstance(mContext).getData(0, PAGESIZE);
		for (AppInfoData packageInfo : data) {
			AppViewItem witem = new AppViewItem();
			witem.uid = packageInfo.getApplicationInfo().uid;
			witem.iv_uid = pm.getNameForUid(packageInfo.getApplicationInfo().uid);
			witem.rule = getAppRule(witem.uid);
			witem.iv_name = packageInfo.getTruncname();
			witem.iv_icon = packageInfo.getApplicationInfo().loadIcon(pm);
			Map<String, AppViewItem> wrow = new HashMap<String, AppViewItem>();
			wrow.put(ROWITEM_KEY, witem);
			wappListViewContent.add(wrow);
		}
	}
    
	
    /**
     * The title feature must be requested before the content is installed, and setView must come
     * before super.onCreate, because AlertDialog installs the view it was given during onCreate.
     */
    @Override
	protected void onCreate(Bundle savedState) {
		//set no title bar .... more space
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		 LayoutInflater inflater = this.getLayoutInflater();
		 mView = inflater.inflate(R.layout.appfilter_dialog, null);
		 setView(mView);

		((TextView)mView.findViewById(R.id.topbanner)).setText(mContext.getString(R.string.whitelist_add_desc));

		setInverseBackgroundForced(true);
		
		whiteLayout = mView.findViewById(R.id.listWhite);
		wappListView = mView.findViewById(R.id.listApps);
		
		// The adapter wraps the shared row list itself, so changes to wappListViewContent show
		// after notifyDataSetChanged.
		wappListAdapter = new SimpleAdapter(mContext, wappListViewContent,
				R.layout.appfilter_item, APP_VIEW_KEYS, APP_VIEWS);
		wappListAdapter.setViewBinder(appViewBinder);
		wappListView.setAdapter(wappListAdapter);
		
		searchBox = mView.findViewById(R.id.search_key);
		loadingbox = mView.findViewById(R.id.loadingbox);
		searchBox.addTextChangedListener(this);
		wappListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page once the end of the list is reached
				boolean lastItem = (firstVisibleItem + visibleItemCount == totalItemCount);
				// More rows remain while the adapter shows fewer than the filtered list holds;
				// with 23 matches and 20 shown, one more load adds the last 3.
				boolean hasMore = (getListAdapter().getCount() < AppDatasource.getInstance(mContext).getSize());
				// The loading check keeps repeated scroll callbacks at the end of the list from
				// starting overlapping page loads.
				if(!loading&&lastItem&&hasMore){
					loading=true;
					loadingbox.setVisibility(View.VISIBLE);
					new LoadNextPage().execute("");
				}
			}
			
		});

		
		
		buildQuickActionMenu();
		
		// Passes null instead of savedState, so no saved dialog state is restored.
		super.onCreate(null);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}
	
	private void buildQuickActionMenu(){
        mQuickAction 	= new QuickAction(mContext);
        
		
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// here we can filter which action item was clicked with pos or actionId parameter
				source.getActionItem(pos);
				
				// Each rule branch updates the row object, persists the rule through the actor,
				// then redraws; with no tapped row nothing changes.
				switch (actionId) {
					case ID_ASK :
						if (mActiveAppViewItem != null) {
							mActiveAppViewItem.rule = AppFirewallRule.FwRule.Ask;
							actor.setAppFirewallRule(mActiveAppViewItem.uid, AppFirewallRule.FwRule.Ask,true);
							wappListAdapter.notifyDataSetChanged();
						}
						break;
					case ID_ALLOW :
						if (mActiveAppViewItem != null) {
							mActiveAppViewItem.rule = AppFirewallRule.FwRule.Allowed;
							actor.setAppFirewallRule(mActiveAppViewItem.uid, AppFirewallRule.FwRule.Allowed, true);
							wappListAdapter.notifyDataSetChanged();
						}
						break;
					case ID_DENIED :
						if (mActiveAppViewItem != null) {
							mActiveAppViewItem.rule = AppFirewallRule.FwRule.Denied;
							actor.setAppFirewallRule(mActiveAppViewItem.uid, AppFirewallRule.FwRule.Denied, true);
							wappListAdapter.notifyDataSetChanged();
						}
						break;					
					default :
						for (Map<String, AppViewItem> mapItem : wappListViewContent) {
							for (AppViewItem viewItem : mapItem.values()) {
								viewItem.isActive = false;
							}
						}
						wappListAdapter.notifyDataSetChanged();
						
						break;
				}

				// Rows of the same uid (an app with several launcher activities) show the same rule.
				// The redraw that notifyDataSetChanged asks for comes after this.
				for (Map<String, AppViewItem> mapItem : wappListViewContent)
					for (AppViewItem viewItem : mapItem.values())
						if (mActiveAppViewItem != null && viewItem.uid == mActiveAppViewItem.uid)
							viewItem.rule = mActiveAppViewItem.rule;
			}
		});

		// The action ids match the switch cases above, and the same drawables mark the rule in
		// each row.
		mQuickAction.addActionItem(new ActionItem(ID_ASK,"",mContext.getResources().getDrawable(R.drawable.ic_ask),R.layout.appfilter_action_item));	
		mQuickAction.addActionItem(new ActionItem(ID_ALLOW,"",mContext.getResources().getDrawable(R.drawable.ic_allowed),R.layout.appfilter_action_item));	
		mQuickAction.addActionItem(new ActionItem(ID_DENIED,"",mContext.getResources().getDrawable(R.drawable.ic_denied_red),R.layout.appfilter_action_item));			

		
	}
	
	
	public void onClick(View showOptions) {
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Holds an application's info and its display name.
	 */
	private static class AppInfoData {
		private ApplicationInfo applicationInfo;
		private String truncname;

		/**
		 * @return the applicationInfo
		 */
		public ApplicationInfo getApplicationInfo() {
			return applicationInfo;
		}

		/**
		 * @param applicationInfo
		 *            the applicationInfo to set
		 */
		public void setApplicationInfo(ApplicationInfo applicationInfo) {
			this.applicationInfo = applicationInfo;
		}

		/**
		 * @return the truncname
		 */
		public String getTruncname() {
			return truncname;
		}

		/**
		 * @param truncname
		 *            the truncname to set
		 */
		public void setTruncname(String truncname) {
			this.truncname = truncname;
		}
	}


	/**
	 * Returns true once it has filled a view, so SimpleAdapter skips its own binding;
	 * non-AppViewItem data returns false and keeps the default. Each view gets the item as its
	 * click listener, so a tap on the icon, name or rule icon opens the popup.
	 */
	final class AppViewBinder implements SimpleAdapter.ViewBinder {
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			if (!(data instanceof AppViewItem)) {
				return false;
			}

			AppViewItem item = (AppViewItem) data;

			if (view instanceof ImageView) {
				if (view.getId() == R.id.iv_icon) {
					ImageView app_icon = (ImageView) view;
					app_icon.setImageDrawable(item.iv_icon);
					app_icon.setOnClickListener(item);
				} else if (view.getId() == R.id.iv_icon_rule) {
					ImageView rule_icon = (ImageView) view;
					switch (item.rule) {
					case Ask:
						rule_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_ask));
						break;
					case Allowed:
						rule_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_allowed));
						break;
					case Denied:
						rule_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_denied_red));
						break;
					default:
						break;
					}
					
					rule_icon.setOnClickListener(item);
				}

				return true;
			}
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setText(item.iv_name);
				textView.setOnClickListener(item);
				// The typeface is set in both cases because a recycled view would otherwise keep
				// the previous row's bold style.
				if (item.isActive) {
					textView.setTypeface(null, Typeface.BOLD);
				}
				else {
					textView.setTypeface(null, Typeface.NORMAL);
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * One row's data and also the click listener of that row's views, so a tap knows its row
	 * without a position lookup.
	 */
	final class AppViewItem implements View.OnClickListener {
		public boolean isActive;

		public int uid;
		
		public Drawable iv_icon;

		public String iv_name;

		public String iv_uid;

		public AppFirewallRule.FwRule rule;
		
        /**
         * SimpleAdapter builds the textRepresentation it passes to the binder from this value.
         */
        public String toString(){
        	return iv_uid;
        }

		public void onClick(View v) {
			mActiveAppViewItem = this;
			//mark only the clicked item as active
			for (Map<String, AppViewItem> mapItem : wappListViewContent) {
				for (AppViewItem viewItem : mapItem.values()) {
					// Matching by the package name for the uid marks every row that shares the
					// tapped app's uid as active, not just the tapped row.
					if(viewItem.iv_uid.equals(mActiveAppViewItem.iv_uid))
						viewItem.isActive = true;
					else
						viewItem.isActive = false;
				}
			}
			wappListAdapter.notifyDataSetChanged();
			
			if (mQuickAction != null) {
				// Dismissing first closes a popup that is already open before it reappears
				// anchored to the tapped view.
				mQuickAction.dismiss();
				mQuickAction.show(v,-60);
			}

		}
	}



	/**
	 * @return the listAdapter
	 */
	private SimpleAdapter getListAdapter() {
		return wappListAdapter;
	}




	/**
	 * Process-wide singleton built from the first context passed in; launcher activities are
	 * queried and sorted by display name only once, so apps installed later are not picked up
	 * while this instance lives.
	 */
	private static class AppDatasource {
		
		private static final int APP_NAME_MAX_LENGTH = 200;
		private Context mContext;
		private static AppDatasource datasource = null;
		private List<ResolveInfo> resolveInfos;

		private ArrayList<AppInfoData> data = null;

		private AppDatasource(Context context) {
			mContext = context;
			PackageManager pm = mContext.getPackageManager();
			data = new ArrayList<AppInfoData>();
			// MAIN plus LAUNCHER selects the activities a home screen shows; an app with several
			// such activities gives several entries.
			Intent localIntent = new Intent("android.intent.action.MAIN",
					null);
			localIntent.addCategory("android.intent.category.LAUNCHER");

			resolveInfos = pm
					.queryIntentActivities(localIntent, 0);
			Collections.sort(resolveInfos,
					new ResolveInfo.DisplayNameComparator(pm));
		}

		public static AppDatasource getInstance(Context context) {
			if(datasource == null)
				datasource = new AppDatasource(context);
			return datasource;
		}
		

		/**
		 * Cuts names longer than 200 characters; a 250-character name becomes its first 200
		 * characters plus "...", 203 in all.
		 */
		String truncLongName(String org_name){
			if(org_name.length() > APP_NAME_MAX_LENGTH)
				return org_name.substring(0, APP_NAME_MAX_LENGTH) + "...";
			else
				return org_name;
		}
		
		
		/**
		 * Rebuilds the list from the cached activities in their sorted order. A null or empty key
		 * keeps every entry; any other key keeps labels that contain it, ignoring case, so "map"
		 * matches "Maps". Runs on the caller's thread.
		 */
		public void reloaddata(String searchKey) {
			data.clear();
			
			PackageManager pm = mContext.getPackageManager();
			
			if(searchKey == null || searchKey.isEmpty())
			{
				for (ResolveInfo info : resolveInfos) {
					ApplicationInfo applicationInfo = info.activityInfo.applicationInfo;
					AppInfoData data = new AppInfoData();
					data.setApplicationInfo(applicationInfo);
					data.setTruncname(applicationInfo.loadLabel(pm).toString());
					this.data.add(data);
				}
			}
			else
				for (ResolveInfo info : resolveInfos) {
					ApplicationInfo applicationInfo = info.activityInfo.applicationInfo;
					CharSequence tesname = applicationInfo.loadLabel(pm);
					if(tesname != null && tesname.toString().toLowerCase().contains(searchKey.toLowerCase()))
					{
						AppInfoData data = new AppInfoData();
						data.setApplicationInfo(applicationInfo);
						data.setTruncname(applicationInfo.loadLabel(pm).toString());
						this.data.add(data);
					}
			}
		
		}

		/**
		 * @return the number of loaded entries
		 */
		public int getSize() {
			return data == null? 0 : data.size();
		}
		
		/**
		 * Copies a slice into a new list, so a later reload does not change what the caller holds.
		 * The end is clamped to the size: with 23 entries, getData(20, 10) returns 3. An offset
		 * above the size makes subList throw.
		 */
		public List<AppInfoData> getData(int offset,int limit){
			
			List<AppInfoData> newList = new ArrayList<AppInfoData>(limit);
			int end = offset + limit;
				
			newList.addAll(data.subList(offset, end > data.size() ? data.size() : end ));
			return newList;
		}

	}
	
    /**
     * The Editable argument is ignored and the box's text read again, which lets the tasks pass
     * null to run a deferred search.
     */
    public void afterTextChanged(Editable s) {
    	//reset data source and search
    	searchKey = searchBox.getText().toString();
    			// The filter changes only while no page load or search runs, so a running task never
    			// reads results that change under it. A search typed meanwhile starts when it ends.
		if(!loading){
			searchPending = false;
			// Filtering runs here on the UI thread; only taking the first page is left to the
			// background task.
			AppDatasource.getInstance(mContext).reloaddata(searchKey);
			loading=true;
			loadingbox.setVisibility(View.VISIBLE);
			new LoadSearchData().execute("");
		} else {
			searchPending = true;
		}
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    
        
    }

    
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	// Shows the loading indicator on every keystroke; the next finishing task hides it.
    	loadingbox.setVisibility(View.VISIBLE);
       }
	/**
	 * Reads the next slice in the background, starting at the adapter's current count, then
	 * appends rows on the UI thread, where the row list and the loading flag change.
	 */
	private class LoadNextPage extends AsyncTask<String, Void, String> {
	    private List<AppInfoData> newData = null ;
	    
		@Override
		protected String doInBackground(String... params) {
			newData = AppDatasource.getInstance(mContext).getData(getListAdapter().getCount(), PAGESIZE);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			final PackageManager pm = mContext.getPackageManager();
			for (AppInfoData packageInfo : newData) {
				AppViewItem witem = new AppViewItem();
				witem.uid = packageInfo.getApplicationInfo().uid;
				witem.rule = getAppRule(witem.uid);
				witem.iv_uid = pm.getNameForUid(packageInfo.getApplicationInfo().uid);
				witem.iv_name = packageInfo.getTruncname();
				witem.iv_icon = packageInfo.getApplicationInfo().loadIcon(pm);
				Map<String, AppViewItem> wrow = new HashMap<String, AppViewItem>();
				wrow.put(ROWITEM_KEY, witem);
				wappListViewContent.add(wrow);
				
			}
			wappListAdapter.notifyDataSetChanged();
			loadingbox.setVisibility(View.INVISIBLE);

			// Cleared only after the rows are added; a search typed meanwhile then starts.
			loading = false;
			if (searchPending)
				afterTextChanged(null);
	    }
	}
	
	/**
	 * Takes the first page of the newly filtered list and replaces all rows with it, so paging on
	 * scroll restarts after that page.
	 */
	private class LoadSearchData extends AsyncTask<String, Void, String> {
	    private List<AppInfoData> newData = null ;
	    
		@Override
		protected String doInBackground(String... params) {
			newData = AppDatasource.getInstance(mContext).getData(0, PAGESIZE);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			final PackageManager pm = mContext.getPackageManager();
			
			// Clearing here, after the background read, keeps the old rows visible while the page
			// loads.
			wappListViewContent.clear();
			
			for (AppInfoData packageInfo : newData) {
				AppViewItem witem = new AppViewItem();
				witem.uid = packageInfo.getApplicationInfo().uid;
				witem.rule = getAppRule(witem.uid);
				witem.iv_uid = pm.getNameForUid(packageInfo.getApplicationInfo().uid);
				witem.iv_name = packageInfo.getTruncname();
				witem.iv_icon = packageInfo.getApplicationInfo().loadIcon(pm);
				Map<String, AppViewItem> wrow = new HashMap<String, AppViewItem>();
				wrow.put(ROWITEM_KEY, witem);
				wappListViewContent.add(wrow);
				
			}
			wappListAdapter.notifyDataSetChanged();
			loadingbox.setVisibility(View.INVISIBLE);
			loading = false;
			if (searchPending)
				afterTextChanged(null);
	    }
	}
}
