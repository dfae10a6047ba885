/*
 * Receives signed request broadcasts, checks them and carries them out against the profile store
 * and the tunnel manager, then answers each one with a response broadcast. A request is dropped
 * with no reply unless its Base64 signature verifies against the embedded public key over a fixed
 * message. The RequestAction extra selects the operation. Encrypted RequestData chunks are turned
 * into one string by RsaCipher.decryptMessages, and returned data is encrypted with
 * RsaCipher.encrypt. Every reply goes through sendResponse, and each branch catches its own
 * failures so the reply is tagged with that branch's action.
 */
package com.dorrelia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.dorrelia.api.model.CaCrlRecord;
import com.dorrelia.api.model.CertRecord;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.PrivateKeyRecord;
import com.dorrelia.api.model.VpnProperties;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RequestReceiver extends BroadcastReceiver {
	private final Lock lock = new ReentrantLock();
	/**
	 * Both fields are reassigned from the singletons at the start of every onReceive, so they keep
	 * nothing between broadcasts beyond what the singletons themselves hold.
	 */
	private VpnConfigStore profileStore;
	private FirewallManager vpnTunnel;
	/**
	 * Public and static so it can be called without a receiver instance. Every reply carries the
	 * action name, a signature from signSelfTest, a success flag and a message. ResponseData is
	 * attached only when data is non-null, so failure replies carry just the flag and the message.
	 */
	public static void sendResponse(Context context,String responseAction,boolean res,String message,ArrayList<String>data){
		Intent response = new Intent("com.xnmvpn.boadcast.Response.Action");
		response.putExtra("ResponseAction", responseAction);
		
		RsaCipher cipher = RsaCipher.getInstance();
		response.putExtra("ResponseSignature", cipher.signSelfTest());
		
		response.putExtra("ResponseState",res);
		response.putExtra("ResponseMessage",message);
		if (data != null){
			response.putStringArrayListExtra("ResponseData", data);
		}
		context.sendBroadcast(response);
	}
	@Override
	public void onReceive(final Context context, Intent intent) {
		String intentAction = intent.getAction();
		// The singletons are obtained with the application context, which outlives this single
		// broadcast.
		Context ctx = context.getApplicationContext();
		profileStore =  VpnConfigStore.getInstance(ctx);
		vpnTunnel = FirewallManager.getInstance(ctx);
		Log.d("xnvpn", "Got signature:"+intentAction);
		// Broadcasts with any other action are ignored without a reply.
		if ("com.xnmvpn.boadcast.Request.Action".equals(intentAction)){
			try {
				
				String sig = intent.getStringExtra("RequestSignature");
				// A missing or empty signature ends handling silently, with no response broadcast.
				if (sig == null || sig.isEmpty()){
					return;
				}
				PublicKey pk = RsaCipher.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsh8R96iY9VCEP5mArxHl3/gJJqrV2IZtqZdRQTQNpM61NjMG+/8kb2RPQKvJFX3aOMtwZqmars1XCfvIwjFGUAyJnE4u4VfZBvuz4U7q42Xu+OmtBMwAaZx3XBWLJ+N+kV8YNKxkknz9rRTuPdXx3FeGOj0v9EApr+67cFN2Ernn4Cxtlo305jGc0RrXjYsUIVNsB2yq4b0wrzVMQ6Xknq6MxoCtTlGhmaNqbA+DPx92cIKaug9r66je+QGEcSsVdmv7RaMpI8vPv+99Gqjrnen43EvaF/HeP0JocTUqJzRTg1S49eCPmVvGpX4Q5twgVFa1oyzPLwOSFV9q0oyIhwIDAQAB");
				// The extra is Base64 text. Its decoded bytes must verify over the fixed message
				// bytes, which getBytes encodes in the platform default charset. Verification
				// failure returns without any reply.
				byte[] rawSignature = Base64.decode(sig.getBytes(), Base64.DEFAULT);
				boolean verified = RsaCipher.verifySignature("NeoConnectLibTest".getBytes(), rawSignature, pk);
				if (!verified){
					return;
				}
				// Action names are matched exactly. An unknown or empty action falls through every
				// branch and gets no reply.
				String action = intent.getStringExtra("RequestAction");
				if (action == null || action.isEmpty()){
					return;
				}
				if (action.equals("CONNECT")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("requested data must be not null or empty");
						}
						// The decrypted request data is the profile name to connect.
						String profileName = RsaCipher.getInstance().decryptMessages(requestData);
						VpnProperties prop = this.profileStore.findProfileByName(profileName);
						if (prop == null){
							throw new IOException("requested profile doesnot exist");
						}
						
						// Registered before any connect call, so the listener can report the
						// connect outcome. This branch itself only broadcasts on failure; success
						// produces no reply here.
						vpnTunnel.registerListener("RequestReceiver", new ConnectResultListener(this,context));
						ConnectionState state = profileStore.getConnStatus().state;
						VpnProperties activeProp = profileStore.getActiveProfile();
						// Example: if profile A is active and CONNECTED, a request for B
						// disconnects, makes B active and connects, while a request for A fails
						// with "vpn tunnel is in 'connected' state". If A is active but not
						// connected or connecting, B becomes active before connecting. With no
						// active profile, the requested one is made active and connected.
						if (activeProp != null){
							if (ConnectionState.CONNECTED.equals(state) || ConnectionState.CONNECTING.equals(state)) {
								if (activeProp.profileName.equals(prop.profileName)){
									throw new RuntimeException("vpn tunnel is in '"+ state.toString().toLowerCase()+"' state");
								}else{
									// The running tunnel is torn down before the active profile is
									// switched, so connect starts from the new profile.
									vpnTunnel.disconnect();
									this.profileStore.setActiveProfile(prop.key);
									vpnTunnel.connect();
								}
							}else{
								if (!activeProp.profileName.equals(prop.profileName)){
									this.profileStore.setActiveProfile(prop.key);
								}
								vpnTunnel.connect();
							}
						}else{
							profileStore.setActiveProfile(prop.key);
							vpnTunnel.connect();
						}
						
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to connect because "+e);
						sendResponse(context,"CONNECT",false,"Fail to connect because "+e.toString(),null);
					}
				}else if (action.equals("DISCONNECT")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("requested profile name must be not null or empty");
						}
						String profName = RsaCipher.getInstance().decryptMessages(requestData);
						// Disconnect succeeds only when the decrypted name equals the active
						// profile's name. OK is sent as soon as disconnect() returns.
						VpnProperties prop = this.profileStore.getActiveProfile();
						if (prop == null){
							throw new IOException("requested profile doesnot exist");
						}
						if (!prop.profileName.equals(profName)){
							throw new IOException("requested profile is not in active state");
						}
						vpnTunnel.disconnect();
						sendResponse(context,"DISCONNECT",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to disconnect because "+e);
						sendResponse(context,"DISCONNECT",false,"Fail to disconnect because "+e.toString(),null);
					}
					
				}else if (action.equals("GET_STATE")){
					try {
						// GET_STATE reads no request data. The state name is encrypted into the
						// list sent as ResponseData.
						ConnectionState state = this.profileStore.getConnStatus().state;
						RsaCipher rs = RsaCipher.getInstance();
						sendResponse(context,"GET_STATE",true,"OK",rs.encrypt(state.toString()));
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to get state because "+e);
						sendResponse(context,"GET_STATE",false,"Fail to get state because "+e.toString(),null);
					}
				}else if (action.equals("UPDATE_PROFILE")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("request data must be not null or empty");
						}
						RsaCipher rs = RsaCipher.getInstance();
						String profileData = rs.decryptMessages(requestData);
						VpnProperties prop = VpnProperties.parse(profileData);
						
						// The save is an upsert keyed by name. An existing profile keeps its key,
						// so a reference to it as the active profile stays valid. A new profile's
						// key is the current millisecond time in hex, for example 1000000 gives
						// "f4240".
						VpnProperties existing = this.profileStore.findProfileByName(prop.profileName);
						if (existing != null ){
							prop.key = existing.key;
						}else{
							prop.key = Long.toHexString(System.currentTimeMillis());
						}
						this.profileStore.saveProfile(ctx, prop);
						ConnectionState state = this.profileStore.getConnStatus().state;
						// The saved profile becomes active only while the tunnel is IDLE. In any
						// other state the active profile stays unchanged.
						if (state == ConnectionState.IDLE){
							this.profileStore.setActiveProfile(prop.key);
						}
						sendResponse(context,"UPDATE_PROFILE",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to update profile because "+e);
						sendResponse(context,"UPDATE_PROFILE",false,"Fail to update profile because "+e,null);
					}
				}else if (action.equals("DELETE_PROFILE")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("requested profile name must be not null or empty");
						}
						String profName = RsaCipher.getInstance().decryptMessages(requestData);
						VpnProperties prop = this.profileStore.findProfileByName(profName);
						if (prop == null){
							throw new IOException("requested profile doesnot exist");
						}
						// Deletion is refused only when the profile is the active one and the
						// tunnel is CONNECTED or CONNECTING. Otherwise it is removed, even if it
						// is active.
						ConnectionState state = this.profileStore.getConnStatus().state;
						VpnProperties activeProp = this.profileStore.getActiveProfile();
						if (activeProp != null ){
							if (ConnectionState.CONNECTED.equals(state) || ConnectionState.CONNECTING.equals(state)) {
								if (activeProp.profileName.equals(prop.profileName)){
									throw new RuntimeException("vpn tunnel is in '"+ state.toString().toLowerCase()+"' state");
								}
							}
						}
						this.profileStore.removeProfile(prop);
						sendResponse(context,"DELETE_PROFILE",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to delete profile because "+e);
						sendResponse(context,"DELETE_PROFILE",false,"Fail to delete profile because "+e.toString(),null);
					}
				}else if (action.equals("GET_PROFILE")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("requested profile name must be not null or empty");
						}
						String profName = RsaCipher.getInstance().decryptMessages(requestData);
						VpnProperties res = this.profileStore.findProfileByName(profName);
						if (res == null){
							throw new IOException("requested profile doesnot exist");
						}
						RsaCipher rs = RsaCipher.getInstance();
						sendResponse(context,"GET_PROFILE",true,"OK",rs.encrypt(res.toString()));
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to get profile because "+e);
						sendResponse(context,"GET_PROFILE",false,"Fail to get profile because "+e.toString(),null);
					}
				}else if (action.equals("UPDATE_CERT")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("request data must be not null or empty");
						}
						RsaCipher rs = RsaCipher.getInstance();
						String certData = rs.decryptMessages(requestData);
						// The decrypted text is parsed into a certificate record and replaces
						// whatever certificate is stored.
						CertRecord prop = CertRecord.parse(certData);
						
						this.profileStore.setCertificate(prop);
					
						sendResponse(context,"UPDATE_CERT",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to update Certificate because "+e);
						sendResponse(context,"UPDATE_CERT",false,"Fail to update certificate because "+e.toString(),null);
					}
				}else if (action.equals("DELETE_CERT")){
					try {
						// No request data is read, since there is only one stored certificate to
						// remove.
						this.profileStore.removeCertificate();
						sendResponse(context,"DELETE_CERT",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to delete Certificate because "+e);
						sendResponse(context,"DELETE_CERT",false,"Fail to delete Certificate because "+e.toString(),null);
					}
				}else if (action.equals("GET_CERT")){
					try {
						CertRecord res = this.profileStore.getCertificate();
						// A missing certificate becomes a failure reply, not an empty success.
						if (res == null){
							throw new IOException("requested Certificate doesnot exist");
						}
						RsaCipher rs = RsaCipher.getInstance();
						sendResponse(context,"GET_CERT",true,"OK",rs.encrypt(res.toString()));
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to get Certificate because "+e);
						sendResponse(context,"GET_CERT",false,"Fail to get Certificate because "+e.toString(),null);
					}
				}else if (action.equals("UPDATE_PRKEY")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("request data must be not null or empty");
						}
						RsaCipher rs = RsaCipher.getInstance();
						String keyData = rs.decryptMessages(requestData);
						// Same flow as UPDATE_CERT, but for the stored private key record.
						PrivateKeyRecord prop = PrivateKeyRecord.parse(keyData);
						
						this.profileStore.setKey(prop);
					
						sendResponse(context,"UPDATE_PRKEY",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to update private key because "+e);
						sendResponse(context,"UPDATE_PRKEY",false,"Fail to update private key because "+e.toString(),null);
					}
				}else if (action.equals("DELETE_PRKEY")){
					try {
						// No request data is read, since there is only one stored private key to
						// remove.
						this.profileStore.removeKey();
						sendResponse(context,"DELETE_PRKEY",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to delete private key because "+e);
						sendResponse(context,"DELETE_PRKEY",false,"Fail to delete private key because "+e.toString(),null);
					}
				}else if (action.equals("GET_PRKEY")){
					try {
						PrivateKeyRecord res = this.profileStore.getKey();
						if (res == null){
							throw new IOException("requested Private key doesnot exist");
						}
						RsaCipher rs = RsaCipher.getInstance();
						sendResponse(context,"GET_PRKEY",true,"OK",rs.encrypt(res.toString()));
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to get Private key because "+e);
						sendResponse(context,"GET_PRKEY",false,"Fail to get Private key because "+e.toString(),null);
					}
				}else if (action.equals("UPDATE_CACRL")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("request data must be not null or empty");
						}
						RsaCipher rs = RsaCipher.getInstance();
						String capData = rs.decryptMessages(requestData);
						// Unlike the certificate and key, CA/CRL records are saved as parsed
						// records, and the store can be searched for one by string.
						CaCrlRecord prop = CaCrlRecord.parse(capData);
						
						this.profileStore.saveCaCrl(prop);
					
						sendResponse(context,"UPDATE_CACRL",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to update CaCrl because "+e);
						sendResponse(context,"UPDATE_CACRL",false,"Fail to update CaCrl because "+e,null);
					}
				}else if (action.equals("DELETE_CACRL")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("request data must be not null or empty");
						}
						RsaCipher rs = RsaCipher.getInstance();
						String capData = rs.decryptMessages(requestData);
						// Deletion needs the full record text, which is parsed and passed to
						// removeCaCrl, rather than just a lookup string.
						CaCrlRecord prop = CaCrlRecord.parse(capData);
						
						this.profileStore.removeCaCrl(prop);
					
						sendResponse(context,"DELETE_CACRL",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to delete CaCrl because "+e);
						sendResponse(context,"DELETE_CACRL",false,"Fail to delete CaCrl because "+e.toString(),null);
					}
				}else if (action.equals("GET_CACRL")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("request data must be not null or empty");
						}
						RsaCipher rs = RsaCipher.getInstance();
						String keyData = rs.decryptMessages(requestData);
						
						// The decrypted string is the lookup value for findCaCrl, and a miss
						// becomes a failure reply.
						CaCrlRecord res = this.profileStore.findCaCrl(keyData);
						if (res == null){
							throw new IOException("requested CaCrl doesnot exist");
						}
						sendResponse(context,"GET_CACRL",true,"OK",rs.encrypt(res.toString()));
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to get CaCrl because "+e);
						sendResponse(context,"GET_CACRL",false,"Fail to get CaCrl because "+e.toString(),null);
					}
				}else if (action.equals("UPDATE_ALLOWED_APP")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("request data must be not null or empty");
						}
						RsaCipher rs = RsaCipher.getInstance();
						String packageName = rs.decryptMessages(requestData);
						
						// An entry is written as true only when findAppFirewall returns null. When
						// an entry is already found, nothing is written and OK is still sent.
						if (this.profileStore.findAppFirewall(packageName) == null ){
							this.profileStore.setAppFirewall(packageName, true);
						}
					
						sendResponse(context,"UPDATE_ALLOWED_APP",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to update Allowed App because "+e);
						sendResponse(context,"UPDATE_ALLOWED_APP",false,"Fail to update Allowed App because "+e.toString(),null);
					}
				}else if (action.equals("DELETE_ALLOWED_APP")){
					ArrayList<String> requestData = intent.getStringArrayListExtra("RequestData");
					
					try {
						if (requestData == null || requestData.isEmpty()){
							throw new IOException("request data must be not null or empty");
						}
						RsaCipher rs = RsaCipher.getInstance();
						String packageName = rs.decryptMessages(requestData);
						
						// Removal writes false through setAppFirewall, and OK is sent whether or
						// not the package had an entry.
						this.profileStore.setAppFirewall(packageName, false);
					
						sendResponse(context,"DELETE_ALLOWED_APP",true,"OK",null);
					} catch (Exception e) {
						Log.e("xnvpn", "Fail to delete Allowed App because "+e);
						sendResponse(context,"DELETE_ALLOWED_APP",false,"Fail to delete Allowed App because "+e.toString(),null);
					}
				}
				
			} catch (Exception e) {
				Log.e("xnvpn", "Fail to authenticate the request because "+e);
				return;
			}
		}
	}
}
