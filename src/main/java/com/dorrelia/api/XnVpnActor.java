package com.dorrelia.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorrelia.api.callback.BooleanMessageCallback;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.DnsPolicy;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.api.models.AppFirewallRule;
import com.dorrelia.api.models.ConnectionHistory;
import com.dorrelia.api.models.LicenseStatus;
import com.dorrelia.api.models.ProtectSocket;
import com.dorrelia.api.models.VpnProp;
import com.dorrelia.api.models.VpnState;
import com.dorrelia.api.models.WanAccleAlg;

import java.util.ArrayList;
import java.util.List;

/**
 * The facade the other versions' classes (XnVpnService, XnVpnBackgroundService,
 * StartAtNetworkReceiver and the old gui dialogs) talk to. Its own settings, the state, the
 * connection histories and the app firewall rules are kept in the app's default preferences under
 * "xnmvpn.api.*" keys. What the current version holds is handed on: the active profile, DNS need,
 * app firewall switch and log to VpnConfigStore, connect and disconnect to FirewallManager (which
 * refuses without a valid licence), the licence to ConnectionService.
 */
public final class XnVpnActor {
	private static final String KEY_VPN_STATE = "xnmvpn.api.vpn.state";
	private static final String KEY_ONLY_LTE = "xnmvpn.api.only.lte";
	private static final String KEY_AUTO_CONNECT_BOOT = "xnmvpn.api.auto.connect.boot";
	private static final String KEY_APPFW_LAYOUT = "xnmvpn.api.appfw.layout";
	private static final String KEY_APPFW_RULES = "xnmvpn.api.appfw.rules";
	private static final String KEY_TRAP_MODE = "xnmvpn.api.trap.mode";
	private static final String KEY_IDLE_TIMEOUT = "xnmvpn.api.idle.timeout";
	private static final String KEY_APP_TRAFFIC_HISTORY = "xnmvpn.api.app.traffic.history";
	private static final String KEY_WAN_ACCELERATION = "xnmvpn.api.wan.acceleration";
	private static final String KEY_LOCAL_SOCKET_PORT = "xnmvpn.api.local.socket.port";
	private static final String KEY_LOCAL_SOCKET_PSK = "xnmvpn.api.local.socket.psk";
	private static final String KEY_CONN_HISTORIES = "xnmvpn.api.conn.histories.";

	private static XnVpnActor instance;
	private final Context context;
	private final SharedPreferences prefs;
	private final List<ProtectSocket> protectSockets = new ArrayList<ProtectSocket>();
	private OnLicenseActivateListener evaluateListener;
	private OnLicenseActivateListener activateListener;
	private OnLicenseActivateListener deactivateListener;

