/*
 * Holds one VPN profile's settings in public mutable fields and converts them two ways: to and
 * from a single-line text of space-separated "name=value" tokens led by "key=", and into numeric
 * or "id,length" codes. parse starts from the constructor defaults and overwrites fields from
 * recognized tokens, while toString writes every field in the same token format, so the two
 * round-trip. The code methods only read the current field values, so they reflect whatever parse
 * or direct assignment left there. Among the instance methods, only generateKey and setKey change
 * state. localIdType depends on InputValidator to classify the local ID.
 */
package com.dorrelia.api.model;

import android.text.TextUtils;
import android.util.Log;

import com.dorrelia.api.address.InputValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable with only strings, ints, a boolean and enums as state, all of which Java can
 * serialize.
 */
public final class VpnProperties implements Serializable {
    public static final String[] CIPHER_NAMES = {"AES(128)", "AES(192)", "AES(256)", "3DES", "SEED", "ARIA(128)", "ARIA(192)", "ARIA(256)"};
    public static final String[] CIPHER_TYPE_NAMES = {"AES", "3DES"};
    public static final String[] DH_GROUP_NAMES = {"Group 2 (MODP1024)", "Group 5 (MODP1536)", "Group 14 (MODP2048)", "Group 15 (MODP3072)", "Group 16 (MODP4096)", "Group 17 (MODP6144)", "Group 18 (MODP8192)"};
    public static final String[] ESP_CIPHER_NAMES = {"AES(128)", "AES(192)", "AES(256)", "3DES", "SEED", "ARIA(128)", "ARIA(192)", "ARIA(256)", "NULL"};
    public static final String[] HASH_NAMES = {"SHA1", "SHA256", "SHA512"};
    public static final String[] HASH_NAMES_ALL = {"SHA1", "SHA256", "SHA384", "SHA512", "HAS160"};
    public static final String[] HMAC_NAMES = {"SHA1", "SHA256", "MD5"};
    public static final String[] IKE_VERSION_NAMES = {"IKEv2", "IKEv1(Main Mode)", "IKEv1(Aggressive Mode)", "SSL"};
    public static final String[] PFS_GROUP_NAMES = {"None", "Group 2 (MODP1024)", "Group 5 (MODP1536)", "Group 14 (MODP2048)", "Group 15 (MODP3072)", "Group 16 (MODP4096)", "Group 17 (MODP6144)", "Group 18 (MODP8192)"};
    public static final String[] SWITCH_STATE_NAMES = {"Enable", "Disable"};
    public static final String[] TRANSPORT_NAMES = {"TCP", "UDP"};
    public static final String[] AUTH_METHOD_NAMES = {"PSK", "RSA Signatures", "PSK and Xauth(EAP)", "RSA Signatures and Xauth(EAP)"};
    /**
     * Public fields are the whole state, and the constructor sets each default here again.
     */
    public String profileName = "";
    public String gateways = "";
    public IkeMode ikeVersion = IkeMode.IKEV2;
    public int serverPort = 1194;
    public AuthMethod authMethod = AuthMethod.PSKEY;
    /**
     * Starts as null here, but the constructor replaces it with "", so every instance holds a
     * string; localIdType needs that, because it calls contains on it without a null check.
     */
    public String localId = null;
    public String presharedKey = "";
    public String xauthUsername = "";
    public String xauthPassword = "";
    public String sslCa = "";
    public String sslUsername = "";
    public String sslPassword = "";
    public String localIp = "";
    public String remoteIp = "";
    public DhGroup pfsGroup = DhGroup.NONE;
    public String dnsServer = "";
    public boolean ipcompEnabled = false;
    public AlwaysOn alwaysOn = AlwaysOn.Enable;
    public IkeDhGroup dhGroup = IkeDhGroup.MODP1024;
    public TransportProtocol sslProtocol = TransportProtocol.TCP;
    public CipherType sslEncryption = CipherType.AES;
    public HashAlgorithm sslCertAlg = HashAlgorithm.SHA1;
    public EncryptionAlgorithm ikeCipher = EncryptionAlgorithm.AES_128;
    public HashAlg hashAlg = HashAlg.SHA1;
    public EspCipher espCipher = EspCipher.AES_128;
    public HmacAlg hmacAlg = HmacAlg.SHA1;
    public int ikeLifetime = 86400;
    public int ipsecLifetime = 86400;
    /**
     * Identifies the profile: parse reads it from the leading "key=" token, toString writes it
     * there, and generateKey or setKey replace it.
     */
    public String key = "";

