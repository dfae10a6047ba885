/*
 * Drives the screen that creates or edits one VPN profile. buildViews creates every row field from
 * the current profile, plus the two nested containers. After that, showForm places the fixed rows,
 * and showModeFields and showAuthFields swap in the rows that depend on the chosen IKE mode and
 * authentication method. fillForm copies a profile into the widgets, readProfile copies the
 * widgets into a fresh VpnProperties, and updateSaveButton enables saving only when the fields
 * needed by the selected mode are non-empty. The static helper pairs convert between spinner
 * positions and model enums, so each pair must follow the order of the name array its spinner was
 * built from. The row fields are assigned only in buildViews, so it must run before any method
 * that uses them.
 */
package com.dorrelia.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.model.AlwaysOn;
import com.dorrelia.api.model.AuthMethod;
import com.dorrelia.api.model.CaCrlRecord;
import com.dorrelia.api.model.CipherType;
import com.dorrelia.api.model.DhGroup;
import com.dorrelia.api.model.IkeDhGroup;
import com.dorrelia.api.model.EncryptionAlgorithm;
import com.dorrelia.api.model.EspCipher;
import com.dorrelia.api.model.HashAlg;
import com.dorrelia.api.model.HashAlgorithm;
import com.dorrelia.api.model.HmacAlg;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.TransportProtocol;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.xnmvpntrial.R;

import java.util.List;

public final class VpnProfileForm {
    /**
     * Owning activity; it supplies the row factories, localized strings, typeface, title and
     * screen switching used throughout.
     */
    MainActivity                             activity;
    /**
     * Source of the trusted CA/CRL list (CA spinner, serverAt, indexOfServerName) and of the local
     * certificate whose subject fills localSubRow.
     */
    VpnConfigStore                           vpnManager;
    FirewallManager                          settingsStore;
    /**
     * Profile currently shown. buildViews seeds every widget from it, loadProfile replaces it,
     * showForm reads its mode and auth method, and readProfile copies only its key. Before any
     * loadProfile call it is a fresh VpnProperties, so rows built first show that object's default
     * values.
     */
    com.dorrelia.api.model.VpnProperties    profile   = new com.dorrelia.api.model.VpnProperties();
    /**
     * True when loadProfile received an existing profile, false when it created a new one.
     */
    boolean                                  isEditing;

    RelativeLayout                           profileLayout;
    MessageDialog                            messageDialog;
    /**
     * View inflated from main_layout_profile_content in buildViews; it holds vpnForm and the two
     * buttons and is not attached to any parent here.
     */
    LinearLayout                             profileContent;
    /**
     * Container for the fixed top rows plus authContainer, refilled by showForm.
     */
    LinearLayout                             vpnForm;
    /**
     * Holds the mode-dependent rows; showModeFields clears and refills it on each call.
     */
    LinearLayout                             authContainer;
    /**
     * Nested inside authContainer for the three IKE modes only; showAuthFields fills it with the
     * rows that depend on the auth method.
     */
    private LinearLayout                     authMethodContainer;

    /**
     * Each row is a labeled item made by the activity's createFloatingEditItem or
     * createSpinnerItem; its EditText or Spinner is located with MainActivity.findEditText or
     * findSpinner. A row that is not currently attached keeps its widget and its text.
     */
    LinearLayout                             nameRow;
    LinearLayout                             gatewayRow;
    LinearLayout                             gatewayPortRow;
    LinearLayout typeRow;
    LinearLayout                             alwaysOnRow;
    LinearLayout                             authMethodsRow;
    LinearLayout                             localIdRow;
    LinearLayout                             localSubRow;
    LinearLayout                             pskRow;
    LinearLayout                             xauthUserRow;
    LinearLayout                             xauthPassRow;
    LinearLayout                             localAddressRow;
    LinearLayout                             routesRow;
    LinearLayout                             pfsRow;
    LinearLayout                             dnsRow;
    LinearLayout                             dhGroupRow;
    LinearLayout                             ikeCipherRow;
    LinearLayout                             ikeHashRow;
    LinearLayout                             espCipherRow;
    LinearLayout                             hmacAlgRow;
    LinearLayout                             ikeLifetimeRow;
    LinearLayout                             ipsecLifetimeRow;
    LinearLayout                             sslCaRow;
    LinearLayout                             sslUsernameRow;
    LinearLayout                             sslPasswordRow;
    LinearLayout                             sslProtocolRow;
    LinearLayout                             sslEncryptionRow;
    LinearLayout                             sslCertAlgRow;

    /**
     * Enabled state and text colour are driven by updateSaveButton; buildViews gives it an
     * ApplyConfigClickListener bound to this form.
     */
    Button                                   saveButton;
    private Button                           cancelButton;

    /**
     * Only stores the activity and its stores; no views exist until buildViews runs.
     */
    public VpnProfileForm(MainActivity act) {
        activity = act;
        vpnManager = activity.getVpnManager();
        settingsStore = activity.getProfileStore();
    }

    /**
     * Does nothing when the row has no spinner, so fillForm can pass any row. The selection value
     * is used as given, with no range check here.
     */
    private void setSpinnerSelection(LinearLayout parent, int selection) {
        Spinner s = MainActivity.findSpinner(parent);
        if(s != null)
            MainActivity.findSpinner(parent).setSelection(selection);
    }

