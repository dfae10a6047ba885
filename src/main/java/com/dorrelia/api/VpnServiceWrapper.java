/*
 * Collects tunnel settings (addresses, IPv4 and IPv6 routes, DNS servers, search domain, MTU)
 * through its setters and turns them into a tun interface in establish(). Instances come from a
 * lazily created process-wide singleton. establish() takes a lock, closes any earlier tun
 * descriptor through the native closefd, and enforces a limit on tunnels opened per minute using
 * timestamps kept in default SharedPreferences. buildTunInterface then feeds everything to a
 * VpnService.Builder. Once a build gets past its address checks, it clears the gathered addresses,
 * routes, DNS servers and search domain, so callers must set them again before the next establish;
 * the MTU is kept. The native library supplies the interface listing and the descriptor closing.
 */
package com.dorrelia.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorrelia.api.address.AddressSpec;
import com.dorrelia.api.address.IpSubnet;
import com.dorrelia.api.address.RouteTable;
import com.dorrelia.api.callback.ActionCallback;
import com.dorrelia.api.callback.BaseCallback;

import java.io.FileDescriptor;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VpnServiceWrapper extends VpnService{

	private final String tag="xnvpn";
	/**
	 * The netmask given to setLocalAddress; addRouteWithPolicy excludes routes whose gateway
	 * equals it.
	 */
	private String localMask=null;
	private final List dnsServers=new Vector();
	/**
	 * IPv4 routes, each stored with a flag given by addRoute or addRouteWithPolicy.
	 */
	private final RouteTable includedRoutes=new RouteTable();
	/**
	 * Holds the IPv6 routes from addIpv6Route, which buildTunInterface adds in IPv6 form.
	 */
	private final RouteTable excludedRoutes=new RouteTable();
	private String searchDomain=null;
	private AddressSpec localAddress=null;
	private String cidrAddress=null;
	private int mtu;
	private final Lock lock=new ReentrantLock();
	private ParcelFileDescriptor tunDescriptor=null;
	private BaseCallback callback=null;
	/**
	 * The last builder used, kept so addAllowedApp has something to act on.
	 */
	private Builder builder;
	private static VpnServiceWrapper instance;
	private Context context;
	private static ActionCallback serviceListener;
	
	static{
		// Runs when the class is first loaded; getIfconfig and closefd depend on this library.
		System.loadLibrary("xnvpnutil");
	}
	
	/**
	 * Only the Context passed on the first call is kept; later calls ignore their argument.
	 */
	public static VpnServiceWrapper getInstance(Context context){
		if(instance==null) {
			instance=new VpnServiceWrapper();
			instance.context=context;
		}
		return instance;
	}
	
	/**
	 * KitKat releases other than 4.4.3 to 4.4.6 get OPEN_AFTER_CLOSE. For example, release "4.4.2"
	 * gives OPEN_AFTER_CLOSE, while "4.4.4" or any other API level gives OPEN_BEFORE_CLOSE.
	 */
	public static String getCloseOrder(){
		String ver = Build.VERSION.RELEASE;
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !(ver.startsWith("4.4.3") || ver.startsWith("4.4.4") || ver.startsWith("4.4.5") || ver.startsWith("4.4.6")))
			return "OPEN_AFTER_CLOSE";
		return "OPEN_BEFORE_CLOSE";
	}
	
	public static void setServiceListener(ActionCallback listener){
		serviceListener = listener;
	}
	
	public static native String[] getIfconfig();	
	
	@Override
	public void onDestroy(){}
	
	/**
	 * Returns null without throwing when the lock is not acquired within 10 seconds. Throws
	 * RuntimeException when the rate limit is hit or the build returns null. The lock is released
	 * in finally on every path.
	 */
	public final ParcelFileDescriptor establish(String session, boolean shouldSyncLocalRoutes) throws InterruptedException {
		boolean didLock = false;
		ParcelFileDescriptor returnFd = null;
		try{
			didLock=lock.tryLock(10, TimeUnit.SECONDS);
			if(!didLock) return returnFd;
			
		if (tunDescriptor != null)
			if (tunDescriptor.getFileDescriptor() != null) {
				try {
					Log.i(tag, "Close Old tun interface...");
					int fd = (Integer) FileDescriptor.class.getDeclaredMethod("getInt$")
							.invoke(tunDescriptor.getFileDescriptor());
					closefd(fd);
					tunDescriptor = null;
				} catch (Exception e) {
					Log.w(tag, "Fail to close old tun interface because " + e);
				}
			}

		
			// Runs before the build, so a rejected attempt never creates an interface and is not
			// recorded.
			checkConnectionRate();
		returnFd=buildTunInterface(session, shouldSyncLocalRoutes);
		if(returnFd==null) {
			String msg = "Fail to establish vpn service interface.";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				msg += " Please reboot your phone to solve this problem.";
			
			throw new RuntimeException(msg);
		}
		Log.i(tag, "Tunnel established");
		// Only successful builds are counted toward the rate limit.
		recordConnection();
		}finally{
			try{
				if(didLock)	lock.unlock();
			}catch(Exception e){
				
			}
		}
		return returnFd;
	}
	
	/**
	 * Returns null when neither address is set, and also when the Builder rejects an address. In
	 * both cases the gathered settings are left in place.
	 */
	private ParcelFileDescriptor buildTunInterface(String session, boolean shouldSyncLocalRoutes) {
		Builder builder = new Builder();
		if (localAddress == null && cidrAddress == null)
			return null;
		
		if (localAddress != null) {
			// Interface routes are gathered before the address is added; syncLocalRoutes compares
			// against localAddress.ip, so it must run while localAddress is still set.
			if(shouldSyncLocalRoutes)
				syncLocalRoutes();
			try{
				builder.addAddress(localAddress.ip, localAddress.len);
			}catch(IllegalArgumentException e){
				Log.e(tag, e.getLocalizedMessage());					
				return null;
			}
		}
		
		if (cidrAddress != null) {
			String[] cidr=cidrAddress.split("/");
			try{
				builder.addAddress(cidr[0], Integer.parseInt(cidr[1]));
			}catch(IllegalArgumentException e){
				Log.e(tag, e.getLocalizedMessage());					
				return null;
			}
		}
		
		// A rejected DNS server is logged and skipped without failing the build.
		for (String dnsServer : (List<String>) dnsServers) {
			try{
				builder.addDnsServer(dnsServer);
				Log.i(tag, "add dns server: "+ dnsServer);
			}catch(IllegalArgumentException e){
				Log.e(tag, e.getLocalizedMessage());				
			}
		}		

		String ver = Build.VERSION.RELEASE;
		// On KitKat releases before 4.4.3, an MTU below 1280 is raised to 1280, so 1200 becomes
		// 1280; every other case uses mtu as set.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !(ver.startsWith("4.4.3") || ver.startsWith("4.4.4") || ver.startsWith("4.4.5") || ver.startsWith("4.4.6")) && mtu < 1280)
			builder.setMtu(1280);
		else
			builder.setMtu(mtu);
		
		Collection includes = includedRoutes.getRouteList();
		Collection excludes = excludedRoutes.getRouteList();
		

		
		IpSubnet multicast = new IpSubnet(new AddressSpec("224.0.0.0", 3), true);
		for (IpSubnet route : (Collection<IpSubnet>)includes) {
			try {
				if(multicast.covers(route)) Log.e(tag, route.toString());
				else builder.addRoute(route.formatIpv4(), route.prefixLength);
			} catch (IllegalArgumentException ex) {
				Log.e(tag, "route rejected " + route + " " + ex.getLocalizedMessage());
			}
		}
		

		for (IpSubnet route : (Collection<IpSubnet>)excludes) {
			try {
				builder.addRoute(route.formatIpv6(), route.prefixLength);
			} catch (IllegalArgumentException ex) {
				Log.e(tag, "route rejected " + route + " " + ex.getLocalizedMessage());
			}
		}
		
		if (searchDomain != null)
			builder.addSearchDomain(searchDomain);
		builder.setSession(session);
		// allowBypass lets applications choose to bypass the VPN on Lollipop and later.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
		builder.allowBypass();		

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

			VpnConfigStore holder = VpnConfigStore.getInstance(context);
			// With the app firewall on, only this app and the stored packages are allowed into the
			// tunnel. A package that cannot be added is printed and skipped.
			if(holder.getGlobalProps().appFirewallEnabled){
				try{
					builder.addAllowedApplication(context.getPackageName());
				}catch(Exception e){
					e.printStackTrace();
				}
				for(String key : (List<String>)holder.getAppFirewalls()) {
					try{
						builder.addAllowedApplication(key);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		
		// The settings are cleared before establish(), so they are gone even when establish()
		// returns null.
		dnsServers.clear();
		includedRoutes.routes.clear();
		excludedRoutes.routes.clear();
		localAddress=null;
		cidrAddress=null;
		searchDomain=null;
		this.builder=builder;
		// Builder.establish returns null when the app is not prepared for VPN; establish() turns
		// that into an exception.
		return builder.establish();			
	}
	
	
	
	public native int closefd(int fdval);

	 
	
	public final void setMtu(int mtu) {
		this.mtu = mtu;
	}

	public final void setLocalIp(AddressSpec localip) {
		localAddress = localip;
	}

	public final void setCallback(BaseCallback callback) {
		this.callback = callback;
	}

	public final void addRoute(AddressSpec route) {
		includedRoutes.addRoute(route,true);
	}

	/**
	 * Does nothing until a first build has stored a builder. An unknown package is printed and
	 * ignored.
	 */
	public final void addAllowedApp(String packageName) {
			if (builder != null)
				try {
					builder.addAllowedApplication(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	}

	/**
	 * For example, "2001:db8::/64" becomes the address 2001:db8:: with prefix 64. The route's flag
	 * is true when dev is a tun name. An unresolvable address is logged and dropped.
	 */
	public final void addIpv6Route(String ipandmask, String dev) {
		String[] parts = ipandmask.split("/");
		boolean excludeRoute=isTunName(dev);
		try {
			Inet6Address address = (Inet6Address) InetAddress
					.getAllByName(parts[0])[0];
			int prefix = Integer.parseInt(parts[1]);
			excludedRoutes.routes.add(new IpSubnet(address, prefix, excludeRoute));
		} catch (UnknownHostException e) {
			Log.w(tag, e.getMessage());
		}
	}

	public final void setLocalAddress(String localip, String netmask,
			int mtu, String mode) {

		localAddress = new AddressSpec(localip, netmask);
		this.mtu = mtu;
		localMask = null;

		long netm = AddressSpec.ipToLong(netmask);

		// if the ip is !CIDR, it is converted to proper CIDR
		if (localAddress.len == 32
				&& !netmask.equals("255.255.255.255")) {
			int prefixlen = 31;
			long mask = -2L;

			if ("net30".equals(mode)) {
				prefixlen = 30;
				mask = -4L;
			}

			long calcnet = AddressSpec.ipToLong(localAddress.ip);

			if ((netm & mask) == (calcnet & mask))
				localAddress.len = prefixlen;

			else {
				localAddress.len = 32;
				if(!"p2p".equals(mode))
					Log.w(tag, "IP is not CIDR "+localip+"/"+netmask+ " "+mode);
			}
		}

		if ( ("p2p".equals(mode)&&localAddress.len<32) || ("net30".equals(mode)&&localAddress.len<30) )
			Log.w(tag,	"IP look like subnet "+localip+"/"+netmask+ " "+mode);

		/* Add the vpn ip address network as a route so we can contact it */
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && localAddress.len <= 31) {
			AddressSpec network = new AddressSpec(localAddress.ip,
					localAddress.len);
			network.normalize();
			addRoute(network);
		}

		// Set last; reset to null at the start of the method, so a throw part way through leaves
		// it null.
		localMask = netmask;

	}

	public final void addRouteWithPolicy(String dest, String mask, String gw,
			String device) {
		AddressSpec route = new AddressSpec(dest, mask);
		boolean excludeRoute=isTunName(device);
		IpSubnet addr = new IpSubnet(new AddressSpec(gw,32), false);

		if (localAddress == null) {
			Log.e(tag, "Local IP address unset but adding route?! This is broken! Please contact author with log");
		} else {

			if(new IpSubnet(localAddress, true).covers(addr))
				excludeRoute=true;
			if(gw!=null && ( gw.equals("255.255.255.255") || gw.equals(localMask) ) )
				excludeRoute = true;
			if(route.len==32 && !mask.equals("255.255.255.255")) {
				Log.w(tag, "incorrect route format");
			}			
			// A true result only adds a warning; the route is still added.
			if(route.normalize()) {
				Log.w(tag, "Route is not net IP");
			}
			
			includedRoutes.addRoute(route,excludeRoute);
		}
		
		
		
	}

	public final void protectFd(int fd) {
		closefd(fd);
	}

	public final void addDnsServer(String dns) {
		dnsServers.add(dns);
	}

	/**
	 * The first domain wins until a build clears it.
	 */
	public final void setSearchDomain(String domain) {
		if (searchDomain == null)
			searchDomain = domain;
	}

	/**
	 * Counts stored timestamps newer than 60 seconds and ignores entries that cannot be parsed.
	 * Five recent entries give nbConnection 5, so the method throws; four recent entries are
	 * logged as "4 connections".
	 */
	private void checkConnectionRate(){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> lastConnectionTimes=sp.getStringSet("xnmvpn.api.last.open.tun", null);
		long timeThreshold=System.currentTimeMillis()-(1*60*1000); //1 minute (60 seconds)
		int nbConnection=0;
		if(lastConnectionTimes!=null){
			for(String connectionTimeString:lastConnectionTimes){
				try{
				long connectionTime=Long.valueOf(connectionTimeString);
				if(connectionTime>timeThreshold)
					nbConnection++;
				}catch(Exception e){
					
				}
			}
		}
		
		if(nbConnection>4) throw new RuntimeException("too many connections in a short time(maximum are 5 connections in one minutes)");
		else Log.i(tag, nbConnection+" connections on 1 minutes");
	}
	
	/**
	 * Stores open times as strings under the same key that checkConnectionRate reads. When 5
	 * entries exist, the oldest is removed before the current time is added.
	 */
	private void recordConnection(){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> lastConnectionTimes=sp.getStringSet("xnmvpn.api.last.open.tun", null);
		// The set returned by getStringSet must not be modified, so a copy is edited instead.
		lastConnectionTimes=lastConnectionTimes==null?new HashSet<String>():new HashSet<String>(lastConnectionTimes);
		
		
		
		if(lastConnectionTimes.size()>=5){
			//No space is available...so remove the older item 
			String older=String.valueOf(System.currentTimeMillis());
			for(String connectionTimeString:lastConnectionTimes){
				try{
				long connectionTime=Long.valueOf(connectionTimeString);
				if(connectionTime<Long.valueOf(older)) older=connectionTimeString;
				}catch(Exception e){
					
				}
			}
			
			// Breaking right after remove keeps the iteration from continuing over a modified set.
			for(String connectionTimeString:lastConnectionTimes){
				if(connectionTimeString.equals(older)){
					lastConnectionTimes.remove(connectionTimeString);
					break;
				}
			}
		}
		lastConnectionTimes.add(String.valueOf(System.currentTimeMillis()));
		
		// commit writes synchronously, so the next checkConnectionRate sees the new entry.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("xnmvpn.api.last.open.tun", lastConnectionTimes).commit();
	}
	
	/**
	 * getIfconfig returns a flat array of triples: name, address, mask. Loopback, tun* and rmnet*
	 * interfaces are skipped, as is any interface whose address equals the local tunnel ip. Each
	 * other interface's network is added as an included route.
	 */
	private void syncLocalRoutes() {
		String[] localifcfg = getIfconfig();
		for (int i = 0; i < localifcfg.length; i += 3) {
			String devname = localifcfg[i];
			String localRoute = localifcfg[i + 1];
			String localMask = localifcfg[i + 2];
			if (devname == null || devname.equals("lo")
					|| devname.startsWith("tun")
					|| devname.startsWith("rmnet"))
				continue;
			if (localRoute == null || localMask == null)
				Log.e(tag, "Local routes are broken?! (Report to author) "
						+ TextUtils.join("|", localifcfg));
			else {
				if (!localRoute.equals(localAddress.ip)) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
						includedRoutes.addNetwork(new AddressSpec(localRoute,
								localMask));
					else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						includedRoutes.addRoute(new AddressSpec(localRoute,
								localMask), false);
				}
			}
		}
	}

	/**
	 * Returns true for names such as "tun0", "(null)" and "vpnservice-tun", and false for null.
	 */
	private static boolean isTunName(String devname) {
		if (devname != null && (devname.startsWith("tun") || "(null)".equals(devname) || "vpnservice-tun".equals(devname)))
			return true;
		return false;
	}
	
	/**
	 * Notifies the listener set through setServiceListener. Returning false means onRebind will
	 * not be called.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if(serviceListener!=null) serviceListener.onAction();
		return false;
	}

}
