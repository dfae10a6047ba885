/*
 * App-wide settings held as public fields and carried as one space-separated string of key=value
 * items. toString writes eight items and parse reads them back in any order. Each item is parsed
 * in its own try, so a bad value falls back to that field's default instead of failing the whole
 * parse. reserved1 and reserved2 are not part of the string. Two static helpers turn the default
 * optimization and firewall constants into numeric codes.
 */
package com.dorrelia.api.model;

import android.util.Log;

import java.io.Serializable;

/**
 * The global settings data to be used for a global or default settings.
 */
public final class GlobalSettings implements Serializable {

    public DnsPolicy needDns = DnsPolicy.UNDEFINED;         // the DNS policy
    public String reserved1 = "";
    public String reserved2 = "";
    public boolean screenLockEnabled = false;               //Screen Lock is enable or disable.
    public ScreenLockType screenLockType = ScreenLockType.PIN;
    /**
     * The PIN and pattern are written as-is by toString, so a value containing a space would split
     * into separate items on parse.
     */
    public String screenLockPin = "";                       //PIN
    public String screenLockPattern = "";                   //Pattern
    public boolean openLanguage = false;
    public Language language = Language.EN;
    public boolean appFirewallEnabled = false;

    /**
     * @return the numeric code of the default optimization mode
     */
    public static int getOptimizationCode() {
        int code = 0;
        // Codes follow the enum's declaration order, DISABLE 0 through UDPOPTIMIZATION_FEC 5; with
        // DEFAULT_OPTIMIZATION set to DISABLE this returns 0.
        switch (DEFAULT_OPTIMIZATION) {
            case DISABLE: code = 0; break;
            case UDPOPTIMIZATION: code = 1; break;
            case REORDERING: code = 2; break;
            case UDPOPTIMIZATION_REORDERING: code = 3; break;
            case FEC: code = 4; break;
            case UDPOPTIMIZATION_FEC: code = 5; break;
        }
        return code;
    }

    /**
     * @return the numeric code of the default firewall mode
     */
    public static int getFirewallCode() {
        int code = 0;
        // ALLOW_ALL_EXCEPT_BLACK maps to 0, BLOCK_ALL_EXCEPT_WHITE to 1 and ALWAY_ASK to 2, so the
        // current default gives 0.
        switch (DEFAULT_FIREWALL_MODE) {
            case ALLOW_ALL_EXCEPT_BLACK: code = 0; break;
            case BLOCK_ALL_EXCEPT_WHITE: code = 1; break;
            case ALWAY_ASK: code = 2; break;
        }
        return code;
    }

    /**
     * Both defaults are final, so the two code helpers return fixed values.
     */
    public static final OptimizationMode DEFAULT_OPTIMIZATION = OptimizationMode.DISABLE;
    public static final FirewallMode DEFAULT_FIREWALL_MODE = FirewallMode.ALLOW_ALL_EXCEPT_BLACK;

    /**
     * Enum fields are written with name(), so renaming a ScreenLockType, Language or DnsPolicy
     * constant makes older strings fall back to defaults on parse.
     */
    public final String toString() {
        String str_screen_lock_enable = "screen_lock_enable=" + String.valueOf(this.screenLockEnabled);
        String str_screen_lock_type = "screen_lock_type=" + this.screenLockType.name();
        String str_screen_lock_pin = "screen_lock_pin_value=" + this.screenLockPin;
        String str_screen_lock_pattern = "screen_lock_pattern_value=" + this.screenLockPattern;
        String str_language = "language=" + this.language.name();
        String str_openLanguage = "open_language=" + String.valueOf(this.openLanguage);
        String str_need_dns = "need_dns=" + this.needDns.name();
        String str_app_fw_enable = "app_fw_enable=" + String.valueOf(this.appFirewallEnabled);

        return str_screen_lock_enable + " "
                + str_screen_lock_type + " "
                + str_screen_lock_pin + " "
                + str_screen_lock_pattern + " "
                + str_language + " "
                + str_openLanguage + " "
                + str_need_dns + " "
                + str_app_fw_enable;
    }

    public static GlobalSettings parse(String str) {
        // Null or empty input gives null rather than a default instance.
        if (str == null || str.isEmpty()) {
            return null;
        }

        String[] propItems = str.split(" ");
        GlobalSettings prop = null;
        try {
            // create prop
            prop = new GlobalSettings();
            for (int i = 0; i < propItems.length; i++) {
                // Prefix matching does not depend on item order, and items with no known prefix
                // are ignored; missing keys keep the field initializers.
                if (propItems[i].startsWith("need_dns=")) {
                    try {
                        // An unknown or empty DnsPolicy name throws IllegalArgumentException here
                        // and resets the field to UNDEFINED.
                        prop.needDns = DnsPolicy.valueOf(propItems[i].substring("need_dns=".length()));
                    } catch (Exception ee) {
                        prop.needDns = DnsPolicy.UNDEFINED;
                    }
                } else if (propItems[i].startsWith("screen_lock_enable=")) {
                    try {
                        // Boolean.valueOf returns true only for true in any letter case and false
                        // for everything else, so yes gives false.
                        prop.screenLockEnabled = Boolean.valueOf(propItems[i].substring("screen_lock_enable=".length()));
                    } catch (Exception ee) {
                        prop.screenLockEnabled = false;
                    }
                } else if (propItems[i].startsWith("screen_lock_type=")) {
                    try {
                        // An unrecognized lock type falls back to PIN.
                        prop.screenLockType = ScreenLockType.valueOf(propItems[i].substring("screen_lock_type=".length()));
                    } catch (Exception ee) {
                        prop.screenLockType = ScreenLockType.PIN;
                    }
                } else if (propItems[i].startsWith("screen_lock_pin_value=")) {
                    try {
                        // An empty value after the prefix gives an empty PIN, which is what
                        // toString writes for the default.
                        prop.screenLockPin = String.valueOf(propItems[i].substring("screen_lock_pin_value=".length()));
                    } catch (Exception ee) {
                        prop.screenLockPin = "";
                    }
                } else if (propItems[i].startsWith("screen_lock_pattern_value=")) {
                    try {
                        prop.screenLockPattern = String.valueOf(propItems[i].substring("screen_lock_pattern_value=".length()));
                    } catch (Exception ee) {
                        prop.screenLockPattern = "";
                    }
                } else if (propItems[i].startsWith("language=")) {
                    try {
                        // Unknown language names, such as FR, fall back to EN.
                        prop.language = Language.valueOf(propItems[i].substring("language=".length()));
                    } catch (Exception ee) {
                        prop.language = Language.EN;
                    }
                } else if (propItems[i].startsWith("open_language=")) {
                    try {
                        prop.openLanguage = Boolean.valueOf(propItems[i].substring("open_language=".length()));
                    } catch (Exception ee) {
                        prop.openLanguage = false;
                    }
                } else if (propItems[i].startsWith("app_fw_enable=")) {
                    try {
                        prop.appFirewallEnabled = Boolean.valueOf(propItems[i].substring("app_fw_enable=".length()));
                    } catch (Exception ee) {
                        prop.appFirewallEnabled = false;
                    }
                }
            }
        } catch (Exception e) {
            prop = null;
            Log.e("xnvpn", "Fail to parse GlobalProp object from String " + str
                    + " because " + e);
        }
        return prop;
    }
}