    /**
     * A View can have only one parent, so the container is emptied before rows are re-added. Any
     * mode other than IKEV2, MAIN_MODE or AGGRESSIVE_MODE (in practice SSL) gets the SSL rows.
     * gatewayPortRow appears only in that branch.
     */
    void showModeFields(IkeMode mode, AuthMethod method) {
        authContainer.removeAllViews();
        if(mode == IkeMode.IKEV2 || mode == IkeMode.MAIN_MODE || mode == IkeMode.AGGRESSIVE_MODE) {
            authContainer.addView(authMethodsRow);
            // The nested container is attached first and filled right after by showAuthFields, so
            // the auth rows sit between the method picker and the algorithm spinners.
            authContainer.addView(authMethodContainer);
            showAuthFields(method);
            authContainer.addView(ikeCipherRow);
            authContainer.addView(ikeHashRow);
            authContainer.addView(dhGroupRow);
            authContainer.addView(espCipherRow);
            authContainer.addView(hmacAlgRow);
            authContainer.addView(pfsRow);
            authContainer.addView(ikeLifetimeRow);
            authContainer.addView(ipsecLifetimeRow);
        } else {
            authContainer.addView(sslCaRow);
            authContainer.addView(sslUsernameRow);
            authContainer.addView(sslPasswordRow);
            authContainer.addView(gatewayPortRow);
            authContainer.addView(sslProtocolRow);
            authContainer.addView(sslEncryptionRow);
            authContainer.addView(sslCertAlgRow);
        }
    }

    /**
     * Both pre-shared-key methods get a local id and key; every other method gets the read-only
     * certificate subject row. For XAUTH_PSKEY_I the container ends up as localId, psk, xauthUser,
     * xauthPass, localAddress, routes, dns; for RSASIG it is localSub, localAddress, routes, dns.
     */
    void showAuthFields(AuthMethod method) {
        authMethodContainer.removeAllViews();
        if (method == AuthMethod.PSKEY || method == AuthMethod.XAUTH_PSKEY_I) {
            authMethodContainer.addView(localIdRow);
            authMethodContainer.addView(pskRow);
        } else {
            authMethodContainer.addView(localSubRow);
        }
        // XAUTH credentials are added independently of the key/certificate choice above, so the
        // two XAUTH methods get both sets.
        if (method == AuthMethod.XAUTH_PSKEY_I || method == AuthMethod.XAUTH_RSASIG_I) {
            authMethodContainer.addView(xauthUserRow);
            authMethodContainer.addView(xauthPassRow);
        }
        // Address, routes and DNS rows are common to every auth method and always come last.
        authMethodContainer.addView(localAddressRow);
        authMethodContainer.addView(routesRow);
        authMethodContainer.addView(dnsRow);
    }

    /**
     * Rewrites each row label and both button texts from the current localized strings. Every
     * field used here is assigned in buildViews, so that must have run first, otherwise the button
     * setText calls hit null.
     */
    public final void applyLabels() {
        activity.setItemLabel(nameRow,          activity.getLocalizedString(R.string.vpn_name));
        activity.setItemLabel(gatewayRow,       activity.getLocalizedString(R.string.vpn_gateway));
        activity.setItemLabel(gatewayPortRow,   activity.getLocalizedString(R.string.vpn_gateway_port));
        activity.setItemLabel(typeRow,          activity.getLocalizedString(R.string.vpn_type));
        activity.setItemLabel(alwaysOnRow,      activity.getLocalizedString(R.string.vpn_always_on));
        activity.setItemLabel(authMethodsRow,   activity.getLocalizedString(R.string.vpn_auth_methods));
        activity.setItemLabel(sslCaRow,         activity.getLocalizedString(R.string.vpn_ssl_SSLca));
        activity.setItemLabel(localIdRow,       activity.getLocalizedString(R.string.vpn_local_id));
        activity.setItemLabel(localSubRow,      activity.getLocalizedString(R.string.vpn_local_sub));
        activity.setItemLabel(pskRow,           activity.getLocalizedString(R.string.vpn_psk));
        activity.setItemLabel(xauthUserRow,     activity.getLocalizedString(R.string.vpn_xauth_username));
        activity.setItemLabel(xauthPassRow,     activity.getLocalizedString(R.string.vpn_xauth_password));
        activity.setItemLabel(sslUsernameRow,   activity.getLocalizedString(R.string.vpn_ssl_username));
        activity.setItemLabel(sslPasswordRow,   activity.getLocalizedString(R.string.vpn_ssl_password));
        activity.setItemLabel(localAddressRow,  activity.getLocalizedString(R.string.vpn_local_address));
        activity.setItemLabel(routesRow,        activity.getLocalizedString(R.string.vpn_routes));
        activity.setItemLabel(pfsRow,           activity.getLocalizedString(R.string.vpn_pfs_exchange));
        activity.setItemLabel(dnsRow,           activity.getLocalizedString(R.string.vpn_dns_server));
        activity.setItemLabel(dhGroupRow,       activity.getLocalizedString(R.string.vpn_dh_group));
        activity.setItemLabel(sslProtocolRow,   activity.getLocalizedString(R.string.vpn_ssl_SSLProtocol));
        activity.setItemLabel(sslEncryptionRow, activity.getLocalizedString(R.string.vpn_ssl_SSLEncryption));
        activity.setItemLabel(sslCertAlgRow,    activity.getLocalizedString(R.string.vpn_ssl_SSLCertificateAlg));

        activity.setItemLabel(ikeCipherRow,     activity.getLocalizedString(R.string.vpn_ike_cipher));
        activity.setItemLabel(ikeHashRow,       activity.getLocalizedString(R.string.vpn_hash_alg));
        activity.setItemLabel(espCipherRow,     activity.getLocalizedString(R.string.vpn_esp_cipher));
        activity.setItemLabel(hmacAlgRow,       activity.getLocalizedString(R.string.vpn_hmac_alg));
        activity.setItemLabel(ikeLifetimeRow,   activity.getLocalizedString(R.string.IKE_LifeTime));
        activity.setItemLabel(ipsecLifetimeRow, activity.getLocalizedString(R.string.IPSEC_LifeTime));

        saveButton.setText(activity.getLocalizedString(R.string.btn_save));
        cancelButton.setText(activity.getLocalizedString(R.string.btn_cancel));
    }