	private XnVpnActor(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized XnVpnActor getInstance(Context context) {
		if (instance == null)
			instance = new XnVpnActor(context.getApplicationContext());
		return instance;
	}

	public VpnState getVpnState() {
		return VpnState.valueOf(prefs.getString(KEY_VPN_STATE, VpnState.IDLE.name()));
	}

	public void setVpnState(VpnState state) {
		prefs.edit().putString(KEY_VPN_STATE, state.name()).commit();
	}

	/**
	 * Sends the stored state on the current version's state broadcast, whose state names VpnState
	 * shares.
	 */
	public void broadcastVpnState() {
		broadcast(getVpnState(), null);
	}

	public void broadcastErrorVpnState(String message) {
		broadcast(VpnState.ERROR, message);
	}

	private void broadcast(VpnState state, String message) {
		Intent intent = new Intent("xnvpn.api.broadcast.action");
		intent.setPackage(context.getPackageName());
		intent.putExtra("xnvpn.api.broadcast.state", state.name());
		if (message != null)
			intent.putExtra("xnvpn.api.broadcast.message", message);
		context.sendBroadcast(intent);
	}

	public void connect() {
		FirewallManager.getInstance(context).connect();
	}

	public void disconnect() {
		FirewallManager.getInstance(context).disconnect();
	}

	public boolean isOnlyLTEMode() {
		return prefs.getBoolean(KEY_ONLY_LTE, false);
	}

	public void setOnlyLTEMode(boolean enabled) {
		prefs.edit().putBoolean(KEY_ONLY_LTE, enabled).commit();
	}

	public NeedDNSState getNeedDNSState() {
		return NeedDNSState.valueOf(VpnConfigStore.getInstance(context).getGlobalProps().needDns.name());
	}

	public void setNeedDNSState(NeedDNSState state) {
		VpnConfigStore store = VpnConfigStore.getInstance(context);
		GlobalSettings settings = store.getGlobalProps();
		settings.needDns = DnsPolicy.valueOf(state.name());
		saveGlobalProps(store, settings);
	}

	private static void saveGlobalProps(VpnConfigStore store, GlobalSettings settings) {
		try {
			store.setGlobalProps(settings);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isAutoConnectOnBootCompleted() {
		return prefs.getBoolean(KEY_AUTO_CONNECT_BOOT, false);
	}

	public void setAutoConnectOnBootCompleted(boolean enabled) {
		prefs.edit().putBoolean(KEY_AUTO_CONNECT_BOOT, enabled).commit();
	}

	/**
	 * The current version's active profile in the old form; null when there is none.
	 */
	public VpnProp getActiveVpnProp() {
		VpnProperties profile = VpnConfigStore.getInstance(context).getActiveProfile();
		if (profile == null)
			return null;
		VpnProp prop = new VpnProp();
		prop.setKey(profile.key);
		prop.prop_name = profile.profileName;
		prop.vpn_gateways = profile.gateways;
		prop.local_id = profile.localId;
		prop.preshared_key = profile.presharedKey;
		prop.local_ip = profile.localIp;
		prop.remote_ip = profile.remoteIp;
		prop.exchange_type = profile.ikeVersion == IkeMode.IKEV2 ? VpnProp.ExchangeType.IKEV2 : VpnProp.ExchangeType.AGGRESSIVE_MODE;
		prop.dh_group = byName(VpnProp.DHGroup.class, profile.dhGroup.name(), prop.dh_group);
		prop.pfs_group = byName(VpnProp.PFSGroup.class, profile.pfsGroup.name(), prop.pfs_group);
		prop.cipher_alg = byName(VpnProp.IKECipher.class, profile.ikeCipher.name(), prop.cipher_alg);
		prop.hash_alg = byName(VpnProp.HashAlg.class, profile.hashAlg.name(), prop.hash_alg);
		prop.transform_alg = byName(VpnProp.ESPCipher.class, profile.espCipher.name(), prop.transform_alg);
		prop.hmac_alg = byName(VpnProp.HMACAlg.class, profile.hmacAlg.name(), prop.hmac_alg);
		prop.ike_lifetime = profile.ikeLifetime;
		prop.ipsec_lifetime = profile.ipsecLifetime;
		prop.ipcomp = profile.ipcompEnabled;
		return prop;
	}

	/** The constant of the same name, or the fallback (AUTO) for one the old form lacks. */
	private static <E extends Enum<E>> E byName(Class<E> type, String name, E fallback) {
		try {
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException ex) {
			return fallback;
		}
	}

	public void setLogContent(String content) {
		VpnConfigStore store = VpnConfigStore.getInstance(context);
		ConnectionStatus status = store.getConnStatus();
		status.logContent = content;
		store.setConnStatus(status);
	}

	/** Sockets kept out of the tunnel when it opens; callers add to this list. */
	public List<ProtectSocket> getProtectSockets() {
		return protectSockets;
	}

	/** Kept per profile key, one entry a line. */
	public void addConnectionHistory(ConnectionHistory entry) {
		String key = KEY_CONN_HISTORIES + entry.key;
		String stored = prefs.getString(key, "");
		prefs.edit().putString(key, stored + entry.toString() + "\n").commit();
	}

	public List<ConnectionHistory> getConnectionHistories(String profileKey) {
		List<ConnectionHistory> histories = new ArrayList<ConnectionHistory>();
		for (String line : prefs.getString(KEY_CONN_HISTORIES + profileKey, "").split("\n")) {
			ConnectionHistory history = ConnectionHistory.fromString(line);
			if (history != null)
				histories.add(history);
		}
		return histories;
	}

	/** Kept as "uid,Rule" entries separated by ';'. */
	public List<AppFirewallRule> getAppFirewallRules() {
		List<AppFirewallRule> rules = new ArrayList<AppFirewallRule>();
		for (String item : prefs.getString(KEY_APPFW_RULES, "").split(";")) {
			AppFirewallRule rule = AppFirewallRule.fromString(item);
			if (rule != null)
				rules.add(rule);
		}
		return rules;
	}

	/**
	 * Replaces the rule of that uid, or adds one. With save false the list is left as stored.
	 */
	public void setAppFirewallRule(int uid, AppFirewallRule.FwRule fwRule, boolean save) {
		if (!save)
			return;
		StringBuilder sb = new StringBuilder();
		for (AppFirewallRule rule : getAppFirewallRules()) {
			if (rule.mUid != uid)
				sb.append(rule.toString()).append(';');
		}
		AppFirewallRule rule = new AppFirewallRule();
		rule.mUid = uid;
		rule.rule = fwRule;
		sb.append(rule.toString());
		prefs.edit().putString(KEY_APPFW_RULES, sb.toString()).commit();
	}

	/** The layout of the dialog that asks about an app with no rule; 0 lets such apps pass. */
	public int getAppFirewallDialogLayoutID() {
		return prefs.getInt(KEY_APPFW_LAYOUT, 0);
	}

	public boolean isAppFirewallEnabled() {
		return VpnConfigStore.getInstance(context).getGlobalProps().appFirewallEnabled;
	}

	/**
	 * Enabling needs the layout of the dialog that asks about unknown apps.
	 */
	public void setAppFirewallEnabled(boolean enabled, int dialogLayoutId) throws MismatchConfirmFirewallLayoutDialog {
		if (enabled && dialogLayoutId == 0)
			throw new MismatchConfirmFirewallLayoutDialog("The application firewall needs a confirm dialog layout");
		VpnConfigStore store = VpnConfigStore.getInstance(context);
		GlobalSettings settings = store.getGlobalProps();
		settings.appFirewallEnabled = enabled;
		saveGlobalProps(store, settings);
		prefs.edit().putInt(KEY_APPFW_LAYOUT, dialogLayoutId).commit();
	}

	public boolean isTrapModeEnabled() {
		return prefs.getBoolean(KEY_TRAP_MODE, false);
	}

	public void setTrapModeEnable(boolean enabled) {
		prefs.edit().putBoolean(KEY_TRAP_MODE, enabled).commit();
	}

	/** Seconds; 0 turns the idle timeout off. */
	public int getIdleTimeout() {
		return prefs.getInt(KEY_IDLE_TIMEOUT, 0);
	}

	public void setIdleTimeout(int seconds) {
		prefs.edit().putInt(KEY_IDLE_TIMEOUT, seconds).commit();
	}

	public boolean isAppTrafficHistoryEnabled() {
		return prefs.getBoolean(KEY_APP_TRAFFIC_HISTORY, true);
	}

	public WanAccleAlg getWanAccelerationAlgorithm() {
		return WanAccleAlg.valueOf(prefs.getString(KEY_WAN_ACCELERATION, WanAccleAlg.DISABLE.name()));
	}

	public void setWanAccelerationAlgorithm(WanAccleAlg alg) {
		prefs.edit().putString(KEY_WAN_ACCELERATION, alg.name()).commit();
	}

	/** The loopback port of the command socket; 0 (the default) lets the system pick one. */
	public int getLocalSocketPort() {
		return prefs.getInt(KEY_LOCAL_SOCKET_PORT, 0);
	}

	/** Empty (the default) means commands need no key. */
	public String getLocalSocketPresharedKey() {
		return prefs.getString(KEY_LOCAL_SOCKET_PSK, "");
	}

	public LicenseStatus getLicenseStatus() {
		com.dorrelia.api.model.LicenseStatus status = ConnectionService.getInstance(context).getLicenseStatus();
		return new LicenseStatus(LicenseStatus.State.valueOf(status.state.name()),
				LicenseStatus.Version.valueOf(status.type.name()), status.daysLeft, 0,
				LicenseStatus.Server.valueOf(status.source.name()));
	}

	public void setOnLicenseEvaluateListener(OnLicenseActivateListener listener) {
		evaluateListener = listener;
	}

	public void setOnLicenseActivateListener(OnLicenseActivateListener listener) {
		activateListener = listener;
	}

	public void setOnLicenseDeactivateListener(OnLicenseActivateListener listener) {
		deactivateListener = listener;
	}

	/** The licence server's answer goes to the evaluate listener, on the main thread. */
	public void evaluateLicense() {
		ConnectionService service = ConnectionService.getInstance(context);
		service.setEvaluateCallback(new ListenerCallback(evaluateListener));
		service.evaluate();
	}

	public void activateLicense(String key) {
		ConnectionService service = ConnectionService.getInstance(context);
		service.setActivateCallback(new ListenerCallback(activateListener));
		service.activate(key);
	}

	/**
	 * Gives up the licence on this device: the stored key and status are removed, so the state
	 * falls back to NONE until the server grants another. The listener hears it on the main thread.
	 */
	public void deactivateLicense() {
		ConnectionService.getInstance(context).removeLicense();
		final OnLicenseActivateListener listener = deactivateListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onPostExecute(true, "The licence was removed from this device");
				}
			});
		}
	}

	private static final class ListenerCallback extends BooleanMessageCallback {
		private final OnLicenseActivateListener listener;

		ListenerCallback(OnLicenseActivateListener listener) {
			this.listener = listener;
		}

		@Override
		public void onResult(boolean code, String msg) {
			if (listener != null)
				listener.onPostExecute(code, msg);
		}
	}
}
