package com.dorrelia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrelia.api.address.CryptoUtil;
import com.dorrelia.api.model.KeyFileType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The PKI screen's calls, answered by the daemon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertificateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CertificateManager manager;

    @Before
    public void setUp() {
        Singletons.reset();
        manager = CertificateManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pemCertificateGivesSubjectIssuerAndDates() throws Exception {
        File pem = new File(folder.getRoot(), "client.pem");
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                "-subj", "/O=Dorrelia/CN=Test Client", "-addext", "basicConstraints=CA:FALSE",
                "-keyout", new File(folder.getRoot(), "client.key").getPath(), "-out", pem.getPath())
                .redirectErrorStream(true).start();
        openssl.getInputStream().readAllBytes();
        assertEquals(0, openssl.waitFor());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(pem));

        assertEquals("OK:FORMAT_PEM;NO", manager.verifyCertificate(pem.getPath(), KeyFileType.X509_CERT_FILE));
        String result = manager.loadCertificate(pem.getPath(), 3, "", KeyFileType.X509_CERT_FILE);
        assertTrue(result, result.startsWith("OK:"));
        // subject, issuer, not before, not after, subject, fingerprint, as PkiController reads them
        String[] fields = result.substring(3).split(";");
        assertEquals(cert.getSubjectX500Principal().getName(), CryptoUtil.decodeField(fields[0]));
        assertEquals(cert.getIssuerX500Principal().getName(), CryptoUtil.decodeField(fields[1]));
        SimpleDateFormat date = new SimpleDateFormat("MMM d HH:mm:ss yyyy zzz", Locale.US);
        assertEquals(cert.getNotBefore(), date.parse(fields[2].replaceAll(" +", " ")));
        assertEquals(cert.getNotAfter(), date.parse(fields[3].replaceAll(" +", " ")));
        assertEquals(cert.getSubjectX500Principal().getName(), fields[4]);
    }

    @Test
    public void fileThatIsNoCertificateGivesError() throws Exception {
        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "not a certificate\n");
        String result = manager.verifyCertificate(text.getPath(), KeyFileType.X509_CERT_FILE);
        assertTrue(result, result.startsWith("ERROR:"));
    }
}