    /**
     * Resets each field to the same value as its initializer, except localId, which becomes ""
     * instead of null; parse relies on these values for any name the text leaves out.
     */
    public VpnProperties() {
        this.profileName = "";
        this.gateways = "";
        this.serverPort = 1194;
        this.ikeLifetime = 86400;
        this.ipsecLifetime = 86400;
        this.ikeVersion = IkeMode.IKEV2;
        this.authMethod = AuthMethod.PSKEY;
        this.localId = "";
        this.presharedKey = "";
        this.xauthUsername = "";
        this.xauthPassword = "";
        this.sslCa = "";
        this.sslUsername = "";
        this.sslPassword = "";
        this.localIp = "";
        this.remoteIp = "";
        this.pfsGroup = DhGroup.NONE;
        this.dnsServer = "";
        this.ipcompEnabled = false;
        this.alwaysOn = AlwaysOn.Enable;
        this.dhGroup = IkeDhGroup.MODP1024;
        this.sslEncryption = CipherType.AES;
        this.sslProtocol = TransportProtocol.TCP;
        this.sslCertAlg = HashAlgorithm.SHA1;
        this.ikeCipher = EncryptionAlgorithm.AES_128;
        this.hashAlg = HashAlg.SHA1;
        this.espCipher = EspCipher.AES_128;
        this.hmacAlg = HmacAlg.SHA1;
    }

    /**
     * Maps a group to its number, e.g. MODP3072 gives 15; MODP1024 and any constant not listed
     * fall to the default 2, so the result is never 0.
     */
    private static int dhGroupNumber(IkeDhGroup group) {
        switch (group) {
            case MODP1536:
                return 5;
            case MODP2048:
                return 14;
            case MODP3072:
                return 15;
            case MODP4096:
                return 16;
            case MODP6144:
                return 17;
            case MODP8192:
                return 18;
            default:
                return 2;
        }
    }

