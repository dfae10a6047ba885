/*
 * A bound Android service that runs a VPN connection through a lazily created XnVpnService and
 * exposes connect, disconnect, status and socket-protection calls to clients through MyBinder. It
 * also listens on a loopback TCP port for a one-line JSON "disconnect" command. onCreate stores a
 * request timestamp, starts an idle monitor and kills any daemon process left running. The monitor
 * rechecks every five minutes and stops the service once the VPN is not active and the stored
 * timestamp is at least three minutes old. The static instance and oldCommandSocket fields let a
 * new service instance see and close what an earlier one left behind.
 */
package com.dorrelia.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorrelia.api.models.ProtectSocket;
import com.dorrelia.api.models.VpnState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Background service accessible from outside application
 * 
*/
public class XnVpnBackgroundService extends Service {
	private final static String TAG = "xnvpn";
	/**
	 * Set at the end of onCreate and cleared at the start of onDestroy; the idle monitor calls
	 * stopSelf only while it is non-null.
	 */
	private static XnVpnBackgroundService instance = null;
	/**
	 * Preference key holding the last request time in epoch milliseconds; a missing value reads
	 * back as 0.
	 */
	private static final String KEY_PREF_BACKGROUND_LAST_REQUEST = "android.xnmvpn.background.last.request";
	private static final String COMMAND_DISCONNECT = "disconnect";
	private Thread commandSocketThread;
	/**
	 * Volatile because stopCommandSocket clears it on a different thread from the accept loop that
	 * reads it.
	 */
	private volatile boolean thread_running = false;
	private ServerSocket commandSocket;
	/**
	 * Static so it outlives a service instance; startCommandSocket closes it before binding again,
	 * and stopCommandSocket closes it and clears it.
	 */
	private static ServerSocket oldCommandSocket = null;

	/**
	 * Created on the first connect or disconnect; protectSocket throws while it is still null.
	 */
	private XnVpnService mService = null;

	// Binder given to clients
	private final IBinder mBinder = new MyBinder();

	protected class MyBinder extends Binder {
		public XnVpnBackgroundService getService() {
			return XnVpnBackgroundService.this;
		}

		public boolean connect() {
			return XnVpnBackgroundService.this.connect();
		}

		public boolean disconnect() {
			return XnVpnBackgroundService.this.disconnect();
		}

		public void checkStatus() {
			XnVpnBackgroundService.this.checkStatus();
		}

		public boolean protectSocket(ProtectSocket protectSocket) throws Exception {
			return XnVpnBackgroundService.this.protectSocket(protectSocket);
		}

	}

	// handler for idle mode
	private Handler handler = new Handler();
	private Runnable mMonitoringrunnable = new Runnable() {
		@Override
		public void run() {
			checkVpnTunnelOn();
		}
	};

	// Check time handler for idle mode. 3mins stop monitoring vpn tunnel
	private void checkVpnTunnelOn() {
		try {
			// Any of these three states counts as active, so the timeout is postponed. For
			// example, a CONNECTED tunnel is checked again 300000 ms later.
			if (mService != null && mService.getState() != null
					&& (mService.getState() == VpnState.CONNECTED || mService.getState() == VpnState.CONNECTING || mService.getState() == VpnState.DISCONNECTING)) {
				// vpn connected ,try again in 5mins
				handler.postDelayed(mMonitoringrunnable, 5 * 60 * 1000);
			} else {
				// get last connection time. return 0 if not set.
				long last_request = getLastConnectionTime(getApplicationContext());
				// Worked case: onCreate stores the current time and then runs this check at once,
				// so elapsed is about 0 and below 180000, and a recheck is posted. Five minutes
				// later elapsed is at least 300000, so an idle service stops. A stored value of 0
				// gives an elapsed time far above the limit.
				long elapsed = System.currentTimeMillis() - last_request;
				if (elapsed < 3 * 60 * 1000) {
					// Not yet timed out, try again in 5mins
					handler.postDelayed(mMonitoringrunnable, 5 * 60 * 1000);
				} else {
					// Time out if last_request > 3mins from now, or last_request
					// is disabled
					if (instance != null) {
						Log.w(TAG, "self stop Vpn service because timeout in idle mode (" + elapsed + ")");
						// stopSelf leads to onDestroy, which removes any pending checks and closes
						// the command socket.
						stopSelf();
					}

				}
			}

		} catch (Exception ex) {
		}
	}

	// call for start monitoring vpn tunnel when idle
	private void startMonitoring() {
		// The first check runs synchronously on the calling thread; later ones arrive through the
		// handler.
		mMonitoringrunnable.run();
	}

	// call for stop monitoring vpn tunnel
	private void stopMonitoring() {
		handler.removeCallbacks(mMonitoringrunnable);
	}

