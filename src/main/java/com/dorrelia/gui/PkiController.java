/*
 * Drives the PKI screen: it binds the screen's text views, shows the stored own certificate and
 * private key, lists the stored CA and CRL entries, and imports files. An import starts in
 * showFileTypeDialog, whose FileTypeClickListener opens a file chooser with a request code.
 * handleFormatResult then verifies the chosen path through the CertificateManager and calls
 * handleCertResult, either directly or through a password dialog. handleCertResult loads the file,
 * parses the "OK:" payload into records, saves them in the VpnConfigStore and refreshes the views.
 * bindViews must run before refreshMyCertInfo, updateLabels or refreshCacrlList, because those
 * methods use the views and the adapter that it creates.
 */
package com.dorrelia.gui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorrelia.api.CertificateManager;
import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.address.CryptoUtil;
import com.dorrelia.api.model.AuthMethod;
import com.dorrelia.api.model.CaCrlRecord;
import com.dorrelia.api.model.CertListType;
import com.dorrelia.api.model.CertRecord;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.KeyFileType;
import com.dorrelia.api.model.PrivateKeyRecord;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.xnmvpntrial.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PkiController
{
  /**
   * Supplies views, localized strings, the typeface and startActivityForResult, and shows the PKI
   * screen after each import step.
   */
  MainActivity activity;
  /**
   * Holds the own certificate, the private key, the CA/CRL entries and the VPN profiles.
   * FileTypeClickListener reads it too, to decide whether to ask before overwriting.
   */
  VpnConfigStore certStore;
  /**
   * verifyCertificate and loadCertificate both return a string starting with "OK:" or "ERROR:".
   * Any other reply is only logged.
   */
  private CertificateManager vpnApi;
  private FirewallManager configStore;
  private TextView updateTimeValue;
  private TextView subjectValue;
  private TextView issuerValue;
  private TextView validFromValue;
  private TextView validToValue;
  private TextView prkeyValue;
  private TextView updateTimeLabel;
  private TextView subjectLabel;
  private TextView issuerLabel;
  private TextView validFromLabel;
  private TextView validToLabel;
  private TextView prkeyLabel;
  private TextView myCertTitle;
  private TextView cacrlsTitle;
  private SimpleAdapter cacrlAdapter;
  private CertRowViewBinder cacrlViewBinder;
  private TextView importCertButton;
  private ImageView cacrlDeleteButton;
  private ListView cacrlListView;
  /**
   * Backing list handed to cacrlAdapter. refreshCacrlList changes it in place, because the adapter
   * keeps this same list reference.
   */
  private List cacrlData;
  /**
   * The most recent type chooser. showFileTypeDialog replaces it and FileTypeClickListener
   * dismisses it.
   */
  CertSelectDialog fileTypeDialog;
  private View.OnClickListener fileTypeClickListener;
  PasswordDialog decryptDialog;
  MessageDialog errorDialog;
  /**
   * Set by FileTypeClickListener when an import would overwrite the stored certificate or key.
   */
  ConfirmDialog confirmDialog;
  private static final String[] cacrlKeys;
  private static final int[] cacrlViewIds;

  public PkiController(MainActivity mainActivity)
  {
    cacrlViewBinder = new CertRowViewBinder(this);

    activity = mainActivity;
    // certStore and configStore come from the activity, while vpnApi is obtained through
    // CertificateManager.getInstance.
    certStore = mainActivity.getVpnManager();
    configStore = mainActivity.getProfileStore();
    vpnApi = CertificateManager.getInstance(mainActivity);
  }

  // The request code identifies the selected file type.
  static void startFileChooser(PkiController controller, int requestCode) {
    Intent intent = new Intent("android.intent.action.GET_CONTENT");
    intent.setType("*/*");
    intent.addCategory("android.intent.category.OPENABLE");
    // The result comes back to the activity with the requestCode of 1 to 5 that
    // FileTypeClickListener chose.
    controller.activity.startActivityForResult(Intent.createChooser(intent, "Select Certificate File"), requestCode);
  }

  public static void noop() {
    // Intentionally empty.
  }

  /**
   * Fills the own-certificate panel. A missing certificate or key shows the localized
   * not-available text in its fields.
   */
  final void refreshMyCertInfo() {
    CertRecord rec = certStore.getCertificate();
    // updateTime becomes the later of the certificate's createdTime and the key's timestamp. For
    // example, a certificate at 1000 and a key at 2500 give 2500, and 0 means neither record
    // exists.
    long updateTime = 0L;

    String notAvailable = this.activity.getLocalizedString(R.string.not_available);
    if (rec != null) {
      subjectValue.setText(rec.issuer);
      issuerValue.setText(rec.serial);
      validFromValue.setText(rec.notBefore);
      validToValue.setText(rec.notAfter);
      updateTime = rec.createdTime;
    } else {
      subjectValue.setText(notAvailable);
      issuerValue.setText(notAvailable);
      validFromValue.setText(notAvailable);
      validToValue.setText(notAvailable);
    }
    PrivateKeyRecord key = this.certStore.getKey();
    if (key != null) {
      prkeyValue.setText(key.path);
      updateTime = key.timestamp > updateTime ? key.timestamp : updateTime;
    }
    else {
      prkeyValue.setText(notAvailable);
    }
    // Only a positive time is formatted. With no certificate and no key, updateTime stays 0 and
    // not-available is shown.
    if (updateTime > 0L) {
      // The pattern is applied with the default locale, which updateLocale sets to the chosen
      // language, so month names follow it.
      SimpleDateFormat formatter = new SimpleDateFormat("MMM dd HH:mm:ss yyyy");
      updateTimeValue.setText(formatter.format(new Date(updateTime)));
    }
    else {
      updateTimeValue.setText(notAvailable);
    }
  }

  /**
   * findViewById returns null for an id missing from the current layout, so the setTypeface calls
   * below would throw. The matching layout has to be set before this method runs.
   */
  public final void bindViews() {
    this.updateTimeValue = this.activity.findViewById(R.id.my_update_time);
    this.subjectValue = this.activity.findViewById(R.id.my_subject);
    this.issuerValue = this.activity.findViewById(R.id.my_issuer);
    this.validFromValue = this.activity.findViewById(R.id.my_valid_from);
    this.validToValue = this.activity.findViewById(R.id.my_valid_to);
    this.prkeyValue = this.activity.findViewById(R.id.my_prkey);

    this.updateTimeLabel = this.activity.findViewById(R.id.my_update_time_label);
    this.subjectLabel = this.activity.findViewById(R.id.my_subject_label);
    this.issuerLabel = this.activity.findViewById(R.id.my_issuer_label);
    this.validFromLabel = this.activity.findViewById(R.id.my_valid_from_label);
    this.validToLabel = this.activity.findViewById(R.id.my_valid_to_label);
    this.prkeyLabel = this.activity.findViewById(R.id.my_prkey_label);

    this.myCertTitle = this.activity.findViewById(R.id.pki_sub_title_my_cert);
    this.cacrlsTitle = this.activity.findViewById(R.id.pki_sub_title_cacrls);

    this.updateTimeValue.setTypeface(this.activity.getTypeface());
    this.subjectValue.setTypeface(this.activity.getTypeface());
    this.issuerValue.setTypeface(this.activity.getTypeface());
    this.validFromValue.setTypeface(this.activity.getTypeface());
    this.validToValue.setTypeface(this.activity.getTypeface());
    this.prkeyValue.setTypeface(this.activity.getTypeface());

    this.updateTimeLabel.setTypeface(this.activity.getTypeface());
    this.subjectLabel.setTypeface(this.activity.getTypeface());
    this.issuerLabel.setTypeface(this.activity.getTypeface());
    this.validFromLabel.setTypeface(this.activity.getTypeface());
    this.validToLabel.setTypeface(this.activity.getTypeface());
    this.prkeyLabel.setTypeface(this.activity.getTypeface());

    this.myCertTitle.setTypeface(this.activity.getTypeface());
    this.cacrlsTitle.setTypeface(this.activity.getTypeface());

    // Runs only after the value views are assigned, because refreshMyCertInfo writes into them.
    refreshMyCertInfo();

    // Created once here and reused by every type dialog that showFileTypeDialog opens.
    this.fileTypeClickListener = new FileTypeClickListener(this);

    this.importCertButton = this.activity.findViewById(R.id.btnImportCert);
    this.importCertButton.setTypeface(this.activity.getTypeface());
    this.importCertButton.setOnClickListener(new SdkAwareClickListener(this));

    this.cacrlDeleteButton = this.activity.findViewById(R.id.pki_sub_title_my_cert_delete);
    this.cacrlDeleteButton.setOnClickListener(new DeleteCertClickListener(this));

    // The list and adapter are created here, and refreshCacrlList needs both, so the list is first
    // filled at the end of this method.
    this.cacrlData = new ArrayList();
    this.cacrlListView = this.activity.findViewById(R.id.listCacrls);
    this.cacrlAdapter = new SimpleAdapter(this.activity, this.cacrlData, R.layout.my_ca_crl_item, cacrlKeys, cacrlViewIds);
    this.cacrlAdapter.setViewBinder(this.cacrlViewBinder);
    this.cacrlListView.setAdapter(this.cacrlAdapter);

    refreshCacrlList();
  }

  /**
   * Re-applies the localized texts, for example after a language change. notifyDataSetChanged
   * makes the list rebind its rows through cacrlViewBinder.
   */
  public final void updateLabels() {
    this.importCertButton.setText(this.activity.getLocalizedString(R.string.cert_import));
    this.updateTimeLabel.setText(this.activity.getLocalizedString(R.string.mycert_update_time));
    this.subjectLabel.setText(this.activity.getLocalizedString(R.string.mycert_subject));
    this.issuerLabel.setText(this.activity.getLocalizedString(R.string.mycert_issuer));
    this.validFromLabel.setText(this.activity.getLocalizedString(R.string.mycert_valid_from));
    this.validToLabel.setText(this.activity.getLocalizedString(R.string.mycert_valid_to));
    this.prkeyLabel.setText(this.activity.getLocalizedString(R.string.mycert_prkey));

    this.myCertTitle.setText(this.activity.getLocalizedString(R.string.my_cert));
    this.cacrlsTitle.setText(this.activity.getLocalizedString(R.string.cacrls));

    this.cacrlAdapter.notifyDataSetChanged();
  }

  /**
   * Rebuilds the whole list from the store on every call. An empty store gives an empty list. Each
   * row map holds one CertDeleteClickListener under the key named in cacrlKeys.
   */
  public final void refreshCacrlList() {
    this.cacrlData.clear();
    Iterator iterator = this.certStore.getCaCrls().iterator();
    while (iterator.hasNext()) {
      CaCrlRecord caCrlRecord = (CaCrlRecord)iterator.next();
      CertDeleteClickListener item = new CertDeleteClickListener(this);
      item.certName = caCrlRecord.label;
      Map map = new HashMap();
      // A row holds only the listener, and the entry's label travels in its certName field.
      map.put("cacrl_vpn", item);
      this.cacrlData.add(map);
    }
    this.cacrlAdapter.notifyDataSetChanged();
  }

  /**
   * First import step. An "OK:<format>;<flag>" reply is parsed; for example, "OK:FORMAT_PEM;NO"
   * gives format code 3 and loads right away with an empty password. Any other flag opens a
   * password dialog whose retry listener holds the path, the format code and the file type.
   */
  public final void handleFormatResult(String certPath, KeyFileType keyFileType) {
    String result = this.vpnApi.verifyCertificate(certPath, keyFileType);
    if (result.startsWith("OK:")) {
      String payload = result.substring(3);
      String[] parts = payload.split(";");
      // A reply with fewer than two fields throws instead of guessing the format or the password
      // flag.
      if (parts.length < 2) {
        throw new RuntimeException("unknown result format:" + payload);
      }
      // Map the reported file format to its numeric code (0 if unrecognised).
      int formatCode = 0;
      // Codes follow the order of this chain from 1 to 12, so "FORMAT_PKCS12" gives 5.
      String formatName = parts[0];
      if (formatName.equals("FORMAT_ASN1"))
      {
        formatCode = 1;
      } else if (formatName.equals("FORMAT_TEXT"))
      {
        formatCode = 2;
      } else if (formatName.equals("FORMAT_PEM"))
      {
        formatCode = 3;
      } else if (formatName.equals("FORMAT_NETSCAPE"))
      {
        formatCode = 4;
      } else if (formatName.equals("FORMAT_PKCS12"))
      {
        formatCode = 5;
      } else if (formatName.equals("FORMAT_SMIME"))
      {
        formatCode = 6;
      } else if (formatName.equals("FORMAT_ENGINE"))
      {
        formatCode = 7;
      } else if (formatName.equals("FORMAT_IISSGC"))
      {
        formatCode = 8;
      } else if (formatName.equals("FORMAT_PEMRSA"))
      {
        formatCode = 9;
      } else if (formatName.equals("FORMAT_ASN1RSA"))
      {
        formatCode = 10;
      } else if (formatName.equals("FORMAT_MSBLOB"))
      {
        formatCode = 11;
      } else if (formatName.equals("FORMAT_PVK"))
      {
        formatCode = 12;
      }

      // Only the exact text "NO" skips the password; "YES" or "no" both open the password dialog.
      if (parts[1].equals("NO")) {
        handleCertResult(certPath, formatCode, "", keyFileType);
      }
      else {
        String message = this.activity.getLocalizedString(R.string.dialog_decrypt_cert_title);
        this.decryptDialog = new PasswordDialog(this.activity, message, new RetryActionClickListener(this, certPath, formatCode, keyFileType), new DismissPromptListener(this), "", "");
        this.decryptDialog.show();
      }
    }
    else if (result.startsWith("ERROR:")) {
      // The six characters of "ERROR:" are cut off and the rest is shown to the user as it is.
      String message = result.substring(6);
      this.errorDialog = new MessageDialog(this.activity, new DismissErrorClickListener(this), message, this.activity.getTypeface());
      this.errorDialog.show();
    } else {
      // A reply with neither prefix opens no dialog and is only logged.
      Log.e("xnvpn", "Verify Certificate fail because unknown output message format " + result);
    }
    // Reached after every branch that does not throw.
    this.activity.showScreen(Screen.PKI);
  }

  /**
   * Second import step: loads the file with the format code and a password ("" when none is
   * needed), then parses the semicolon-separated payload by keyFileType. Each branch writes to the
   * store only after its checks pass, so a malformed payload leaves the stored data as it was,
   * except as noted for the combined file.
   */
  final void handleCertResult(String certPath, int formatCode, String decryptPasswd, KeyFileType keyFileType) {
    String result = this.vpnApi.loadCertificate(certPath, formatCode, decryptPasswd, keyFileType);
    if (result.startsWith("OK:")) {
      String payload;
      String[] parts;
      CertRecord cert;
      PrivateKeyRecord key;
      switch (keyFileType)
      {
      // The certificate payload is issuer;serial;notBefore;notAfter;subject;fingerprint, and the
      // first two pass through CryptoUtil.decodeField. Subject may be empty, but the other five
      // may not.
      case X509_CERT_FILE:
        payload = result.substring(3);
        parts = payload.split(";");
        if (parts.length < 6) {
          throw new RuntimeException("unknown result format:" + payload);
        }
        cert = new CertRecord();
        // Stamped with the import time, which refreshMyCertInfo shows as the update time.
        cert.createdTime = System.currentTimeMillis();
        cert.issuer = CryptoUtil.decodeField(parts[0].trim());
        cert.serial = CryptoUtil.decodeField(parts[1].trim());
        cert.notBefore = parts[2].trim();
        cert.notAfter = parts[3].trim();
        cert.subject = parts[4].trim();
        cert.fingerprint = parts[5].trim();
        if ((cert.issuer.isEmpty()) || (cert.serial.isEmpty()) || (cert.notBefore.isEmpty()) || (cert.notAfter.isEmpty()) || (cert.fingerprint.isEmpty()))
          throw new RuntimeException("invalid result format:" + payload);
        this.certStore.setCertificate(cert);
        refreshMyCertInfo();

        break;
      // The private-key payload is path;data, and both must be non-empty.
      case PRKEY_FILE:
        payload = result.substring(3);
        parts = payload.split(";");
        if (parts.length < 2) {
          throw new RuntimeException("unknown result format:" + payload);
        }
        key = new PrivateKeyRecord();
        key.timestamp = System.currentTimeMillis();
        key.path = parts[0].trim();
        key.data = parts[1].trim();
        if ((key.path.isEmpty()) || (key.data.isEmpty()))
          throw new RuntimeException("invalid result format:" + payload);
        this.certStore.setKey(key);
        refreshMyCertInfo();
        break;
      // The CRL payload is path;issuer;url;hash. The fourth field is used both as the hash and,
      // after CaCrlRecord.decode, as the label.
      case CRL_FILE:
        payload = result.substring(3);
        parts = payload.split(";");
        if (parts.length < 4) {
          throw new RuntimeException("unknown result format:" + payload);
        }
        String label = CaCrlRecord.decode(parts[3].trim());
        CaCrlRecord caCrlRec = new CaCrlRecord(label);
        caCrlRec.timestamp = System.currentTimeMillis();
        caCrlRec.path = CryptoUtil.decodeField(parts[0].trim());
        caCrlRec.issuer = parts[1].trim();
        caCrlRec.url = parts[2].trim();
        caCrlRec.hash = parts[3].trim();
        caCrlRec.type = CertListType.CRL;
        if ((caCrlRec.path.isEmpty()) || (caCrlRec.issuer.isEmpty()) || (caCrlRec.url.isEmpty()) || (caCrlRec.hash.isEmpty()))
          throw new RuntimeException("invalid result format:" + payload);
        this.certStore.saveCaCrl(caCrlRec);
        refreshCacrlList();
        break;
      // The combined file carries the certificate and key on the first line as eight fields: the
      // six certificate fields, then key path and key data. The certificate is stored before the
      // key fields are checked, so an empty key field throws after the certificate has already
      // been replaced.
      case PRKEY_X509_CERT_FILE:
        payload = result.substring(3);
        // First line holds the certificate and key fields, each further line a CA certificate.
        String[] lines = payload.split("\n");
        parts = lines[0].split(";");
        if (parts.length < 8) {
          throw new RuntimeException("unknown result format:" + payload);
        }
        cert = new CertRecord();
        cert.createdTime = System.currentTimeMillis();
        cert.issuer = CryptoUtil.decodeField(parts[0].trim());
        cert.serial = CryptoUtil.decodeField(parts[1].trim());
        cert.notBefore = parts[2].trim();
        cert.notAfter = parts[3].trim();
        cert.subject = parts[4].trim();
        cert.fingerprint = parts[5].trim();
        if ((cert.issuer.isEmpty()) || (cert.serial.isEmpty()) || (cert.notBefore.isEmpty()) || (cert.notAfter.isEmpty()) || (cert.fingerprint.isEmpty()))
          throw new RuntimeException("invalid result format:" + payload);
        this.certStore.setCertificate(cert);
        key = new PrivateKeyRecord();
        key.timestamp = System.currentTimeMillis();
        key.path = parts[6].trim();
        key.data = parts[7].trim();
        if ((key.path.isEmpty()) || (key.data.isEmpty())) {
          throw new RuntimeException("invalid result format:" + payload);
        }
        this.certStore.setKey(key);
        refreshMyCertInfo();

        if (lines.length > 0) {
          // Each later line is read as a CA entry with exactly six fields,
          // name;path;issuer;url;<unread>;hash. A line with another count or an empty required
          // field is skipped instead of failing the import. For example, "OK:<cert
          // line>\n<ca1>\n<ca2>" saves up to two CA entries.
          for (int i = 1; i < lines.length; i++) {
            parts = lines[i].split(";");
            if (parts.length == 6) {
              label = CaCrlRecord.decode(parts[5].trim());
              caCrlRec = new CaCrlRecord(label);
              caCrlRec.timestamp = System.currentTimeMillis();
              caCrlRec.name = CryptoUtil.decodeField(parts[0].trim());
              caCrlRec.path = CryptoUtil.decodeField(parts[1].trim());
              caCrlRec.issuer = parts[2].trim();
              caCrlRec.url = parts[3].trim();
              caCrlRec.hash = parts[5].trim();
              caCrlRec.type = CertListType.TrustedCA;
              if ((caCrlRec.name.isEmpty()) || (caCrlRec.path.isEmpty()) || (caCrlRec.issuer.isEmpty()) || (caCrlRec.url.isEmpty()) || (caCrlRec.hash.isEmpty()))
              {
                continue;
              }

              this.certStore.saveCaCrl(caCrlRec);
            }
          }

          // The list is rebuilt once after all CA lines are handled, not once per saved entry.
          refreshCacrlList();
        }
        break;
      // Uses the same six-field layout as the CA lines of a combined file, but here an empty field
      // throws instead of being skipped.
      case CA_FILE:
        payload = result.substring(3);
        parts = payload.split(";");
        if (parts.length < 6) {
          throw new RuntimeException("unknown result format:" + payload);
        }
        label = CaCrlRecord.decode(parts[5].trim());
        caCrlRec = new CaCrlRecord(label);
        caCrlRec.timestamp = System.currentTimeMillis();
        caCrlRec.name = CryptoUtil.decodeField(parts[0].trim());
        caCrlRec.path = CryptoUtil.decodeField(parts[1].trim());
        caCrlRec.issuer = parts[2].trim();
        caCrlRec.url = parts[3].trim();
        caCrlRec.hash = parts[5].trim();
        caCrlRec.type = CertListType.TrustedCA;
        if ((caCrlRec.name.isEmpty()) || (caCrlRec.path.isEmpty()) || (caCrlRec.issuer.isEmpty()) || (caCrlRec.url.isEmpty()) || (caCrlRec.hash.isEmpty())) {
          throw new RuntimeException("invalid result format:" + payload);
        }
        this.certStore.saveCaCrl(caCrlRec);
        refreshCacrlList();
        break;
      // Other file types store nothing but still reach showScreen below.
      default:
        break;
      }

    }
    else if (result.startsWith("ERROR:")) {
      // The error dialog here uses DismissErrorDialogListener, while handleFormatResult uses
      // DismissErrorClickListener.
      String payload = result.substring(6);
      this.errorDialog = new MessageDialog(this.activity, new DismissErrorDialogListener(this), payload, this.activity.getTypeface());
      this.errorDialog.show();
    } else {
      Log.e("xnvpn", "Verify Certificate fail because unknown output message format " + result);
    }
    this.activity.showScreen(Screen.PKI);
  }

  final void showFileTypeDialog()
  {
    // Closing the previous chooser first keeps only one type dialog open.
    if (this.fileTypeDialog != null) {
      this.fileTypeDialog.dismiss();
    }
    this.fileTypeDialog = new CertSelectDialog(this.activity, this.fileTypeClickListener, this.activity.getTypeface());
    this.fileTypeDialog.show();
  }

  /**
   * Goes through the profiles and stops at the first one using IKEv2, main or aggressive mode with
   * RSASIG or XAUTH_RSASIG_I authentication. It shows the config_use_error dialog once and returns
   * true. With no profiles, or none matching, it returns false and shows nothing.
   */
  final boolean hasRsaSigAuth() {
    Iterator iterator = this.certStore.getProfiles().values().iterator();
    while (iterator.hasNext()) {
      VpnProperties props = (VpnProperties)iterator.next();
      if (((props.ikeVersion == IkeMode.IKEV2) || (props.ikeVersion == IkeMode.MAIN_MODE) || (props.ikeVersion == IkeMode.AGGRESSIVE_MODE)) && ((props.authMethod == AuthMethod.RSASIG) || (props.authMethod == AuthMethod.XAUTH_RSASIG_I))) {
        DismissHostDialogListener dismissErrorListener = new DismissHostDialogListener(this);
        String message = this.activity.getLocalizedString(R.string.config_use_error);
        this.errorDialog = new MessageDialog(this.activity, dismissErrorListener, message, this.activity.getTypeface());
        this.errorDialog.show();
        return true;
      }
    }

    return false;
  }

  static
  {
    // SimpleAdapter pairs keys and view ids by index. Every view gets the same CertDeleteClickListener, and the
    // view binder decides what each view shows.
    cacrlKeys = new String[] { "cacrl_vpn", "cacrl_vpn", "cacrl_vpn", "cacrl_vpn", "cacrl_vpn", "cacrl_vpn", "cacrl_vpn" };
    cacrlViewIds = new int[] { R.id.iv_name, R.id.iv_valid_from_label, R.id.iv_valid_to_label, R.id.iv_valid_from, R.id.iv_valid_to, R.id.pki_cacrl_delete };
  }
}
