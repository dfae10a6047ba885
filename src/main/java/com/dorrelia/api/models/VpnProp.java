/*
 * Holds one IPsec/IKE VPN profile: gateways, identities, pre-shared key, phase-1 and phase-2
 * algorithm choices, lifetimes and flags. It round-trips through one line of space-separated
 * name=value tokens. toString writes key first and every field after it. fromString needs the key
 * token first, then matches the others by prefix in any order, so omitted fields keep their
 * defaults. copy transfers every setting except key, and generateKey derives a key from the clock.
 */
package com.dorrelia.api.models;

import android.util.Log;

import java.io.Serializable;

public class VpnProp implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TAG = "xnvpn";

	// IKE Cipher algorithms
	public static enum IKECipher {
		/**
		 * toString writes enum names and fromString reads them back with valueOf, so renaming a
		 * constant makes stored profiles fail to parse.
		 */
		AUTO, // 0
		AES_128, // AES-128
		TRIPLE_DES, // 3DES
		SEED, ARIA_128, ARIA_192
	};

	// ESP Cipher algorithms
	public static enum ESPCipher {
		AUTO, // 0
		AES_128, // AES-128
		AES_256, // AES-256
		TRIPLE_DES, // 3DES
		SEED, ARIA_192, ESP_NULL
	};

	public static enum DHGroup {
		MODP1024, MODP1536, MODP2048, MODP3072, MODP4096, MODP6144, MODP8192
	};

	// PFS Diffie-Hellman Groups
	public static enum PFSGroup {
		NONE, MODP1024, MODP1536, MODP2048, MODP3072, MODP4096, MODP6144, MODP8192
	};

	public static enum HashAlg {
		AUTO, SHA1, SHA2_256
	};

	public static enum HMACAlg {
		AUTO, SHA1
	};

	public static enum ExchangeType {
		AGGRESSIVE_MODE, IKEV2
	};

	// Used for identify each VPN profile
	private String key;

	/**
	 * Text values are written between spaces with no quoting. A value holding a space splits into
	 * extra tokens, so prop_name "My VPN" reloads as "My" and the stray "VPN" is ignored.
	 */
	public String prop_name = "";

	//List of available VPN Gateways
	public String vpn_gateways = "";

	public String local_id = "";
	public String remote_id = "";

	/**
	 * toString includes this value unmasked.
	 */
	public String preshared_key = "";

	// IKE Exchange type
	public ExchangeType exchange_type = ExchangeType.AGGRESSIVE_MODE;

	// IKE Diffie-Hellman Groups
	public DHGroup dh_group = DHGroup.MODP1024;

	// Phase-1 Cipher algorithm
	public IKECipher cipher_alg = IKECipher.AUTO;
	// Phase-1 Hash algorithm
	public HashAlg hash_alg = HashAlg.AUTO;

	// Phase-1 lifetime (second) - Default: 24 hours
	public int ike_lifetime = 24 * 60 * 60;

	// Dead Peer Detection
	public boolean dpd_enable = false;
	/**
	 * Defaults to true, unlike dpd_enable and ipcomp, and fromString keeps that default when the
	 * token is absent.
	 */
	public boolean ike_frag_enable = true;

	public String local_ip = "";
	public String remote_ip = "";

	// Encryption algorithms
	public ESPCipher transform_alg = ESPCipher.AUTO;
	public HMACAlg hmac_alg = HMACAlg.AUTO;

	// Perfect Forward Secrecy (PFS) is an supplemental security measure over
	// the traditional IPsec or IKE negotiation process
	public PFSGroup pfs_group = PFSGroup.NONE;

	// Phase-2 lifetime (second) - Default: 24 hours
	public int ipsec_lifetime = 24 * 60 * 60;

	// VPN IPCOMP (IP Payload Compression Protocol)
	public boolean ipcomp = false;

	// Copy all properties except the key
	public void copy(VpnProp vpnProp) {
		// All fields are primitives, immutable Strings or enum constants, so plain assignment
		// gives an independent copy. A new field must be added here, in toString and in
		// fromString.
		this.prop_name = vpnProp.prop_name;
		this.vpn_gateways = vpnProp.vpn_gateways;
		this.local_id = vpnProp.local_id;
		this.remote_id = vpnProp.remote_id;
		this.preshared_key = vpnProp.preshared_key;
		this.local_ip = vpnProp.local_ip;
		this.remote_ip = vpnProp.remote_ip;

		this.exchange_type = vpnProp.exchange_type;
		this.dh_group = vpnProp.dh_group;
		this.cipher_alg = vpnProp.cipher_alg;
		this.hash_alg = vpnProp.hash_alg;

		this.ike_lifetime = vpnProp.ike_lifetime;

		this.ike_frag_enable = vpnProp.ike_frag_enable;
		this.dpd_enable = vpnProp.dpd_enable;
		this.ipcomp = vpnProp.ipcomp;

		this.transform_alg = vpnProp.transform_alg;
		this.hmac_alg = vpnProp.hmac_alg;
		this.pfs_group = vpnProp.pfs_group;
		this.ipsec_lifetime = vpnProp.ipsec_lifetime;
	}

	// Convert to String with specific format
	public String toString() {
		// A null key is written as "key=null", which fromString reads back as the text "null".
		String s = "key=" + key;
		s += " prop_name=" + prop_name;
		s += " vpn_gateways=" + vpn_gateways;
		s += " dpd_enable=" + String.valueOf(dpd_enable);
		s += " ike_frag_enable=" + String.valueOf(ike_frag_enable);

		s += " local_id=" + local_id;
		s += " remote_id=" + remote_id;
		s += " preshared_key=" + preshared_key;

		s += " exchange_type=" + exchange_type.name();
		s += " dh_group=" + dh_group.name();
		s += " cipher_alg=" + cipher_alg.name();
		s += " hash_alg=" + hash_alg.name();

		s += " ike_lifetime=" + String.valueOf(ike_lifetime);

		s += " local_ip=" + local_ip;
		s += " remote_ip=" + remote_ip;

		s += " transform_alg=" + transform_alg.name();
		s += " hmac_alg=" + hmac_alg.name();
		s += " pfs_group=" + pfs_group.name();
		s += " ipsec_lifetime=" + String.valueOf(ipsec_lifetime);
		s += " ipcomp=" + String.valueOf(ipcomp);

		return s;
	}

	// Create new object from specific String
	public static VpnProp fromString(String inputStr) {
		// inputStr must be non-null, since split runs before any check and outside the try block.
		String[] params = inputStr.split(" ");
		if (params.length < 1)
			return null;

		// The key must be the first token. Empty input splits to a single empty token, fails this
		// test and returns null.
		if (!params[0].startsWith("key="))
			return null;

		try {
			VpnProp vpnProp = new VpnProp();
			vpnProp.key = params[0].substring("key=".length());

			// Unknown tokens are ignored, and a repeated name overwrites the earlier value. No
			// prefix here begins another, so the order of the tests does not matter.
			for (int i = 1; i < params.length; i++) {
				if (params[i].startsWith("prop_name=")) {
					vpnProp.prop_name = params[i].substring("prop_name="
							.length());
				} else if (params[i].startsWith("vpn_gateways=")) {
					vpnProp.vpn_gateways = params[i]
							.substring("vpn_gateways=".length());
				} else if (params[i].startsWith("dpd_enable=")) {
					// Boolean.valueOf never throws: any text other than "true", ignoring case,
					// gives false.
					vpnProp.dpd_enable = Boolean.valueOf(params[i]
							.substring("dpd_enable=".length()));
				} else if (params[i].startsWith("ike_frag_enable=")) {
					vpnProp.ike_frag_enable = Boolean.valueOf(params[i]
							.substring("ike_frag_enable=".length()));
				} else if (params[i].startsWith("local_id=")) {
					vpnProp.local_id = params[i].substring("local_id="
							.length());
				} else if (params[i].startsWith("remote_id=")) {
					vpnProp.remote_id = params[i].substring("remote_id="
							.length());
				} else if (params[i].startsWith("preshared_key=")) {
					vpnProp.preshared_key = params[i]
							.substring("preshared_key=".length());
				} else if (params[i].startsWith("exchange_type=")) {
					// An unknown or misspelled enum name throws here, and the outer catch then
					// discards the whole profile.
					vpnProp.exchange_type = ExchangeType.valueOf(params[i]
							.substring("exchange_type=".length()));
				} else if (params[i].startsWith("dh_group=")) {
					vpnProp.dh_group = VpnProp.DHGroup.valueOf(params[i]
							.substring("dh_group=".length()));
				} else if (params[i].startsWith("cipher_alg=")) {
					vpnProp.cipher_alg = VpnProp.IKECipher.valueOf(params[i]
							.substring("cipher_alg=".length()));
				} else if (params[i].startsWith("hash_alg=")) {
					vpnProp.hash_alg = VpnProp.HashAlg.valueOf(params[i]
							.substring("hash_alg=".length()));
				} else if (params[i].startsWith("ike_lifetime=")) {
					// Unlike enums, a bad lifetime only falls back to the 24-hour default, so
					// "ike_lifetime=abc" yields 86400.
					try {
						vpnProp.ike_lifetime = Integer
								.valueOf(params[i]
										.substring("ike_lifetime=".length()));
					} catch (Exception ex) {
						vpnProp.ike_lifetime = 24 * 60 * 60; // Default
					}
				} else if (params[i].startsWith("local_ip=")) {
					vpnProp.local_ip = params[i]
							.substring("local_ip=".length());
				} else if (params[i].startsWith("remote_ip=")) {
					vpnProp.remote_ip = params[i]
							.substring("remote_ip=".length());
				} else if (params[i].startsWith("transform_alg=")) {
					vpnProp.transform_alg = VpnProp.ESPCipher.valueOf(params[i]
							.substring("transform_alg=".length()));
				} else if (params[i].startsWith("hmac_alg=")) {
					vpnProp.hmac_alg = VpnProp.HMACAlg.valueOf(params[i]
							.substring("hmac_alg=".length()));
				} else if (params[i].startsWith("pfs_group=")) {
					vpnProp.pfs_group = VpnProp.PFSGroup.valueOf(params[i]
							.substring("pfs_group=".length()));
				} else if (params[i].startsWith("ipsec_lifetime=")) {
					try {
						vpnProp.ipsec_lifetime = Integer.valueOf(params[i]
								.substring("ipsec_lifetime=".length()));
					} catch (Exception ex) {
						vpnProp.ipsec_lifetime = 24 * 60 * 60; // Default
					}
				} else if (params[i].startsWith("ipcomp=")) {
					vpnProp.ipcomp = Boolean.valueOf(params[i]
							.substring("ipcomp=".length()));
				}
			}
			return vpnProp;
		} catch (Exception ex) {
			// The input holds the preshared key, so it is not logged
			Log.e(TAG, "Fail to parse VpnProp object from String because " + ex);
			return null;
		}
	}

	/**
	 * Returns null until generateKey, setKey or fromString sets the key, because copy leaves it
	 * untouched.
	 */
	public String getKey() {
		return key;
	}

	public void generateKey() {
		// Hex of the current epoch milliseconds, so 255 ms gives "ff". It contains no space and
		// survives the split in fromString, but two calls in the same millisecond yield the same
		// key.
		key = Long.toHexString(System.currentTimeMillis());
	}

	public void setKey(String value) {
		key = value;
	}
}
