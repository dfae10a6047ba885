/*
 * Runs an IPsec VPN client on Android. It copies a bundled native daemon executable out of the app
 * assets, starts it with arguments built from the active VpnProp, and then serves the daemon's
 * requests over a filesystem local socket in the cache dir. The daemon asks for the tun interface
 * (OPENTUN), for socket protection (PROTECTFD) and for firewall decisions (FILTER), and it reports
 * status, stats, its pid and failures; processCommand answers each of these. onConnect,
 * onReconnect, onDisconnect and onFinalCleanUp move the shared VpnState held by XnVpnActor, and
 * two broadcast receivers react to network and airplane-mode changes. Flags such as the daemon
 * pid, the saved network type and the waiting and hipri markers live in default SharedPreferences,
 * so they outlast the process.
 */
package com.dorrelia.api;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dorrelia.api.models.AppFirewallRule;
import com.dorrelia.api.models.AppStatEntry;
import com.dorrelia.api.models.ConnectionHistory;
import com.dorrelia.api.models.ProtectSocket;
import com.dorrelia.api.models.VpnProp;
import com.dorrelia.api.models.VpnState;
import com.dorrelia.api.models.WanAccleAlg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends VpnService so that Builder, protect() and establish() are available. mSocketManager,
 * mgmtsocket and mParentService are static, so every instance of the class shares them.
 */
public class XnVpnService extends VpnService {

	static {
		// Loads the native library that implements closefd; jniclose depends on it.
		System.loadLibrary("xnvpnutil");
	}
	
	/**
	 * @see IKE Exchange Type 
	 */
	private final static int ISAKMP_ETYPE_NONE          = 0;
	private final static int ISAKMP_ETYPE_BASE          = 1;
	private final static int ISAKMP_ETYPE_IDENT         = 2;
	private final static int ISAKMP_ETYPE_AUTH          = 3;
	private final static int ISAKMP_ETYPE_AGG           = 4;
	private final static int ISAKMP_ETYPE_INFO          = 5;
	private final static int ISAKMP_ETYPE_CFG           = 6;	
	/**
	 * Written into the daemon arguments when the profile selects IKEV2; get_exchange_type maps
	 * every other exchange type to ISAKMP_ETYPE_AGG.
	 */
	private final static int ISAKMP_ETYPE_IKEV2         = 9999;
	
	/**
	 * @see IKE Diffie-Hellman Group  
	 */
	private final static int OAKLEY_ATTR_GRP_DESC_MODP768     = 1;
	/**
	 * get_dh_group falls back to MODP1024 for any DHGroup its switch does not list, and
	 * get_pfs_group maps the same group names onto these codes.
	 */
	private final static int OAKLEY_ATTR_GRP_DESC_MODP1024    = 2;
	private final static int OAKLEY_ATTR_GRP_DESC_EC2N155     = 3;
	private final static int OAKLEY_ATTR_GRP_DESC_EC2N185     = 4;
	private final static int OAKLEY_ATTR_GRP_DESC_MODP1536    = 5;
	private final static int OAKLEY_ATTR_GRP_DESC_MODP2048    = 14;
	private final static int OAKLEY_ATTR_GRP_DESC_MODP3072    = 15;
	private final static int OAKLEY_ATTR_GRP_DESC_MODP4096    = 16;
	private final static int OAKLEY_ATTR_GRP_DESC_MODP6144    = 17;
	private final static int OAKLEY_ATTR_GRP_DESC_MODP8192    = 18;
	
	/**
	 * @see IKE Cipher Algorithm 
	 */
	private final static int OAKLEY_ATTR_ENC_ALG_DES         = 1;
	private final static int OAKLEY_ATTR_ENC_ALG_IDEA        = 2;
	private final static int OAKLEY_ATTR_ENC_ALG_BLOWFISH    = 3;	
	private final static int OAKLEY_ATTR_ENC_ALG_RC5         = 4;
	private final static int OAKLEY_ATTR_ENC_ALG_3DES        = 5;
	private final static int OAKLEY_ATTR_ENC_ALG_CAST        = 6;
	/**
	 * get_cipher_alg pairs this code with a key length of 128.
	 */
	private final static int OAKLEY_ATTR_ENC_ALG_AES         = 7;
	private final static int OAKLEY_ATTR_ENC_ALG_SEED        = 8;	
	private final static int OAKLEY_ATTR_ENC_ALG_ARIA        = 9;
	
	/**
	 * @see IKE Hash Algorithm 
	 */
	private final static int OAKLEY_ATTR_HASH_ALG_MD5        = 1;
	/**
	 * get_hash_alg maps SHA1 to this code and SHA2_256 to OAKLEY_ATTR_HASH_ALG_SHA2_256; any other
	 * HashAlg yields HASH_ALG_AUTO.
	 */
	private final static int OAKLEY_ATTR_HASH_ALG_SHA        = 2;
	private final static int OAKLEY_ATTR_HASH_ALG_TIGER      = 3;	
	private final static int OAKLEY_ATTR_HASH_ALG_SHA2_256   = 4;
	private final static int OAKLEY_ATTR_HASH_ALG_SHA2_384   = 5;
	private final static int OAKLEY_ATTR_HASH_ALG_SHA2_512   = 6;
	
	/**
	 * @see IKE Authentication Method 
	 */
	private final static int OAKLEY_ATTR_AUTH_METHOD_PSKEY        = 1;
	private final static int OAKLEY_ATTR_AUTH_METHOD_DSSSIG       = 2;
	private final static int OAKLEY_ATTR_AUTH_METHOD_RSASIG       = 3;	
	private final static int OAKLEY_ATTR_AUTH_METHOD_RSAENC       = 4;
	private final static int OAKLEY_ATTR_AUTH_METHOD_RSAREV       = 5;
	private final static int OAKLEY_ATTR_AUTH_METHOD_EGENC        = 6;
	private final static int OAKLEY_ATTR_AUTH_METHOD_EGREV        = 7;
	private final static int OAKLEY_ATTR_AUTH_METHOD_ECDSASIG     = 8;
	private final static int OAKLEY_ATTR_AUTH_METHOD_ECDSA_256    = 9;
	private final static int OAKLEY_ATTR_AUTH_METHOD_ECDSA_384    = 10;
	private final static int OAKLEY_ATTR_AUTH_METHOD_ECDSA_512    = 11;
	
	/**
	 * @see IKE Identification Type 
	 */
	private final static int IDTYPE_UNDEFINED   = 0;
	/**
	 * This is the default result of calculate_id_type: an id that is not quoted, not dotted digits
	 * and not dotted with an @ is sent as this type.
	 */
	private final static int IDTYPE_FQDN        = 1;
	private final static int IDTYPE_USERFQDN    = 2;
	private final static int IDTYPE_KEYID       = 3;		
	private final static int IDTYPE_ADDRESS     = 4;	
	private final static int IDTYPE_ASN1DN      = 5;	
	private final static int IDTYPE_SUBNET      = 6;
	
	/**
	 * @see IPSEC ESP Transform Algorithm 
	 */
	private final static int IPSECDOI_ESP_NULL       = 11;
	private final static int IPSECDOI_ESP_DES_IV64   = 1;	
	private final static int IPSECDOI_ESP_DES        = 2;	
	private final static int IPSECDOI_ESP_3DES       = 3;
	private final static int IPSECDOI_ESP_RC5        = 4;
	private final static int IPSECDOI_ESP_IDEA       = 5;
	private final static int IPSECDOI_ESP_CAST       = 6;	
	private final static int IPSECDOI_ESP_BLOWFISH   = 7;	
	private final static int IPSECDOI_ESP_3IDEA      = 8;
	private final static int IPSECDOI_ESP_DES_IV32   = 9;
	private final static int IPSECDOI_ESP_RC4        = 10;	
	/**
	 * get_transform_alg pairs this code with a key length of 128 or 256.
	 */
	private final static int IPSECDOI_ESP_AES        = 12;
	private final static int IPSECDOI_ESP_SEED       = 21;
	private final static int IPSECDOI_ESP_CAMELLIA   = 22;
	private final static int IPSECDOI_ESP_ARIA       = 24;
	
	/**
	 * @see IPSEC ESP Authentication Algorithm 
	 */
	private final static int IPSECDOI_ATTR_AUTH_NONE        = 254;
	private final static int IPSECDOI_ATTR_AUTH_HMAC_MD5    = 1;
	/**
	 * This is the only HMAC code that get_hmac_alg produces; every other HMACAlg becomes
	 * HMAC_ALG_AUTO.
	 */
	private final static int IPSECDOI_ATTR_AUTH_HMAC_SHA1   = 2;	
	private final static int IPSECDOI_ATTR_AUTH_DES_MAC     = 3;
	private final static int IPSECDOI_ATTR_AUTH_KPDK        = 4;	
	private final static int IPSECDOI_ATTR_AUTH_HMAC_SHA2_256   = 5;
	private final static int IPSECDOI_ATTR_AUTH_HMAC_SHA2_384   = 6;
	private final static int IPSECDOI_ATTR_AUTH_HMAC_SHA2_512   = 7;

	/**
	 * @see WAN Acceleration Algorithm 
	 */
	private final static int WAN_ACCELERATION_DISABLE           = 0;
	/**
	 * get_wan_acceleration picks one of these codes from the actor's WanAccleAlg; any value it
	 * does not match stays at WAN_ACCELERATION_DISABLE.
	 */
	private final static int WAN_ACCELERATION_UDP               = 1;
	private final static int WAN_ACCELERATION_REORDERING        = 2;
	private final static int WAN_ACCELERATION_UDP_REORDERING    = 3;
	private final static int WAN_ACCELERATION_FEC               = 4;
	private final static int WAN_ACCELERATION_UDP_FEC           = 5;
	
	/**
	 * Zero codes. HASH_ALG_AUTO and HMAC_ALG_AUTO are the starting results of get_hash_alg and
	 * get_hmac_alg, and they are returned when no case matches.
	 */
	private final static int TRANS_ALG_AUTO       = 0;
	private final static int ENC_ALG_AUTO         = 0;
	private final static int HASH_ALG_AUTO        = 0;
	private final static int HMAC_ALG_AUTO        = 0;
	/**
	 * buildTun sets this MTU on every tun interface it builds.
	 */
	private final static int DEFAULT_MTU          = 1400;
	
