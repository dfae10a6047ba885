/*
 * Robolectric tests of the PKI screen reached from MORE: setUp starts the licensed app and clicks
 * the PKI row, and each import clicks Import, picks a file type row in the dialog, then answers
 * the picker's started-for-result intent with the file's URI. Certificates, keys, CRLs and PKCS#12
 * files are made during the test by the openssl command line in a temporary folder, so an openssl
 * executable must be on the PATH. Outcomes are checked twice: on the screen's text views and list
 * adapter, and in the records VpnConfigStore hands back. Deletes go through a dialog whose
 * positive button confirms.
 */
package com.dorrelia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.model.AuthMethod;
import com.dorrelia.api.model.CaCrlRecord;
import com.dorrelia.api.model.CertListType;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.PrivateKeyRecord;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.xnmvpntrial.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** MORE -> PKI: import through the file type dialog and the picker's result, and delete. */
@RunWith(RobolectricTestRunner.class)
public class PkiScreenTest {
    /**
     * JUnit creates and removes this folder around each test; files from certificate and crl sit
     * in its root, so their names only need to be unique within one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private VpnConfigStore store;
    @Rule
    public final BehindLicence licence = new BehindLicence();

    @Before
    public void setUp() throws Exception {
        activity = licence.startApp();
        // Read after UI actions to check what the screen stored.
        store = VpnConfigStore.getInstance(activity);
        // Every test starts on the PKI layout; the first test checks that it is visible.
        activity.findViewById(R.id.more_layout_pki).performClick();
    }

    /**
     * Runs an external command with stderr merged into stdout, and fails the test when the exit
     * code is not 0.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is drained before waitFor, so a command that writes more than the pipe buffer
        // holds cannot block and hang the test.
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
    }

    /** A certificate and its key (name + ".key"), signed by the given CA or by itself. */
    private File certificate(String name, String subject, File ca) throws Exception {
        // The key goes beside the certificate under name + ".key", the path a later call passes to
        // -CAkey when this certificate signs another.
        File out = new File(folder.getRoot(), name);
        // -nodes leaves the key unencrypted and -x509 makes req write a certificate valid for 30
        // days; a self-signed one is a critical CA, a signed one is marked CA:FALSE.
        List<String> command = new ArrayList<>(Arrays.asList("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
                "-days", "30", "-subj", subject, "-addext", "basicConstraints=" + (ca == null ? "critical,CA:TRUE" : "CA:FALSE"),
                "-keyout", out + ".key", "-out", out.getPath()));
        // With -CA and -CAkey, req signs with the given CA's key and names it as issuer instead of
        // self-signing.
        if (ca != null)
            command.addAll(Arrays.asList("-CA", ca.getPath(), "-CAkey", ca + ".key"));
        run(command.toArray(new String[0]));
        return out;
    }

    /**
     * Builds the smallest database openssl ca accepts and signs a CRL with the CA's key; index.txt
     * is empty, so the CRL lists no revoked certificate.
     */
    private File crl(File ca) throws Exception {
        // newFolder throws when "db" already exists, so crl can run only once per test.
        File db = folder.newFolder("db");
        Files.writeString(new File(db, "index.txt").toPath(), "");
        Files.writeString(new File(db, "crlnumber").toPath(), "01\n");
        File config = new File(db, "ca.cnf");
        // The section named by default_ca gives -gencrl the database, the number file, the digest
        // and a 30-day next update.
        Files.writeString(config.toPath(), "[ca]\ndefault_ca=c\n[c]\ndatabase=" + db + "/index.txt\ncrlnumber=" + db
                + "/crlnumber\ndefault_md=sha256\ndefault_crl_days=30\n");
        File out = new File(folder.getRoot(), "ca.crl");
        run("openssl", "ca", "-config", config.getPath(), "-gencrl", "-keyfile", ca + ".key", "-cert", ca.getPath(),
                "-out", out.getPath());
        return out;
    }

