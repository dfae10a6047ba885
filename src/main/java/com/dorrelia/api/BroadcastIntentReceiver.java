/*
 * Keeps a VPN tunnel in step with device events: network changes, airplane mode, boot, shutdown,
 * and two app-defined TurnOnVpn and RestartVpn actions. Each branch takes the FirewallManager,
 * VpnConfigStore and ConnectionController singletons from the application context and reads the
 * active profile and the stored connection status. It then calls connect, disconnect or
 * scheduleRestart. Flags saved through the controller carry state from one broadcast to another:
 * airplane mode turning on records a wait flag that turning it off consumes, shutdown records a
 * flag that stops that recording, and boot clears them. RestartVpn marks the tunnel as waiting for
 * network and fires an immediate alarm carrying TurnOnVpn, which reconnects only from
 * WAITING_FOR_NET.
 */
package com.dorrelia.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.provider.Settings;
import android.util.Log;

import com.dorrelia.api.model.AlwaysOn;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.DnsPolicy;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.VpnProperties;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BroadcastIntentReceiver extends BroadcastReceiver {
	/**
	 * Used only around the boot-time connect; as an instance field it serializes only calls made
	 * on this same receiver object.
	 */
	private final Lock lock = new ReentrantLock();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// The application context outlives this onReceive call, so the singletons are bound to
			// it rather than to the broadcast context.
			Context appContext = context.getApplicationContext();

			FirewallManager fm = FirewallManager.getInstance(appContext);
			VpnConfigStore store = VpnConfigStore.getInstance(appContext);
			ConnectionController controller = ConnectionController.getInstance(appContext);

			VpnProperties profile = store.getActiveProfile();
			ConnectionStatus status = store.getConnStatus();

			if (profile != null) {

				final NetworkInfo netInfo = 
					intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				if (netInfo != null) {
					Log.d("xnvpn", "Current network=" + netInfo.getTypeName() + " state=" + netInfo.getDetailedState() );
				}

				// Only mobile and Wi-Fi events act on the tunnel; other network types, or an
				// intent without network info, are ignored.
				if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_MOBILE || netInfo.getType() == ConnectivityManager.TYPE_WIFI )) {


					// Only a tunnel the store reports as CONNECTED is torn down here; other states
					// leave network changes to the other branches.
					if ( status.state == ConnectionState.CONNECTED ) {
						if ( netInfo.getDetailedState() == DetailedState.DISCONNECTED) {
							// Failures are swallowed so the receiver always returns normally; in
							// that case no restart is scheduled.
							try {
								fm.disconnect();
								fm.scheduleRestart();
							} catch (Exception e) {
								; // Do nothing
							}
						}
						else if ( netInfo.getDetailedState() == DetailedState.CONNECTED ) {
							// Restart the tunnel when the underlying network switched type
							if ( netInfo.getType() == ConnectivityManager.TYPE_WIFI && controller.loadNetworkType() == NetworkType.LTE) {
								// loadNetworkType holds the type recorded by the controller: Wi-Fi
								// connecting while LTE is stored restarts, while Wi-Fi connecting
								// while Wi-Fi is stored does nothing.
								try {
									fm.disconnect();
									fm.scheduleRestart();
								} catch (Exception e) {
									; // Do nothing
								}
							} else if ( netInfo.getType() == ConnectivityManager.TYPE_MOBILE && controller.loadNetworkType() == NetworkType.WIFI) {
								try {
									fm.disconnect();
									fm.scheduleRestart();
								} catch (Exception e) {
									; // Do nothing
								}						
							}
						}
					}
				}
			}
		} else if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
			
			// The setting defaults to 0, so a missing value counts as airplane mode off; note the
			// log text reads "disabled-->enabled" when isEnabled is true.
			boolean isEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
			
			Log.i("xnvpn", "Receive AirPlane Mode changed: " + ((isEnabled)?"disabled-->enabled":"enabled-->disabled"));

			Context appContext = context.getApplicationContext();

			FirewallManager fm = FirewallManager.getInstance(appContext);
			VpnConfigStore store = VpnConfigStore.getInstance(appContext);
			ConnectionController controller = ConnectionController.getInstance(appContext);
			VpnProperties profile = store.getActiveProfile();
			ConnectionStatus status = store.getConnStatus();
			
			if (profile != null) {
				
				if ( !isEnabled ) {
					if ( controller.isWaitAirplane() ) { 
						try {
							// The flag is cleared before connecting, so a failed connect is not
							// retried on the next toggle.
							controller.saveWaitAirplane(false);
							fm.connect();
						} catch (Exception e) {
							Log.e("xnvpn", "Fail to connect because " + e);
						}
					}
				} else {				
					if (ConnectionState.CONNECTED.equals(status.state)) {
						Log.i("xnvpn", "Disconnect VPN Connection on Airplane Mode");
						try {
							fm.disconnect();
						} catch (Exception e) {
						}

						// During shutdown no wait flag is stored, so airplane mode being switched
						// on while powering off does not lead to a reconnect later.
						if ( !controller.isSystemShutdown() ) {
							Log.i("xnvpn", "Store the connected state for auto turn on");
							controller.saveWaitAirplane(true);
						} else {
							Log.w("xnvpn", "Skip Storing the connected state because shutdown");
						}
					}
				}			
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			
			Log.i("xnvpn", "Phone is starting...");

			Context appContext = context.getApplicationContext();

			FirewallManager fm = FirewallManager.getInstance(appContext);
			VpnConfigStore store = VpnConfigStore.getInstance(appContext);
			ConnectionController controller = ConnectionController.getInstance(appContext);

			VpnProperties profile = store.getActiveProfile();
			GlobalSettings global = store.getGlobalProps();
			// needDns is reset and persisted at each boot; a save failure is only printed and boot
			// handling continues.
			global.needDns = DnsPolicy.UNDEFINED;

			try {
				store.setGlobalProps(global);
				
			} catch (VpnMessageException e1) {
				e1.printStackTrace();
			}
			
			// State is forced to IDLE and all wait flags are cleared, so nothing recorded before
			// the reboot carries into this session.
			fm.setState(ConnectionState.IDLE);
			controller.saveSystemShutdown(false);
			controller.saveWaitNetwork(false);
			controller.clearWaitHipri();

			if (( profile != null ) && ( profile.alwaysOn == AlwaysOn.Enable))  {
				try {
					Log.i("xnvpn", "Auto connect at boot completed...");
					
					// connect runs only if the lock is obtained within 10 seconds.
					if (lock.tryLock(10, TimeUnit.SECONDS)) {
						fm.connect();
					}
				} catch (Exception e) {
					Log.e("xnvpn", "Fail to connect because " + e);
					
				}
				finally {
					// unlock throws IllegalMonitorStateException when tryLock failed or timed out,
					// so it is wrapped and ignored.
					try {
						lock.unlock();
					} catch (Exception e) {
					}
				}
			}

		} else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			Log.e("xnvpn", "Phone is shuting down...");

			Context appContext = context.getApplicationContext();

			FirewallManager fm = FirewallManager.getInstance(appContext);
			ConnectionController controller = ConnectionController.getInstance(appContext);

			fm.setState(ConnectionState.IDLE);
			// Read by the airplane-mode branch to skip storing the wait flag.
			controller.saveSystemShutdown(true);
		}
		else if ("com.xnmvpn.boadcast.Request.TurnOnVpn".equals(intent.getAction())) {
			
			Context appContext = context.getApplicationContext();

			Log.i("xnvpn", "Turn on Vpn ...");
			
			FirewallManager fm = FirewallManager.getInstance(appContext);
			VpnConfigStore store = VpnConfigStore.getInstance(appContext);
			
			VpnProperties profile = store.getActiveProfile();
			ConnectionStatus status = store.getConnStatus();

			if (profile != null) {
				try {
					// Only acts when waiting for network; state becomes CONNECTING before connect,
					// and any failure is ignored.
					if (status.state == ConnectionState.WAITING_FOR_NET) {
						fm.setState(ConnectionState.CONNECTING);
						fm.connect();
					}
				} catch (Exception e) {
				}
			}
		}
		else if ("com.xnmvpn.boadcast.Request.RestartVpn".equals(intent.getAction())){
			Context appContext = context.getApplicationContext();
			FirewallManager fm = FirewallManager.getInstance(appContext);
			
			Log.i("xnvpn", "Restart Vpn ...");
			Log.i("xnvpn", "Store the current state for auto turn on ");
			
			fm.setWaitingForNet();
			
			ConnectionController controller = ConnectionController.getInstance(appContext);
			// Both the manager state and the persisted wait flag are set before the alarm, so the
			// TurnOnVpn branch sees WAITING_FOR_NET.
			controller.saveWaitNetwork(true);
			
			Intent turnon = new Intent("com.xnmvpn.boadcast.Request.TurnOnVpn");
			// setPackage limits delivery to this app, and FLAG_IMMUTABLE stops the pending intent
			// from being altered.
			turnon.setPackage(appContext.getPackageName());
			PendingIntent pintent = PendingIntent.getBroadcast(appContext, 0, turnon, PendingIntent.FLAG_IMMUTABLE);
			AlarmManager mgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP at the current time makes the alarm fire at once, waking the device if
			// needed.
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pintent);
		}
	}
}