    /**
     * Returns null when the text is not a config or any value fails to convert. configString must
     * not be null, because the split runs outside the try. Tokens are split on single spaces; a
     * token that does not start with a lowercase name and '=' is the rest of the value before it,
     * which held a space, e.g. a CA label "CN=Example CA,O=Example".
     */
    public static VpnProperties parse(String configString) {
        // The split drops trailing empty strings, so a value that ends in a space loses it, and "
        // " alone gives an empty array.
        String[] args = configString.split(" ");
        // Examples: "" splits to one empty token and " key=a" to a leading empty token, so both
        // return null, as does " " with its empty array.
        if (args.length <= 0 || !args[0].startsWith("key=")) {
            return null;
        }
        try {
            VpnProperties config = new VpnProperties();
            // Everything after "key=" up to the first space becomes the key, and "key=" alone
            // gives an empty key.
            config.key = args[0].substring(4);
            // Unknown name=value tokens are ignored, and a repeated prefix overwrites the earlier
            // value. Fields not present keep the constructor defaults.
            for (int i = 1; i < args.length; i++) {
                // Each token that does not look like "name=" is joined to the one before it with
                // the single space that split removed, and i moves on, so the joined text is what
                // the branches below test. Two spaces in a row give an empty token that is joined
                // in the same way, so "a  b" comes back with both spaces.
                while (i + 1 < args.length && !args[i + 1].matches("[a-z_]+=.*")) {
                    args[i + 1] = args[i] + " " + args[i + 1];
                    i++;
                }
                // The branches compare prefixes in order, and none of the listed prefixes begins
                // another, so each token sets at most one field.
                if (args[i].startsWith("prop_name=")) {
                    config.profileName = args[i].substring(10);
                } else if (args[i].startsWith("vpn_gateways=")) {
                    config.gateways = args[i].substring(13);
                } else if (args[i].startsWith("vpn_type=")) {
                    // Enum valueOf needs the exact, case-sensitive constant name; an unknown name
                    // throws IllegalArgumentException, which the catch turns into a null result
                    // for the whole text.
                    config.ikeVersion = IkeMode.valueOf(args[i].substring(9));
                } else if (args[i].startsWith("server_port=")) {
                    // A non-numeric value such as "server_port=abc" throws NumberFormatException,
                    // so the whole parse returns null, not only this field.
                    config.serverPort = Integer.valueOf(args[i].substring(12));
                } else if (args[i].startsWith("ike_lifetime=")) {
                    config.ikeLifetime = Integer.valueOf(args[i].substring(13));
                } else if (args[i].startsWith("ipsec_lifetime=")) {
                    config.ipsecLifetime = Integer.valueOf(args[i].substring(15));
                } else if (args[i].startsWith("auth_method=")) {
                    config.authMethod = AuthMethod.valueOf(args[i].substring(12));
                } else if (args[i].startsWith("local_id=")) {
                    config.localId = args[i].substring(9);
                } else if (args[i].startsWith("preshared_key=")) {
                    config.presharedKey = args[i].substring(14);
                } else if (args[i].startsWith("xusername=")) {
                    config.xauthUsername = args[i].substring(10);
                } else if (args[i].startsWith("xpassword=")) {
                    config.xauthPassword = args[i].substring(10);
                } else if (args[i].startsWith("ssl_ca=")) {
                    config.sslCa = args[i].substring(7);
                } else if (args[i].startsWith("ssl_username=")) {
                    config.sslUsername = args[i].substring(13);
                } else if (args[i].startsWith("ssl_password=")) {
                    config.sslPassword = args[i].substring(13);
                } else if (args[i].startsWith("local_ip=")) {
                    config.localIp = args[i].substring(9);
                } else if (args[i].startsWith("remote_ip=")) {
                    config.remoteIp = args[i].substring(10);
                } else if (args[i].startsWith("pfs_group=")) {
                    config.pfsGroup = DhGroup.valueOf(args[i].substring(10));
                } else if (args[i].startsWith("dns_server=")) {
                    config.dnsServer = args[i].substring(11);
                } else if (args[i].startsWith("ipcomp=")) {
                    // Boolean.valueOf never throws: only "true", in any letter case, gives true,
                    // and "yes" or "" give false.
                    config.ipcompEnabled = Boolean.valueOf(args[i].substring(7));
                } else if (args[i].startsWith("always_on=")) {
                    config.alwaysOn = AlwaysOn.valueOf(args[i].substring(10));
                } else if (args[i].startsWith("dh_group=")) {
                    config.dhGroup = IkeDhGroup.valueOf(args[i].substring(9));
                } else if (args[i].startsWith("ssl_protocol=")) {
                    config.sslProtocol = TransportProtocol.valueOf(args[i].substring(13));
                } else if (args[i].startsWith("ssl_encryption=")) {
                    config.sslEncryption = CipherType.valueOf(args[i].substring(15));
                } else if (args[i].startsWith("ssl_certificate_alg=")) {
                    config.sslCertAlg = HashAlgorithm.valueOf(args[i].substring(20));
                } else if (args[i].startsWith("ike_cipher=")) {
                    config.ikeCipher = EncryptionAlgorithm.valueOf(args[i].substring(11));
                } else if (args[i].startsWith("hash_alg=")) {
                    config.hashAlg = HashAlg.valueOf(args[i].substring(9));
                } else if (args[i].startsWith("esp_cipher=")) {
                    config.espCipher = EspCipher.valueOf(args[i].substring(11));
                } else if (args[i].startsWith("hmac_alg=")) {
                    config.hmacAlg = HmacAlg.valueOf(args[i].substring(9));
                }
            }
            return config;
        } catch (Exception e) {
            // Every failure inside the try lands here, with the exception text added to the log
            // line.
            Log.e("xnvpn", "Fail to parse VpnProp object because " + e);
            return null;
        }
    }