    /** Import, the file type row, then the picker's result with the file. */
    private void importFile(int typeRow, File file) {
        // Precondition: storage permission is already granted; otherwise this click asks for it
        // instead of opening the type dialog.
        activity.findViewById(R.id.btnImportCert).performClick();
        ShadowDialog.getLatestDialog().findViewById(typeRow).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void importCertificateCaAndCrlThenDelete() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout_pki).getVisibility());
        // The first import asks for storage permission; granting it opens the file type dialog.
        activity.findViewById(R.id.btnImportCert).performClick();
        // 22 is the request code the activity uses for the storage permission; the same code is
        // passed back below.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestCode == 22);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission names are left empty; the two zeros are PERMISSION_GRANTED for each
        // requested permission, which makes the activity open the file type dialog.
        activity.onRequestPermissionsResult(22, new String[0], new int[] {0, 0});
        assertTrue(ShadowDialog.getLatestDialog() instanceof CertSelectDialog);
        // Closed so that importFile can open it again through the Import button.
        ShadowDialog.getLatestDialog().dismiss();

        // A self-signed root; the client certificate below is signed by it, so subject and issuer
        // differ.
        File ca = certificate("ca.pem", "/O=Dorrelia/CN=Root CA", null);
        importFile(R.id.file_type_cert, certificate("client.pem", "/O=Dorrelia/CN=Client", ca));
        // The subject is shown in RFC 2253 order, last RDN first: "-subj /O=.../CN=Client" gives
        // "CN=Client,O=...".
        assertEquals("CN=Client,O=Dorrelia", text(R.id.my_subject));
        assertEquals("CN=Root CA,O=Dorrelia", text(R.id.my_issuer));
        assertTrue(text(R.id.my_valid_to).endsWith("GMT"));
        // client.pem holds only the certificate; its key stays in client.pem.key, so no private
        // key is shown.
        assertEquals("N/A", text(R.id.my_prkey));

        // The CA and its CRL are kept side by side.
        importFile(R.id.file_type_ca, ca);
        importFile(R.id.file_type_crl, crl(ca));
        // The CA and its CRL give two list rows, but the store returns a single trusted CA, named
        // by the CA's subject.
        List<CaCrlRecord> cas = store.getTrustedCaCrls();
        assertEquals(1, cas.size());
        assertEquals("CN=Root CA,O=Dorrelia", cas.get(0).name);
        ListView list = activity.findViewById(R.id.listCacrls);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row's name ends with the imported file's name rather than showing the subject.
        assertTrue(((TextView) row.findViewById(R.id.iv_name)).getText().toString().endsWith("ca.pem"));

        // Deleting the CA row and confirming leaves only the CRL, both in the store and in the
        // adapter.
        row.findViewById(R.id.pki_cacrl_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(CertListType.CRL, ((CaCrlRecord) store.getCaCrls().get(0)).type);
        assertEquals(1, list.getAdapter().getCount());

        // Deleting the own certificate empties the store's certificate and resets the subject to
        // N/A.
        activity.findViewById(R.id.pki_sub_title_my_cert_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertNull(store.getCertificate());
        assertEquals("N/A", text(R.id.my_subject));
    }

    @Test
    public void interruptedPermissionRequestShowsThePermissionMessage() throws Exception {
        activity.findViewById(R.id.btnImportCert).performClick();
        // An empty results array, as when the request dialog is interrupted, counts as not granted
        // and shows the permission message.
        activity.onRequestPermissionsResult(22, new String[0], new int[0]);
        assertEquals(activity.getString(R.string.permission_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString());
    }

    @Test
    public void certificateFromDownloadsIsImported() throws Exception {
        // Granted beforehand, so Import opens the file type dialog at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a documents provider for the Downloads authority, with the PROVIDER_INTERFACE
        // intent filter, so DocumentsContract treats URIs of this authority as document URIs.
        String authority = "com.android.providers.downloads.documents";
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = "com.android.providers.downloads";
        provider.name = "DownloadStorageProvider";
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addOrUpdateProvider(provider);
        packages.addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        File client = certificate("client.pem", "/CN=Client", null);

        activity.findViewById(R.id.btnImportCert).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.file_type_cert).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The document id is "raw:" followed by the file's path; the assertion below shows that
        // the import reads that file.
        Uri picked = DocumentsContract.buildDocumentUri(authority, "raw:" + client.getPath());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("CN=Client", text(R.id.my_subject));
    }

    @Test
    public void updatedDateFollowsTheChosenLanguage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File client = certificate("client.pem", "/CN=Client", null);
        importFile(R.id.file_type_cert, client);
        // The month of the stored creation time, abbreviated in US English, must open the shown
        // update time, followed by a space.
        String month = new SimpleDateFormat("MMM", Locale.US).format(new Date(store.getCertificate().createdTime));
        assertTrue(text(R.id.my_update_time).startsWith(month + " "));

        // MORE, then language, then Korean, then back to PKI.
        activity.findViewById(R.id.layout_more).performClick();
        activity.findViewById(R.id.more_layout_language).performClick();
        activity.findViewById(R.id.more_layout_korean).performClick();
        activity.findViewById(R.id.more_layout_pki).performClick();
        // The values are filled again at the next import, which replaces the certificate.
        activity.findViewById(R.id.btnImportCert).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.file_type_cert).performClick();
        // With a certificate already stored, choosing the type first shows a confirmation; the
        // picker starts only after its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(client)));
        // Under Korean the date opens with the month number followed by 월.
        assertTrue(text(R.id.my_update_time).matches("\\d+월 .*"));
    }

    @Test
    public void fileThatIsNoCertificateShowsTheError() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File notes = folder.newFile("notes.txt");
        Files.writeString(notes.toPath(), "not a certificate\n");
        // A plain text file picked as a certificate is refused with an error dialog, and nothing
        // is stored.
        importFile(R.id.file_type_cert, notes);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof MessageDialog);
        assertEquals("unsupported file format", ((TextView) error.findViewById(R.id.alert_message)).getText().toString());
        assertNull(store.getCertificate());
    }

    @Test
    public void encryptedCertificateAndKeyAskForThePassword() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pem = certificate("client.pem", "/CN=Client", null);
        File p12 = new File(folder.getRoot(), "client.p12");
        // Packs the certificate and its key into a PKCS#12 file protected by the password given
        // with -passout, which the prompt below must receive.
        run("openssl", "pkcs12", "-export", "-in", pem.getPath(), "-inkey", pem + ".key", "-passout", "pass:secret",
                "-out", p12.getPath());

        // The certificate-plus-key row; the protected file makes the app ask for the password
        // before importing.
        importFile(R.id.file_type_cert_prkey, p12);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PasswordDialog);
        // Nothing typed yet: the positive button is off, not only grey.
        assertFalse(prompt.findViewById(R.id.positive_button).isEnabled());
        ((TextView) prompt.findViewById(R.id.profile_password)).setText("secret");
        // With the right password both parts are imported: the subject appears and the key row
        // shows the stored key's path.
        prompt.findViewById(R.id.positive_button).performClick();
        assertEquals("CN=Client", text(R.id.my_subject));
        assertEquals(store.getKey().path, text(R.id.my_prkey));
    }

    @Test
    public void deleteIsRefusedWhileAProfileUsesThem() throws Exception {
        // Records are written straight into the store: a trusted CA with every text field set to
        // "x", a key, an SSL profile naming the CA by its label in sslCa, and a profile using RSA
        // signature authentication.
        CaCrlRecord ca = new CaCrlRecord("CN=Root CA");
        ca.type = CertListType.TrustedCA;
        ca.name = ca.path = ca.issuer = ca.url = ca.hash = "x";
        store.saveCaCrl(ca);
        PrivateKeyRecord key = new PrivateKeyRecord();
        key.path = key.data = "x";
        store.setKey(key);
        VpnProperties ssl = new VpnProperties();
        ssl.ikeVersion = IkeMode.SSL;
        ssl.sslCa = ca.label;
        store.getProfiles().put("ssl", ssl);
        VpnProperties rsa = new VpnProperties();
        rsa.authMethod = AuthMethod.RSASIG;
        store.getProfiles().put("rsa", rsa);
        ((PkiController) ReflectionHelpers.getField(activity, "pkiController")).refreshCacrlList();

        // The list was rebuilt through the private pkiController field, because the records were
        // added to the store without the screen.
        ListView list = activity.findViewById(R.id.listCacrls);
        list.getAdapter().getView(0, null, list).findViewById(R.id.pki_cacrl_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        activity.findViewById(R.id.pki_sub_title_my_cert_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // Only the last dialog is checked, the one from deleting the own certificate; both
        // deletions must leave their records in the store.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.config_use_error),
                ((TextView) error.findViewById(R.id.alert_message)).getText().toString());
        assertEquals(1, store.getCaCrls().size());
        assertEquals("x", store.getKey().data);
    }
}
