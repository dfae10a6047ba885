/*
 * Keeps the VPN app's settings in the default SharedPreferences and mirrors them in memory as a
 * process-wide singleton. getInstance builds it once: the constructor restores global settings and
 * connection status, then loadConfig and loadCaCrls scan every preference key by prefix to rebuild
 * profiles, firewall apps, traffic history and CA/CRL records. Profiles, global settings,
 * certificate, key and CA/CRL records are stored encrypted with the key from
 * CryptoUtil.getKeyData, while connection status, traffic history and firewall entries are stored
 * as plain strings. Each setter updates the in-memory copy and then commits the matching
 * preference key; most storage errors are printed and swallowed rather than thrown.
 */
package com.dorrelia.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorrelia.api.address.CryptoUtil;
import com.dorrelia.api.address.InputValidator;
import com.dorrelia.api.model.AuthMethod;
import com.dorrelia.api.model.CaCrlRecord;
import com.dorrelia.api.model.CertListType;
import com.dorrelia.api.model.CertRecord;
import com.dorrelia.api.model.ConnectionHistory;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.DnsPolicy;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.Language;
import com.dorrelia.api.model.PrivateKeyRecord;
import com.dorrelia.api.model.ScreenLockType;
import com.dorrelia.api.model.TrafficCounter;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.xnmvpntrial.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VpnConfigStore {
	/**
	 * The single shared instance, created on the first getInstance call.
	 */
	private static VpnConfigStore instance;
	/**
	 * Profiles keyed by VpnProperties.key, not by display name; getProfile and removeProfile use
	 * that key.
	 */
	private HashMap profiles = new HashMap(); //VpnProperties
	/**
	 * One TrafficCounter per profile id, keyed by String.valueOf(profileId), each holding per-day
	 * ConnectionHistory entries.
	 */
	private LinkedHashMap appConnections = new LinkedHashMap(); //TrafficCounter
	/**
	 * Overall per-day traffic records, filled by loadConfig and recordConnection.
	 */
	private LinkedHashMap connectionHistory = new LinkedHashMap(); //ConnectionHistory
	/**
	 * Package names allowed by setAppFirewall, mirrored by "appfirewalls." plus the name in
	 * preferences.
	 */
	private List appFirewalls = new ArrayList(); //string appName
	private List caCrls = new ArrayList(); //CaCrlRecord
    private GlobalSettings globalProps;
    private ConnectionStatus connStatus;
    private SharedPreferences prefs;
    /**
     * Key of the current profile as stored under "activate_prop"; getActiveProfile resolves it to
     * a profile on demand.
     */
    private String activeProfileName;
    public boolean initialized = false;
    
    private VpnConfigStore(Context context) { 
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	// Load global properties
    	String stored = prefs.getString("globalprop", "");
    	// An empty string means nothing was stored, so decryption is skipped and the defaults
    	// below are built.
    	if(stored.isEmpty() == false) {
    		try {
        		byte[] keydata = CryptoUtil.getKeyData();
        		globalProps = GlobalSettings.parse(CryptoUtil.decrypt(keydata, stored));
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
    	} 
    	
    	// Defaults are written back at once so the next start finds a stored value.
    	if(globalProps == null) {
    		globalProps = new GlobalSettings();
    		globalProps.needDns = DnsPolicy.UNDEFINED;
    		globalProps.screenLockEnabled = false;
    		globalProps.screenLockType = ScreenLockType.PIN;
    		globalProps.screenLockPin = "";
    		globalProps.screenLockPattern = "";
    		globalProps.language = Language.UNDEFINED;
    		
    		try {
        		byte[] keydata = CryptoUtil.getKeyData();
    			stored = CryptoUtil.encrypt(keydata, globalProps.toString().getBytes());
        		prefs.edit().putString("globalprop", stored).commit();
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
    	
    	}
    	
    	// Load connection status
    	stored = prefs.getString("connstatus", "");
    	// If parse yields null, the default below replaces it.
    	if(stored.isEmpty() == false) {
    		connStatus = ConnectionStatus.parse(stored);
       	}
    	
    	if(connStatus == null) {
    		connStatus = new ConnectionStatus();
    		prefs.edit().putString("connstatus", connStatus.toString()).commit();
     	}
    	
    	// Every construction starts from IDLE: whatever state was stored last time is overwritten
    	// and persisted.
    	if(connStatus.state != ConnectionState.IDLE) {
    		connStatus.state = ConnectionState.IDLE;
    		prefs.edit().putString("connstatus", connStatus.toString()).commit();
     	}
    	
    	// Must run before the active-profile lookup, because getProfile reads the profiles map
    	// that loadConfig fills.
    	loadConfig();
    	
    	String profileName = prefs.getString("activate_prop", "");
    	// Looked up by key. When the stored key is missing or stale, the profile the HashMap
    	// yields first is chosen and its key saved; activeProfileName still takes the stored
    	// value, and getActiveProfile repeats the same fallback when that value resolves nothing.
    	VpnProperties profile = getProfile(profileName);
    	if(profile == null && profiles.isEmpty() == false) {
    		ArrayList keys = new ArrayList(profiles.values());
    		profile = (VpnProperties)keys.get(0);
    		prefs.edit().putString("activate_prop" , profile.key).commit();
    	}
    	
    	this.activeProfileName = profileName;
    	loadCaCrls();
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static VpnConfigStore getInstance(Context context){
    	if(instance == null) {
    		instance = new VpnConfigStore(context);
    	}

    	return instance;
	}
    
    /**
     * Rebuilds profiles, firewall apps, overall history and per-app traffic from all preference
     * entries, dispatching on key prefix, and returns the profiles map.
     */
    private HashMap loadConfig() {
    	try {
        	byte[] keydata = CryptoUtil.getKeyData();
        	// Cleared first so a repeated load does not duplicate list entries.
        	profiles.clear();
        	appFirewalls.clear();
        	connectionHistory.clear();
        	appConnections.clear();
        	
        	Map allEntries = prefs.getAll();
	    	// With no stored entries the collections simply stay empty.
	    	if(allEntries == null || allEntries.isEmpty() ) return profiles;
	    	
	    	// History entries older than 30 days are dropped
	    	Calendar minDate = Calendar.getInstance();
	    	// The cutoff is now minus 30 days, including the current time of day; older history
	    	// entries are deleted from preferences below.
	    	minDate.add(Calendar.DAY_OF_MONTH, -30);
	    	
	    	// Load all VpnProperties
	    	Iterator iter = allEntries.entrySet().iterator();
	    	while(iter.hasNext()) {
	    		Map.Entry entry = (Map.Entry) iter.next();
	    		// Each prefix branch has its own try, so one corrupt entry is skipped without
	    		// stopping the scan.
	    		if(((String)entry.getKey()).startsWith("props.")) {
	    			try {
	    				String stored = prefs.getString((String)entry.getKey(), "");
		        		if(stored.isEmpty() == false) {
		        			VpnProperties prop = VpnProperties.parse(CryptoUtil.decrypt(keydata, stored));
			        		if(prop != null) {
				        		// Entries that decrypt to the same key overwrite each other,
				        		// leaving one profile per key.
				        		profiles.put(prop.key, prop);
			        		}
		        		}
	    			} catch(Exception ex) {
	    				ex.printStackTrace();
	    			}
	    		} else if(((String)entry.getKey()).startsWith("appfirewalls.")) {
	    			try {
	    				String stored = prefs.getString((String)entry.getKey(), "");
		        		if(stored.isEmpty() == false) {
			        		appFirewalls.add(stored);
		        		}
	    			} catch(Exception ex) {
	    				ex.printStackTrace();
	    			}
	    		} else if(((String)entry.getKey()).startsWith("connhises.")) {
	    			try {
	    				String stored = prefs.getString((String)entry.getKey(), "");
		        		if(stored.isEmpty() == false) {
		        			ConnectionHistory record = ConnectionHistory.parse(stored);
		        			if(record != null) {
		        				
		        				// The date is parsed from the record's profileName field; a result
		        				// of 0 leaves the record neither loaded nor deleted.
		        				long recordDate = ConnectionHistory.parseDate(record.profileName);
		        				if(recordDate != 0) {
		        		    		Calendar recordCalendar = Calendar.getInstance();
		        		    		recordCalendar.setTimeInMillis(recordDate);
		        		    		
		        		    		// Strictly after the cutoff: a record 29 days old is kept, one
		        		    		// 31 days old has its preference key removed and is not
		        		    		// loaded.
		        		    		if(recordCalendar.after(minDate)) {
		        		    			connectionHistory.put(record.profileName, record);
		        		    		} else {
		        		    			// Need delete expired log
		        		    			prefs.edit().remove((String)entry.getKey()).commit();
		        		    		}
		        				}
		        			}	
		        		}
	    			} catch(Exception ex) {
	    				ex.printStackTrace();
	    			}
    			} else if(((String)entry.getKey()).startsWith("appconnhises.")) {
    				try {
	    				String stored = prefs.getString((String)entry.getKey(), "");
		        		if(stored.isEmpty() == false) {
		        			ConnectionHistory record = ConnectionHistory.parse(stored);
		        			if(record != null) {
		        				TrafficCounter counter = null;

		        				if(appConnections.containsKey(String.valueOf(record.profileId))) {
		        		    		counter = (TrafficCounter) appConnections.get(String.valueOf(record.profileId)); 
		        		    	} else {
		        		    		// A new counter enters appConnections only once it receives a
		        		    		// recent record, so a profile whose records have all expired
		        		    		// gets no counter.
		        		    		counter = new TrafficCounter(record.profileId);
		        		    	}
		        		    	
		        				long recordDate = ConnectionHistory.parseDate(record.profileName);
		        				if(recordDate != 0) {
		        		    		Calendar recordCalendar = Calendar.getInstance();
		        		    		recordCalendar.setTimeInMillis(recordDate);
		        		    		
		        		    		if(recordCalendar.after(minDate)) {
		        		    			counter.entries.put(record.profileName, record);
		        		    			// Totals are recomputed after each added entry so the
		        		    			// counter's sums match its entries.
		        		    			counter.sumReceivedBytes();
		        		    			counter.sumSentBytes();
		    		    		    	appConnections.put(String.valueOf(record.profileId), counter);
		        		    		} else {
		        		    			// Need delete expired log
		        		    			prefs.edit().remove((String)entry.getKey()).commit();
		        		    		}
		        				}	
		        			}
		        		}
    				} catch(Exception ex) {
	    				ex.printStackTrace();
	    			}
    			}
	    	}
	    	
    	} catch(Exception ex) {
    		// Reached when getKeyData or getAll fails; whatever was loaded before the failure
    		// stays in memory.
    		Log.e("xnvpn", "Load config failed because:" + ex.toString()); 	
    	}
    	
    	return profiles;
	}
    
    /**
     * Rebuilds caCrls from the encrypted "cacrls." entries; saveCaCrl and removeCaCrl keep the
     * list in step afterwards.
     */
    private void loadCaCrls() {
    	caCrls.clear();
    	try {
	    	Map allEntries = prefs.getAll();
	    	if(allEntries == null || allEntries.isEmpty() ) return;
	    	byte[] keydata = CryptoUtil.getKeyData();
	    	
	    	// Load all CA/CRL records
	    	Iterator iter = allEntries.entrySet().iterator();
	    	while(iter.hasNext()) {
	    		Map.Entry entry = (Map.Entry) iter.next();
	    		if(((String)entry.getKey()).startsWith("cacrls.")) {
	    			try {
	    				String stored = prefs.getString((String)entry.getKey(), "");
		        		if(stored.isEmpty() == false) {
		        			CaCrlRecord cacrl = CaCrlRecord.parse(CryptoUtil.decrypt(keydata, stored));
			        		if(cacrl != null) {
			        			caCrls.add(cacrl);
			        		}
		        		}
	    			} catch(Exception ex) {
	    				ex.printStackTrace();
	    			}
	    		} 
	    	}
	    	
    	} catch(Exception ex) {
    		Log.e("xnvpn", "Load config failed because:" + ex.toString());
    	}
    	
	}

  	
    /**
     * A null argument is ignored and returns null; otherwise the status is stored as plain text
     * and returned.
     */
    public final ConnectionStatus setConnStatus(ConnectionStatus connStatus) {
    	if(connStatus == null) {
    		return null;
    	}
    	
		this.connStatus = connStatus;
		prefs.edit().putString("connstatus", this.connStatus.toString()).commit();
    	return this.connStatus;
    }

    /**
     * The in-memory settings are replaced before encryption, so they change even if persisting
     * fails; those errors are printed, not thrown.
     */
    public final GlobalSettings setGlobalProps(GlobalSettings globalProps) throws VpnMessageException {
    	if(globalProps == null) {
    		return null;
    	}
    	
    	try {
			this.globalProps = globalProps;
			
    		byte[] keydata = CryptoUtil.getKeyData();
			String encrypted = CryptoUtil.encrypt(keydata, this.globalProps.toString().getBytes());
    		prefs.edit().putString("globalprop", encrypted).commit();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
    	return globalProps;
    }
    
    public final boolean isFirstConnect(){
		// Reads false until setFirstConnect stores a value.
		return prefs.getBoolean("first_connect", false);
    }
    
    public final void setFirstConnect(boolean enabled){
    	prefs.edit().putBoolean("first_connect" , enabled).commit();
    }
    
    /**
     * Validates the profile, then stores it encrypted under "props." plus its key. The caller's
     * object can change before a later check fails: a key is generated, and localIp and remoteIp
     * are replaced by their normalized forms.
     */
    public final VpnProperties saveProfile(Context context, VpnProperties data) throws VpnConfigException {
    	if(data == null) return null;
    	
       	if(data.getKey() == null || data.getKey().isEmpty()) {
    		data.generateKey();
    	}
    		
    	// The name must have 1 to 30 characters, each a letter, digit or underscore; a
    	// 31-character name is rejected.
    	if(data.profileName == null || data.profileName.length() == 0 || data.profileName.length() > 30) {
			throw new VpnConfigException(ConfigErrorType.PropName, context.getResources().getString(R.string.error_name));
		}
    	
    	for(int i=0; i<data.profileName.length(); i++) {
    		if(InputValidator.isAlnumUnderscoreChar(data.profileName.charAt(i)) == false) {
    			throw new VpnConfigException(ConfigErrorType.PropName, context.getResources().getString(R.string.error_name));
    		}
    	}
    	
    	// Check profile name exist
    	boolean exist = false;
    	// A clash counts only when another profile with a different key has the same name:
    	// re-saving an existing "office" profile passes, while a new profile named "office" fails.
    	Iterator iter = profiles.values().iterator();
		while(iter.hasNext()) {
			VpnProperties other = (VpnProperties) iter.next();
			if(other.profileName.equals(data.profileName)) {
				if(other.getKey().equals(data.getKey()) == false) {
					exist = true;
		    		break;
				}
	    	}
		}
		
		if(exist) throw new VpnConfigException(ConfigErrorType.PropName, "Vpn Prop Name '" + data.profileName + "' already exist");
	
		//******************* IP ********************
		InputValidator.validateGateway(context, data.gateways);

		
		//********************** IKE SA ******************
		if(data.ikeVersion == IkeMode.IKEV2 || data.ikeVersion == IkeMode.MAIN_MODE || data.ikeVersion == IkeMode.AGGRESSIVE_MODE) {
			//******************* LOCAL AUTHENTICATION ********************
			if(data.authMethod == AuthMethod.PSKEY || data.authMethod == AuthMethod.XAUTH_PSKEY_I) {
				// Local ID and PSK are checked only for the two pre-shared-key methods.
				InputValidator.validateLocalId(context, data.localId);
				
				// PSK - Pre-Shared key
				InputValidator.validatePsk(context, data.presharedKey);
			}
	
			// XAUTH credentials are checked for both XAUTH methods, whether PSK or RSA based.
			if(data.authMethod == AuthMethod.XAUTH_PSKEY_I || data.authMethod == AuthMethod.XAUTH_RSASIG_I) {
				// XAUTH - Extended Authentication client credentials
				InputValidator.validateXauthUsername(context, data.xauthUsername);			
				InputValidator.validateXauthPassword(context, data.xauthPassword);
			}
			
			//******************* VPN IP ADDRESS CONFIGURATION ********************
			String ip = InputValidator.normalizePublicIp(data.localIp);
			// An empty normalized result is rejected; otherwise the normalized form replaces the
			// input.
			if(ip.isEmpty()) {
				throw new VpnConfigException(ConfigErrorType.Local_Address, context.getResources().getString(R.string.error_localip));
			}
			data.localIp = ip;
			
			// Validate remote address
			data.remoteIp = InputValidator.validateRemoteAddress(context, data.remoteIp);	
	
			// DNS servers
			if(data.dnsServer != null && data.dnsServer.isEmpty() == false) {
				InputValidator.validateDnsServer(context, data.dnsServer);
			}
			
			//******************* SECURITY ASSOCIATION LIFETIME ********************
			// IKE Lifetime
			if(data.ikeLifetime < 360 || data.ikeLifetime > 691200) {
				throw new VpnConfigException(ConfigErrorType.IKE_Lifetime, context.getResources().getString(R.string.IkeLifeTimeError));
			}
			// IPSec Lifetime
			if(data.ipsecLifetime < 360 || data.ipsecLifetime > 691200) {
				throw new VpnConfigException(ConfigErrorType.IPSEC_Lifetime, context.getResources().getString(R.string.IpsecLifeTimeError));
			}	
		}


		try {
			// The map is updated before encryption, so if persisting fails the method returns null
			// while the profile stays in memory.
			profiles.put(data.key, data);
    		
    		byte[] keydata = CryptoUtil.getKeyData();
			String encrypted = CryptoUtil.encrypt(keydata, data.toString().getBytes());
    		prefs.edit().putString("props." + data.key, encrypted).commit();
    		
		} catch(Exception ex) {
			ex.printStackTrace();
			data = null;
		}

		return data;
    }
    
    /**
     * Removes the profile by key along with its "props." and "connstatuses." preference keys; the
     * active profile name is left unchanged.
     */
    public final void removeProfile(VpnProperties data) {
    	if(data == null) return;
    	
    	profiles.remove(data.key);
		prefs.edit().remove("props." + data.key).commit();
		prefs.edit().remove("connstatuses." + data.key).commit();
    }
    
    /**
     * Despite the parameter name, the argument must be a profile key, since profiles is keyed by
     * VpnProperties.key.
     */
    public final VpnProperties getProfile(String profileName){
    	return (VpnProperties)profiles.get(profileName);
    }
    
    /**
     * Returns the live map; changes to it affect the store without being persisted.
     */
    public final HashMap getProfiles(){
    	return profiles;
    }
    
    /**
     * When the active key resolves nothing, the first profile the HashMap yields becomes active
     * and is persisted. The recursion stops after one step because that key now resolves; instance
     * is this same object, since the constructor is reached only through getInstance.
     */
    public final VpnProperties getActiveProfile() {
    	VpnProperties data = getProfile(this.activeProfileName);
    	if(data == null && profiles.isEmpty() == false) {
    		instance.setActiveProfile(((VpnProperties) profiles.values().iterator().next()).key);
    		data = instance.getActiveProfile();
    	}
    	
    	return data;
    }
    
    /**
     * Updates memory and persists under "activate_prop" without checking that a profile has this
     * key.
     */
    public final void setActiveProfile(String profileName) {
    	this.activeProfileName = profileName;
    	prefs.edit().putString("activate_prop" , this.activeProfileName).commit();
    }
    
    /**
     * Searches by display name and returns the first match in HashMap order, or null.
     */
    public final VpnProperties findProfileByName(String propName) {
    	Iterator iter = profiles.values().iterator();
		while(iter.hasNext()) {
			VpnProperties profile = (VpnProperties) iter.next();
			if(profile.profileName.equals(propName)) {
	    		return profile;
	    	}
		}
		
		return null;
    }
    
    /**
     * Allowing the same package twice adds a second list entry while preferences hold one key, so
     * a reload leaves one; denying removes a single list entry and the key.
     */
    public final void setAppFirewall(String packageName, boolean allow){
    	if(allow) {
    		appFirewalls.add(packageName);
    		prefs.edit().putString("appfirewalls." + packageName, packageName).commit();
    	} else {
    		appFirewalls.remove(packageName);
    		prefs.edit().remove("appfirewalls." + packageName).commit();
    	}
	}
    
    /**
     * Membership test that returns the stored string or null.
     */
    public final String findAppFirewall(String packageName){
    	Iterator iter = appFirewalls.iterator();
		while(iter.hasNext()) {
			String app = (String) iter.next();
			if(app.equals(packageName)) {
	    		return app;
	    	}
		}
		
		return null;
	}
    
    public final List getAppFirewalls(){
    	return appFirewalls;
    }
    
    /**
     * Adds traffic to the day's record for profileId, creating the counter and record as needed:
     * two calls for id 7 on the same day accumulate into one record saved under one
     * "appconnhises.7." key for that day.
     */
    public final void recordAppConnection(int profileId, long date, long inBytes, long outBytes) {
    	String key = String.valueOf(profileId);
    	try {
    		TrafficCounter counter = null;
    		
    		if(appConnections.containsKey(key) == false) {
    			counter = new TrafficCounter(profileId);
    			appConnections.put(key, counter);
    		} else {
    			counter = (TrafficCounter) appConnections.get(key); 
    		}

    		Calendar calendar = Calendar.getInstance();
    		calendar.setTimeInMillis(date);
    		
    		// The formatted day is both the entry key and part of the preference key, so all
    		// traffic within one calendar day merges.
    		String day = ConnectionHistory.formatDate(calendar);
    		
    		ConnectionHistory record = null;
    		if(counter.entries.containsKey(day) == false) {
    			record = new ConnectionHistory(profileId, day);
    		} else {
    			record = (ConnectionHistory) counter.entries.get(day); 
    		}
    		
			record.addTraffic(inBytes, outBytes);
			
			counter.entries.put(day, record);
			counter.sumReceivedBytes();
			counter.sumSentBytes();
	    	
	    	// Save to preference
	    	prefs.edit().putString("appconnhises." + profileId + "." + day, record.toString()).commit();
    	} catch(Exception ex) {
    		// Errors are printed; the in-memory counter may already be updated when the commit
    		// fails.
    		ex.printStackTrace();
    	}
    }

    public final LinkedHashMap getAppConnections() {
    	return this.appConnections;
    }
    
    /**
     * Same daily accumulation for overall traffic, using id 0 and the key "connhises." plus the
     * day; no try block here, so exceptions propagate.
     */
    public final void recordConnection(long date, long inBytes, long outBytes) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		
		String day = ConnectionHistory.formatDate(calendar);
		ConnectionHistory record = null;
		if(connectionHistory.containsKey(day) == false) {
			record = new ConnectionHistory(0, day);
		} else {
			record = (ConnectionHistory) connectionHistory.get(day); 
	    }
		
		record.addTraffic(inBytes, outBytes);
		connectionHistory.put(day, record);
    	
    	// Save to preference
    	prefs.edit().putString("connhises." + day, record.toString()).commit();
    }
 
    public final LinkedHashMap getConnectionHistory() {
    	return this.connectionHistory;
    }
    
    public final ConnectionStatus getConnStatus() {
    	return connStatus;
    }
    
    public final GlobalSettings getGlobalProps() {
    	return this.globalProps;
    }
    
	/**
	 * Stores the certificate encrypted under "mycert"; a null argument removes the stored one.
	 */
	public final void setCertificate(CertRecord data) {
		if(data != null) {
			try {
	    		byte[] keydata = CryptoUtil.getKeyData();
	    		String encrypted = CryptoUtil.encrypt(keydata, data.toString().getBytes());
	    		prefs.edit().putString("mycert", encrypted).commit();
	    		
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {
			prefs.edit().remove("mycert").commit();
		}
	}
	
	/**
	 * Returns null when nothing is stored or decryption or parsing fails.
	 */
	public final CertRecord getCertificate() {
		CertRecord cert = null;
		
		String stored = prefs.getString("mycert", "");
		if(stored.isEmpty() == false) {
			try {
	    		byte[] keydata = CryptoUtil.getKeyData();
	    		cert = CertRecord.parse(CryptoUtil.decrypt(keydata, stored));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return cert;
	}
	
	public final void removeCertificate() {
		prefs.edit().remove("mycert").commit();
	}
	
	/**
	 * Same pattern as setCertificate, using the key "mykey".
	 */
	public final void setKey(PrivateKeyRecord data) {
		
		if(data != null) {
			try {
	    		byte[] keydata = CryptoUtil.getKeyData();
	    		String encrypted = CryptoUtil.encrypt(keydata, data.toString().getBytes());
	    		prefs.edit().putString("mykey", encrypted).commit();
	    		
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {
			prefs.edit().remove("mykey").commit();
		}
	}
	
	/**
	 * Returns null when nothing is stored or decryption or parsing fails.
	 */
	public final PrivateKeyRecord getKey() {
		PrivateKeyRecord key = null;
		
		String stored = prefs.getString("mykey", "");
		if(stored.isEmpty() == false) {
			try {
	    		byte[] keydata = CryptoUtil.getKeyData();
	    		key = PrivateKeyRecord.parse(CryptoUtil.decrypt(keydata, stored));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return key;
	}
	
	public final void removeKey() {
		prefs.edit().remove("mykey").commit();
	}
	
	/**
	 * Builds a new list of only the TrustedCA records; changing it does not affect the store.
	 */
	public final List getTrustedCaCrls() {
		List data = new ArrayList();
		Iterator iter = caCrls.iterator();
		while(iter.hasNext()) {
			CaCrlRecord cacrl = (CaCrlRecord) iter.next();
			if(cacrl.type == CertListType.TrustedCA) {
				data.add(cacrl);
			}
		}
		
		return data;
	}
		
	/**
	 * Replaces any record with the same label, in memory and under "cacrls." plus the label; a
	 * null argument is ignored.
	 */
	public final void saveCaCrl(CaCrlRecord data) {
		if(data != null) {
			try {
				Iterator iter = caCrls.iterator();
				while(iter.hasNext()) {
					CaCrlRecord cacrl = (CaCrlRecord) iter.next();
					if(cacrl.label.equals(data.label)) {
						caCrls.remove(cacrl);
						// The break is required: continuing the iterator after removing from the
						// list would make the next call to next() throw
						// ConcurrentModificationException.
						break;
					}
				}
				caCrls.add(data);

	    		byte[] keydata = CryptoUtil.getKeyData();
	    		String encrypted = CryptoUtil.encrypt(keydata, data.toString().getBytes());
	    		prefs.edit().putString("cacrls." + data.label, encrypted).commit();
	    		
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} 
	}
	
	/**
	 * Returns the first record with an equal label, or null.
	 */
	public final CaCrlRecord findCaCrl(String label) {

		Iterator iter = caCrls.iterator();
		while(iter.hasNext()) {
			CaCrlRecord cacrl = (CaCrlRecord) iter.next();
			if(cacrl.label.equals(label)) {
	    		return cacrl;
	    	}
		}
		
		return null;
	}
	
	/**
	 * Removes the first record with the same label, and its preference key even when no record in
	 * the list matched.
	 */
	public final void removeCaCrl(CaCrlRecord data) {
		Iterator iter = caCrls.iterator();
		while(iter.hasNext()) {
			CaCrlRecord cacrl = (CaCrlRecord) iter.next();
			if(cacrl.label.equals(data.label)) {
				caCrls.remove(cacrl);
				break;
			}
		}
		
		prefs.edit().remove("cacrls." + data.label).commit();
	}
	
	/**
	 * Returns the live list; changes to it are not persisted.
	 */
	public final List getCaCrls() {
		return caCrls;
	}
	
}
