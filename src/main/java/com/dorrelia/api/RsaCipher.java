package com.dorrelia.api;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * RSA work for the requests of other apps: their signatures are checked against a public key,
 * and the app's own key pair, made once per process, signs the answers and carries the data.
 */
public final class RsaCipher {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String SIGNATURE = "SHA256withRSA";
    // PKCS#1 v1.5 padding takes 11 bytes of a 2048-bit block.
    private static final int CHUNK = 256 - 11;
    private static RsaCipher instance;
    private final KeyPair keyPair;

    private RsaCipher() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
    }

    public static synchronized RsaCipher getInstance() {
        if (instance == null) {
            try {
                instance = new RsaCipher();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public static PublicKey parsePublicKey(String base64) throws Exception {
        byte[] der = Base64.decode(base64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    public static boolean verifySignature(byte[] data, byte[] signature, PublicKey key) {
        try {
            Signature verifier = Signature.getInstance(SIGNATURE);
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The app's signature over the same test text the requests are signed on, in Base64.
     */
    public String signSelfTest() {
        try {
            Signature signer = Signature.getInstance(SIGNATURE);
            signer.initSign(this.keyPair.getPrivate());
            signer.update("NeoConnectLibTest".getBytes());
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each Base64 item is one RSA block; the plain texts are joined in order.
     */
    public String decryptMessages(ArrayList<String> messages) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, this.keyPair.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (String message : messages) {
            plain.write(cipher.doFinal(Base64.decode(message, Base64.DEFAULT)));
        }
        return new String(plain.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Splits the text into RSA blocks, each given as one Base64 item.
     */
    public ArrayList<String> encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, this.keyPair.getPublic());
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ArrayList<String> blocks = new ArrayList<>();
        for (int offset = 0; offset < data.length || blocks.isEmpty(); offset += CHUNK) {
            byte[] block = cipher.doFinal(data, offset, Math.min(CHUNK, data.length - offset));
            blocks.add(Base64.encodeToString(block, Base64.NO_WRAP));
        }
        return blocks;
    }
}