	/**
	 * getMiniVPNExecutableName picks pievpn from JELLY_BEAN on and nopievpn before it; an ABI
	 * suffix is then appended to form both the asset name and the cached file name.
	 */
	private final static String MINIPIEVPN = "pievpn";
	private final static String MININONPIEVPN = "nopievpn";
	
    /**
     * These preference keys keep state across process restarts. The static accessors further down
     * read and write them with only a Context.
     */
    private static final String KEY_USED_HIPRI_NETWORK = "xnmvpn.api.used.hipri";
    private static final String KEY_SYSTEM_SHUTDOWN = "xnmvpn.api.system.shutdown";
    private static final String KEY_WAIT_HIPRI = "xnmvpn.api.wait.hipri";
    private static final String KEY_WAIT_NETWORK = "xnmvpn.api.wait.netwrok";
    private static final String KEY_WAIT_AIRPLANE = "xnmvpn.api.wait.airplane";
    private static final String KEY_NETWORK_TYPE = "xnmvpn.api.network.type";
    /**
     * Holds up to five tun-opening timestamps as decimal strings; checkLastOpenTun counts them and
     * saveLastOpenTun maintains them.
     */
    private static final String KEY_LAST_OPEN_TUN = "xnmvpn.api.last.open.tun";

    
    /**
     * Holds the daemon pid reported by STATUS PID; 0 means no daemon is recorded.
     */
    private static final String KEY_APP_PID = "xnmvpn.api.app.pid"; 
	
    private final String TAG = "xnvpn";
    /**
     * Set in onConnect before the daemon thread starts. startXnVPNThreadArgs prepends it to
     * LD_LIBRARY_PATH when it differs from the lib dir derived from the daemon path.
     */
    private String mNativeDir;
	/**
	 * The daemon child process started by startXnVPNThreadArgs. It is destroyed on reconnect, on
	 * final cleanup and on destroy.
	 */
	private Process mProcess;
	/**
	 * Runs the daemon and blocks while draining its output until the process exits.
	 */
	private Thread mServiceThread;
	/**
	 * Reader thread for the management socket. It is interrupted and replaced by the next
	 * onConnect.
	 */
	private static Thread mSocketManager;
    /**
     * Connection to the daemon. managmentCommand writes replies to it, and mSocketManager reads
     * requests and received descriptors from it.
     */
    protected static LocalSocket mgmtsocket;
    /**
     * Appended to the cache dir path. The daemon is given the same cache dir as an argument.
     */
    private static String MGN_SOCKET_NAME = "/mgmtsocket";
    private long mStartTime;
    
    private XnVpnActor actor;
    private static XnVpnBackgroundService mParentService;
    
    /**
     * Force-stop flag polled by the wait loops and by keepHipriNetworkOn. onConnect clears it at
     * the start, and onFinalCleanUp and onDestroy set it.
     */
    private boolean stoppedall = false;
    /**
     * Set true by onFinalCleanUp and onDestroy. onReconnect clears it and then waits for it to
     * become true again before connecting.
     */
    private boolean disconnected = false;
    
    /**
     * lock serialises the network-change handlers, lockConnect serialises onConnect, and
     * lockOpenTun serialises openTun. Each one is taken with a 10 second tryLock.
     */
    private final Lock lock = new ReentrantLock();
    private final Lock lockConnect = new ReentrantLock();
    private final Lock lockOpenTun = new ReentrantLock();
    
    /**
     * Holds the tun interface between openTun and its hand-off to the daemon; it is closed locally
     * once the descriptor has been sent.
     */
    ParcelFileDescriptor tunPFD = null;
    
    /**
     * Queues the descriptors received as ancillary data on the management socket in arrival order;
     * each PROTECTFD command consumes the oldest one.
     */
    private LinkedList<FileDescriptor> mFDList = new LinkedList<FileDescriptor>();

    /**
     * Kept in a field so that the timeout TimerTask in executePing can destroy the process.
     */
    private Process mPingProc = null;
    
    /**
     * Handler() binds to the Looper of the thread that constructs the service; it schedules the
     * hipri keep-alive callbacks.
     */
    private Handler handler = new Handler();

    /**
     * keepHipriNetworkOn re-posts this Runnable every 30 seconds while its conditions hold.
     */
    private Runnable keepHipriNeoworkOnrunnable = new Runnable()
    {
        public void run(){
        	keepHipriNetworkOn();
        }
    };

    /**
     * Connectivity handler. It ignores every event unless the state is CONNECTED. In LTE-only mode
     * it delegates; otherwise it classifies the new network on a worker thread and disconnects or
     * reconnects.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( getState() != VpnState.CONNECTED)
                return;
            
            // In LTE-only mode a change goes through process_incomming_network_changed_event,
            // which works on the hipri mobile network instead of reconnecting on WIFI or LTE.
            if( actor.isOnlyLTEMode())
            {
                process_incomming_network_changed_event();
                return;
            }
            
            // The work runs on a new thread because it sleeps and may disconnect or reconnect,
            // which must not happen on the receiver's thread.
            new Thread( new Runnable(){
                @Override
                public void run() {
                    try
                    {
                        // If the lock is not acquired within 10 seconds, the event is dropped. The
                        // unlock in finally then throws, and that exception is swallowed.
                        if( lock.tryLock(10, TimeUnit.SECONDS))
                        {
                            /** Let the network state settle while a network is still reported */
                            int count = 0;
                            // Exits early once the network reports NONE. Otherwise count reaches
                            // 11 after 11 sleeps of 200 ms, about 2.2 seconds, and the new type is
                            // read.
                            while( isForceStopped() == false
                                    && VpnUtils.getCurrentNetworkType(getAppContext()) != NetworkType.NONE)
                            {
                                Thread.sleep(200);
                                if( ++count > 10)
                                    break;
                            }
                            
