/*
 * Runs a VPN session through a separate daemon and reports its state as broadcasts scoped to this
 * package. connect() starts a DaemonStarter thread, connects a filesystem LocalSocket in the app's
 * cache directory, and hands that socket to a SocketCommandReader thread. disconnect() signals the
 * daemon and then calls cleanup(), which interrupts both threads and marks the service as
 * stopping. The management socket and reader thread are static, so every instance of the service
 * shares them. writeManagement drops commands while no socket exists. The tun interface comes from
 * the VpnServiceWrapper singleton, and its descriptor reaches the daemon as ancillary data on the
 * management socket.
 */
package com.dorrelia.api;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.VpnProperties;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DorreliaVpnService extends Service{
	/**
	 * Volatile, so a value written by one thread is seen by other threads without taking a lock;
	 * connect() sets it false and cleanup() sets it true.
	 */
	volatile boolean stopping = false;
    LinkedList queue = new LinkedList();
	/**
	 * Taken by connect() with a 10 second tryLock, in addition to the monitor that the
	 * synchronized method already holds.
	 */
	private final Lock lock=new ReentrantLock();
	private final IBinder binder=new LocalBinder(this);
	private ConnectionController connectionController;
	private VpnServiceWrapper vpnWrapper=null;
	/**
	 * Appended to the cache directory path, so the daemon's socket lives at the cache directory
	 * followed by "/mgmtsocket" in the filesystem namespace.
	 */
	private static String socketName="/mgmtsocket";
	private static Thread readerThread;
	/**
	 * A new socket replaces this one on every connect(); the old one is closed first.
	 */
	protected static LocalSocket managementSocket=null;
	Thread watchdogThread=null;
	boolean daemonKilled = false;
	
	private BroadcastReceiver requestReceiver=new RequestReceiver();

	/**
	 * Reads the raw int descriptor through the hidden FileDescriptor.getInt$ method, then asks
	 * VpnService.protect to keep that socket's traffic outside the tunnel. Every failure,
	 * including reflection errors, is only logged at debug level.
	 */
	static void protectSocket(DorreliaVpnService service, FileDescriptor descriptor) {
		try {
			int fd = (Integer) FileDescriptor.class.getDeclaredMethod("getInt$").invoke(descriptor);
			if (!service.getWrapper().protect(fd)) {
				Log.w("xnvpn", "Fail to protect socket fd " + fd + " from VPN Connection");
			} else {
				Log.i("xnvpn", "Protected socket fd " + fd + " from VPN connection");
			}
			service.getWrapper().protectFd(fd);
		} catch (Exception e) {
			Log.d("xnvpn", "Failed to protect socket because " + e);
		}
	}

	// Establishes the tun interface and hands its file descriptor to the daemon over the management socket
	static void sendTunInterface(DorreliaVpnService service, String session, boolean shouldSyncLocalRoutes) throws IOException,
			IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException {
		ParcelFileDescriptor tun = service.getWrapper().establish(session, shouldSyncLocalRoutes);
		try {
			// setFileDescriptorsForSend takes FileDescriptor objects, so the tun descriptor's int
			// is wrapped in a fresh FileDescriptor through the hidden setInt$ setter.
			Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
			FileDescriptor fdToSend = new FileDescriptor();
			setInt.invoke(fdToSend, tun.getFd());
			managementSocket.setFileDescriptorsForSend(new FileDescriptor[]{fdToSend});
			// The descriptor travels with this write as ancillary data, alongside the line "needok
			// 'OPENTUN' ok".
			writeManagement(String.format("needok '%s' %s\n", "OPENTUN", "ok"));
			// Clearing the list stops later management writes from carrying the descriptor again.
			managementSocket.setFileDescriptorsForSend(null);
		} finally {
			// Passing a descriptor over a Unix socket gives the receiver its own duplicate, so the
			// local copy can be closed whether or not the send succeeded.
			tun.close();
		}
	}

	/**
	 * Clears the flag and returns false in every case.
	 */
	static boolean resetDaemonKilled(DorreliaVpnService service) {
		service.daemonKilled = false;
		return false;
	}

	/**
	 * Messages that start with "error_key" are only trimmed; other messages also have underscores
	 * turned into spaces, so "auth_failed " becomes "auth failed". A null or empty message leaves
	 * the message extra out.
	 */
	private void broadcastState(ConnectionState state, String message) {	
		Log.d("xnvpn", "new state:"+state.name());
		Intent broadcast=new Intent("xnvpn.api.broadcast.action");
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("xnvpn.api.broadcast.state", state.name());
		if(message!=null && !message.isEmpty()){
			if(message.startsWith("error_key"))
				broadcast.putExtra("xnvpn.api.broadcast.message", message.trim());
			else
				broadcast.putExtra("xnvpn.api.broadcast.message", message.replace('_', ' ').trim());
		}
			
		sendBroadcast(broadcast);					
	}
	
	/**
	 * Not synchronized. Every caller in this class writes newline-terminated text.
	 */
	static void writeManagement(String cmd) throws IOException {
				
		if (managementSocket != null) {
			managementSocket.getOutputStream().write(cmd.getBytes());
			managementSocket.getOutputStream().flush();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The first call fetches the wrapper singleton and registers this service's TunCallback and
	 * ConnectionChecker on it. Later calls return the cached wrapper without registering again.
	 */
	final VpnServiceWrapper getWrapper(){
		if(vpnWrapper==null){
			vpnWrapper=VpnServiceWrapper.getInstance(getApplicationContext());
			vpnWrapper.setCallback(new TunCallback(this));
			VpnServiceWrapper.setServiceListener(new ConnectionChecker(this));
		}
		return vpnWrapper;
	}
	
	final ConnectionController getConnectionController(){
		if(connectionController==null)
			connectionController=ConnectionController.getInstance(getApplicationContext());
		return connectionController;
	}
	
	protected final void broadcastStateOnly(ConnectionState state){
		broadcastState(state, null);
	}
	
	protected final void broadcastError(String message){
		broadcastState(ConnectionState.ERROR, message);
	}
	
	protected final void broadcastAction(String broadcastAction, String message){
		Intent broadcast=new Intent(broadcastAction);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("xnvpn.api.broadcast.state", true);
		broadcast.putExtra("xnvpn.api.broadcast.message", message);
		sendBroadcast(broadcast);
	}
	
	/**
	 * On Lollipop and later the block flag is ignored: the package is added as an allowed app on
	 * the wrapper's last builder, and only if a wrapper already exists. On older releases the
	 * app's uid is sent to the daemon as a FIREWALL_RULE with 1 to block or 0 to allow. Every
	 * exception is swallowed.
	 */
	protected synchronized final void firewallApp(String packageName, boolean block) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			if(vpnWrapper != null)
				try{
					vpnWrapper.addAllowedApp(packageName);
				}catch(Exception e){
				}
		}else{
		
			PackageManager pm= getApplicationContext().getPackageManager(); 
			try {
				ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				if(info!=null)
					if(block)
						writeManagement("FIREWALL_RULE "+info.uid+" 1");
					else
						writeManagement("FIREWALL_RULE "+info.uid+" 0");
				
			} catch (Exception e) {
			}
		}
		
	}
	
	protected final void setStopping(boolean pStopping){
		stopping = pStopping;
	}
	
	/**
	 * Returns true on every path, including when the lock is not acquired within 10 seconds.
	 * Failures are reported only through an ERROR broadcast followed by cleanup().
	 */
	protected final synchronized boolean connect(){
		boolean didLock = false;
		
		try{
			didLock = lock.tryLock(10, TimeUnit.SECONDS);
			if (!didLock) return true;
			
			broadcastState(ConnectionState.CONNECTING, null);
			getConnectionController().clearWaitHipri();
			getConnectionController().saveWaitNetwork(false);
			getConnectionController().saveWaitAirplane(false);
			stopping=false;
			
			try{
				// Threads from an earlier attempt are interrupted before their replacements start.
				if (readerThread != null)
						readerThread.interrupt();
					if (watchdogThread != null)
						watchdogThread.interrupt();
			}catch(Exception  e){
				
			}	
			watchdogThread=new Thread(new DaemonStarter(this));
			watchdogThread.start();
			
			try{
				if (managementSocket != null)
					managementSocket.close();
			}catch(IOException e){
			}
			managementSocket=new LocalSocket();
			// Allows up to 10 connection attempts, with a 100 ms sleep only after a failed one,
			// which gives the daemon roughly one second to start listening.
			int watchdog=10;
			while(watchdog>0 && !managementSocket.isConnected()){
				try {
					managementSocket.connect(new LocalSocketAddress(getApplicationContext().getCacheDir()+socketName,LocalSocketAddress.Namespace.FILESYSTEM));
				} catch (IOException e) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						
					}
				}
				watchdog--;
			}
			// The exception is caught below, where it turns into an ERROR broadcast and cleanup(),
			// which then broadcasts IDLE.
			if(!managementSocket.isConnected()) throw new RuntimeException("Management socket connection failed");
			Log.i("xnvpn", "Management Socket Connected");
			readerThread=new Thread(new SocketCommandReader(this));
			readerThread.start();			
		}catch(Exception e){
			Log.e("xnvpn", "Connection failed because: "+e.getMessage());
			broadcastError("Connection failed because " + e.getMessage());
			cleanup();
		}finally{	
			try{
				if(didLock)	lock.unlock();
			}catch(Exception e){
				
			}

		}
		return true;
	}
	
	/**
	 * Returns at once; the connection attempt runs on a new ConnectTask thread.
	 */
	protected final synchronized boolean reconnect(){
		new Thread(new ConnectTask(this)).start();
		return true;
	}
	
	/**
	 * Broadcasts IDLE before interrupting threads, and sets stopping last. The static thread
	 * references are nulled so the next connect() starts fresh ones.
	 */
	protected final synchronized void cleanup(){
		getConnectionController().stopKeepAlive();
		getConnectionController().clearHipriUsed();
		broadcastState(ConnectionState.IDLE, null);
				
		try{
			if (readerThread != null)
					readerThread.interrupt();
				if (watchdogThread != null)
					watchdogThread.interrupt();
		}catch(Exception  e){
			
		}
		readerThread = null;
		watchdogThread = null;

		getConnectionController().saveNetworkType(NetworkType.NONE);
		
		stopping=true;	
	}
	
	/**
	 * IKE profiles (IKEv2, main mode or aggressive mode) are stopped by signalling the daemon's
	 * pid; every other profile gets "signal SIGINT" over the management socket. cleanup() runs in
	 * finally, even when the status or profile lookup throws.
	 */
	protected final void disconnect(){
		
			
			try{
				VpnConfigStore holder = VpnConfigStore.getInstance(getApplicationContext());
				ConnectionStatus connectionStatus=holder.getConnStatus();
				VpnProperties profile=holder.getActiveProfile();
				if(connectionStatus!=null){	
					if(connectionStatus.state==ConnectionState.CONNECTED){
						Log.i("xnvpn", "Disconnecting VPN...");
						broadcastState(ConnectionState.DISCONNECTING, null);
						if ((profile.ikeVersion == IkeMode.IKEV2) || (profile.ikeVersion == IkeMode.MAIN_MODE) || (profile.ikeVersion == IkeMode.AGGRESSIVE_MODE)) {
							daemonKilled = false;

							// Signal 1 is SIGHUP on Linux.
							android.os.Process.sendSignal(connectionStatus.daemonPid, 1);
						} else
							writeManagement("signal SIGINT\n");
						
					}else {
						Log.i("xnvpn", "Stopting VPN...");
						broadcastState(ConnectionState.DISCONNECTING, null);
												
						if ((profile.ikeVersion == IkeMode.IKEV2) || (profile.ikeVersion == IkeMode.MAIN_MODE) || (profile.ikeVersion == IkeMode.AGGRESSIVE_MODE)) {
							if (connectionStatus.daemonPid != 0) {
								try {
									android.os.Process.sendSignal(connectionStatus.daemonPid, 1);
									// When not yet connected and a pid is known, SIGHUP is
									// followed by SIGTERM (15). A pid of 0 skips both signals.
									android.os.Process.sendSignal(connectionStatus.daemonPid, 15);
								} catch (Exception e) {
									Log.e("xnvpn", "Fail to kill daemon process because "+e.getMessage());
								}
							}
						}else {
							writeManagement("signal SIGINT\n");
						}					
					}
					
					
				}
			}catch(Exception e){
				Log.e("xnvpn", "onDisconnect():"+e.getMessage());
			}finally{
				cleanup();
			}			
	}

	/**
	 * Returns at once; disconnect() runs on a new ShutdownTask thread.
	 */
	protected final synchronized boolean disconnectAsync(){
		Log.i("xnvpn", "disconnect()");	
		new Thread(new ShutdownTask(this)).start();
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter requestFilter = new IntentFilter("com.xnmvpn.boadcast.Request.Action");
		// Other apps send the requests, so on API 33+ the receiver is registered as exported; each
		// request is checked by its signature.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(requestReceiver, requestFilter, Context.RECEIVER_EXPORTED);
		else
			registerReceiver(requestReceiver, requestFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate.
		unregisterReceiver(requestReceiver);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

}
