/*
 * Builds a short positional argument list for a certificate, private key or CRL file and runs the
 * IPsec daemon once in direct mode through a new VpnDaemonRunner, returning everything the daemon
 * printed. One shared instance keeps the Context that the runner uses to locate and start the
 * daemon binary. Any exception, including a missing daemon, is returned as a string that starts
 * with "ERROR" instead of being thrown.
 */
package com.dorrelia.api;

import android.content.Context;
import android.util.Log;

import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.KeyFileType;

import java.util.Vector;

public final class CertificateManager {
    private static CertificateManager instance;
    private Context context;

    private CertificateManager(Context context) {
        this.context = context;
    }

    /**
     * The Context given on the first call is kept for the life of the instance, and the argument
     * of every later call is ignored.
     */
    public static CertificateManager getInstance(Context context) {
        if (instance == null) {
            instance = new CertificateManager(context);
        }

        return instance;
    }


    /**
     * The command word depends only on the file type, and CA_FILE sends the same word as
     * X509_CERT_FILE. The result is the daemon's merged stdout and stderr, or an "ERROR" string.
     */
    public final String loadCertificate(String path, int formatCode, String password, KeyFileType type) {
        String out;
        try {
            VpnDaemonRunner vpnDaemonRunner = new VpnDaemonRunner(context);
            Vector<String> args = new Vector<>();
            switch (type) {
                case X509_CERT_FILE:
                    args.add("LOAD_CERT");
                    break;
                case PRKEY_FILE:
                    args.add("LOAD_PRKEY");
                    break;
                case PRKEY_X509_CERT_FILE:
                    args.add("LOAD_PRKEY_CERT");
                    break;
                case CA_FILE:
                    args.add("LOAD_CERT");
                    break;
                case CRL_FILE:
                    args.add("LOAD_CRL");
                    break;
            }

            // These are positional: format code, path, then password, all following the command word.
            args.add(String.valueOf(formatCode));
            args.add(path);
            args.add(password);

            String [] ar = new String[args.size()];
            ar = args.toArray(ar);
            // IKEV2 selects the IPsec daemon binary, and direct=true makes runDaemon read the
            // output until end of stream before returning.
            out = vpnDaemonRunner.runDaemon(IkeMode.IKEV2, ar, true);
        } catch (Exception e) {
            Log.e("xnvpn", "Fail to load certificate because "+e);
            // No separator is added, so a missing daemon yields "ERRORFail to find daemon path".
            out = "ERROR" + e.getMessage();
        }
        return out;
    }


    /**
     * Same daemon call as loading, but only the command word and the path are sent.
     */
    public final String verifyCertificate(String path, KeyFileType type) {
        String out;
        try {
            VpnDaemonRunner vpnDaemonRunner = new VpnDaemonRunner(context);
            Vector<String> args = new Vector<>();
            switch (type) {
                case X509_CERT_FILE:
                    args.add("VERIFY_CERT");
                    break;
                case PRKEY_FILE:
                    args.add("VERIFY_PRKEY");
                    break;
                case PRKEY_X509_CERT_FILE:
                    args.add("VERIFY_PRKEY_CERT");
                    break;
                // CA files are verified with the same command word as plain certificates.
                case CA_FILE:
                    args.add("VERIFY_CERT");
                    break;
                case CRL_FILE:
                    args.add("VERIFY_CRL");
                    break;
            }

            args.add(path);

            String [] ar = new String[args.size()];
            ar = args.toArray(ar);
            out = vpnDaemonRunner.runDaemon(IkeMode.IKEV2, ar, true);
        } catch (Exception e) {
            Log.e("xnvpn", "Fail to verify certificate because " + e);
            out = "ERROR" + e.getMessage();
        }
        return out;
    }

}