                            // With no network, the waiting-network flag is saved for auto turn-on
                            // unless a shutdown is recorded, and the VPN is then disconnected.
                            if( isForceStopped() == false)
                            {
                                if( VpnUtils.getCurrentNetworkType(getAppContext()) == NetworkType.NONE)
                                {
                                    Log.i(TAG, "Disconnect VPN Connection beacause Unavailable Network");
                                    if( isShutdowning(getAppContext()) == false)
                                    {
                                        Log.i(TAG, "Store the connected state for auto turn on");
                                        save_prop_state(true);
                                    }
                                    else
                                    {
                                        Log.w(TAG, "Skip Storing the connected state because shutdown");
                                    }
                                    onDisconnect();
                                }
                                else if( VpnUtils.getCurrentNetworkType(getAppContext()) == NetworkType.WIFI)
                                {
                                    // Reconnects only when the type saved by onConnected differs,
                                    // so a repeated WIFI event for an existing WIFI session does
                                    // nothing.
                                    if( getNetworkType(getAppContext()) != NetworkType.WIFI)
                                    {
                                        Log.w(TAG, "Reconnect VPN Connection beacause wifi up");
                                        onReconnect();
                                    }
                                }
                                else if( VpnUtils.getCurrentNetworkType(getAppContext()) == NetworkType.HIPRI)
                                {
                                    // Moving to hipri marks it as used and starts the 30 second
                                    // keep-alive before reconnecting, so the network stays up
                                    // through the new session.
                                    if( getNetworkType(getAppContext()) != NetworkType.HIPRI)
                                    {
                                        Log.w(TAG, "Reconnect VPN Connection beacause hipri up");
                                        setUsedHipri( true);
                                        startHipriKeepAlive();
                                        onReconnect();
                                    }
                                }
                                else if( VpnUtils.getCurrentNetworkType(getAppContext()) == NetworkType.LTE
                                        && getNetworkType(getAppContext()) != NetworkType.LTE)
                                {
                                    // The LTE branch tests both types in one condition; an LTE
                                    // event when LTE was already saved falls through and does
                                    // nothing.
                                    Log.w(TAG, "Reconnect VPN Connection beacause mobile up");
                                    onReconnect();
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        try{ lock.unlock(); }catch(Exception ee){}
                    }
                }
            }).start();
        }
    };

    private BroadcastReceiver mAirPlaneReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Starts true and is cleared when the setting reads anything but 1, so a missing
            // setting (default 0) counts as disabled.
            boolean isEnabled = true;
            // Only the airplane-mode action is handled; every other action leaves the receiver
            // without effect.
            if( intent.getAction().equals("android.intent.action.AIRPLANE_MODE"))
            {
                if( Settings.System.getInt(getAppContext().getContentResolver(), "airplane_mode_on", 0) != 1)
                    isEnabled = false;
                
                Log.i(TAG, "AirPlane Mode changed: " + (isEnabled ? "disabled-->enabled" : "enabled-->disabled"));
                
                // Only a switch into airplane mode while CONNECTED disconnects; switching it off
                // does nothing here.
                if( isEnabled && VpnState.CONNECTED.equals(getState()))
                {
                    Log.i(TAG, "Disconnect VPN Connection on Airplane Mode");
                    onDisconnect();
                    if( isShutdowning(getAppContext()) == false)
                    {
                        Log.i(TAG, "Store the connected state for auto turn on");
                        // Passing false records the waiting-airplane flag instead of the
                        // waiting-network flag, so the two reasons for going down stay distinct.
                        save_prop_state(false);
                    }
                    else
                    {
                        Log.w(TAG, "Skip Storing the connected state because shutdown");
                    }
                }
            }
        }
    };

    /**
     * Must run before anything that uses the actor field directly, such as broadcastError, the
     * receivers, buildTun or buildXnVpnArgv. It also supplies the context that getAppContext
     * prefers.
     */
    protected void setParentService(XnVpnBackgroundService parentService)
	{
    	mParentService = parentService;
    	actor = XnVpnActor.getInstance(getAppContext());
	}
    
    protected void broadcastError(String noti)
    {
    	actor.broadcastErrorVpnState(noti);
    }
    
    /**
     * Turns the hipri network on again and reschedules itself 30 seconds later. The chain ends at
     * the first run that finds the service force-stopped, hipri not used, or a state other than
     * CONNECTED or CONNECTING. A failed turn-on is only logged and the next run is still posted.
     */
    private void keepHipriNetworkOn()
    {
        if( isForceStopped())
        	return;
        
    	if( isUsedHipri() && (getState() == VpnState.CONNECTED || getState() == VpnState.CONNECTING))
    	{
	        try
	        {
            	VpnUtils.turnOnHipriMobileNetwrok(mParentService);
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        
            handler.postDelayed(keepHipriNeoworkOnrunnable, 30*1000);
    	}
    }
    
    /**
     * Removing any pending callback before running once on the calling thread keeps a single 30
     * second chain instead of stacking several.
     */
    protected void startHipriKeepAlive()
    {
        try
        {
        	Log.i(TAG, "Start hipri keep alive process...");
            handler.removeCallbacks(keepHipriNeoworkOnrunnable);
            keepHipriNeoworkOnrunnable.run();
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "Fail to start hipri keep alive because " + ex);
        }
    }    
    
    /**
     * Cancels only the pending callback; keepHipriNetworkOn also ends its chain once isUsedHipri
     * returns false.
     */
    protected void stopHipriKeepAlive()
    {
        try
        {
            handler.removeCallbacks(keepHipriNeoworkOnrunnable);
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "Fail to stop hipri keep alive because " + ex);
        }
    }    
    
    /**
     * Disconnects on the calling thread, then reconnects on a new thread and returns true at once.
     * onDisconnect always ends in onFinalCleanUp, which sets disconnected back to true, so the
     * wait below normally ends on its first check. The 5 second sleep, the up to 51 × 200 ms wait
     * (about 10.2 s) and the final 1 second give the old daemon time to go away. onFinalCleanUp
     * sets IDLE, and then this thread sets CONNECTING again.
     */
    protected synchronized boolean onReconnect()
    {
    	disconnected = false;
    	onDisconnect();
    	
    	new Thread(new Runnable(){
			@Override
			public void run() {
	            Log.i(TAG, "Restart VPN Connection...");
	            setState(VpnState.CONNECTING);
	            
	            try {
	            	Thread.sleep(5000);
	            	
	            	int count = 0;
	            	while( disconnected == false)
	            	{
	            		Thread.sleep(200);
	            		if( ++count > 50)
	            			break;
	            	}
	            	
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            
	            onConnect();
			}
    	}).start();
        return true;
    }
    
    /**
     * Writes the command's bytes in the platform default charset with no terminator added; callers
     * that need a newline include it. A null socket or a write error is silently ignored.
     */
    private void managmentCommand(String cmd) {
        // Send command to managementsocket
    	try {
    		if(mgmtsocket != null) {
    			mgmtsocket.getOutputStream().write(cmd.getBytes());
    			mgmtsocket.getOutputStream().flush();
    		}
    	} catch (IOException e) {
    	}
    }
    
    /**
     * true records that the VPN is waiting for a network and false that it is waiting for airplane
     * mode to end; onConnect clears both flags.
     */
    private void save_prop_state(boolean connectOnNetwork)
    {
        if(connectOnNetwork)
        {
        	setWaitingNetwork(getAppContext(), true);
        }
        else
        {
        	setWaitingAirplane(getAppContext(), true);
        }
    }
    
    /**
     * LTE-only handling, run on a worker thread under lock. It passes three polling stages: mobile
     * data must be enabled, some network must be present, and the hipri network must come up. The
     * route to the gateway then goes through hipri and the keep-alive starts. Any stage that fails
     * throws into the catch, which saves the waiting-network flag unless a shutdown is recorded.
     */
    private synchronized void process_incomming_network_changed_event()
    {
    	new Thread( new Runnable(){
			@Override
			public void run() {
	            
                try
                {                    	
                	if( lock.tryLock(10, TimeUnit.SECONDS))
                	{
                    	int count = 0;
                    	// Trace: each pass checks, sleeps 100 ms and increments. After the fourth
                    	// sleep count is 4 > 3, so about 400 ms without mobile data disconnects.
                    	do
                    	{
                    		if( isForceStopped())
                    			break;
                    		
                    		if( VpnUtils.isMobileDataEnabled(getAppContext()))
                    			break;
                    		
                    		Thread.sleep(100);
                    		if( ++count > 3)
                    		{
                    			    onDisconnect();
                    				throw new RuntimeException("mobile data network is disabled");
                    		}
                    	}while( true );
                    	
                    	count = 0;
                    	// Allows six sleeps of 200 ms (about 1.2 s) for any network type. This
                    	// failure throws without calling onDisconnect first, so only the
                    	// waiting-network flag is recorded.
                    	do
                    	{
                    		if( isForceStopped())
                    			break;
                    		
                    		if( VpnUtils.getCurrentNetworkType(getAppContext()) != NetworkType.NONE)
                    			break;
                    		
                    		Thread.sleep(200);
                    		if( ++count > 5)
                    		{
                    				throw new IOException("No mobile network available");
                    		}
                    	}while( true );                    	
                    	
                    	/** Nothing to do if stopped or the hipri network is already up */
                    	if( isForceStopped() || VpnUtils.isConnectedHipriMobileNetwork(getAppContext()))
                    		return;
                    	
                    	count = 0;
                        Log.i(TAG, "Turn on hipri mobile network... ");
                        // Turned on once before polling and again after each 500 ms sleep. After
                        // 61 sleeps (about 30.5 s) without hipri, the VPN is disconnected.
                        VpnUtils.turnOnHipriMobileNetwrok(getAppContext());
                    	do
                    	{
                    		if( isForceStopped())
                    			break;
                    		
                    		if( VpnUtils.isConnectedHipriMobileNetwork(getAppContext()))
                    			break;
                    		
                    		Thread.sleep(500);
                            VpnUtils.turnOnHipriMobileNetwrok(getAppContext());
                            
                    		if( ++count > 60)
                    		{
                    			    onDisconnect();
                    				throw new RuntimeException("fail to turn on hipri mobile network");
                    		}
                    	}while( true );
                    	
                    	
                    	if( isForceStopped() == false && VpnUtils.isConnectedHipriMobileNetwork(getAppContext()))
                    	{
                    		// A routing failure is only logged; hipri is still marked as used and
                    		// the keep-alive still starts.
                    		if(!VpnUtils.setRouteHipriMobileNetwrok(getAppContext(), getActor().getActiveVpnProp().vpn_gateways))
                    		{
                    			Log.e(TAG, "Fail to set route into hipri network");
                    		}
                    		
                			setUsedHipri( true);
                    		
                    		startHipriKeepAlive();
                    	}                    	
                	}
                    
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Disconnect VPN Connection because " + e);
                    if( isShutdowning(getAppContext()) == false)
                    {
                    	Log.i(TAG, "Store the connected state for auto turn on");
                    	save_prop_state(true);
                    }
                    else
                    {
                    	Log.w(TAG, "Skip Storing the connected state because shutdown");
                    }
                }
                finally
                {
                	try{ lock.unlock(); }catch(Exception ee){}
                }
			}
    	}).start();
    }
    
    /**
     * Tears down any previous daemon, process, socket and threads, then starts a new daemon on
     * mServiceThread, connects to its management socket and starts the reader thread. The result
     * comes later through STATUS CONNECT_OK or CONNECTION_FAIL. Exceptions inside are only printed
     * and true is still returned; only an Error reaching the outer catch disconnects and returns
     * false.
     */
    protected synchronized boolean onConnect()
    {
      try
      {
    	try
    	{
    		// If another connect holds lockConnect for 10 seconds, this call skips all its work
    		// and still returns true.
    		if( lockConnect.tryLock(10, TimeUnit.SECONDS))
    		{
    			if( VpnState.CONNECTING != this.getState())
    				setState(VpnState.CONNECTING);
    			
    			Context context = getAppContext();
                if (context == null) {
                    throw new IOException("Application context doesn't exist");
                }
                
                VpnProp activeProp = getActor().getActiveVpnProp();
                
    			// The waiting flags and the force-stop flag are cleared first so that the wait
    			// loops and the hipri keep-alive run for this session.
    			setWaitingHipri( getAppContext(), false );
    			setWaitingNetwork( getAppContext(), false );
    			setWaitingAirplane( getAppContext(), false );
    			setForceStopped( false );
    			
                /**
                 * Kill last daemon process
                 * 
                 * If the daemon process didn't do final clean up routine,
                 * forcing to kill the prcoss will do it forcibly.
                 */
                int last_pid = getVpnDaemonPid(getAppContext());
                // The pid was recorded by the previous daemon's STATUS PID message. onDisconnect
                // and STATUS DISCONNECTED reset it to 0, which skips the kill.
                if( last_pid != 0)
                {
                    android.os.Process.killProcess(last_pid);
                }
                
                /**
                 * Kill Vpn service threads
                 */
                try {
                    // Closing mgmtsocket makes the old reader's blocking read fail, which ends
                    // that thread. Errors during this teardown are ignored so that the new session
                    // still starts.
                    if(mProcess != null) {
                    	mProcess.destroy();
                    }
                    if(mSocketManager != null) {
                    	mSocketManager.interrupt();
                    }
                    if(mgmtsocket != null) {
                    	mgmtsocket.close();
                    }
                    if(mServiceThread != null) {
                    	mServiceThread.interrupt();
                    }
                } catch (Exception e) {
                }
                
                /**
                 * build up arguments for VPN daemon
                 */
                ApplicationInfo info = context.getApplicationInfo();
        		// This process's own pid becomes one of the daemon's arguments.
        		String[] args = buildXnVpnArgv(activeProp, context.getCacheDir(), android.os.Process.myPid());
        		// Set before mServiceThread starts, because startXnVPNThreadArgs reads it while
        		// building LD_LIBRARY_PATH.
        		mNativeDir = info.nativeLibraryDir;
        		
                /**
                 * Launch a new VPN daemon
                 */
        		
        		mServiceThread = new Thread(new Runnable() {
        			public void run() 
        			{
        				try {
        					Log.i(TAG, "Starting XNmVPN Daemon");
        					// Blocks until the daemon exits. The finally then stores the log
        					// content into the actor when a profile is active.
        					startXnVPNThreadArgs(args);
        				} 
        				catch (Exception e) 
        				{
        					Log.e(TAG, "Got " + e.toString());
        				}
        				finally
        				{
        					VpnProp prop = getActor().getActiveVpnProp();
        					if( prop != null)
        					{
        	                     String dumpContent = VpnUtils.readLogContent();
            					 if( TextUtils.isEmpty(dumpContent) == false)
            			        	 actor.setLogContent(dumpContent);
        					}
        				}
        			}
        		});
        	 	mServiceThread.start();
        	
                // Makes up to 10 connect attempts about 100 ms apart while the daemon starts
                // listening. openManagmentInterface returns a socket object even when it could not
                // connect.
                mgmtsocket = openManagmentInterface(10);
                if ( mgmtsocket != null ) 
    	        {
    	        	mSocketManager = new Thread(new Runnable() 
    	        	{
    	                public void run() 
    	                {
    	                	Looper.prepare();
    	                	
    	                    // Each read of up to 2048 bytes is handled as one command, so the code
    	                    // expects the daemon to send one command per write.
    	                    byte[] buffer = new byte[2048];	  
    	                    InputStream instream = null;
    	                    
    	                    try {
    	                        instream = mgmtsocket.getInputStream();
    	                    } catch (IOException e1) {
    	                        e1.printStackTrace();
    	                    }
    	                    
    	                    do {
    	                        int numbytesread = 0;
    	                        try {
    	                            numbytesread = instream.read(buffer);
    	                            // End of stream (-1) means the daemon closed the socket, and
    	                            // the thread ends.
    	                            if(numbytesread == -1)
    	                                return;

    	                        } catch (IOException e) {
    	                            e.printStackTrace();
    	                            return;
    	                        }

    	                        FileDescriptor[] fds = null;
    	                        try {
    	                            // Descriptors that arrive with a message are collected after
    	                            // its data is read and queued before processCommand runs, so a
    	                            // PROTECTFD finds its descriptor already in mFDList.
    	                            fds = mgmtsocket.getAncillaryFileDescriptors();
    	                        } catch (IOException e) {
    	                            Log.e(TAG, "Error reading fds from socket" + e.getLocalizedMessage());
    	                            e.printStackTrace();
    	                        }

    	                        if (fds != null && fds != null) 
    	                        {
    	                            for (FileDescriptor fd:fds)
    	                                mFDList.add(fd);
    	                        }

    	                        try {
    	                            processCommand(buffer,numbytesread);
    	                        } catch (UnsupportedEncodingException e) {
    	                            e.printStackTrace();
    	                            return;
    	                        }

    	                    } while(true);
    	                }
    	                
    	            });
    	        	mSocketManager.start();
    	        }
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
			try{ lockConnect.unlock(); }catch(Exception ee){}
    	}
      }
      catch (Throwable e)
      {
    	  Log.e(TAG, "Connection Fail. Because: " + e.toString());
    	  onDisconnect();
    	  return false;
      }
        
        return true;
    }	
    
    private LocalSocket openManagmentInterface(int tries) {
        // Could take a while to open connection
        LocalSocket sock = new LocalSocket();
        
        // Stops early once connected. Ten tries with 100 ms sleeps after failures bound the wait
        // to about one second.
        while ( tries > 0 && !sock.isConnected() ) {
            try {
                sock.connect(new LocalSocketAddress(getAppContext().getCacheDir()
                        + MGN_SOCKET_NAME,
                        LocalSocketAddress.Namespace.FILESYSTEM));

            } catch (IOException e) {
                // Could not connect.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored)
                {}
            }
            tries--;
        }
        
        if( sock.isConnected() )
        {
            Log.i(TAG, "Management Socket Connected");
        }

        return sock;
    }              
    
    /**
     * Counts the stored timestamps newer than one minute and throws when five or more are found.
     * For example, stamps 10, 20, 30, 40 and 50 seconds old give count 5 > 4 and throw. Entries
     * that do not parse are skipped.
     */
    private void checkLastOpenTun() throws Exception
    {
            Set<String> set = getDefaultSharedPreferences().getStringSet(KEY_LAST_OPEN_TUN, null);
            long last_1_minute = System.currentTimeMillis() - 60 * 1000;
            
            int count = 0;
            if( set != null)
            {
            	for( String value : set)
            	{
            		try {
						long ts = Long.valueOf(value);
						if( ts > last_1_minute)
							count++;
					} catch (Exception e) {
					}
            	}
            }
            
            if( count > 4)
            {
            	throw new RuntimeException("too many connections " +
            			"in a short time(maximum are 5 connections in one minutes)");
            }
            
            Log.i(TAG, count + " connections on 1 minutes");
    }
    
    /**
     * Stores the opening time so checkLastOpenTun can count recent openings. The stored set never
     * grows beyond five entries.
     */
    private void saveLastOpenTun()
    {
        Set<String> set = getDefaultSharedPreferences().getStringSet(KEY_LAST_OPEN_TUN, null);
    	if( set == null)
    	{
    		set = new HashSet<String>();
    	}
    	else
    	{
    		// A copy: a set the preferences return must not be changed in place.
    		set = new HashSet<String>(set);
    	}
    	
    	if( set.size() >= 5)
    	{
    		// Starts from the current time, so any stored value older than now replaces it and the
    		// smallest stamp ends up selected.
    		String min_value = String.valueOf(System.currentTimeMillis());
    		for( String value : set)
    		{
    			try 
    			{
    				long stored = Long.valueOf(value);
					long min = Long.valueOf(min_value);
					if( stored < min )
						min_value = value;
				} catch (Exception e) {
				}
    		}
    		
    		// Removal happens in a second loop that breaks right after remove, so iteration never
    		// continues over the changed set.
    		for( String value : set)
    		{
    			if( value.equals(min_value))
    			{
    				set.remove(value);
    				break;
    			}
    		}
    	}
    	else
    	{
    		set.add(String.valueOf(System.currentTimeMillis()));
    	}
        // commit() writes synchronously, so the next checkLastOpenTun already sees the change.
        getDefaultSharedPreferences().edit().putStringSet(KEY_LAST_OPEN_TUN, set).commit();
    }
    
	/**
	 * Builds the interface from the profile: the local IP as a /32 address, one route from
	 * remote_ip, DNS servers only in the FORCE_ADD state, MTU 1400 and the profile name as the
	 * session. establish() returns null when the service is not prepared, and openTun treats that
	 * as an error.
	 */
	private ParcelFileDescriptor buildTun(VpnProp prop) 
	{
        Builder builder = new Builder();
        
        /** Addresses */
        Log.i(TAG, "Add Local Address: " + prop.local_ip);
        builder.addAddress(prop.local_ip, 32);
        if( prop.remote_ip == null || TextUtils.isEmpty(prop.remote_ip.trim()))
        {
        	Log.i(TAG, "Add Remote Addresses: " + "0.0.0.0/0");
        	builder.addRoute("0.0.0.0", 0);
        }
        else
        {
        	String routes = prop.remote_ip.trim();
	        // Only the first two slash parts are used. An address with /24 gives that address with
	        // prefix 24, a bare address gives prefix 32, and a non-numeric prefix makes parseInt
	        // throw.
	        String routeparts[] = routes.split("/");
	        if( routeparts.length == 1)
	        {
	        	Log.i(TAG, "Add Remote Address: " + routes);
	        	builder.addRoute(routeparts[0], 32);
	        }
	        else
	        {
            	Log.i(TAG, "Add Remote Addresses: " + routes);
            	builder.addRoute(routeparts[0], Integer.parseInt(routeparts[1]));
	        }
        }
        
        /** Add DNS server addresses */
        if( actor.getNeedDNSState() == NeedDNSState.FORCE_ADD)
        {
	        // DNS servers come from the hipri network in LTE-only mode and from the current
	        // network otherwise. FORCE_ADD is set by openTun when its ping probe fails.
	        if( actor.isOnlyLTEMode())
	        {
	        	List<String> hipriDNSes = VpnUtils.getHipriDNS();
	        	for( String dns : hipriDNSes)
	        	{
	                Log.i(TAG, "Add DNS Server: " + dns);
	        		builder.addDnsServer(dns);
	        	}
	        }
	        else
	        {
	        	List<String> currentDNSes = VpnUtils.getCurrentDNS();
	        	for( String dns : currentDNSes)
	        	{
	                Log.i(TAG, "Add DNS Server: " + dns);
	        		builder.addDnsServer(dns);
	        	}
	        }
        }

        /** Set MTU */
        builder.setMtu(DEFAULT_MTU);
        Log.i(TAG, "Set MTU: " + DEFAULT_MTU);
        
        /** VPN session name */
        builder.setSession(prop.prop_name);

		return builder.establish();
	}
    
    /**
     * Under lockOpenTun it applies the rate limit, builds the interface, records the timestamp,
     * protects the registered sockets and then may probe DNS once. It returns null when the lock
     * times out or no profile is active.
     */
    private ParcelFileDescriptor openTun() throws Exception
    {
    	ParcelFileDescriptor tunfd = null;
    	
    	try
    	{
        	if( lockOpenTun.tryLock(10, TimeUnit.SECONDS))
        	{
			    // Throws before building when five interfaces were opened in the last minute. The
			    // exception reaches processCommand's OPENTUN catch, which reports it and
			    // disconnects.
			    checkLastOpenTun();
	            
	        	VpnProp prop = getActor().getActiveVpnProp();
	        	if( prop != null)
	        	{
	        		tunfd = buildTun( prop);
		            if( tunfd != null)
		            {
		                Log.i(TAG,"Tunnel established");
		                saveLastOpenTun();
		                
		                /** Socket protection */
		                List<ProtectSocket> protectSockets = actor.getProtectSockets();
		               	// Sockets registered with the actor are excluded from the tunnel by
		               	// protect(), so their traffic keeps using the underlying network.
		               	if( protectSockets != null && protectSockets.isEmpty() == false )
		            	{
		                	for( ProtectSocket protectSock : protectSockets )
		                	{
		                		switch(protectSock.type)
		                		{
			                		case UDPSOCK:
			                			if( protect( protectSock.sockUDP) == false)
			        		                Log.e(TAG, "Fail to protect Socket '" + protectSock + "' from VPN Connection");
			                			else
			        		                Log.i(TAG, "Protect Socket '" + protectSock + "' from VPN Connection");
			                			break;
			                			
			                		case TCPSOCK:
			                			if( protect( protectSock.sockTCP) == false)
			        		                Log.e(TAG, "Fail to protect Socket '" + protectSock + "' from VPN Connection");
			                			else
			        		                Log.i(TAG, "Protect Socket '" + protectSock + "' from VPN Connection");
			                			break;
			                			
			                		case FILEDESCRIPTOR:
			                			if( protect( protectSock.sockFd) == false)
			        		                Log.e(TAG, "Fail to protect Socket '" + protectSock + "' from VPN Connection");
			                			else
			        		                Log.i(TAG, "Protect Socket '" + protectSock + "' from VPN Connection");
			                			break;
		                		}
		                	}
		            	}
		               	 
		               	if( prop.remote_ip.equals("0.0.0.0/0"))
		               	{
		               		actor.setNeedDNSState(NeedDNSState.FORCE_SKIP);
		               	}
		               	else
		               	{
		                   	if( actor.getNeedDNSState() == NeedDNSState.UNDEFINED)
		                   	{
		                   		// The probe runs once, while the state is UNDEFINED. A failed ping
		                   		// sets FORCE_ADD and rebuilds the interface with DNS servers; a
		                   		// success sets FORCE_SKIP, so later openings skip the probe.
		                   		if( executePing("android.com") == false)
		                   		{
		                   			actor.setNeedDNSState(NeedDNSState.FORCE_ADD);
		                   			
		                   	        // getInt$ is a non-public FileDescriptor method, reached by
		                   	        // reflection, that returns the raw descriptor number.
		                   	        Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
		                   	        int fdint = (Integer) getInt.invoke(tunfd.getFileDescriptor());
		                        	// The first interface is closed by its raw number, after the
		                        	// ParcelFileDescriptor gives it up so it cannot close the number
		                        	// again later, and the rebuilt one is returned instead.
		                        	tunfd.detachFd();
		                        	jniclose(fdint);
		                        	
		                   			Log.w(TAG, "Fail to check DNS query. Try to open Tun again");
		                   			tunfd = buildTun( prop);
		                   		}
		                   		else
		                   		{
		                   			actor.setNeedDNSState(NeedDNSState.FORCE_SKIP);
		                   		}
		                   	}
		                }
		            }
		            else
		            {
		            	String errorMessage = "Fail to establish vpn service interface.";
		            	// From LOLLIPOP on, the message also asks the user to reboot.
		            	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		            		errorMessage += " Please reboot your phone to solve this problem.";
		    		    throw new RuntimeException(errorMessage);
		            }
	        	}
        	}
    	}
    	finally
    	{
            try { lockOpenTun.unlock(); } catch(Exception ee){}
    	}
        
        return tunfd;
    }
    
    /**
     * Closes a raw descriptor number through the native closefd.
     */
    public void jniclose(int fd) {
        closefd(fd);
    }
    
    /**
     * Zeroes the pid record before signalling, so the next onConnect will not kill that pid again.
     * A CONNECTED session gets only SIGHUP (1); any other state gets SIGHUP and then SIGTERM (15).
     * The method always ends in onFinalCleanUp, even when signalling throws.
     */
    protected void onDisconnect()
    {   
        try
        {
         	 if (getState() == VpnState.CONNECTED ) 	
        	 {
        		 Log.i(TAG, "Disconnecting VPN...");
                 setState(VpnState.DISCONNECTING);
                 
                 /**
                  * Kill daemon process
                  */
                 int pid = getVpnDaemonPid(getAppContext());
                 if( pid != 0)
                 {
                	 setVpnDaemonPid(getAppContext(), 0);               	 
                	 android.os.Process.sendSignal(pid, 1);                 	                 
                 }
        	 }
        	 else
        	 {
        		 Log.i(TAG, "Stopting VPN...");
        		 setState(VpnState.DISCONNECTING);
        		 
                 /**
                  * Kill daemon process
                  */
                 int pid = getVpnDaemonPid(getAppContext());
                 if( pid != 0)
                 {
                	 setVpnDaemonPid(getAppContext(), 0);
                	 
                	 android.os.Process.sendSignal(pid, 1);
                	 android.os.Process.sendSignal(pid, 15);
                 }
        	 }
        }
        catch(Exception e)		
        {
        	Log.e(TAG, "onDisconnect()", e);
        }
        finally
        {
        	try{
        		onFinalCleanUp();
			}catch(Exception e){e.printStackTrace();};
        }
    }

    
    /**
     * Runs on STATUS CONNECT_OK. The saved network type is what mConnReceiver compares against to
     * decide whether a change needs a reconnect.
     */
    private synchronized void onConnected()
    {   	
        mStartTime = System.currentTimeMillis();
        
        setNetworkType(getAppContext(), VpnUtils.getCurrentNetworkType(getAppContext()));
        
        setState(VpnState.CONNECTED);
    }
    
    /**
     * Returns everything to idle: it stops hipri, broadcasts IDLE, interrupts the threads,
     * destroys the process, saves NONE as the network type and sets the force-stop and
     * disconnected flags. The DISCONNECTED and CONNECTION_FAIL paths and onDisconnect all reach
     * it, so it may run more than once per session.
     */
    protected synchronized void onFinalCleanUp()
    {    	
        setUsedHipri( false );
        stopHipriKeepAlive();
        setState(VpnState.IDLE);
        
        try {
            if(mSocketManager != null) {
            	mSocketManager.interrupt();
            }
            if(mProcess != null) {
            	mProcess.destroy();
            }
            if(mServiceThread != null) {
            	mServiceThread.interrupt();
            }
        } catch (Exception e) {
        }
        
        mSocketManager = null;
        mProcess = null;
        mServiceThread = null;
        setNetworkType(getAppContext(), NetworkType.NONE);
        setForceStopped( true );
        disconnected = true;
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Only a CONNECTED VPN is disconnected on unbind. Returning false means onRebind is not
		// called for later binds.
		if (getState() == VpnState.CONNECTED)
			onDisconnect();
		return false;
	}
		
	/**
	 * Stops the threads, the process and the hipri keep-alive and marks the service stopped. It
	 * neither changes the VpnState nor signals the daemon.
	 */
	@Override
	public void onDestroy() 
	{
        try {
            if(mSocketManager != null) {
            	mSocketManager.interrupt();
            }
            if(mProcess != null) {
            	mProcess.destroy();
            }
            if(mServiceThread != null) {
            	mServiceThread.interrupt();
            }
        } catch (Exception e) {
        }
        
    	if( isUsedHipri())
        {
    		stopHipriKeepAlive();
        }
        setForceStopped( true );
        disconnected = true;
	}
    
    /**
     * True when any running service's class name ends with the parent service's simple class name.
     */
    @SuppressWarnings("deprecation")
	private boolean checkConnectivity() throws Exception
    {
		ActivityManager activityManager =(ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        if( activityManager != null && mParentService != null)
        {
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) 
            {
                if( service.service.getClassName().endsWith(mParentService.getClass().getSimpleName()))
                	return true;
            }
        }
        
        return false;
    }
    
    /**
     * Uses the same name match as checkConnectivity and returns that service's pid, or 0 when none
     * matches.
     */
    @SuppressWarnings("deprecation")
	private int getParentServicePid() throws Exception
    {
		ActivityManager activityManager =(ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        if( activityManager != null && mParentService != null)
        {
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) 
            {
                if( service.service.getClassName().endsWith(mParentService.getClass().getSimpleName()))
                	return service.pid;
            }
        }
        
        return 0;
    }
    
	
    /**
     * Each change is stored in the actor and broadcast at once, so listeners see every step, for
     * example DISCONNECTING and then IDLE during onDisconnect.
     */
    protected void setState(VpnState newState)
    { 
    	actor.setVpnState(newState);	
    	actor.broadcastVpnState();
    }
    /*
     * Bridge Vars & Methods
     */
    protected boolean protectFileDescriptor(FileDescriptor fd)
    {
	   // The received descriptor is this process's duplicate of the daemon's socket. After
	   // protect() it is closed here, and the daemon keeps its own copy. An empty queue gives
	   // null, the reflective call then throws, and false is returned.
	   try {
	        Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
	        int fdint = (Integer) getInt.invoke(fd);
	        
	        boolean protect = protect(fdint);
	        
	        if (protect == false)
	            Log.w(TAG, "Fail to protect socket fd " + fdint + " from VPN Connection");
	        else
	            Log.i(TAG, "Protected socket fd " +  fdint + " from VPN connection");
	        
	        jniclose(fdint);
	        return protect;
	    } catch (Exception e) {
	        Log.d(TAG, "Failed to protect socket because " + e);
	        return false;
	    }
    }
    
    /**
     * Dispatches on at most the first 20 decoded bytes of a read. Commands with arguments decode
     * the whole read again and split it on single spaces, so each field position is fixed.
     */
    private void processCommand(byte[] buffer, int numbytesread) throws UnsupportedEncodingException
    {
        String command;
        command = new String(buffer, 0, numbytesread > 20 ? 20 :numbytesread, "UTF-8");

        // The reply echoes the decoded prefix followed by _OK, for example PROTECTFD_OK, and it is
        // sent whether or not protection succeeded.
        if(command.startsWith("PROTECTFD")) 
        {
        	FileDescriptor fdtoprotect = mFDList.pollFirst();
        	protectFileDescriptor(fdtoprotect);
        	
        	managmentCommand(command+"_OK");
        } 
        else if ( command.startsWith("OPENTUN")) 
        {
        	try {
                // A leftover interface from an earlier OPENTUN is closed by its raw number before
                // a new one is opened.
                if( tunPFD != null && tunPFD.getFileDescriptor() != null)
                {
                    try
                    {
                        Log.i(TAG, "Close Old tun interface...");
                        Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
                        int fdint = (Integer) getInt.invoke(tunPFD.getFileDescriptor());
                        jniclose(fdint);
                        tunPFD = null;
                    }
                    catch(Exception ex)
                    {
                    	Log.w(TAG, "Fail to close old tun interface because " + ex);
                    }
                }
        		
        		// The new descriptor goes to the daemon as ancillary data on the needok reply. It
        		// is set for that one write and cleared afterwards, and the local copy is then
        		// closed because the daemon holds its own.
        		tunPFD = openTun();
        	    Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
        	    FileDescriptor fdtosend = new FileDescriptor();
        	    setInt.invoke(fdtosend, tunPFD.getFd());
        	    mgmtsocket.setFileDescriptorsForSend(new FileDescriptor[]{fdtosend});
        	    
        	    // The reply is the line needok 'OPENTUN' ok followed by a newline.
        	    String cmd = String.format("needok '%s' %s\n", "OPENTUN", "ok");
        	    managmentCommand(cmd);
        	    
        	    mgmtsocket.setFileDescriptorsForSend(null);
        	    tunPFD.close();
        	    tunPFD = null;
        	} catch (Exception ex)
        	{
        	    // Any failure, including the rate limit or a null interface, is broadcast as an
        	    // error and the VPN is disconnected.
        	    Log.e(TAG, "Fail to open tun inteface because " + ex);
        	    broadcastError("Fail to open tun inteface because " + ex);
        	    onDisconnect();
        	}
    	} 
        else if ( command.startsWith("STATUS")) {
           String fullCommand = new String(buffer,0, numbytesread, "UTF-8");
           String[] command_parts = fullCommand.split(" ");
           // STATUS needs a second word; anything shorter is logged as unknown.
           if(command_parts == null || command_parts.length < 2
        		   || TextUtils.isEmpty(command_parts[1])) {
	            Log.e(TAG, "Unkown command: " + fullCommand);
	            return;
           }
           
           String status = command_parts[1];
           // CONNECT_OK is matched by prefix, and the other statuses must match the whole word.
           if( status.startsWith("CONNECT_OK")) 
           {
        	   Log.i(TAG, "Connected");
               onConnected();
               
               {
					VpnProp prop = getActor().getActiveVpnProp();
					if( prop != null)
					{
	                     String dumpContent = VpnUtils.readLogContent();
    					 if( TextUtils.isEmpty(dumpContent) == false)
    			        	 actor.setLogContent(dumpContent);
					}
				}
           }
           else if( status.equals("I_STATS"))
        	{
        	    // Expects STATUS I_STATS start duration tx rx, optionally followed by uid,tx,rx
        	    // triples. For example, STATUS I_STATS 5 60 1024 2048 10123,512,256 stores one
        	    // history entry with one app entry for uid 10123. Fewer than six parts are
        	    // rejected.
        	    if( command_parts.length < 6)
        	    {
        	       Log.e(TAG, "Unkown command: " + fullCommand);
        	    	return;
        	    }
        	    
    			try 
    			{
	    			Log.i(TAG, "Update history...");
					long starttime = Long.parseLong(command_parts[2]);
					long duration = Long.parseLong(command_parts[3]);
					long trans = Long.parseLong(command_parts[4]);
					long recv = Long.parseLong(command_parts[5]);
					
	    			ConnectionHistory entry = new ConnectionHistory();
	    			
					VpnProp prop = getActor().getActiveVpnProp();
					
					entry.key = prop.getKey();
					entry.connectTime = starttime;
					entry.duration = duration;
					entry.txBytes = trans;
					entry.rxBytes = recv;
					
					entry.appStatEntries = new ArrayList<AppStatEntry>();
					
	    			if( command_parts.length >= 6)
	    			{
	    				for( int i = 6 ; i < command_parts.length ; i++)
	    				{
	    					// Parts without a comma, or with other than three comma fields, are
	    					// skipped and do not fail the entry.
	    					if( command_parts[i].contains(",") == false)
	    						continue;
	    					
	    					String[] recs = command_parts[i].split(",");
	    					if (recs.length != 3)
	    						continue;
	    					
	    					AppStatEntry appEntry = new AppStatEntry();
	    					appEntry.mUid = Integer.valueOf(recs[0]);
	    					appEntry.txBytes = Long.valueOf(recs[1]);
	    					appEntry.rxBytes = Long.valueOf(recs[2]);
	    					
	    					entry.appStatEntries.add(appEntry);
	    				}
	    			}
	    			
					actor.addConnectionHistory(entry);
				} 
    			catch (Exception e) 
    			{
    				e.printStackTrace();
				}
           }
           else if( status.equals("PID"))
           {    	       		
           		// STATUS PID <pid> stores the pid for onDisconnect and the next onConnect, and
           		// PID_OK acknowledges it.
           		int pid = Integer.parseInt(command_parts[2]);
           		setVpnDaemonPid( getAppContext(), pid);  
           		
           		managmentCommand("PID_OK");
           }
           else if (status.equals("DISCONNECTED")) {
           	Log.i(TAG, "Turn off all process because daemon disconnected");
           	setVpnDaemonPid( getAppContext(), 0);
           	onFinalCleanUp();
           } 
           else {
	            Log.e(TAG, "Unkown command: " + fullCommand);
	        }
        } 
        else if( command.startsWith("CONNECTION_FAIL"))
        {
           // Format: CONNECTION_FAIL <code> [text]. The broadcast carries only part 2, so any text
           // with spaces is cut at its first space. Cleanup runs whether or not the parts are
           // present.
           String fullCommand = new String(buffer,0, numbytesread, "UTF-8");
           String[] command_parts = fullCommand.split(" ");
           if( command_parts.length >= 2)
           {
	    	   Integer fail_code = Integer.parseInt(command_parts[1]);
	    	   String noti = "";
	    	   if(command_parts.length >= 3)
	    	   {
	    		   noti = command_parts[2];
	    	   }
	    	   
	    	   broadcastError( noti );
           }
    	   onFinalCleanUp();
        }
        else if( command.startsWith("FILTER"))
        {
            // FILTER <uid> <protocol> <local> <remote>. This app's own uid is always allowed. A
            // uid with a stored rule gets FILTER_ALLOW or FILTER_DENY, and a rule that is neither
            // sends no reply. An unknown uid is allowed when no dialog layout id is set; otherwise
            // VpnActivity is started to ask, and no reply is sent here.
            String fullCommand = new String(buffer,0, numbytesread, "UTF-8");
	        String[] command_parts = fullCommand.split(" ");
	        
	        if (command_parts.length >= 5) 
	        {
	        	int uid = Integer.parseInt(command_parts[1]);
	        	if( uid == android.os.Process.myUid())
	        	{
	        		managmentCommand("FILTER_ALLOW:" + uid);
	        	}
	        	else
	        	{
	        		List<AppFirewallRule> appFirewallRules = actor.getAppFirewallRules();
	        		for( AppFirewallRule appFirewallRule : appFirewallRules)
	        		{
	        			if( appFirewallRule.mUid == uid)
	        			{
	        				if( appFirewallRule.rule == AppFirewallRule.FwRule.Allowed)
	        		        {
		                		managmentCommand("FILTER_ALLOW:" + uid);
	        		        }
	        				else if ( appFirewallRule.rule == AppFirewallRule.FwRule.Denied)
	        				{
		                		managmentCommand("FILTER_DENY:" + uid);
	        				}

	        				return;
	        			}
	        		}
	        		
	        		int alertId = actor.getAppFirewallDialogLayoutID();
        			if( alertId == 0)
        			{
		        		managmentCommand("FILTER_ALLOW:" + uid);
        			}
        			else
        			{
        			    Intent xnvpn_intent = new Intent(getAppContext(), VpnActivity.class);
        			    xnvpn_intent.putExtra("xn.api.action", "appfw_confirm");
        			    xnvpn_intent.putExtra("mUid", uid);
        			    
        			    xnvpn_intent.putExtra("mProtocol", command_parts[2]);
        			    xnvpn_intent.putExtra("mLocalAddr", command_parts[3]);
        			    xnvpn_intent.putExtra("mRemoteAddr", command_parts[4]);
        			    
        			    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
        			    // non-activity context.
        			    xnvpn_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        getAppContext().startActivity(xnvpn_intent);
        			}
	        	}
	        }
	    } 
	    else 
	    {
	        Log.e(TAG, "Unkown command: " + command);
	    }        
    }
    
	/**
	 * Build.SUPPORTED_ABIS exists from LOLLIPOP on; the annotation limits its use to that level.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String[] getSupportedAbisLollipop() 
	{
        return Build.SUPPORTED_ABIS;
    }

    private String getMiniVPNExecutableName() 
    {
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
    		return MINIPIEVPN; 
    	else
    		return MININONPIEVPN;
    }
    
    /**
     * Copies the asset <name>.<abi> into mvpnout in 4096-byte chunks and marks the file
     * executable. A missing asset returns false so that the caller tries the next ABI.
     */
    private boolean writeMiniVPNBinary(Context context, String abi, File mvpnout) 
    {
        try {
                InputStream mvpn;

                try 
                {
                    mvpn = context.getAssets().open(getMiniVPNExecutableName() + "." + abi);
                } catch (IOException errabi) 
                {
                    return false;
                }

                // try-with-resources closes both the asset stream and the file even when a read or
                // write throws.
                try (mvpn; FileOutputStream fout = new FileOutputStream(mvpnout))
                {
                    byte buf[] = new byte[4096];
                    int lenread = mvpn.read(buf);

                    // read() returns -1 at end of stream, which ends the copy.
                    while (lenread > 0) {
                        fout.write(buf, 0, lenread);
                        lenread = mvpn.read(buf);
                    }
                }

                if (!mvpnout.setExecutable(true)) 
                {
                    Log.i(TAG, "Failed to make daemon executable");
                    return false;
                }
        } catch (IOException e) 
        {
            Log.e(TAG, e.getMessage());
            return false;
        }

        return true;
    }
    

    /**
     * Tries the device ABIs in preference order. An executable already in the cache is reused as
     * it is, so the asset is copied only when no usable file exists. It returns null when no ABI
     * has an asset.
     */
    private String writeMiniVPN(Context context) 
    {
        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            abis = getSupportedAbisLollipop();
        else 
        {
            // Before LOLLIPOP only the primary and secondary ABI are known.
            abis = new String[2];
            abis[0] = Build.CPU_ABI;
            abis[1] = Build.CPU_ABI2;
        }

        for (String abi : abis) 
        {
            File mvpnout = new File(context.getCacheDir(), getMiniVPNExecutableName() + "." + abi);

            if (mvpnout.exists() && mvpnout.canExecute()) 
            {
                return mvpnout.getPath();
            }

            if (writeMiniVPNBinary(context, abi, mvpnout)) 
            {
                return mvpnout.getPath();
            }

        }

        return null;
    }    

    /**
     * Runs the daemon with its path as the first argument, followed by the built arguments. It
     * blocks this thread until the daemon's merged output reaches end of stream.
     */
    private void startXnVPNThreadArgs(String[] argv)
    {
        LinkedList<String> argvlist = new LinkedList<String>();

        String minivpn_path = writeMiniVPN(mParentService);
        if( minivpn_path == null || minivpn_path.isEmpty())
        	throw new RuntimeException("Fail to find daemon path");
        
        argvlist.add(minivpn_path);

        for (String arg: argv) 
        {
            argvlist.add(arg);
        }

        ProcessBuilder pb = new ProcessBuilder(argvlist);
        // Derives the app lib dir from the cache path: <data dir>/cache/pievpn.<abi> becomes <data
        // dir>/lib. That dir is appended to any inherited LD_LIBRARY_PATH.
        String applibpath = minivpn_path.replaceFirst("/cache/.*$", "/lib");
        String lbpath = pb.environment().get("LD_LIBRARY_PATH");
        if (lbpath == null) 
        {
            lbpath = applibpath;
        } 
        else 
        {
            lbpath = lbpath + ":" + applibpath;
        }
        
        // When the native library dir differs, it is put first, giving nativeDir:inherited:<data
        // dir>/lib or nativeDir:<data dir>/lib.
        if(!applibpath.equals(mNativeDir)) 
        {
            lbpath = mNativeDir + ":" + lbpath;
        }

        pb.environment().put("LD_LIBRARY_PATH", lbpath);

        // With stderr merged, one stream carries all output, and draining it keeps the child from
        // blocking on a full pipe.
        pb.redirectErrorStream(true);
        try 
        {
            mProcess = pb.start();
            // Close the output, since we don't need it
            mProcess.getOutputStream().close();
            InputStream in = mProcess.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            
            // Output is read and discarded until the daemon exits.
            while (br.readLine() != null) {
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading from output of XnVPN process" + e.getLocalizedMessage());
            e.printStackTrace();
            if(mProcess != null)
                mProcess.destroy();
        }
    }         
    
    /**
     * A quoted id gives KEYID. A dotted id that matches one to four dot-separated groups of 1 to 3
     * digits gives ADDRESS. A dotted id containing @ gives USERFQDN. Everything else, including
     * ids without a dot, gives FQDN.
     */
    private int calculate_id_type(String input_id)
    {
    	int id_type = IDTYPE_FQDN;
		if( (input_id.startsWith("\"") && input_id.endsWith("\"")) || 
				(input_id.startsWith("'") && input_id.endsWith("'")) )
		{
			// Quoted id is sent as a key id
			id_type = IDTYPE_KEYID;
		}
		else if( input_id.contains("."))
		{
			// IP4
			if( input_id.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?"))
				id_type = IDTYPE_ADDRESS;
			else if( input_id.contains("@"))
				id_type = IDTYPE_USERFQDN;
		}
    	
    	return id_type;
    }
    
    /**
     * Builds 36 positional arguments in a fixed order; inserting one shifts every later position.
     */
    private String[] buildXnVpnArgv(VpnProp prop, File cacheDir, int pid) 
    {
		// Any slash in remote_ip marks it as a subnet.
		boolean is_remote_ip_subnet = prop.remote_ip.contains("/");
		
    	String start_ike_address = prop.remote_ip;
    	// A bare address gets /32 so that IPv4 can parse it. If parsing fails, the first and last
    	// IP arguments become none.
    	if( !start_ike_address.contains("/"))
    		start_ike_address += "/32";
        IPv4 start_ike_ipv4 = null;
        
        try
        {
        	start_ike_ipv4 = new IPv4(start_ike_address);
        }
        catch(Exception e)
        {}

    	
        Vector<String> args = new Vector<String>();
        args.add(prop.vpn_gateways);						// 0
        args.add(prop.local_id);								// 1
        args.add(prop.remote_id);								// 2
        args.add(prop.preshared_key);							// 3
        
        args.add(prop.local_ip);								
        String routes = prop.remote_ip.trim();
        String routeparts[] = routes.split("/");
        // Splits remote_ip the same way buildTun does: a bare address becomes the address and 32,
        // and an address with /24 becomes the address and 24.
        if( routeparts.length == 1)
        {
        	args.add(routeparts[0]);
        	args.add("32");
        }
        else
        {
        	args.add(routeparts[0]);
        	args.add(routeparts[1]);
        }
        args.add(String.valueOf(get_exchange_type(prop.exchange_type)));
        args.add(String.valueOf(get_dh_group(prop.dh_group)));
        
        // Two slots, algorithm code and key length; for example, AES_128 gives 7 and 128.
        int[] cipher_algs = get_cipher_alg(prop.cipher_alg);
        args.add(String.valueOf(cipher_algs[0]));
        args.add(String.valueOf(cipher_algs[1]));
        args.add(String.valueOf(get_hash_alg(prop.hash_alg)));
        args.add(String.valueOf(prop.ike_lifetime));
        args.add(String.valueOf(prop.ike_frag_enable?1:0));
        args.add(String.valueOf(prop.dpd_enable?1:0));
        args.add(String.valueOf(prop.ipcomp?1:0));
        args.add(String.valueOf(get_wan_acceleration(actor.getWanAccelerationAlgorithm())));
        
        int[] transform_algs = get_transform_alg(prop.transform_alg);
        args.add(String.valueOf(transform_algs[0]));
        args.add(String.valueOf(transform_algs[1]));
        
        args.add(String.valueOf(get_hmac_alg(prop.hmac_alg)));
        args.add(String.valueOf(get_pfs_group(prop.pfs_group)));
        // Position 21 is always 0.
        args.add(String.valueOf(0));
        args.add(String.valueOf(prop.ipsec_lifetime));
        
        args.add(String.valueOf(calculate_id_type(prop.local_id)));
        args.add(String.valueOf(calculate_id_type(prop.remote_id)));
        args.add(String.valueOf(is_remote_ip_subnet?1:0));
        args.add(String.valueOf(actor.isAppFirewallEnabled()?1:0));
        args.add(String.valueOf(pid));
        
        args.add(String.valueOf(actor.isTrapModeEnabled()?1:0));
        args.add(String.valueOf(actor.getIdleTimeout()));
        
        // The same cache dir that openManagmentInterface builds the socket path from.
        args.add( getAppContext().getCacheDir().getAbsolutePath());
        if(start_ike_ipv4 == null)
        {
            args.add("none");
            args.add("none");
        }
        else
        {
            args.add(start_ike_ipv4.getFirstIP());
            args.add(start_ike_ipv4.getLastIP());
        }
        
        args.add(String.valueOf(actor.isAppTrafficHistoryEnabled()?1:0));
        
        // The last two arguments are comma-joined uid lists, allowed and then denied. For example,
        // allowed uids 10100 and 10200 give 10100,10200. An empty list gives none, and a disabled
        // firewall gives none twice. Rules that are neither Allowed nor Denied are dropped.
        if(actor.isAppFirewallEnabled() )
        {
        	List<AppFirewallRule> list = actor.getAppFirewallRules();
        	if( list == null || list.isEmpty() )
           {
       	      args.add("none");
       	      args.add("none");
           }
           else
           {
    	   List<Integer> allowedList = new ArrayList<Integer>();
    	   List<Integer> deniedList = new ArrayList<Integer>();
           for (AppFirewallRule rule : list)
           {
           	if( rule.rule == AppFirewallRule.FwRule.Allowed)
           		allowedList.add(rule.mUid);
           	else if( rule.rule == AppFirewallRule.FwRule.Denied)
           		deniedList.add(rule.mUid);
           }
           
           if( allowedList.isEmpty())
           {
      	      args.add("none");           	   
           }
           else
           {
        	   String allowedListStr = "";
        	   // Joins every element but the last with a trailing comma and then appends the last
        	   // one, so a single uid has no comma.
        	   if( allowedList.size() > 1)
        	   {
        		   for(int i=0; i<allowedList.size()-1;i++)
           	        allowedListStr += allowedList.get(i) + ",";
        	   }
	           allowedListStr += allowedList.get(allowedList.size()-1);
       	      
	           args.add(allowedListStr);
           }

           if( deniedList.isEmpty())
           {
      	      args.add("none");           	   
           }
           else
           {
        	   String deniedListStr = "";
        	   if( deniedList.size() > 1)
        	   {
        		   for(int i=0; i<deniedList.size()-1;i++)
        			   deniedListStr += deniedList.get(i) + ",";
        	   }
        	   deniedListStr += deniedList.get(deniedList.size()-1);
       	      
	           args.add(deniedListStr);
           }
           }
        }
        else
        {
      	   args.add("none");
      	   args.add("none");			   
        }
        
        return args.toArray( new String[args.size()]);
    }

    /**
     * Created lazily, so callers reached before setParentService still get an actor.
     */
    protected XnVpnActor getActor() 
	{
		if( actor == null )
		{
			actor = XnVpnActor.getInstance(getAppContext());
		}
		
		return actor;
	}
	
	protected VpnState getState()
    {
    	return getActor().getVpnState();
    }
    
	/**
	 * Prefers the parent service's application context and falls back to this service's own. It
	 * returns null when neither exists, which onConnect checks.
	 */
	protected Context getAppContext()                                                             
	{
		Context context = null;
		if( mParentService != null)
		{
			context = mParentService.getApplicationContext(); 
		}
		else if( getApplicationContext() != null)
		{
			context = getApplicationContext();
		}
		
		return context;
	}
	
	private SharedPreferences getDefaultSharedPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(getAppContext());
	}

	/**
	 * Kept in memory only, unlike the preference-backed flags below.
	 */
	protected boolean isForceStopped() {
		return stoppedall;
	}

	protected void setForceStopped(boolean stopped) {
		this.stoppedall = stopped;
	}

	/**
	 * Stored in preferences, so the flag survives a restart. onFinalCleanUp resets it to false.
	 */
	protected boolean isUsedHipri() {
		return getDefaultSharedPreferences().getBoolean(KEY_USED_HIPRI_NETWORK, false);
	}

	protected void setUsedHipri(boolean isUsed) {
        getDefaultSharedPreferences().edit().putBoolean(KEY_USED_HIPRI_NETWORK, isUsed).commit();
	}
	
	/**
	 * The receivers read this to skip saving the auto turn-on flags during a shutdown;
	 * setShutdowning writes it.
	 */
	protected static boolean isShutdowning(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SYSTEM_SHUTDOWN, false);
	}

	protected static void setShutdowning(Context context, boolean shutdown) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_SYSTEM_SHUTDOWN, shutdown).commit();
	}

	/**
	 * The waiting flags record why the VPN went down so it can be turned on again: hipri, network
	 * loss or airplane mode. onConnect clears all three.
	 */
	protected static boolean isWaitingHipri(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_WAIT_HIPRI, false);
	}

	protected static void setWaitingHipri(Context context, boolean wait) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_WAIT_HIPRI, wait).commit();
	}

	protected static boolean isWaitingNetwrok(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_WAIT_NETWORK, false);
	}

	protected static void setWaitingNetwork(Context context, boolean wait) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_WAIT_NETWORK, wait).commit();
	}

	protected static boolean isWaitingAirplane(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_WAIT_AIRPLANE, false);
	}

	protected static void setWaitingAirplane(Context context, boolean wait) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_WAIT_AIRPLANE, wait).commit();
	}
	
	protected static NetworkType getNetworkType(Context context)
	{
		// A missing or empty value means NONE. Otherwise the stored enum name is parsed, so WIFI
		// gives NetworkType.WIFI; an unknown name makes valueOf throw.
		String networkType = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NETWORK_TYPE, "");
		if( networkType == null || networkType.isEmpty())
			return NetworkType.NONE;
		
		return NetworkType.valueOf(networkType);
	}
	
	protected static void setNetworkType(Context context, NetworkType type)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_NETWORK_TYPE, type.name()).commit();
	}
	
	// Daemon Related Methods
	protected static int getVpnDaemonPid(Context context)
	{
		// Returns 0 when no pid was stored, or after onDisconnect or STATUS DISCONNECTED cleared
		// it.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_PID, 0);
	}
	
	protected static void setVpnDaemonPid(Context context, int pid)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_APP_PID, pid).commit();
	}
	
	private int get_exchange_type(VpnProp.ExchangeType exchange_type)
	{
		// Every ExchangeType other than IKEV2 yields 4 (ISAKMP_ETYPE_AGG); IKEV2 yields 9999.
		int result = ISAKMP_ETYPE_AGG;
		
		switch( exchange_type )
		{
			case AGGRESSIVE_MODE : 
				result = ISAKMP_ETYPE_AGG; 
				break;
			
			case IKEV2 : 
				result = ISAKMP_ETYPE_IKEV2; 
				break;
		}

		return result;
	}
	
	private int get_dh_group(VpnProp.DHGroup dh_group)
	{
		// Any group not listed yields 2 (MODP1024); for example, MODP2048 gives 14.
		int result = OAKLEY_ATTR_GRP_DESC_MODP1024;

		switch( dh_group )
		{
			case MODP1536 : 
				result = OAKLEY_ATTR_GRP_DESC_MODP1536; 
				break;
			
			case MODP2048 : 
				result = OAKLEY_ATTR_GRP_DESC_MODP2048; 
				break;
			
			case MODP3072 : 
				result = OAKLEY_ATTR_GRP_DESC_MODP3072; 
				break;
			
			case MODP4096 : 
				result = OAKLEY_ATTR_GRP_DESC_MODP4096; 
				break;
				
			case MODP6144 : 
				result = OAKLEY_ATTR_GRP_DESC_MODP6144; 
				break;
				
			case MODP8192 : 
				result = OAKLEY_ATTR_GRP_DESC_MODP8192; 
				break;
		}

		return result;
	}
	
	/**
	 * Returns the algorithm code and the key length. Ciphers with a fixed key length get 0, so
	 * TRIPLE_DES gives 5 and 0. An unmatched value leaves 0 and 0.
	 */
	private int[] get_cipher_alg(VpnProp.IKECipher cipher_alg)
	{
		int[] result = new int[2];						// Cipher Algoritm & Key Length
		
		switch( cipher_alg )
		{
			case TRIPLE_DES:
				result = new int[]{OAKLEY_ATTR_ENC_ALG_3DES, 0}; 
				break;
			
			case AES_128 :
				result = new int[]{OAKLEY_ATTR_ENC_ALG_AES, 128}; 
				break;
			
			case SEED:
				result = new int[]{OAKLEY_ATTR_ENC_ALG_SEED, 0}; 
				break;
			
			case ARIA_128:
				result = new int[]{OAKLEY_ATTR_ENC_ALG_ARIA, 128};
				break;
				
			case ARIA_192:
				result = new int[]{OAKLEY_ATTR_ENC_ALG_ARIA, 192};
				break;
		}

		return result;
	}
	
	private int get_hash_alg(VpnProp.HashAlg hash_alg)
	{
		// SHA1 gives 2, SHA2_256 gives 4, and anything else gives 0.
		int result = HASH_ALG_AUTO;

		switch( hash_alg )
		{
			case SHA1:
				result = OAKLEY_ATTR_HASH_ALG_SHA; 
				break;
			
			case SHA2_256:
				result = OAKLEY_ATTR_HASH_ALG_SHA2_256; 
				break;
		}

		return result;
	}
	
	/**
	 * Uses the same pair layout as get_cipher_alg. AES_256 gives 12 and 256, ESP_NULL gives 11 and
	 * 0, and an unmatched value leaves 0 and 0.
	 */
	private int[] get_transform_alg(VpnProp.ESPCipher transform_alg)
	{
		int[] result = new int[2];
		
		switch( transform_alg )
		{
			case AES_128:
				result = new int[]{IPSECDOI_ESP_AES, 128}; 
				break;
			
			case AES_256:
				result = new int[]{IPSECDOI_ESP_AES, 256}; 
				break;
			
			case ARIA_192:
				result = new int[]{IPSECDOI_ESP_ARIA, 192}; 
				break;
				
			case TRIPLE_DES:
				result = new int[]{IPSECDOI_ESP_3DES, 0}; 
				break;
				
			case SEED:
				result = new int[]{IPSECDOI_ESP_SEED, 0}; 
				break;
				
			case ESP_NULL:
				result = new int[]{IPSECDOI_ESP_NULL, 0}; 
				break;
		}

		return result;
	}
	
	private int get_hmac_alg(VpnProp.HMACAlg hmac_alg)
	{
		// SHA1 gives 2; every other value gives 0.
		int result = HMAC_ALG_AUTO;

		switch( hmac_alg )
		{
			case SHA1:
				result = IPSECDOI_ATTR_AUTH_HMAC_SHA1; 
				break;
		}

		return result;
	}
	
	private int get_pfs_group(VpnProp.PFSGroup pfs_group)
	{
		// Any group not listed yields 0; MODP1024 gives 2 and MODP8192 gives 18.
		int result = 0;

		switch( pfs_group )
		{
			case MODP1024:
				result = OAKLEY_ATTR_GRP_DESC_MODP1024; 
				break;
				
			case MODP1536:
				result = OAKLEY_ATTR_GRP_DESC_MODP1536; 
				break;
			
			case MODP2048:
				result = OAKLEY_ATTR_GRP_DESC_MODP2048; 
				break;
				
			case MODP3072:
				result = OAKLEY_ATTR_GRP_DESC_MODP3072; 
				break;
			
			case MODP4096:
				result = OAKLEY_ATTR_GRP_DESC_MODP4096; 
				break;
				
			case MODP6144:
				result = OAKLEY_ATTR_GRP_DESC_MODP6144; 
				break;
				
			case MODP8192:
				result = OAKLEY_ATTR_GRP_DESC_MODP8192; 
				break;
		}

		return result;
	}

	private int get_wan_acceleration(WanAccleAlg wan_accele_alg)
	{
		// For example, UDPOPTIMIZATION_FEC gives 5; an unmatched value stays at 0.
		int result = WAN_ACCELERATION_DISABLE;
		
		switch(wan_accele_alg)
		{
			case UDPOPTIMIZATION:
				result = WAN_ACCELERATION_UDP; break;
				
			case REORDERING:
				result = WAN_ACCELERATION_REORDERING; break;
				
			case UDPOPTIMIZATION_REORDERING:
				result = WAN_ACCELERATION_UDP_REORDERING; break;
				
			case FEC:
				result = WAN_ACCELERATION_FEC; break;
				
			case UDPOPTIMIZATION_FEC:
				result = WAN_ACCELERATION_UDP_FEC; break;
		}
		
		return result;
	}
	
	/**
	 * Implemented in the library loaded by the static block.
	 */
	public native int closefd(int fd);
	
    /**
     * Runs one ping to the host through the new interface and reports success only for exit value
     * 0. A 2 second timer destroys a hanging process, so waitFor returns and the run counts as
     * failed. The finally destroys the process in every case.
     */
    @SuppressWarnings("deprecation")
	boolean executePing(String url)
    {
    	try
    	{
	    	boolean success = true;
	        try {
	            Log.i(TAG, "Execute ping ...");
	            
	            mPingProc = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c1", url});
	            
	            TimerTask task = new TimerTask() 
	            {
	                 public void run()
	                 {
	                     Log.e(TAG, "Ping command timeout");
	                     if( mPingProc != null)
	                         mPingProc.destroy();
	                 }
	            };
	            
	            Timer timer = new Timer();
	            // The timer fires once, 2000 ms after scheduling, unless it is cancelled first.
	            timer.schedule(task, 2000);
	            
	            mPingProc.waitFor();
	            if( mPingProc.exitValue()== 0)
	            {
	            	if( timer != null)
	            		timer.cancel();

	                Log.i(TAG, "Exit value Result: OK");
	            }
	            else
	            {
	                Log.e(TAG, "Exit value Result:" + mPingProc.exitValue());
	                timer.cancel();
	                
	                success = false;
	            }
	        } catch(Exception ex)
	        {
	            Log.e(TAG, "Fail to execute ping commnad because " + ex);
	            success = false;
	        }
	        
	        if( success)
	        	return true;
    	}
    	finally
    	{
    		if( mPingProc != null)
    			mPingProc.destroy();
    	}
        
    	return false;
    }
}