    /**
     * A null argument starts a new profile with a freshly generated key; otherwise the passed
     * object itself is kept, not copied. It is not changed here because readProfile builds a
     * separate result. Widgets are not refilled in this method.
     */
    public final void loadProfile(com.dorrelia.api.model.VpnProperties prof) {
        activity.showScreen(Screen.PROFILE);
        if(prof == null) {
            profile = new com.dorrelia.api.model.VpnProperties();
            profile.generateKey();
            isEditing = false;
            activity.setTitleText(activity.getLocalizedString(R.string.app_label_new_config));
        } else {
            profile = prof;
            isEditing = true;
            activity.setTitleText(activity.getLocalizedString(R.string.app_label_edit_config));
        }

        // Moves the main body horizontally from its position to one parent width to the left
        // (toXDelta -1 relative to parent), with no vertical change, over 300 ms, accelerating.
        // Further work on completion is left to SlideInAnimationListener.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,-1, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new SlideInAnimationListener(this));
        activity.findViewById(R.id.main_layout_body).startAnimation(animation);

    }

    /**
     * Linear search by label that falls back to position 0 when there is no match, when name is
     * null (equals returns false) or when reading the list throws. The result is a valid spinner
     * position only while getTrustedCaCrls returns entries in the same order buildCaList used.
     */
    private int indexOfServerName(String name) {
        int selIndex = 0;
        try {
            List<CaCrlRecord> db = vpnManager.getTrustedCaCrls();
            for(int i = 0; i < db.size(); i++) {
                if(db.get(i).label.equals(name)) {
                    selIndex = i;
                    break;
                }
            }
        } catch (Exception ignored) {}
        return selIndex;
    }

    //region view utilites

    private String readText(LinearLayout parent) {
        // A row without an EditText reads as "", so callers treat missing fields exactly like
        // empty ones.
        return (MainActivity.findEditText(parent) == null) ? "" : MainActivity.findEditText(parent).getText().toString();
    }

    int readSpinnerIndex(LinearLayout parent) {
        // -1 when the row has no spinner or the spinner has no selection; every FromIndex mapping
        // and readProfile switch sends -1 to its default branch.
        return (MainActivity.findSpinner(parent) == null) ? -1 : MainActivity.findSpinner(parent).getSelectedItemPosition();
    }

    private void setFieldText(LinearLayout parent, String value) {
        // Silently skipped for rows without an EditText, such as spinner rows.
        if(MainActivity.findEditText(parent) != null) MainActivity.findEditText(parent).setText(value);
    }

    //endregion

    //region static mappings – view option list indices ↔ model enums

    static com.dorrelia.api.model.IkeMode vpnTypeFromIndex(int idx) {
        // Positions must follow IKE_VERSION_NAMES. Any other index, including -1 from a missing
        // spinner, falls back to IKEV2. This is the inverse of vpnTypeToIndex.
        return switch (idx) {
            case 1  -> IkeMode.MAIN_MODE;
            case 2  -> IkeMode.AGGRESSIVE_MODE;
            case 3  -> IkeMode.SSL;
            default -> IkeMode.IKEV2;
        };
    }

    /**
     * Inverse of vpnTypeFromIndex: IKEV2 and any other constant map to position 0. A null argument
     * throws NullPointerException, as with every enum switch in these ToIndex helpers.
     */
    private static int vpnTypeToIndex(com.dorrelia.api.model.IkeMode v) {
        return switch (v) {
            case MAIN_MODE       -> 1;
            case AGGRESSIVE_MODE -> 2;
            case SSL             -> 3;
            default              -> 0;
        };
    }

    static com.dorrelia.api.model.AlwaysOn alwaysOnFromIndex(int idx) {
        // Only position 1 means Disable; 0, -1 and any other value give Enable, so a missing
        // spinner yields Enable.
        return idx == 1 ? AlwaysOn.Disable : AlwaysOn.Enable;
    }

    private static int alwaysOnToIndex(com.dorrelia.api.model.AlwaysOn v) {
        return switch (v) {
            case Disable -> 1;
            default      -> 0;
        };
    }

    /**
     * Inverse of authMethodToIndex, matching the AUTH_METHOD_NAMES order the auth spinner is built
     * from; unknown positions including -1 give PSKEY.
     */
    static com.dorrelia.api.model.AuthMethod authMethodFromIndex(int idx) {
        return switch (idx) {
            case 1  -> com.dorrelia.api.model.AuthMethod.RSASIG;
            case 2  -> com.dorrelia.api.model.AuthMethod.XAUTH_PSKEY_I;
            case 3  -> com.dorrelia.api.model.AuthMethod.XAUTH_RSASIG_I;
            default -> com.dorrelia.api.model.AuthMethod.PSKEY;
        };
    }

    private static int authMethodToIndex(com.dorrelia.api.model.AuthMethod v) {
        return switch (v) {
            case RSASIG        -> 1;
            case XAUTH_PSKEY_I -> 2;
            case XAUTH_RSASIG_I-> 3;
            default            -> 0;
        };
    }

    /**
     * Position 0 is MODP1024, the default in readProfile's dhGroup switch, and the order must
     * follow DH_GROUP_NAMES. This list has no NONE entry, so a group sits one place lower than in
     * the PFS list: MODP2048 is 2 here but 3 in pfsGroupToIndex.
     */
    private static int dhGroupToIndex(IkeDhGroup v) {
        return switch (v) {
            case MODP1536 -> 1;
            case MODP2048 -> 2;
            case MODP3072 -> 3;
            case MODP4096 -> 4;
            case MODP6144 -> 5;
            case MODP8192 -> 6;
            default       -> 0;
        };
    }