    public final String getKey() {
        return this.key;
    }

    /**
     * Returns "cipherId,keyLen", e.g. AES_256 gives "12,256". A key length of 0 is used for
     * ciphers with a fixed key size.
     */
    public final String espCipherParams(int ikeMajorVersion) {
        int cipherId;
        int keyLen;
        // Only the TRIPLE_DES branch uses ikeMajorVersion; every other branch ignores it.
        switch (this.espCipher) {
            case AES_128:
                cipherId = 12;
                keyLen = 128;
                break;
            case AES_192:
                cipherId = 12;
                keyLen = 192;
                break;
            case AES_256:
                cipherId = 12;
                keyLen = 256;
                break;
            case TRIPLE_DES:
                // 3DES reports a 192-bit key only when ikeMajorVersion is 1; any other version
                // gives "3,0".
                if (ikeMajorVersion == 1) {
                    cipherId = 3;
                    keyLen = 192;
                    break;
                } else {
                    cipherId = 3;
                    keyLen = 0;
                    break;
                }
            case SEED:
                cipherId = 21;
                keyLen = 0;
                break;
            case ARIA_128:
                cipherId = 24;
                keyLen = 128;
                break;
            case ARIA_192:
                cipherId = 24;
                keyLen = 192;
                break;
            case ARIA_256:
                cipherId = 24;
                keyLen = 256;
                break;
            case NULL:
                cipherId = 11;
                keyLen = 0;
                break;
            default:
                cipherId = 0;
                keyLen = 0;
                break;
        }
        // Examples: ARIA_128 gives "24,128", NULL gives "11,0", and TRIPLE_DES with version 1
        // gives "3,192".
        return cipherId + "," + keyLen;
    }

    /**
     * Lowercase hex of the current epoch milliseconds, with no prefix and no spaces, so it fits in
     * the leading "key=" token. Two calls within the same millisecond give the same key.
     */
    public final void generateKey() {
        this.key = Long.toHexString(System.currentTimeMillis());
    }

    public final void setKey(String key) {
        this.key = key;
    }

    /**
     * PSKEY and any constant not listed give 1.
     */
    public final int authMethodCode() {
        switch (this.authMethod) {
            case RSASIG:
                return 3;
            case XAUTH_PSKEY_I:
                return 65001;
            case XAUTH_RSASIG_I:
                return 65005;
            default:
                return 1;
        }
    }

    /**
     * Only the two IKEv1 modes have their own codes; IKEV2, SSL and any other constant give 9999.
     */
    public final int ikeVersionCode() {
        switch (this.ikeVersion) {
            case MAIN_MODE:
                return 2;
            case AGGRESSIVE_MODE:
                return 4;
            default:
                return 9999;
        }
    }

    /**
     * Uses the same numbers as dhGroupNumber for matching group names, but NONE and any unlisted
     * constant give 0 instead of 2.
     */
    public final int pfsGroupCode() {
        switch (this.pfsGroup) {
            case MODP1024:
                return 2;
            case MODP1536:
                return 5;
            case MODP2048:
                return 14;
            case MODP3072:
                return 15;
            case MODP4096:
                return 16;
            case MODP6144:
                return 17;
            case MODP8192:
                return 18;
            default:
                return 0;
        }
    }

