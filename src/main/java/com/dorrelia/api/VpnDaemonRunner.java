/*
 * Finds a native VPN daemon built for this device's ABI, copying it from the app's assets into the
 * cache directory when needed, and runs it as a child process with positional arguments. runDaemon
 * either gathers all of the output and returns it, or streams it line by line to the log and to an
 * optional StringCallback. Afterwards it reports the exit code to an optional IntCallback.
 * buildDaemonArguments turns a VpnProperties, a key, a certificate and CA/CRL records into the
 * ordered argument array the daemon reads, with one layout for the IPsec modes and another for
 * every other mode. Both listeners are read during runDaemon, so set them before calling it.
 */
package com.dorrelia.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dorrelia.api.callback.StringCallback;
import com.dorrelia.api.callback.IntCallback;
import com.dorrelia.api.model.AuthMethod;
import com.dorrelia.api.model.CaCrlRecord;
import com.dorrelia.api.model.CertListType;
import com.dorrelia.api.model.CertRecord;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.PrivateKeyRecord;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.api.address.SubnetAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public final class VpnDaemonRunner {
    private final String logTag = "xnvpn";

    /**
     * Holds the child started by the latest runDaemon call, so it can be destroyed if reading its
     * output fails.
     */
    private Process process;
    private Context context;

    private StringCallback outputListener;
    private IntCallback exitListener;

    public VpnDaemonRunner(Context context) {
        this.context = context;
    }

    /**
     * IKEV2, MAIN_MODE and AGGRESSIVE_MODE get the IPsec binary, and every other mode gets the SSL
     * binary. The API level picks between two builds, so IKEV2 on API 21 gives "pievpn".
     */
    private static String getDaemonName(IkeMode mode) {
        if (mode == IkeMode.IKEV2 || mode == IkeMode.MAIN_MODE || mode == IkeMode.AGGRESSIVE_MODE) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "pievpn" : "nopievpn";
        } else {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "piesslvpn" : "nopiesslvpn";
        }
    }

    /**
     * Reads the asset named daemon name + "." + ABI, for example "pievpn.arm64-v8a", and writes it
     * to daemonFile. Returns true only if the asset opens, the copy finishes and the executable
     * bit is set, and returns false without logging when the asset is absent.
     */
    private boolean copyDaemonFromAssets(String abi, File daemonFile, IkeMode mode) {
        boolean result = false;
        InputStream in;
        try {
            in = context.getAssets().open(getDaemonName(mode) + "."+ abi);
        } catch (IOException e) {
            return result;
        }
        try (in) {
            FileOutputStream out = new FileOutputStream(daemonFile);
            byte [] buf = new byte[4096];
            int read = in.read(buf);
            while (read > 0) {
                out.write(buf, 0, read);
                read = in.read(buf);
            }
            out.close();
            if (!daemonFile.setExecutable(true)) {
                Log.i(logTag, "Failed to make daemon executable");
            } else {
                result = true;
            }
        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
        }
        return result;
    }

    /**
     * Walks the ABIs in the device's preference order and returns the first cached or newly copied
     * executable, or null if no ABI has a usable asset.
     */
    private String resolveDaemonPath(IkeMode mode) {
        String daemonPath = null;
        String[] abis;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[] {Build.CPU_ABI, Build.CPU_ABI2};
        }

        for (String abi : abis) {
            File cFile = new File(context.getCacheDir(), getDaemonName(mode) + "."+ abi);
            // Because of short-circuiting, the asset is copied only when the cached file is
            // missing or not executable, so an existing cached binary is reused as it is.
            if ((cFile.exists() && cFile.canExecute()) ||
                    copyDaemonFromAssets(abi, cFile, mode)) {
                daemonPath = cFile.getPath();
                break;
            }
        }

        return daemonPath;
    }

    /**
     * Throws RuntimeException when no daemon can be found. Any failure after that point is caught
     * and its message is returned in place of output.
     */
    public final String runDaemon(IkeMode mode, String[] params, boolean direct) {
        List<String> commands = new LinkedList<>();
        String daemonPath = resolveDaemonPath(mode);

        if (daemonPath == null || daemonPath.isEmpty()) {
            throw new RuntimeException("Fail to find daemon path");
        } else {
            commands.add(daemonPath);
        }

        for (String param : params) {
            commands.add(param);
        }

        ProcessBuilder builder = new ProcessBuilder(commands);

        // Swaps everything from "/cache/" onward for "/lib", so ".../cache/pievpn.x86" becomes
        // ".../lib", a sibling of the cache directory.
        String libPath = commands.get(0).replaceFirst("/cache/.*$", "/lib");

        String envLib = builder.environment().get("LD_LIBRARY_PATH");

        // Library search order: nativeLibraryDir (when it differs from libPath), then any
        // inherited LD_LIBRARY_PATH, then the derived lib directory.
        String extLibPath = envLib == null ? libPath : envLib + ":" + libPath;

        if (!libPath.equals(context.getApplicationInfo().nativeLibraryDir)) {
            extLibPath = context.getApplicationInfo().nativeLibraryDir + ":" + extLibPath;
        }

        builder.environment().put("LD_LIBRARY_PATH", extLibPath);

        // Merging stderr into stdout lets one reader drain both streams.
        builder.redirectErrorStream(true);

        StringBuilder sb = new StringBuilder();

        try {
            process = builder.start();

            // Closing stdin right away means any read from stdin by the daemon gets end of file at
            // once.
            process.getOutputStream().close();

            BufferedReader br;
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Direct mode buffers the whole output, waits for exit, and only then returns, so the
            // caller blocks until the daemon quits.
            if (direct) {
                char[] buf = new char[1024];

                int read = br.read(buf);
                while (read > 0) {
                    sb.append(buf, 0, read);
                    read = br.read(buf);
                }

                br.close();

                try {
                    process.waitFor();
                } catch (Exception e) {
                }

                if (exitListener != null) {
                    exitListener.onNumber(process.exitValue());
                }
                return sb.toString();

            } else {
                // Streaming mode never appends to sb, so only the listener and the log see the
                // daemon's lines.
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    // SSL lines are logged and forwarded as they are, and an exception thrown by
                    // the listener is printed without stopping the loop.
                    if (mode == IkeMode.SSL) {
                        try {
                            Log.i(logTag, line);
                            if (outputListener != null) {
                                outputListener.onMessage(line);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i(logTag, line);
                        String[] tok = line.split(":", 4);

                        if (tok.length == 4) {
                            try {
                                // Level 0 maps to error, 1 to warning, 2 and 3 to info, 4 to
                                // debug, 5 to verbose, and anything else to info. A non-numeric
                                // level throws and is caught, so that line never reaches the
                                // listener.
                                switch (Integer.valueOf(tok[0].trim())) {
                                    case 0:
                                        Log.e(logTag, tok[3]);
                                        break;
                                    case 1:
                                        Log.w(logTag, tok[3]);
                                        break;
                                    case 2:
                                    case 3:
                                        Log.i(logTag, tok[3]);
                                        break;
                                    case 4:
                                        Log.d(logTag, tok[3]);
                                        break;
                                    case 5:
                                        Log.v(logTag, tok[3]);
                                        break;
                                    default:
                                        Log.i(logTag, tok[3]);
                                        break;
                                }
                                if (outputListener != null) {
                                    outputListener.onMessage(tok[2] + ":" + tok[3]);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A line with fewer than four fields is logged as a warning and is not
                            // forwarded.
                            Log.w(logTag, line);
                        }
                    }
                }

                try {
                    br.close();
                    process.waitFor();
                } catch (Exception e) {
                }

                // In streaming mode, the exit code is reported only for the IPsec modes.
                if ((mode == IkeMode.IKEV2 || mode == IkeMode.MAIN_MODE || mode == IkeMode.AGGRESSIVE_MODE) && exitListener != null) {
                    exitListener.onNumber(process.exitValue());
                }

                Log.e(logTag, sb.toString());

                return (sb.toString());
            }
        } catch (Exception ioe) {
            Log.e(logTag, "Error reading from output of XnVPN process" + ioe.getLocalizedMessage());
            ioe.printStackTrace();
            // process may be null here when builder.start() itself failed.
            if (process != null) {
                process.destroy();
            }
            return ioe.getMessage();
        }
    }

    public final void setOutputListener(StringCallback callback) {
        outputListener = callback;
    }
    public final void setExitListener(IntCallback callback) {
        exitListener = callback;
    }

    /**
     * Arguments are positional, so every add order matters. crt is read for any IPsec auth method
     * other than the two pre-shared-key ones, and pkr only for RSASIG and XAUTH_RSASIG_I, so
     * either may be null when it is not read. Each element of certRecords is cast to CaCrlRecord.
     */
    public final String[] buildDaemonArguments(VpnProperties cfg, PrivateKeyRecord pkr, CertRecord crt, List certRecords)
            throws VpnConfigException {
        Vector<String> args = new Vector<>();

        if (cfg.ikeVersion == IkeMode.IKEV2 || cfg.ikeVersion == IkeMode.AGGRESSIVE_MODE || cfg.ikeVersion == IkeMode.MAIN_MODE) {
            args.add(cfg.gateways);
            args.add(String.valueOf(cfg.authMethodCode()));

            // The pre-shared-key branch adds two fields and the other branch adds one, so every
            // later position shifts by one between them.
            if (cfg.authMethod == AuthMethod.PSKEY || cfg.authMethod == AuthMethod.XAUTH_PSKEY_I) {
                // Pre-shared key
                args.add(cfg.localId);
                args.add(cfg.presharedKey);
            } else {
                args.add(crt.issuer);
            }

            args.add(String.valueOf(cfg.ikeVersionCode()));
            args.add(String.valueOf(1));
            args.add(String.valueOf(cfg.ipcompEnabled?1:0));
            args.add(String.valueOf(0));
            args.add(String.valueOf(cfg.pfsGroupCode()));
            args.add(cfg.localIp);

            String rip = cfg.remoteIp.trim();
            if (!rip.contains("/")) {
                args.add(rip);
                args.add("255.255.255.255");
                args.add("32");
            } else {
                if (rip.equals("0.0.0.0/0")) {
                    args.add("0.0.0.0");
                    args.add("0.0.0.0");
                    args.add("0");
                } else {
                    // rip contains a slash
                    try {
                        SubnetAddress subnetAddr = new SubnetAddress(rip);
                        args.add(subnetAddr.getAddress());
                        args.add(subnetAddr.getNetmask());
                        args.add(String.valueOf(subnetAddr.getPrefixLength()));
                    } catch (Exception e) {
                        throw new VpnConfigException(ConfigErrorType.Remote_Address, "Invalid Remote Address:" + e.getMessage());
                    }
                }
                // Only the slash form appends these two extra fields, so the argument count
                // depends on the format of the remote address. A null DNS server is sent as an
                // empty string.
                args.add(String.valueOf(0));
                args.add(cfg.dnsServer == null ? "" : cfg.dnsServer.trim());
            }

            args.add(String.valueOf(0));

            if (cfg.authMethod == AuthMethod.XAUTH_PSKEY_I || cfg.authMethod == AuthMethod.PSKEY) {
                args.add(String.valueOf(cfg.localIdType()));
            } else {
                args.add(String.valueOf(5));
            }

            // Passes the app's own process id.
            args.add(String.valueOf(android.os.Process.myPid()));

            args.add(cfg.dhGroupList());
            args.add(cfg.ikeCipherParams());
            args.add(cfg.hashAlgCode());
            // espCipherParams gets 2 for IKEv2 and 1 for main or aggressive mode.
            args.add(cfg.espCipherParams(cfg.ikeVersion == IkeMode.IKEV2 ? 2 : 1));
            args.add(cfg.hmacAlgCode());
            args.add(String.valueOf(1));
            args.add(String.valueOf(cfg.ikeLifetime));
            args.add(String.valueOf(cfg.ipsecLifetime));
            args.add(String.valueOf(GlobalSettings.getOptimizationCode()));
            args.add(String.valueOf(0));
            args.add(String.valueOf(GlobalSettings.getFirewallCode()));
            args.add(String.valueOf(0));
            args.add(String.valueOf(0));
            args.add(String.valueOf(0));
            args.add(String.valueOf(30));

            Random r = new Random();

            // nextInt(5000) yields 0 to 4999, so each value falls in 5000 to 9999. The two values
            // are drawn independently, so they can be equal.
            int ep0 = r.nextInt(5000) + 5000;
            int ep1 = r.nextInt(5000) + 5000;

            args.add(String.valueOf(ep0));
            args.add(String.valueOf(ep1));
            args.add(context.getCacheDir().getAbsolutePath());

            // Only the XAUTH methods add a username and a password, which shifts every later field
            // by two.
            if (cfg.authMethod == AuthMethod.XAUTH_PSKEY_I || cfg.authMethod == AuthMethod.XAUTH_RSASIG_I) {
                args.add(String.valueOf(cfg.xauthUsername));
                args.add(String.valueOf(cfg.xauthPassword));
            }

            if (cfg.authMethod == AuthMethod.RSASIG || cfg.authMethod == AuthMethod.XAUTH_RSASIG_I) {

                args.add(String.valueOf(0));
                // Key data and fingerprint are encoded and decoded with the platform default
                // charset.
                args.add(new String(pkr.data.getBytes(), Charset.defaultCharset()));
                args.add(new String(crt.fingerprint.getBytes(), Charset.defaultCharset()));

                List<String> trustedCAs = new ArrayList<>();
                List<String> crls = new ArrayList<>();

                // Records with an empty hash are skipped, and records of any other type are
                // ignored. Each list is sent as its count followed by its hashes, so two CAs and
                // no CRLs give "2", h1, h2, "0".
                if (certRecords != null && !certRecords.isEmpty()) {
                    Iterator<CaCrlRecord> certRecordIterator = certRecords.iterator();

                    while (certRecordIterator.hasNext()) {
                        CaCrlRecord record = certRecordIterator.next();
                        if (record.type == CertListType.TrustedCA && record.hash.length() > 0) {
                            trustedCAs.add(record.hash);
                        } else if (record.type == CertListType.CRL && record.hash.length() > 0) {
                            crls.add(record.hash);
                        }
                    }
                }

                args.add(String.valueOf(trustedCAs.size()));

                if (trustedCAs.size() > 0) {
                    Iterator<String> tcaIterator = trustedCAs.iterator();

                    while (tcaIterator.hasNext()) {
                        args.add(tcaIterator.next());
                    }
                }

                args.add(String.valueOf(crls.size()));
                if (crls.size() > 0) {
                    Iterator<String> crlIterator = crls.iterator();
                    while (crlIterator.hasNext()) {
                        args.add(crlIterator.next());
                    }
                }
            }
        } else {
            args.add(cfg.gateways);
            args.add(String.valueOf(cfg.serverPort));
            args.add(String.valueOf(cfg.sslProtocolCode()));
            args.add(String.valueOf(cfg.sslEncryptionCode()));
            args.add(String.valueOf(cfg.sslCertAlgCode()));
            // The management socket path sits inside the app's cache directory.
            args.add(context.getCacheDir().getAbsolutePath() + "/mgmtsocket");
            args.add(String.valueOf(2));
            args.add(String.valueOf(0));
            args.add(String.valueOf(0));
            args.add(String.valueOf(GlobalSettings.getFirewallCode()));
            args.add(String.valueOf(0));
            args.add(String.valueOf(0));

            // Unlike the IPsec branch, only CRLs are gathered here, and the single CA is picked by
            // label below.
            List<String> crls = new ArrayList<>();

            if (certRecords != null && !certRecords.isEmpty()) {
                Iterator<CaCrlRecord> certRecordIterator = certRecords.iterator();

                while (certRecordIterator.hasNext()) {
                    CaCrlRecord record = certRecordIterator.next();
                    if (record.type == CertListType.CRL && record.hash.length() > 0) {
                        crls.add(record.hash);
                    }
                }
            }

            // Takes the first record whose label matches cfg.sslCa. It sends "1" plus the hash
            // only when that record is a TrustedCA, and otherwise sends "0" alone.
            CaCrlRecord ca = null;
            if (certRecords != null && !certRecords.isEmpty()) {
                Iterator<CaCrlRecord> certRecordIterator = certRecords.iterator();
                while (certRecordIterator.hasNext()) {
                    CaCrlRecord record = certRecordIterator.next();
                    if (record.label.equals(cfg.sslCa)) {
                        ca = record;
                        break;
                    }
                }
            }

            if (ca != null && ca.type == CertListType.TrustedCA) {
                args.add(String.valueOf(1));
                args.add(ca.hash);
            } else {
                args.add(String.valueOf(0));
            }

            args.add(String.valueOf(crls.size()));
            if (crls.size() > 0) {
                Iterator<String> crlIterator = crls.iterator();
                while (crlIterator.hasNext()) {
                    args.add(crlIterator.next());
                }
            }
        }

        // The array keeps the exact order in which the fields were added, which is the order the
        // daemon reads.
        String [] ret = new String[args.size()];
        return args.toArray(ret);
    }
}
