/*
 * Reacts to system and app broadcasts by starting, stopping or restarting the VPN through the
 * XnVpnActor singleton, while flags kept by XnVpnService decide what to resume later. On a
 * connectivity change it acts by the current VpnState. An IDLE VPN that was flagged as waiting for
 * network is reconnected. A CONNECTING one in LTE-only mode waits for the HIPRI mobile network. A
 * CONNECTED one is torn down when its network goes away, or restarted when the link type changes.
 * Airplane-mode, boot and shutdown broadcasts set or clear the waiting and shutdown flags. Two
 * private actions, TurnOnHipri and TurnOnVpn, arrive through AlarmManager: one retries HIPRI every
 * 200 ms, the other reconnects 1000 ms after a link switch.
 */
package com.dorrelia.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.dorrelia.api.models.VpnState;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StartAtNetworkReceiver extends BroadcastReceiver {
	private static final String TAG = "xnvpn";
	/**
	 * Serialises the connect attempts made from this receiver instance; each attempt waits up to
	 * 10 seconds for the lock and skips connecting if it cannot get it.
	 */
	private final Lock lock = new ReentrantLock();

	@Override
	public void onReceive(Context context, Intent intent) {
		// A connectivity change dispatches on the VPN's current state; states other than IDLE,
		// CONNECTING and CONNECTED take no action here.
		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			Context ctx = context.getApplicationContext();
			XnVpnActor actor = XnVpnActor.getInstance(ctx);
			VpnState vpn_state = actor.getVpnState();
			// Resumes only a VPN that the CONNECTED branches below flagged with
			// setWaitingNetwork(ctx, true); an IDLE VPN without that flag is left alone.
			if (vpn_state == VpnState.IDLE && XnVpnService.isWaitingNetwrok(ctx)) {

				// Outside LTE-only mode any network other than NONE counts; in LTE-only mode only
				// a mobile or HIPRI mobile connection triggers the reconnect.
				if (!actor.isOnlyLTEMode()) {
					if (VpnUtils.getCurrentNetworkType(ctx) != NetworkType.NONE) {

						try {
							Log.i(TAG, "Auto connect at network started...");
							if (this.lock.tryLock(10, TimeUnit.SECONDS)) {
								actor.connect();
							}
						} catch (Exception e) {
							Log.e(TAG, "Fail to connect because " + e);
						} finally {
							try {
								// unlock also runs when tryLock timed out; the lock is then not
								// held, so unlock throws IllegalMonitorStateException, which this
								// empty catch absorbs. The same pattern repeats for every locked
								// connect below.
								this.lock.unlock();
							} catch (Exception e) {
							}
						}
					}
				} else {
					if (VpnUtils.isConnectedMobileNetwork(ctx)
							|| VpnUtils.isConnectedHipriMobileNetwork(ctx)) {
						try {
							Log.i(TAG, "Auto connect at network started...");
							if (this.lock.tryLock(10, TimeUnit.SECONDS)) {
								actor.connect();
							}
						} catch (Exception e) {
							Log.e(TAG, "Fail to connect because " + e);
						} finally {
							try {
								this.lock.unlock();
							} catch (Exception e) {
							}
						}

					}

				}

			} else if (vpn_state == VpnState.CONNECTING) {

				// Waiting until HIPRI mobile network turn on
				if (actor.isOnlyLTEMode() && XnVpnService.isWaitingHipri(ctx)) {

					// The HIPRI wait flag is cleared before connect; because the enclosing
					// condition requires that flag, a later broadcast will not repeat this step.
					if (VpnUtils.isConnectedHipriMobileNetwork(ctx)) {
						// hipir network is turned on
						try {
							Log.i(TAG, "Hipri network turn on...");
							XnVpnService.setWaitingHipri(ctx, false);
							if (this.lock.tryLock(10, TimeUnit.SECONDS)) {
								actor.connect();
							}
						} catch (Exception e) {
							Log.e(TAG, "Fail to connect because " + e);
						} finally {
							try {
								this.lock.unlock();
							} catch (Exception e) {
							}
						}

					} else {

						// hipir network is not ready
						try {
							// Asks again for the HIPRI network; failures are ignored and the
							// branch waits for the next broadcast.
							VpnUtils.turnOnHipriMobileNetwrok(ctx);
						} catch (Exception e1) {
						}

					}

				}

			} else if (vpn_state == VpnState.CONNECTED) {
				// In non-LTE mode, losing every network disconnects the VPN, while a change of
				// link type triggers a reconnect over the new link.
				if (!actor.isOnlyLTEMode()) {
					if (VpnUtils.getCurrentNetworkType(ctx) == NetworkType.NONE) {
						Log.i(TAG,
								"Disconnect VPN Connection beacause Unavailable Network");
						// The waiting flag is stored only when not shutting down, so the IDLE
						// branch will not resume a VPN that dropped during power-off;
						// ACTION_SHUTDOWN sets the shutdown flag and BOOT_COMPLETED clears it.
						if (!XnVpnService.isShutdowning(ctx)) {
							// The vpn is connected
							// Need to auto turn on vpn at network up!
							Log.i(TAG, "Store the connected state for auto turn on");
							XnVpnService.setWaitingNetwork(ctx, true);
						} else {
							Log.w(TAG,"Skip Storing the connected state because shutdown");
						}
						try {
							actor.disconnect();
						} catch (Exception e) {
						}
					} else {

						try {
							if (this.lock.tryLock(10, TimeUnit.SECONDS)) {
								if (VpnUtils.isConnectedWifiNetwork(ctx)) {
									// When Wi-Fi is up but XnVpnService.getNetworkType does not
									// report WIFI, the VPN is disconnected and a TurnOnVpn
									// broadcast is scheduled 1000 ms later to connect again.
									if (XnVpnService.getNetworkType(ctx) != NetworkType.WIFI) {

										Log.w(TAG,
												"Reconnect VPN Connection beacause wifi up");
										actor.disconnect();
										// Request code 0 and the same action yield the same
										// PendingIntent each time, so a repeated set replaces a
										// pending alarm instead of adding a second one.
										PendingIntent pendingIntent = PendingIntent
												.getBroadcast(
														ctx,
														0,
														new Intent(
																"com.xnmvpn.boadcast.Request.TurnOnVpn"),
														0);
										AlarmManager alarmManager = (AlarmManager) ctx
												.getSystemService(Context.ALARM_SERVICE);

										alarmManager
												.set(AlarmManager.RTC_WAKEUP,
														System.currentTimeMillis() + 1000,
														pendingIntent);
									}

								} else if (VpnUtils
										.isConnectedMobileNetwork(ctx)
										&& XnVpnService.getNetworkType(ctx) != NetworkType.LTE) {

									// Same restart path for mobile, taken only when the stored
									// type is not LTE; a VPN already recorded as LTE stays up.
									Log.w(TAG,
											"Reconnect VPN Connection beacause mobile up");
									actor.disconnect();
									PendingIntent pendingIntent = PendingIntent
											.getBroadcast(
													ctx,
													0,
													new Intent(
															"com.xnmvpn.boadcast.Request.TurnOnVpn"),
													0);
									AlarmManager alarmManager = (AlarmManager) ctx
											.getSystemService(Context.ALARM_SERVICE);

									alarmManager
											.set(AlarmManager.RTC_WAKEUP,
													System.currentTimeMillis() + 1000,
													pendingIntent);

								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								this.lock.unlock();
							} catch (Exception e) {
							}
						}
					}
				} else {

					// In LTE-only mode, mobile data switched off disconnects and flags the VPN for
					// auto resume. With data on but HIPRI down, it only asks for HIPRI again and
					// does not disconnect.
					if (!VpnUtils.isMobileDataEnabled(ctx)) {
						Log.i(TAG,
								"Disconnect VPN Connection beacause mobile network disable");
						if (!XnVpnService.isShutdowning(ctx)) {
							// The vpn is connected
							// Need to auto turn on vpn at network up!
							Log.i(TAG, "Store the connected state for auto turn on");
							XnVpnService.setWaitingNetwork(ctx, true);
						} else {
							Log.w(TAG,"Skip Storing the connected state because shutdown");
						}
						
						try {
							actor.disconnect();
						} catch (Exception e) {
						}
					} else if (!VpnUtils.isConnectedHipriMobileNetwork(ctx)) {
						// turn on hipri mobile network
						
						Log.i(TAG, "Turn on hipri mobile network... ");
						
						try {
							VpnUtils.turnOnHipriMobileNetwrok(ctx);
						} catch (Exception e1) {
						}

					}

				}
			}
		}
		else if (intent.getAction().equals("android.intent.action.AIRPLANE_MODE")){
			
			// The setting is read with a default of 0, so enabled is true only when it equals 1;
			// the log line reports the transition implied by that value.
			boolean enabled = Settings.System.getInt(
		            context.getContentResolver(), 
		            Settings.System.AIRPLANE_MODE_ON, 0
		            ) == 1;
			
			Log.i(TAG, "Receive AirPlane Mode changed: " + (enabled ? "disabled-->enabled" : "enabled-->disabled"));
			
			// On leaving airplane mode it reconnects only if the flag stored on entry is set. The
			// flag is cleared before connect, so a failed connect is not retried on the next
			// toggle.
			if (!enabled) {
				Context ctx = context.getApplicationContext();
				XnVpnActor actor = XnVpnActor.getInstance(ctx);
				if (XnVpnService.isWaitingAirplane(ctx)) {
					try {
						XnVpnService.setWaitingAirplane(ctx, false);
						actor.connect();
					} catch (Exception e) {
						Log.e(TAG, "Fail to connect because " + e);
					}
				}
			}else {
				Context ctx = context.getApplicationContext();
				XnVpnActor actor = XnVpnActor.getInstance(ctx);

				// On entering airplane mode only a CONNECTED VPN is disconnected, and the airplane
				// flag is recorded unless the phone is shutting down.
				if (VpnState.CONNECTED.equals(actor.getVpnState())) {
					Log.i(TAG,"Disconnect VPN Connection on Airplane Mode");
					try {
						actor.disconnect();
					} catch (Exception e) {
					}
					if (!XnVpnService.isShutdowning(ctx)) {
						Log.i(TAG, "Store the connected state for auto turn on");
						XnVpnService.setWaitingAirplane(ctx, true);
					} else {
						Log.w(TAG,"Skip Storing the connected state because shutdown");
					}
				}
			}
		}
		// Auto-turn on when phone starting 
		else if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			Log.i(TAG, "Phone is starting...");
			Context ctx = context.getApplicationContext();
			XnVpnActor actor = XnVpnActor.getInstance(ctx);
			
			// reset state
			actor.setNeedDNSState(NeedDNSState.UNDEFINED);
			actor.setVpnState(VpnState.IDLE);
			// Flags stored before power-off are stale after a reboot. Clearing the shutdown flag
			// here lets the network and airplane branches store waiting flags again.
			XnVpnService.setVpnDaemonPid(ctx, 0);
			XnVpnService.setShutdowning(ctx, false);
			XnVpnService.setWaitingNetwork(ctx, false);
			XnVpnService.setWaitingHipri(ctx, false);
			XnVpnService.setWaitingAirplane(ctx, false);
			
			if (actor.isAutoConnectOnBootCompleted()) {
				try {
					Log.i(TAG, "Auto connect at boot completed...");
					if (this.lock.tryLock(10, TimeUnit.SECONDS)) {
						actor.connect();
					}
				} catch (Exception e) {
					Log.e(TAG, "Fail to connect because " + e);
				} finally {
					try {
						this.lock.unlock();
					} catch (Exception e) {
					}
				}
			}
			
		}
		// Record the shutdown flag
		else if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())) {
			Log.e(TAG, "Phone is shuting down...");
			Context ctx = context.getApplicationContext();
			XnVpnActor actor = XnVpnActor.getInstance(ctx);
			// Marks shutdown so that disconnects caused by networks going down during power-off do
			// not store waiting flags; it also resets the state to IDLE and the daemon pid to 0.
			actor.setVpnState(VpnState.IDLE);
			XnVpnService.setShutdowning(ctx, true);
			XnVpnService.setVpnDaemonPid(ctx, 0);
		}
		else if ("com.xnmvpn.boadcast.Request.TurnOnHipri".equals(intent.getAction())){
			// Waiting repeating until HIPRI mobile network turn on
			Context ctx = context.getApplicationContext();
			XnVpnActor actor = XnVpnActor.getInstance(ctx);
			VpnState vpn_state = actor.getVpnState();
			try {
				// Self-rescheduling loop: while the VPN is still CONNECTING, the HIPRI wait flag
				// is set and HIPRI is down, it requests HIPRI and re-arms this same broadcast 200
				// ms ahead. Once any condition fails, no new alarm is set and the loop ends.
				if (vpn_state == VpnState.CONNECTING
						&& XnVpnService.isWaitingHipri(ctx)
						&& !VpnUtils.isConnectedHipriMobileNetwork(ctx)) {
					// hipir network is not ready
					VpnUtils.turnOnHipriMobileNetwrok(context.getApplicationContext());
					PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
							0,
							new Intent(
									"com.xnmvpn.boadcast.Request.TurnOnHipri"),
							0);
					AlarmManager alarmManager = (AlarmManager) ctx
							.getSystemService(Context.ALARM_SERVICE);

					// repeat check
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+200 , pendingIntent);
					
				}
			} catch (Exception e) {}
		}
		else if("com.xnmvpn.boadcast.Request.TurnOnVpn".equals(intent.getAction())){
			Log.i(TAG, "Turn on Vpn ...");
			Context ctx = context.getApplicationContext();
			XnVpnActor actor = XnVpnActor.getInstance(ctx);
			VpnState vpn_state = actor.getVpnState();
			try {
				// Only IDLE or DISCONNECTING start a connect, so an alarm that fires after a
				// reconnect has already begun does nothing. The state is set to CONNECTING first
				// and rolled back to IDLE if connect throws.
				if (vpn_state == VpnState.IDLE || vpn_state == VpnState.DISCONNECTING) {
					actor.setVpnState(VpnState.CONNECTING);
					actor.connect();
				}
			} catch (Exception e2) {
				Log.e(TAG, "Fail to connect because " + e2);
				actor.setVpnState(VpnState.IDLE);
			}
		}
		
	}

}