    /**
     * Index 0 is NONE, matching the default in readProfile. Positions must follow PFS_GROUP_NAMES.
     */
    private static int pfsGroupToIndex(DhGroup v) {
        // Example: MODP2048 maps to 3, and readProfile's pfsRow switch turns 3 back into MODP2048.
        return switch (v) {
            case MODP1024 -> 1;
            case MODP1536 -> 2;
            case MODP2048 -> 3;
            case MODP3072 -> 4;
            case MODP4096 -> 5;
            case MODP6144 -> 6;
            case MODP8192 -> 7;
            default       -> 0;
        };
    }

    /**
     * Nine positions, 0 to 8: 0 is AES_128 (readProfile's default) and NULL is last at 8. The
     * order must follow ESP_CIPHER_NAMES and readProfile's espCipher switch.
     */
    private static int espCipherToIndex(com.dorrelia.api.model.EspCipher v) {
        return switch (v) {
            case AES_192    -> 1;
            case AES_256    -> 2;
            case TRIPLE_DES -> 3;
            case SEED       -> 4;
            case ARIA_128   -> 5;
            case ARIA_192   -> 6;
            case ARIA_256   -> 7;
            case NULL       -> 8;
            default         -> 0;
        };
    }

    /**
     * Position 0 is SHA1, readProfile's default for hmacAlg; the order must follow HASH_NAMES_ALL,
     * from which hmacAlgRow is built.
     */
    private static int hmacAlgToIndex(com.dorrelia.api.model.HmacAlg v) {
        return switch (v) {
            case SHA2_256 -> 1;
            case SHA2_384 -> 2;
            case SHA2_512 -> 3;
            case HAS160   -> 4;
            default       -> 0;
        };
    }

    /**
     * Index 0 is AES_128. This must mirror the ikeCipher switch in readProfile and the order of
     * CIPHER_NAMES.
     */
    private static int ikeCipherToIndex(com.dorrelia.api.model.EncryptionAlgorithm v) {
        return switch (v) {
            case AES_192    -> 1;
            case AES_256    -> 2;
            case TRIPLE_DES -> 3;
            case SEED       -> 4;
            case ARIA_128   -> 5;
            case ARIA_192   -> 6;
            case ARIA_256   -> 7;
            default         -> 0;
        };
    }

    /**
     * Position 0 is SHA1; the three positions must follow HASH_NAMES and readProfile's hashAlg
     * switch.
     */
    private static int ikeHashToIndex(com.dorrelia.api.model.HashAlg v) {
        return switch (v) {
            case SHA2_256 -> 1;
            case SHA2_512 -> 2;
            default       -> 0;
        };
    }

    /**
     * Position 0 is TCP and 1 is UDP, the order of TRANSPORT_NAMES and of readProfile's
     * sslProtocol switch.
     */
    private static int sslProtocolToIndex(TransportProtocol v) {
        return switch (v) {
            case UDP -> 1;
            default  -> 0;
        };
    }

    /**
     * Position 0 is AES and 1 is Triple_DES, matching CIPHER_TYPE_NAMES and readProfile's
     * sslEncryption switch.
     */
    private static int sslEncryptionToIndex(CipherType v) {
        return switch (v) {
            case Triple_DES -> 1;
            default         -> 0;
        };
    }

    /**
     * Position 0 is SHA1, 1 is SHA256, 2 is MD5, matching HMAC_NAMES and readProfile's sslCertAlg
     * switch.
     */
    private static int sslCertAlgToIndex(com.dorrelia.api.model.HashAlgorithm v) {
        return switch (v) {
            case SHA256 -> 1;
            case MD5    -> 2;
            default     -> 0;
        };
    }