	/**
	 * The flag is set before the thread starts so that the accept loop runs. Each call creates a
	 * new thread that first closes any socket still recorded in oldCommandSocket.
	 */
	protected void startCommandSocket() {
		thread_running = true;
		commandSocketThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					try {
						if (oldCommandSocket != null && oldCommandSocket.isBound() && !oldCommandSocket.isClosed()) {
							Log.d(TAG, "Close old command socket...");
							int closeTries = 0;
							// Closes, waits 100 ms and retries while the socket still reports
							// bound and open. The loop gives up after the 11th attempt, about 1.1
							// seconds.
							while (oldCommandSocket != null && oldCommandSocket.isBound() && !oldCommandSocket.isClosed()) {
								oldCommandSocket.close();
								Thread.sleep(100);
								closeTries++;
								if (closeTries > 10)
									break;
							}
						}
					} catch (Exception ex) {
						Log.d(TAG, "Fail to close old socket because " + ex);
					}

					XnVpnActor actor = XnVpnActor.getInstance(getApplicationContext());

					commandSocket = new ServerSocket();
					// Must be set before bind so the port can be bound again while an earlier
					// socket on it is still lingering.
					commandSocket.setReuseAddress(true); // the important part
					// Bound to the loopback address, so only processes on the same device can
					// connect; the port comes from the actor.
					commandSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), actor.getLocalSocketPort()));

					// Recorded so that a later start or stop can close this socket from outside
					// the thread.
					oldCommandSocket = commandSocket;

					// Accept commands from local clients
					while (thread_running) {
						try {
							// accept blocks until a client connects. When stopCommandSocket closes
							// the socket, accept throws, the inner catch absorbs it, and the loop
							// exits on the cleared flag.
							Socket client = commandSocket.accept();
							Log.i(TAG, "Local socket connected:" + client.toString());
							BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
							String command;
							try {
								command = in.readLine();
							} finally {
								// Only one line is read per connection. Closing the reader closes
								// the socket's input stream and so the socket, and no reply is
								// ever written.
								in.close();
							}

							if (command == null || command.isEmpty())
								continue;
							// Expected form is an object with "cmd" and, when a key is configured,
							// "psk". Malformed JSON or a missing field throws and is absorbed by
							// the inner catch.
							JSONObject obj = new JSONObject(command);
							String mypsk = actor.getLocalSocketPresharedKey();
							// The psk field is compared only when the actor has a non-empty key.
							if (mypsk != null && !mypsk.isEmpty()) {
								String psk = obj.getString("psk");
								if (psk == null || !psk.equals(mypsk)) {
									Log.e(TAG, "Fail to authenticate socket command.Close socket");
									client.close();
									continue;
								}
							}
							// "disconnect" is the only command recognised, and it is handed to the
							// actor. Any other value is just logged.
							String cmd = obj.getString("cmd");
							if (cmd != null && cmd.equals(COMMAND_DISCONNECT)) {
								Log.i(TAG, "Execute Socket Command " + cmd);
								actor.disconnect();
							} else {
								Log.e(TAG, "Unknown socket command'" + cmd + "'");
							}

						} catch (Exception ex) {
							// Fail to accept or IO, continue to get next
							// connection
						}
					}
					commandSocket.close();
				} catch (Exception ex) {
					// Reached if binding fails, for example when the port is still in use; the
					// thread then ends.
					Log.e(TAG, "Fail to start local server socket " + ex.toString());
				}
			}
		});
		commandSocketThread.start();
	}

	private void stopCommandSocket() {
		thread_running = false;
		// Closing the static socket is what unblocks a pending accept so that the loop can see the
		// cleared flag.
		if (oldCommandSocket != null) {
			try {
				oldCommandSocket.close();
				oldCommandSocket = null;
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// The timestamp is written before monitoring starts, so the first check does not time
			// out.
			setConnectionTime(getApplicationContext(), System.currentTimeMillis());
			startMonitoring();
			
			if (mService == null) {
				// A non-zero pid means a daemon is still running. It is marked IDLE and then
				// killed before any new connection starts.
				int pid = XnVpnService.getVpnDaemonPid(getApplicationContext());
				if (pid != 0) {
					Log.w(TAG, "Kill running daemon process...");
					XnVpnActor actor = XnVpnActor.getInstance(getApplicationContext());
					actor.setVpnState(VpnState.IDLE);
					android.os.Process.killProcess(pid);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "create vpn service fail because " + ex);
		}
		// Assigned even when the setup above throws.
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared first so that a check still running cannot call stopSelf on a service that is
		// being destroyed.
		instance = null;
		stopMonitoring();
		stopCommandSocket();
		
		XnVpnActor actor = XnVpnActor.getInstance(getApplicationContext());
		actor.setVpnState(VpnState.IDLE);
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returns true straight away. The real outcome is reported later through the service's state,
	 * its error broadcast and onFinalCleanUp.
	 */
	protected synchronized boolean connect() {
		if (mService == null) {
			mService = new XnVpnService();
		}

		mService.setParentService(this);

		// The work runs on its own thread because the LTE-only path can sleep for a second.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (XnVpnActor.getInstance(mService.getAppContext()).isOnlyLTEMode()) {
					try {

						// Wait until
						// ConnectivityManager.TYPE_MOBILE_HIPRI connected
						// Used as default and complete connect
						if (mService.getState() != VpnState.CONNECTING) {
							mService.setState(VpnState.CONNECTING);
						}

						mService.setForceStopped(false);
						XnVpnService.setWaitingHipri(mService.getAppContext(), false);
						// Mobile data gets one retry after 1000 ms before the attempt fails.
						if (!VpnUtils.isMobileDataEnabled(mService.getAppContext())) {
							// Wait for 1000 milisec for mobile data to be
							// activated
							Thread.sleep(1000);
							if (!VpnUtils.isMobileDataEnabled(mService.getAppContext())) {
								throw new IOException("Mobile network usage is not enabled");
							}
						}
						
						// If the hipri network is not yet up, it is requested and a broadcast is
						// scheduled 200 ms later. This branch returns without calling onConnect.
						if (!VpnUtils.isConnectedHipriMobileNetwork(mService.getAppContext())) {

							VpnUtils.turnOnHipriMobileNetwrok(mService.getAppContext());
							XnVpnService.setWaitingHipri(mService.getAppContext(), true);
							Log.i(TAG, "Waiting for Hipri Mobile Netwrok turned on...");

							// Waiting for ConnectivityManager.TYPE_MOBILE_HIPRI
							// turniing on

							PendingIntent pendingIntent = PendingIntent.getBroadcast(mService.getAppContext(), 0, new Intent(
									"com.xnmvpn.boadcast.Request.TurnOnHipri"), 0);

							AlarmManager alarmManager = (AlarmManager) mService.getAppContext().getSystemService(
									Context.ALARM_SERVICE);
							alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 200, pendingIntent);

						} else if (!mService.isForceStopped() && VpnUtils.isConnectedHipriMobileNetwork(mService.getAppContext())) {
							Log.i(TAG, "Request route " + mService.getActor().getActiveVpnProp().vpn_gateways);
							if (!VpnUtils.setRouteHipriMobileNetwrok(mService.getAppContext(), mService.getActor().getActiveVpnProp().vpn_gateways)) {
								Log.w(TAG, "Fail to request route to hipri mobile network");
							}
							mService.setUsedHipri(true);
							mService.startHipriKeepAlive();
							// Checked again because a stop may have been requested while the route
							// was being set up.
							if (!mService.isForceStopped()) {
								mService.onConnect();
							}
						}

					} catch (Exception ex) {
						Log.e(TAG, "Connection Failed because " + ex.toString());
						mService.broadcastError("Connection Failed because " + ex.toString());
						mService.onFinalCleanUp();
					}
				} else {
					try {
						mService.setState(VpnState.CONNECTING);
						mService.setForceStopped(false);
						// Without any network the attempt fails at once, and the catch broadcasts
						// the error and cleans up.
						if(VpnUtils.getCurrentNetworkType(mService.getAppContext()) == NetworkType.NONE){
							throw new IOException("No available mobile network");
						}
						mService.onConnect();
					} catch (Exception ex) {
						Log.e(TAG, "Connection Failed because " + ex.toString());
						mService.broadcastError("Connection Failed because " + ex.toString());
						mService.onFinalCleanUp();
					}					
				}

			}
		}).start();
		
		// The command socket is started on every connect call, without waiting for the worker
		// thread above.
		startCommandSocket();
		return true;
	}

	protected synchronized boolean disconnect() {

		Log.d(TAG, "disconnect()");
		if (mService == null) {
			mService = new XnVpnService();
		}

		// The command listener is stopped before teardown begins.
		stopCommandSocket();
		mService.setParentService(this);
		// Copied into a final local so the teardown thread acts on this object even if mService is
		// reassigned later.
		final XnVpnService service = mService;
		new Thread(new Runnable() {
			@Override
			public void run() {
				service.onDisconnect();
			}
		}).start();

		return true;
	}

	/**
	 * Dispatches on the socket kind. TCP and UDP sockets must be non-null and open, while a file
	 * descriptor is passed as it is. A type with no matching case returns false.
	 */
	protected synchronized boolean protectSocket(ProtectSocket protectSock) throws Exception {
		if (mService == null) {
			throw new IOException("VpnService is null");
		}

		boolean protect = false;

		switch (protectSock.type) {
		case FILEDESCRIPTOR:
			protect = mService.protect(protectSock.sockFd);
			break;

		case TCPSOCK:
			if (protectSock.sockTCP == null || protectSock.sockTCP.isClosed()) {
				throw new IOException("Socket is closed");
			}
			protect = mService.protect(protectSock.sockTCP);
			break;

		case UDPSOCK:
			if (protectSock.sockUDP == null || protectSock.sockUDP.isClosed()) {
				throw new IOException("Socket is closed");
			}
			protect = mService.protect(protectSock.sockUDP);
			break;
		}

		return protect;
	}

	protected synchronized void checkStatus() {
		// Only asks the actor to broadcast its current state; nothing is returned to the caller.
		XnVpnActor.getInstance(this).broadcastVpnState();
	}

	protected static void setConnectionTime(Context context, long connection_time) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the idle monitor reads the new value as soon as this
		// returns.
		sharedPrefs.edit().putLong(KEY_PREF_BACKGROUND_LAST_REQUEST, connection_time).commit();
	}

	protected static long getLastConnectionTime(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getLong(KEY_PREF_BACKGROUND_LAST_REQUEST, 0);
	}
}
