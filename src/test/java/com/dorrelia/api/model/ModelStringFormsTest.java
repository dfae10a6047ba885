/*
 * Checks the string forms and codes of the model classes. It tests the daemon codes VpnProperties
 * derives from its enums, and round trips through toString and parse for VpnProperties and
 * ConnectionStatus. It also checks what PrivateKeyRecord parse logs on bad input, the order
 * TrafficCounter sorts in and a CryptoUtil encrypt and decrypt round trip.
 */
package com.dorrelia.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dorrelia.api.address.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelStringFormsTest {

    @Test
    public void vpnPropertiesDaemonCodes() {
        VpnProperties props = new VpnProperties();
        props.ikeVersion = IkeMode.AGGRESSIVE_MODE;
        props.authMethod = AuthMethod.XAUTH_RSASIG_I;
        props.pfsGroup = DhGroup.MODP2048;
        props.dhGroup = IkeDhGroup.MODP4096;
        props.espCipher = EspCipher.TRIPLE_DES;
        props.hashAlg = HashAlg.SHA2_512;
        props.hmacAlg = HmacAlg.HAS160;
        // Each assertion pins the daemon code or parameter text the properties give for one of the
        // enum values set above.
        assertEquals(4, props.ikeVersionCode());
        assertEquals(65005, props.authMethodCode());
        assertEquals(14, props.pfsGroupCode());
        assertEquals("16", props.dhGroupList());
        assertEquals("3,192", props.espCipherParams(1));
        assertEquals("6", props.hashAlgCode());
        assertEquals("100", props.hmacAlgCode());
        // Only the IKE mode changes here, yet both the mode code and the DH group list change:
        // under IKEV2 the list holds several groups instead of the one chosen.
        props.ikeVersion = IkeMode.IKEV2;
        assertEquals(9999, props.ikeVersionCode());
        assertEquals("2;5;14;15;16;17;18", props.dhGroupList());
    }

    @Test
    public void localIdTypes() {
        VpnProperties props = new VpnProperties();
        props.localId = "user@example.com";
        // The type follows the form of the id: e-mail 2, subnet 6, IPv4 address 4 and host name 1.
        // A subnet with a prefix above 32 matches none of these and gives 0.
        assertEquals(2, props.localIdType());
        props.localId = "10.0.0.0/8";
        assertEquals(6, props.localIdType());
        props.localId = "10.0.0.1";
        assertEquals(4, props.localIdType());
        props.localId = "client.example.com";
        assertEquals(1, props.localIdType());
        props.localId = "10.0.0.0/40";
        assertEquals(0, props.localIdType());
    }

    @Test
    public void vpnPropertiesSurviveTheirStringForm() {
        VpnProperties props = new VpnProperties();
        props.generateKey();
        props.profileName = "office";
        props.gateways = "vpn.example.com";
        props.ikeVersion = IkeMode.SSL;
        props.sslProtocol = TransportProtocol.UDP;
        props.sslEncryption = CipherType.Triple_DES;
        props.sslCertAlg = HashAlgorithm.MD5;
        props.alwaysOn = AlwaysOn.Disable;
        props.dhGroup = IkeDhGroup.MODP8192;
        props.ikeCipher = EncryptionAlgorithm.ARIA_192;
        props.sslCa = "CN=Example CA,O=Example";
        VpnProperties back = VpnProperties.parse(props.toString());
        // A value containing commas and "=" comes back unchanged, and so does the whole string
        // form.
        assertEquals("CN=Example CA,O=Example", back.sslCa);
        assertEquals(props.toString(), back.toString());
        assertEquals(1, back.sslProtocolCode());
        assertEquals(1, back.sslEncryptionCode());
        assertEquals(2, back.sslCertAlgCode());
        assertEquals("9,192", back.ikeCipherParams());
        // Both strings are refused with null; the second has a port that is not a number.
        assertNull(VpnProperties.parse("prop_name=x key=1"));
        assertNull(VpnProperties.parse("key=1 server_port=abc"));
    }

    @Test
    public void connectionStatusSurvivesItsStringForm() {
        ConnectionStatus status = new ConnectionStatus();
        status.state = ConnectionState.CONNECTED;
        status.logContent = "a,b\nc";
        status.daemonPid = 42;
        status.connectTime = 1000L;
        status.txBytes = 5;
        status.rxBytes = 7;
        ConnectionStatus back = ConnectionStatus.parse(status.toString());
        assertEquals(ConnectionState.CONNECTED, back.state);
        // A log with a comma and a newline survives the string form.
        assertEquals("a,b\nc", back.logContent);
        assertEquals(42, back.daemonPid);
        assertEquals(7, back.rxBytes);
    }

    @Test
    public void privateKeyRecordWithABadTimestampIsNotLogged() {
        // The record is refused for its timestamp, and no log message may contain its key data.
        assertNull(PrivateKeyRecord.parse("later;key.pem;PRIVATEKEYDATA"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg.contains("PRIVATEKEYDATA"));
    }

    @Test
    public void trafficCountersSortByIndex() {
        List<TrafficCounter> counters = new ArrayList<>(List.of(new TrafficCounter(3), new TrafficCounter(1), new TrafficCounter(2)));
        // Counters sort by index in ascending order, whatever order they were built in.
        Collections.sort(counters);
        assertEquals(1, counters.get(0).index);
        assertEquals(3, counters.get(2).index);
    }

    @Test
    public void encryptThenDecryptGivesTheInputBack() throws Exception {
        byte[] key = CryptoUtil.getKeyData();
        String text = "key=1 prop_name=office";
        String sealed = CryptoUtil.encrypt(key, text.getBytes());
        assertEquals(text, CryptoUtil.decrypt(key, sealed));
        // Decrypting with a key fetched by a second getKeyData call also works, so both calls give
        // the same key.
        assertEquals(text, CryptoUtil.decrypt(CryptoUtil.getKeyData(), sealed));
    }
}