    /**
     * Bounds-checked lookup into the CA/CRL list. A negative index (such as -1 from an empty
     * spinner), an out-of-range index or a failure while reading the list gives null, which
     * readProfile stores as an empty sslCa.
     */
    CaCrlRecord serverAt(int index) {
        try {
            List<CaCrlRecord> db = vpnManager.getTrustedCaCrls();
            return (index >= 0 && index < db.size()) ? db.get(index) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    //endregion

    //region form <-> profile

    /** Builds a new profile from the current form values, keeping the key of the edited profile. */
    VpnProperties readProfile() {
        // A new object is filled, so the profile given to loadProfile is not modified by reading
        // the form.
        VpnProperties result = new VpnProperties();
        // Carries over the key so the result stays identified with the edited profile; for a new
        // profile this is the key generated in loadProfile.
        result.setKey(profile.getKey());
        result.profileName = readText(nameRow);
        result.gateways = readText(gatewayRow);
        // The mode comes from the type spinner, not from profile.ikeVersion, so the user's current
        // choice decides which branch is read.
        result.ikeVersion = vpnTypeFromIndex(readSpinnerIndex(typeRow));
        // Only the fields of the chosen branch are read; those of the other branch keep whatever
        // the VpnProperties constructor gives them.
        if (result.ikeVersion != IkeMode.IKEV2 && result.ikeVersion != IkeMode.MAIN_MODE
                && result.ikeVersion != IkeMode.AGGRESSIVE_MODE) {
            // The CA is stored by label, the same field indexOfServerName matches when fillForm
            // reselects it. Example: with an empty CA list the spinner position is -1, serverAt
            // returns null and sslCa becomes "".
            CaCrlRecord ca = serverAt(readSpinnerIndex(sslCaRow));
            result.sslCa = ca == null ? "" : ca.label;
            result.sslUsername = readText(sslUsernameRow);
            result.sslPassword = readText(sslPasswordRow);
            // Integer.valueOf throws NumberFormatException on empty or non-numeric text.
            // updateSaveButton keeps saving disabled while this field is empty in SSL mode.
            result.serverPort = Integer.valueOf(readText(gatewayPortRow));
            result.sslProtocol = switch (readSpinnerIndex(sslProtocolRow)) {
                case 1  -> TransportProtocol.UDP;
                default -> TransportProtocol.TCP;
            };
            result.sslEncryption = switch (readSpinnerIndex(sslEncryptionRow)) {
                case 1  -> CipherType.Triple_DES;
                default -> CipherType.AES;
            };
            result.sslCertAlg = switch (readSpinnerIndex(sslCertAlgRow)) {
                case 1  -> HashAlgorithm.SHA256;
                case 2  -> HashAlgorithm.MD5;
                default -> HashAlgorithm.SHA1;
            };
        } else {
            // All credential rows are read whatever the method, including rows showAuthFields has
            // detached. For RSASIG, for example, the text left in pskRow still lands in
            // presharedKey.
            result.authMethod = authMethodFromIndex(readSpinnerIndex(authMethodsRow));
            result.localId = readText(localIdRow);
            result.presharedKey = readText(pskRow);
            result.xauthUsername = readText(xauthUserRow);
            result.xauthPassword = readText(xauthPassRow);
            result.localIp = readText(localAddressRow);
            result.remoteIp = readText(routesRow);
            // Position 0 and -1 mean NONE; positions 1 to 7 mirror pfsGroupToIndex.
            result.pfsGroup = switch (readSpinnerIndex(pfsRow)) {
                case 1  -> DhGroup.MODP1024;
                case 2  -> DhGroup.MODP1536;
                case 3  -> DhGroup.MODP2048;
                case 4  -> DhGroup.MODP3072;
                case 5  -> DhGroup.MODP4096;
                case 6  -> DhGroup.MODP6144;
                case 7  -> DhGroup.MODP8192;
                default -> DhGroup.NONE;
            };
            result.dnsServer = readText(dnsRow);
            // Unlike the PFS list there is no NONE here: position 0 and -1 give MODP1024.
            result.dhGroup = switch (readSpinnerIndex(dhGroupRow)) {
                case 1  -> IkeDhGroup.MODP1536;
                case 2  -> IkeDhGroup.MODP2048;
                case 3  -> IkeDhGroup.MODP3072;
                case 4  -> IkeDhGroup.MODP4096;
                case 5  -> IkeDhGroup.MODP6144;
                case 6  -> IkeDhGroup.MODP8192;
                default -> IkeDhGroup.MODP1024;
            };
            result.ikeCipher = switch (readSpinnerIndex(ikeCipherRow)) {
                case 1  -> EncryptionAlgorithm.AES_192;
                case 2  -> EncryptionAlgorithm.AES_256;
                case 3  -> EncryptionAlgorithm.TRIPLE_DES;
                case 4  -> EncryptionAlgorithm.SEED;
                case 5  -> EncryptionAlgorithm.ARIA_128;
                case 6  -> EncryptionAlgorithm.ARIA_192;
                case 7  -> EncryptionAlgorithm.ARIA_256;
                default -> EncryptionAlgorithm.AES_128;
            };
            result.hashAlg = switch (readSpinnerIndex(ikeHashRow)) {
                case 1  -> HashAlg.SHA2_256;
                case 2  -> HashAlg.SHA2_512;
                default -> HashAlg.SHA1;
            };
            result.espCipher = switch (readSpinnerIndex(espCipherRow)) {
                case 1  -> EspCipher.AES_192;
                case 2  -> EspCipher.AES_256;
                case 3  -> EspCipher.TRIPLE_DES;
                case 4  -> EspCipher.SEED;
                case 5  -> EspCipher.ARIA_128;
                case 6  -> EspCipher.ARIA_192;
                case 7  -> EspCipher.ARIA_256;
                case 8  -> EspCipher.NULL;
                default -> EspCipher.AES_128;
            };
            result.hmacAlg = switch (readSpinnerIndex(hmacAlgRow)) {
                case 1  -> HmacAlg.SHA2_256;
                case 2  -> HmacAlg.SHA2_384;
                case 3  -> HmacAlg.SHA2_512;
                case 4  -> HmacAlg.HAS160;
                default -> HmacAlg.SHA1;
            };
            // Both lifetimes must parse as int or this throws NumberFormatException; the save
            // button stays disabled while either field is empty in the IKE modes.
            result.ikeLifetime = Integer.valueOf(readText(ikeLifetimeRow));
            result.ipsecLifetime = Integer.valueOf(readText(ipsecLifetimeRow));
        }
        // Read in both modes, since alwaysOnRow is one of the fixed rows showForm always shows.
        result.alwaysOn = alwaysOnFromIndex(readSpinnerIndex(alwaysOnRow));
        return result;
    }

    /**
     * Writes every row, including rows hidden for the current mode, so switching mode afterwards
     * shows the profile's stored values rather than stale text. Ints such as the port and
     * lifetimes are shown through String.valueOf.
     */
    void fillForm(VpnProperties prof) {
        setFieldText(nameRow, prof.profileName);
        setFieldText(gatewayRow, prof.gateways);
        setSpinnerSelection(typeRow, vpnTypeToIndex(prof.ikeVersion));
        setSpinnerSelection(alwaysOnRow, alwaysOnToIndex(prof.alwaysOn));
        setFieldText(gatewayPortRow, String.valueOf(prof.serverPort));
        setSpinnerSelection(authMethodsRow, authMethodToIndex(prof.authMethod));
        setFieldText(localIdRow, prof.localId);
        // The subject comes from the store's current certificate, not from the profile, and is
        // cleared when there is none.
        if (vpnManager.getCertificate() != null) {
            String subject = vpnManager.getCertificate().subject;
            setFieldText(localSubRow, subject);
        } else {
            setFieldText(localSubRow, "");
        }
        setFieldText(pskRow, prof.presharedKey);
        setFieldText(xauthUserRow, prof.xauthUsername);
        setFieldText(xauthPassRow, prof.xauthPassword);
        setFieldText(sslUsernameRow, prof.sslUsername);
        setFieldText(sslPasswordRow, prof.sslPassword);
        // The CA is selected by label; an unmatched or null label selects position 0.
        setSpinnerSelection(sslCaRow, indexOfServerName(prof.sslCa));
        setSpinnerSelection(sslCertAlgRow, sslCertAlgToIndex(prof.sslCertAlg));
        setSpinnerSelection(sslEncryptionRow, sslEncryptionToIndex(prof.sslEncryption));
        setSpinnerSelection(sslProtocolRow, sslProtocolToIndex(prof.sslProtocol));
        setFieldText(localAddressRow, prof.localIp);
        setFieldText(routesRow, prof.remoteIp);
        setSpinnerSelection(pfsRow, pfsGroupToIndex(prof.pfsGroup));
        setSpinnerSelection(dhGroupRow, dhGroupToIndex(prof.dhGroup));
        setSpinnerSelection(ikeCipherRow, ikeCipherToIndex(prof.ikeCipher));
        setSpinnerSelection(ikeHashRow, ikeHashToIndex(prof.hashAlg));
        setSpinnerSelection(espCipherRow, espCipherToIndex(prof.espCipher));
        setSpinnerSelection(hmacAlgRow, hmacAlgToIndex(prof.hmacAlg));
        setFieldText(dnsRow, prof.dnsServer);
        setFieldText(ikeLifetimeRow, String.valueOf(prof.ikeLifetime));
        setFieldText(ipsecLifetimeRow, String.valueOf(prof.ipsecLifetime));
    }

    /** Refreshes the CA spinner and puts the form rows into the form container. */
    void showForm() {
        // Rebuilds the CA spinner's adapter from the current list, so its positions match what
        // serverAt and indexOfServerName read. A failure is logged under the tag xnvpn and
        // swallowed, so the rows below are still placed.
        try {
            Spinner spinner = sslCaRow.findViewById(R.id.my_item_spinner);
            if (spinner != null) {
                String[] names = buildCaList();
                spinner.setAdapter(new TextSpinnerAdapter(activity, names, activity.getTypeface()));
            }
        } catch (Exception e) {
            Log.e("xnvpn", e.toString());
            e.printStackTrace();
        }
        // Cleared first so repeated calls do not add a row that already has this parent. The fixed
        // order is name, gateway, always-on, type, then the mode-dependent container.
        vpnForm.removeAllViews();
        vpnForm.addView(nameRow);
        vpnForm.addView(gatewayRow);
        vpnForm.addView(alwaysOnRow);
        vpnForm.addView(typeRow);
        vpnForm.addView(authContainer);
        // The initial mode rows follow the stored profile, not the type spinner, so the spinner
        // must already show the same mode for the layout and readProfile to agree.
        showModeFields(profile.ikeVersion, profile.authMethod);
    }

    /** Enables the save button only when every field required by the selected mode is filled in. */
    void updateSaveButton() {
        boolean enabled = false;
        // Name and gateway are required in every mode.
        if (!readText(nameRow).isEmpty() && !readText(gatewayRow).isEmpty()) {
            IkeMode mode = vpnTypeFromIndex(readSpinnerIndex(typeRow));
            // SSL mode needs port, username and password. The CA choice and the three SSL spinners
            // are not checked.
            if (mode != IkeMode.IKEV2 && mode != IkeMode.MAIN_MODE && mode != IkeMode.AGGRESSIVE_MODE) {
                if (!readText(gatewayPortRow).isEmpty() && !readText(sslUsernameRow).isEmpty()
                        && !readText(sslPasswordRow).isEmpty()) {
                    enabled = true;
                }
            } else {
                AuthMethod method = authMethodFromIndex(readSpinnerIndex(authMethodsRow));
                // RSA methods check localSubRow, which has no key listener. Its text therefore
                // comes from the certificate subject set in buildViews or fillForm, not from
                // typing.
                boolean credentialsSet = switch (method) {
                    case PSKEY          -> !readText(localIdRow).isEmpty() && !readText(pskRow).isEmpty();
                    case RSASIG         -> !readText(localSubRow).isEmpty();
                    case XAUTH_PSKEY_I  -> !readText(localIdRow).isEmpty() && !readText(pskRow).isEmpty()
                            && !readText(xauthUserRow).isEmpty() && !readText(xauthPassRow).isEmpty();
                    case XAUTH_RSASIG_I -> !readText(localSubRow).isEmpty()
                            && !readText(xauthUserRow).isEmpty() && !readText(xauthPassRow).isEmpty();
                    // Any other constant counts as having its credentials set.
                    default             -> true;
                };
                // Beyond the credentials, the IKE modes require local address, routes and both
                // lifetimes; DNS and the algorithm spinners are not checked.
                if (credentialsSet && !readText(localAddressRow).isEmpty() && !readText(routesRow).isEmpty()
                        && !readText(ikeLifetimeRow).isEmpty() && !readText(ipsecLifetimeRow).isEmpty()) {
                    enabled = true;
                }
            }
        }
        saveButton.setEnabled(enabled);
        // Teal (#48d5c5) when enabled and grey otherwise, read back from the state set just above.
        saveButton.setTextColor(saveButton.isEnabled() ? Color.parseColor("#48d5c5") : Color.GRAY);
    }

    //endregion

    //region layout construction

    public final void buildViews() {
        // Every row below takes its initial value from this.profile, so whichever profile is
        // current when this runs seeds the widgets.
        profileLayout = activity.findViewById(R.id.profile_layout);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent root, so profileContent is detached and must be attached
        // elsewhere to be shown.
        profileContent = (LinearLayout)inflater.inflate(R.layout.main_layout_profile_content, null, false);
        vpnForm        = profileContent.findViewById(R.id.vpn_form);
        saveButton     = profileContent.findViewById(R.id.positive_button);
        cancelButton   = profileContent.findViewById(R.id.negative_button);

        saveButton.setOnClickListener(new ApplyConfigClickListener(this));
        cancelButton.setOnClickListener(new ConfigClickListener(this));
        saveButton.setTypeface(activity.getTypeface());
        cancelButton.setTypeface(activity.getTypeface());

        // One watcher instance is attached to every editable row below; spinner rows do not use
        // it.
        InputRecheckWatcher recheckWatcher = new InputRecheckWatcher(this);

        // ── Connection section ────────────────────────────────────────────────

        nameRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_name),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                profile.profileName, true, 30,
                new InputFilter[]{new SanitizingInputFilter(this)},
                "", "", "", null);
        MainActivity.findEditText(nameRow).addTextChangedListener(recheckWatcher);

        gatewayRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_gateway),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                profile.gateways, true, 255,
                new InputFilter[]{new StrictCharsInputFilter(this)},
                "", "", "", null);
        MainActivity.findEditText(gatewayRow).addTextChangedListener(recheckWatcher);

        gatewayPortRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_gateway_port),
                InputType.TYPE_CLASS_NUMBER, String.valueOf(profile.serverPort), true, 7,
                new InputFilter[]{new PortCharInputFilter(this)},
                "", "", "", null);
        MainActivity.findEditText(gatewayPortRow).addTextChangedListener(recheckWatcher);

        // One filter instance is used by both lifetime rows.
        LifetimeCharInputFilter lifetimeFilter = new LifetimeCharInputFilter(this);

        ikeLifetimeRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.IKE_LifeTime),
                InputType.TYPE_CLASS_NUMBER, String.valueOf(profile.ikeLifetime), true, 7,
                new InputFilter[]{lifetimeFilter},
                "", "", "", null);
        MainActivity.findEditText(ikeLifetimeRow).addTextChangedListener(recheckWatcher);

        new IpsecLifetimeInputFilter(this);

        // Uses the same lifetimeFilter as ikeLifetimeRow.
        ipsecLifetimeRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.IPSEC_LifeTime),
                InputType.TYPE_CLASS_NUMBER, String.valueOf(profile.ipsecLifetime), true, 7,
                new InputFilter[]{lifetimeFilter},
                "", "", "", null);
        MainActivity.findEditText(ipsecLifetimeRow).addTextChangedListener(recheckWatcher);

        // Spinner rows receive a listener object bound to this form; the rows built later with a
        // null listener have no selection callback and are only read in readProfile.
        alwaysOnRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_always_on),
                VpnProperties.SWITCH_STATE_NAMES, alwaysOnToIndex(profile.alwaysOn),
                new SelectedIndexListener(this));

        // Its position comes from vpnTypeToIndex, so it matches the IKE_VERSION_NAMES order that
        // vpnTypeFromIndex decodes.
        typeRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_vpn_type),
                VpnProperties.IKE_VERSION_NAMES, vpnTypeToIndex(profile.ikeVersion),
                new SelectedAuthModeListener(this));

        // ── Authentication section ────────────────────────────────────────────

        authMethodsRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_auth_methods),
                VpnProperties.AUTH_METHOD_NAMES,
                authMethodToIndex(profile.authMethod),
                new SelectedModeListener(this));

        localIdRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_local_id),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                String.valueOf(profile.localId), true, 0xFF,
                new InputFilter[]{new LocalIdCharInputFilter(this)},
                "", "", "", null);
        MainActivity.findEditText(localIdRow).addTextChangedListener(recheckWatcher);

        // The label is the row name followed by a hint string. The initial text is the store
        // certificate's subject, or "" when there is none.
        localSubRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_local_sub) + " " +
                        activity.getLocalizedString(R.string.vpn_local_sub_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                (vpnManager.getCertificate() == null) ? "" : vpnManager.getCertificate().subject,
                false, -1, null, "", "", "", null);
        MainActivity.findEditText(localSubRow).addTextChangedListener(recheckWatcher);
        // Removing the key listener stops keyboard entry while the field stays focusable; long
        // clicks go to PkiLongClickListener.
        MainActivity.findEditText(localSubRow).setKeyListener(null);
        MainActivity.findEditText(localSubRow).setOnLongClickListener(new PkiLongClickListener(this));

        pskRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_psk),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                profile.presharedKey, true, 0b11111,
                new InputFilter[]{new PresharedKeyCharInputFilter(this)},
                "", "", "", null);
        MainActivity.findEditText(pskRow).addTextChangedListener(recheckWatcher);
        // Masks the displayed characters without changing the text that readText returns.
        MainActivity.findEditText(pskRow).setTransformationMethod(new PasswordTransformationMethod());

        // Both filters are shared by the XAUTH and SSL username and password rows.
        UsernameCharInputFilter usernameFilter = new UsernameCharInputFilter(this);
        PasswordCharInputFilter passwordFilter = new PasswordCharInputFilter(this);

        xauthUserRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_xauth_username),
                InputType.TYPE_CLASS_TEXT, profile.xauthUsername, true, 0b11111,
                new InputFilter[]{usernameFilter},
                "", "", "", null);
        MainActivity.findEditText(xauthUserRow).addTextChangedListener(recheckWatcher);

        xauthPassRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_xauth_password),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                profile.xauthPassword, true, 0b11111,
                new InputFilter[]{passwordFilter},
                "", "", "", null);
        MainActivity.findEditText(xauthPassRow).addTextChangedListener(recheckWatcher);
        MainActivity.findEditText(xauthPassRow).setTransformationMethod(new PasswordTransformationMethod());

        sslUsernameRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_ssl_username),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                profile.sslUsername, true, 0b11111,
                new InputFilter[]{usernameFilter},
                "", "", "", null);
        MainActivity.findEditText(sslUsernameRow).addTextChangedListener(recheckWatcher);

        sslPasswordRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_ssl_password),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                profile.sslPassword, true, 0b11111,
                new InputFilter[]{passwordFilter},
                "", "", "", null);
        MainActivity.findEditText(sslPasswordRow).addTextChangedListener(recheckWatcher);
        MainActivity.findEditText(sslPasswordRow).setTransformationMethod(new PasswordTransformationMethod());

        // Address rows also pass a mask pattern, a separator regex, the separator characters and a
        // list of doubled-separator sequences, where the text rows pass empty strings and null.
        // 0b1111 (15) equals the length of the mask ___.___.___.___.
        localAddressRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_local_address),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                profile.localIp, true, 0b1111,
                new InputFilter[]{new DecimalFilter(this)},
                "___.___.___.___", "\\.", ".", new String[]{".."});
        MainActivity.findEditText(localAddressRow).addTextChangedListener(recheckWatcher);

        // Here the separator regex and characters cover both '.' and '/', and 0b10010 (18) equals
        // the length of the mask ___.___.___.___/__.
        routesRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_routes),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                profile.remoteIp, true, 0b10010,
                new InputFilter[]{new RemoteAddressCharInputFilter(this)},
                "___.___.___.___/__", "(\\.)|/", "./", new String[]{"..", "//", "./", "/."});
        MainActivity.findEditText(routesRow).addTextChangedListener(recheckWatcher);

        // PFS_GROUP_NAMES starts with NONE, which is why pfsGroupToIndex and dhGroupToIndex differ
        // by one for the same group.
        pfsRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_pfs_exchange),
                VpnProperties.PFS_GROUP_NAMES, pfsGroupToIndex(profile.pfsGroup), null);

        dhGroupRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_dh_group),
                VpnProperties.DH_GROUP_NAMES, dhGroupToIndex(profile.dhGroup), null);

        ikeCipherRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_ike_cipher),
                VpnProperties.CIPHER_NAMES, ikeCipherToIndex(profile.ikeCipher), null);

        ikeHashRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_hash_alg),
                VpnProperties.HASH_NAMES, ikeHashToIndex(profile.hashAlg), null);

        espCipherRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_esp_cipher),
                VpnProperties.ESP_CIPHER_NAMES, espCipherToIndex(profile.espCipher), null);

        hmacAlgRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_hmac_alg),
                VpnProperties.HASH_NAMES_ALL, hmacAlgToIndex(profile.hmacAlg), null);

        dnsRow = activity.createFloatingEditItem(
                activity.getLocalizedString(R.string.vpn_dns_server),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                profile.dnsServer, true, 0b1111,
                new InputFilter[]{new DnsServerCharInputFilter(this)},
                "___.___.___.___", "\\.", ".", new String[]{".."});
        MainActivity.findEditText(dnsRow).addTextChangedListener(recheckWatcher);

        // Built from the CA list as it is now; showForm rebuilds this spinner's adapter later, so
        // the list may change between the two calls.
        sslCaRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_ssl_SSLca),
                buildCaList(), indexOfServerName(profile.sslCa), null);

        sslProtocolRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_ssl_SSLProtocol),
                VpnProperties.TRANSPORT_NAMES, sslProtocolToIndex(profile.sslProtocol), null);

        sslEncryptionRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_ssl_SSLEncryption),
                VpnProperties.CIPHER_TYPE_NAMES, sslEncryptionToIndex(profile.sslEncryption), null);

        sslCertAlgRow = activity.createSpinnerItem(
                activity.getLocalizedString(R.string.vpn_ssl_SSLCertificateAlg),
                VpnProperties.HMAC_NAMES, sslCertAlgToIndex(profile.sslCertAlg), null);

        // FILL_PARENT has the same value as MATCH_PARENT. The same params object is given to both
        // containers.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The containers are created last and only here, so showForm, showModeFields and
        // showAuthFields need buildViews to have run.
        authContainer = new LinearLayout(activity);
        authContainer.setOrientation(LinearLayout.VERTICAL);
        authContainer.setLayoutParams(params);

        authMethodContainer = new LinearLayout(activity);
        authMethodContainer.setOrientation(LinearLayout.VERTICAL);
        authMethodContainer.setLayoutParams(params);
    }

    /** Builds the display-name array of the trusted CA/CRL entries for the spinner. */
    private String[] buildCaList() {
        // Display names come from each record's name, while saving and reselection use its label;
        // they stay aligned only through the shared list order. An empty list gives an empty array
        // and therefore a spinner with no selection.
        List<CaCrlRecord> entries = vpnManager.getTrustedCaCrls();
        String[] names = new String[entries.size()];
        int i = 0;
        for (CaCrlRecord r : entries) names[i++] = r.name;
        return names;
    }

    //endregion

    //region show / hide

    public final void animateOut() {
        // Moves the profile layout from its position to one parent width to the right, with no
        // vertical change, over 500 ms, accelerating.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        // Completion is handled by AnimationEndClearListener, which is bound to this form.
        animation.setAnimationListener(new AnimationEndClearListener(this));
        profileLayout.startAnimation(animation);
    }

    //endregion
}