    // Classifies the local ID (e-mail, IPv4 subnet, IPv4 address or name); 0 means invalid.
    public final int localIdType() {
        if (this.localId.contains("@")) {
            return InputValidator.isValidEmail(this.localId) ? 2 : 0;
        }
        if (this.localId.contains("/")) {
            String[] cidr = this.localId.trim().split("/");
            if (cidr.length != 2 || InputValidator.normalizeIpv4(cidr[0]).isEmpty()) {
                return 0;
            }
            try {
                // The prefix length must be 0 to 32: "/33" or "/-1" gives 0, and a non-number such
                // as "/ab" is caught below and also gives 0.
                if (Integer.valueOf(cidr[1]).intValue() < 0 || Integer.valueOf(cidr[1]).intValue() > 32) {
                    return 0;
                }
                return 6;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return !InputValidator.normalizeIpv4(this.localId.trim()).isEmpty() ? 4
                : InputValidator.isValidHostname(this.localId.trim()) ? 1 : 0;
    }

    /**
     * UDP gives 1; TCP and any other constant give 0.
     */
    public final int sslProtocolCode() {
        switch (this.sslProtocol) {
            case UDP:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Triple_DES gives 1; AES and any other constant give 0.
     */
    public final int sslEncryptionCode() {
        switch (this.sslEncryption) {
            case Triple_DES:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * SHA256 gives 1 and MD5 gives 2; SHA1 and any other constant give 0.
     */
    public final int sslCertAlgCode() {
        switch (this.sslCertAlg) {
            case SHA256:
                return 1;
            case MD5:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Aggressive mode offers only the selected group, e.g. MODP2048 gives "14". Other modes offer
     * one number per IkeDhGroup constant, in declaration order, joined by ";".
     */
    public final String dhGroupList() {
        // Only aggressive mode looks at the dhGroup field.
        if (this.ikeVersion == IkeMode.AGGRESSIVE_MODE) {
            return String.valueOf(dhGroupNumber(this.dhGroup));
        }
        // The list is built from the IkeDhGroup constants alone, so in every mode but aggressive
        // it is the same whatever dhGroup holds.
        List<String> groups = new ArrayList<>();
        for (IkeDhGroup dhg : IkeDhGroup.values()) {
            int num = dhGroupNumber(dhg);
            if (num > 0) {
                groups.add(String.valueOf(num));
            }
        }
        // TextUtils.join puts ";" only between items, so a one-item list gives just that number.
        return TextUtils.join(";", groups);
    }

    /**
     * Returns "cipherId,keyLen" in the same format as espCipherParams but with different first
     * numbers, e.g. ARIA_192 gives "9,192".
     */
    public final String ikeCipherParams() {
        int cipherId;
        int keyLen;
        // The cipher names match espCipherParams, but the first numbers differ, and SEED and
        // TRIPLE_DES report a key length of 0 here regardless of version.
        switch (this.ikeCipher) {
            case AES_128:
                cipherId = 7;
                keyLen = 128;
                break;
            case AES_192:
                cipherId = 7;
                keyLen = 192;
                break;
            case AES_256:
                cipherId = 7;
                keyLen = 256;
                break;
            case TRIPLE_DES:
                cipherId = 5;
                keyLen = 0;
                break;
            case SEED:
                cipherId = 8;
                keyLen = 0;
                break;
            case ARIA_128:
                cipherId = 9;
                keyLen = 128;
                break;
            case ARIA_192:
                cipherId = 9;
                keyLen = 192;
                break;
            case ARIA_256:
                cipherId = 9;
                keyLen = 256;
                break;
            default:
                cipherId = 0;
                keyLen = 0;
                break;
        }
        // Examples: AES_256 gives "7,256" and TRIPLE_DES gives "5,0"; any unlisted constant gives
        // "0,0".
        return cipherId + "," + keyLen;
    }

    /**
     * Returned as text, so SHA2_512 gives "6", and any constant not listed gives "-1".
     */
    public final String hashAlgCode() {
        int code;
        switch (this.hashAlg) {
            case SHA1:
                code = 2;
                break;
            case SHA2_256:
                code = 4;
                break;
            case SHA2_512:
                code = 6;
                break;
            default:
                code = -1;
                break;
        }
        return String.valueOf(code);
    }

    /**
     * SHA2_384 gives "6" and HAS160 gives "100"; any constant not listed gives "-1".
     */
    public final String hmacAlgCode() {
        int code;
        switch (this.hmacAlg) {
            case SHA1:
                code = 2;
                break;
            case SHA2_256:
                code = 5;
                break;
            case SHA2_384:
                code = 6;
                break;
            case SHA2_512:
                code = 7;
                break;
            case HAS160:
                code = 100;
                break;
            default:
                code = -1;
                break;
        }
        return String.valueOf(code);
    }

    @Override
    public final String toString() {
        // Values are concatenated as they are, so a null string field is written as the text
        // "null", which parse would then store as that text.
        String profileNameItem = "prop_name=" + this.profileName;
        String gatewaysItem = "vpn_gateways=" + this.gateways;
        // Enum fields are written with name(), the exact form that valueOf in parse accepts back.
        String ikeVersionItem = "vpn_type=" + this.ikeVersion.name();
        String serverPortItem = "server_port=" + this.serverPort;
        String ikeLifetimeItem = "ike_lifetime=" + this.ikeLifetime;
        String ipsecLifetimeItem = "ipsec_lifetime=" + this.ipsecLifetime;
        String authMethodItem = "auth_method=" + this.authMethod.name();
        String localIdItem = "local_id=" + this.localId;
        String presharedKeyItem = "preshared_key=" + this.presharedKey;
        String xauthUsernameItem = "xusername=" + this.xauthUsername;
        String xauthPasswordItem = "xpassword=" + this.xauthPassword;
        String sslCaItem = "ssl_ca=" + this.sslCa;
        String sslUsernameItem = "ssl_username=" + this.sslUsername;
        String sslPasswordItem = "ssl_password=" + this.sslPassword;
        String localIpItem = "local_ip=" + this.localIp;
        String remoteIpItem = "remote_ip=" + this.remoteIp;
        String pfsGroupItem = "pfs_group=" + this.pfsGroup.name();
        String dnsServerItem = "dns_server=" + this.dnsServer;
        // A boolean is written as "true" or "false", which Boolean.valueOf in parse reads back
        // unchanged.
        String ipcompEnabledItem = "ipcomp=" + this.ipcompEnabled;
        String alwaysOnItem = "always_on=" + this.alwaysOn.name();
        String dhGroupItem = "dh_group=" + this.dhGroup.name();
        String sslProtocolItem = "ssl_protocol=" + this.sslProtocol.name();
        String sslEncryptionItem = "ssl_encryption=" + this.sslEncryption.name();
        String sslCertAlgItem = "ssl_certificate_alg=" + this.sslCertAlg.name();
        String ikeCipherItem = "ike_cipher=" + this.ikeCipher.name();
        String hashAlgItem = "hash_alg=" + this.hashAlg.name();
        String espCipherItem = "esp_cipher=" + this.espCipher.name();
        // The key is written first and each prefix matches one that parse reads, so
        // parse(toString()) restores every field as long as no value holds a space followed by a
        // lowercase name and '='.
        return "key=" + this.key + " " + profileNameItem + " " + gatewaysItem + " " + ikeVersionItem + " " + serverPortItem + " " + ikeLifetimeItem + " " + ipsecLifetimeItem + " " + authMethodItem + " " + localIdItem + " " + presharedKeyItem + " " + xauthUsernameItem + " " + xauthPasswordItem + " " + sslCaItem + " " + sslUsernameItem + " " + sslPasswordItem + " " + localIpItem + " " + remoteIpItem + " " + pfsGroupItem + " " + dnsServerItem + " " + ipcompEnabledItem + " " + alwaysOnItem + " " + dhGroupItem + " " + sslProtocolItem + " " + sslEncryptionItem + " " + sslCertAlgItem + " " + ikeCipherItem + " " + hashAlgItem + " " + espCipherItem + " hmac_alg=" + this.hmacAlg.name();
    }
}
