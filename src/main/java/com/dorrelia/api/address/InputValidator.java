/*
 * Checks the text fields of a VPN configuration. Each validate method throws VpnConfigException,
 * carrying a ConfigErrorType and a message read from the Context's string resources, when a field
 * is bad, and returns normally otherwise. Each one first runs a per-character pass with one of the
 * char predicates, then a structural check through normalizeIpv4, normalizePublicIp,
 * isValidHostname or isValidEmail. The normalize methods signal failure with an empty string
 * instead of an exception, so callers test isEmpty(). Among the validate methods, only
 * validateRemoteAddress returns a value, the canonical "ip/mask" text; every method is static and
 * no state is kept.
 */
package com.dorrelia.api.address;

import android.content.Context;

import com.dorrelia.api.ConfigErrorType;
import com.dorrelia.api.VpnConfigException;
import com.dorrelia.xnmvpntrial.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InputValidator {
    /**
     * Accepts ASCII letters, '.', '-', '_' and whatever Character.isDigit accepts, which includes
     * non-ASCII Unicode digits; as the first pass for gateway and DNS input it admits letters even
     * where only an IP literal can pass later.
     */
    public static boolean isHostnameChar(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || isDigitChar(c) || c == '.' || c == '-' || c == '_';
    }

    /**
     * Hostname set plus '@', so the first pass for a local ID admits the e-mail, IPv4 and hostname
     * forms alike.
     */
    public static boolean isLocalIdChar(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || isDigitChar(c) || c == '@' || c == '.' || c == '-' || c == '_';
    }

    public static boolean isDigitChar(char c) {
        return Character.isDigit(c);
    }

    public static boolean isDotOrDigitChar(char c) {
        return Character.isDigit(c) || c == '.';
    }

    /**
     * Symbol set counted as the fourth PSK character class; space, '"', '~', '`' and ';' are not
     * in it, so any password containing them fails isPasswordChar.
     */
    private static boolean isSpecialChar(char c) {
        return c == '!' || c == '@' || c == '#' || c == '$' || c == '%' || c == '^' || c == '&' || c == '*' || c == '(' || c == ')' || c == '_' || c == '+' || c == '|' || c == '\'' || c == '-' || c == '=' || c == '\\' || c == '{' || c == '}' || c == ':' || c == '>' || c == '<' || c == '?' || c == '[' || c == ']' || c == ',' || c == '.' || c == '/';
    }

    public static boolean isAlnumUnderscoreChar(char c) {
        return isDigitChar(c) || (c >= 'a' && c <= 'z') || ((c >= 'A' && c <= 'Z') || c == '_');
    }

    /**
     * Same set as isAlnumUnderscoreChar: letters, digits and '_' only.
     */
    public static boolean isXauthUsernameChar(char c) {
        return isDigitChar(c) || (c >= 'a' && c <= 'z') || ((c >= 'A' && c <= 'Z') || c == '_');
    }

    /**
     * Letters, digits and isSpecialChar symbols; shared by the PSK and XAuth password checks.
     */
    public static boolean isPasswordChar(char c) {
        return isDigitChar(c) || (c >= 'a' && c <= 'z') || ((c >= 'A' && c <= 'Z') || isSpecialChar(c));
    }

    /**
     * Only digits, '.' and '/', enough for the "a.b.c.d/n" form that validateRemoteAddress then
     * splits.
     */
    public static boolean isRemoteAddressChar(char c) {
        return isDigitChar(c) || c == '.' || c == '/';
    }

    /**
     * Convert an address to its numeric value
     */
    private static long addressToLong(InetAddress inetAddr) {
        long address = 0;
        byte[] addrBytes = inetAddr.getAddress();

        for (byte byt : addrBytes) {
            address = (address << 8) | (byt & 0xff);
        }

        return address;
    }

    /**
     * VPN IP Subnet string, ip + "/" + mask (already validated); true when the ip has no host bits set
     */
    private static boolean isInSubnet(String remoteAddr) {
        // Precondition: remoteAddr holds a normalized IPv4 literal, as built by
        // validateRemoteAddress; a missing "/n" part is treated as prefix 0.
        String[] arr = remoteAddr.split("/");
        String address = arr[0];
        int subnet = 0;

        if (arr.length >= 2) {
            subnet = Integer.parseInt(arr[1]);
        }

        // Turns the prefix into the count of host bits, e.g. /24 gives 8.
        subnet = 32 - subnet;

        // Parse address
        Inet4Address inetAddress = null;
        try {
            inetAddress = (Inet4Address) Inet4Address.getByName(address);
        } catch (UnknownHostException e) {
            // Error, but we should've caught this before
        }

        // Pack the address into an int
        byte[] addrArr = inetAddress.getAddress();
        int addr = ((addrArr[0] & 0xff) << 24) |
                ((addrArr[1] & 0xff) << 16) |
                ((addrArr[2] & 0xff) << 8) |
                ((addrArr[3] & 0xff) << 0);

        return (addr & ~((1L << subnet) - 1)) == addr;
    }

    /**
     * IP range by Start IP and End IP, ip str to number ip
     */
    private static boolean isInRange(String startIp, String endIp, String ip) {
        // Compares the numeric values inclusively at both ends; any parse failure yields false
        // instead of an exception.
        try {
            long start = addressToLong(InetAddress.getByName(startIp));
            long end = addressToLong(InetAddress.getByName(endIp));
            long target = addressToLong(InetAddress.getByName(ip));
            return target >= start && target <= end;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * The password must use at least 3 of: upper case, lower case, digits, special characters
     */
    public static void validatePsk(Context context, String password) throws VpnConfigException {
        // Length is measured on the trimmed text, but the loop below checks the raw text and
        // whitespace is no password character, so leading or trailing blanks still fail; the
        // usable length is 9 to 31.
        if (password == null || password.trim().isEmpty() || password.trim().length() < 9 || password.trim().length() > 31) {
            throw new VpnConfigException(ConfigErrorType.PSK, context.getResources().getString(R.string.error_psk));
        }

        boolean isValidate = true;
        for (int n = 0; n < password.length(); ++n) {
            char c = password.charAt(n);
            if (!isPasswordChar(c)) {
                isValidate = false;
                break;
            }
        }

        if (!isValidate) {
            throw new VpnConfigException(ConfigErrorType.PSK, context.getResources().getString(R.string.error_psk));
        }

        // One bit per character class: 0 upper, 1 lower, 2 digit, 3 symbol. "Abcdefgh1" sets bits
        // 0, 1 and 2 and passes; "abcdefgh1" sets only 1 and 2 and fails with error_psk_type.
        BitSet bitSet = new BitSet(4);
        int index = 0;
        for (int n = 0; n < password.length(); ++n) {
            if (Character.isUpperCase(password.charAt(n))) {
                index = 0;
                bitSet.set(0);
            }
            if (Character.isLowerCase(password.charAt(n))) {
                index = 1;
                bitSet.set(index);
            }
            if (Character.isDigit(password.charAt(n))) {
                index = 2;
                bitSet.set(index);
            }
            if (isSpecialChar(password.charAt(n))) {
                index = 3;
                bitSet.set(index);
            }
        }

        if (bitSet.cardinality() < 3) {
            throw new VpnConfigException(ConfigErrorType.PSK, context.getResources().getString(R.string.error_psk_type));
        }
    }

    public static void validateLocalId(Context context, String localid) throws VpnConfigException {
        // Trimmed length must be 4 to 255, the same bounds isValidHostname applies.
        if (localid == null || localid.trim().isEmpty() || localid.trim().length() < 4 || localid.trim().length() > 255) {
            throw new VpnConfigException(ConfigErrorType.Local_ID, context.getResources().getString(R.string.error_localid));
        }

        for (int n = 0; n < localid.length(); ++n) {
            char c = localid.charAt(n);
            if (!isLocalIdChar(c)) {
                throw new VpnConfigException(ConfigErrorType.Local_ID, context.getResources().getString(R.string.error_localid));
            }
        }

        if (isValidEmail(localid) || !normalizeIpv4(localid).isEmpty() || isValidHostname(localid)) {

        } else {
            throw new VpnConfigException(ConfigErrorType.Local_ID, context.getResources().getString(R.string.error_localid_type));
        }
    }

    public static void validateXauthUsername(Context context, String username) throws VpnConfigException {
        // 4 to 31 characters of letters, digits and '_' only; no structural check follows.
        if (username == null || username.trim().isEmpty() || username.trim().length() < 4 || username.trim().length() > 31) {
            throw new VpnConfigException(ConfigErrorType.Xauth_username, context.getResources().getString(R.string.error_xusername));
        }

        for (int n = 0; n < username.length(); ++n) {
            char c = username.charAt(n);
            if (!isXauthUsernameChar(c)) {
                throw new VpnConfigException(ConfigErrorType.Xauth_username, context.getResources().getString(R.string.error_xusername));
            }
        }
    }

    public static void validateXauthPassword(Context context, String password) throws VpnConfigException {
        // 1 to 31 password characters; unlike validatePsk there is no character-class rule.
        if (password == null || password.trim().isEmpty() || password.trim().length() <= 0 || password.trim().length() > 31) {
            throw new VpnConfigException(ConfigErrorType.Xauth_password, context.getResources().getString(R.string.error_xpassword));
        }

        for (int n = 0; n < password.length(); ++n) {
            char c = password.charAt(n);
            if (!isPasswordChar(c)) {
                throw new VpnConfigException(ConfigErrorType.Xauth_password, context.getResources().getString(R.string.error_xpassword));
            }
        }
    }

    public static void validateDnsServer(Context context, String ip) throws VpnConfigException {
        if (ip == null || ip.trim().isEmpty() || ip.trim().length() < 7 || ip.trim().length() > 15) {
            throw new VpnConfigException(ConfigErrorType.DNS_Server, context.getResources().getString(R.string.error_dns));
        }

        for (int n = 0; n < ip.length(); ++n) {
            char c = ip.charAt(n);
            if (!isHostnameChar(c)) {
                throw new VpnConfigException(ConfigErrorType.DNS_Server, context.getResources().getString(R.string.error_dns));
            }
        }

        // The IPv4 literal must fall in normalizePublicIp's range; hostnames are not accepted for
        // DNS.
        if (!normalizePublicIp(ip).isEmpty()) {

        } else {
            throw new VpnConfigException(ConfigErrorType.DNS_Server, context.getResources().getString(R.string.error_dns));
        }
    }

    public static void validateGateway(Context context, String address) throws VpnConfigException {
        if (address == null || address.trim().isEmpty() || address.trim().length() < 4 || address.trim().length() > 255) {
            throw new VpnConfigException(ConfigErrorType.Gateway, context.getResources().getString(R.string.error_gateway));
        }

        for (int n = 0; n < address.length(); ++n) {
            char c = address.charAt(n);
            if (!isHostnameChar(c)) {
                throw new VpnConfigException(ConfigErrorType.Gateway, context.getResources().getString(R.string.error_gateway));
            }
        }

        if (normalizePublicIp(address).isEmpty() && !isValidHostname(address)) {
            throw new VpnConfigException(ConfigErrorType.Gateway, context.getResources().getString(R.string.error_gateway_type));
        }
    }

    /**
     * Valid address: 1.0.0.1 to 223.255.255.254, convert 1.0.0.001 to 1.0.0.1
     */
    public static String normalizePublicIp(String ip) {
        String address = normalizeIpv4(ip);

        if (address.isEmpty()) {
            return "";
        }

        String start = "1.0.0.1";
        String end = "223.255.255.254";
        if (isInRange(start, end, address)) {
            return address;
        }

        return "";
    }

    /**
     * IP Address convert
     *
     * @param ip IP
     */
    public static String normalizeIpv4(String ip) {
        // Null or malformed input ends in an early return or the catch and yields "" rather than
        // throwing.
        String result = "";

        try {
            if (ip.length() < 7 || ip.length() > 15) {
                return result;
            }

            for (int n = 0; n < ip.length(); ++n) {
                char c = ip.charAt(n);
                if (!isDotOrDigitChar(c)) {
                    return "";
                }
            }

            // An empty inner field, as in "1..2.3.4", reaches parseInt and throws into the catch.
            String[] arr = ip.split("\\.");
            if (arr.length != 4) {
                return "";
            }

            for (int n = 0; n < arr.length; ++n) {
                int num = Integer.parseInt(arr[n]);
                if (num != (num & 0xff))
                    return "";

                result += num;
                if (n != arr.length - 1)
                    result += ".";
            }
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    public static String validateRemoteAddress(Context context, String address) throws VpnConfigException {
        if (address == null || address.trim().isEmpty() || address.trim().length() > 18) {
            throw new VpnConfigException(ConfigErrorType.Remote_Address, context.getResources().getString(R.string.error_remoteip));
        }

        for (int n = 0; n < address.length(); ++n) {
            char c = address.charAt(n);
            if (!isRemoteAddressChar(c)) {
                throw new VpnConfigException(ConfigErrorType.Remote_Address, context.getResources().getString(R.string.error_remoteip));
            }
        }

        String[] arr = address.trim().split("/");
        // Must split into exactly an address part and a mask part; "/8" gives an empty address
        // that normalizeIpv4 then rejects.
        if (arr.length != 2) {
            throw new VpnConfigException(ConfigErrorType.Remote_Address, context.getResources().getString(R.string.error_remoteip));
        }

        String ip = normalizeIpv4(arr[0]);
        if (ip.isEmpty()) {
            throw new VpnConfigException(ConfigErrorType.Remote_Address, context.getResources().getString(R.string.error_remoteip));
        }

        int mask = 0;
        try {
            // Integer.valueOf reads "08" as 8; the range exception thrown inside the try is not a
            // NumberFormatException, so it passes through the catch unchanged.
            mask = Integer.valueOf(arr[1]);
            if (mask < 0 || mask > 32) {
                throw new VpnConfigException(ConfigErrorType.Remote_Address, context.getResources().getString(R.string.error_remoteip_netmask));
            }
        } catch (NumberFormatException e) {
            throw new VpnConfigException(ConfigErrorType.Remote_Address, context.getResources().getString(R.string.error_remoteip_netmask));
        }

        address = ip + "/" + mask;

        if (!isInSubnet(address)) {
            throw new VpnConfigException(ConfigErrorType.Remote_Address, context.getResources().getString(R.string.error_remoteip_netmask_not_match));
        }

        return address;
    }

    /**
     * Checks for a hostname whose last label is 2 to 4 letters long
     */
    public static boolean isValidHostname(String hostname) {
        // Null input throws inside the try and ends as false.
        boolean isValid = false;

        try {
            if (hostname.length() < 4 || hostname.length() > 255) {
                return isValid;
            }

            isValid = true;
            for (int n = 0; n < hostname.length(); ++n) {
                char c = hostname.charAt(n);
                boolean allowed = Character.isDigit(c) || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || // allow upper case A-Z
                        c == '.' || c == '-' || c == '_'; // allow domain .
                if (!allowed) {
                    isValid = false;
                    break;
                }
            }

            if (!isValid) {
                return isValid;
            }

            // Each dot-separated label is 1 to 63 letters, digits or hyphens, starting and ending
            // with a letter or digit; '_' passes the loop above but fails here.
            String regex = "^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]{0,61}[a-zA-Z0-9]))*$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(hostname);
            if (!matcher.matches())
            {
                isValid = false;
                return isValid;
            }

            isValid = true;

            // With no dot, lastIndexOf gives -1 and the whole name becomes the suffix, so a
            // dotless name passes only if it is exactly 4 letters, like "abcd", while "localhost"
            // fails; "vpn.example.com" ends in "com" and passes.
            String tldSuffix = hostname.substring(hostname.lastIndexOf(".") + 1);
            if (tldSuffix.length() < 2 || tldSuffix.length() > 4) {
                isValid = false;
                return isValid;
            }

            for (int n = 0; n < tldSuffix.length(); ++n) {
                char c = tldSuffix.charAt(n);
                if (!Character.isLetter(c)) {
                    isValid = false;
                    break;
                }
            }

        } catch (Exception e) {
        }

        return isValid;
    }

    /**
     * Checks for an e-mail address whose last label is 2 to 4 letters long
     */
    public static boolean isValidEmail(String email) {
        // Same catch-all as isValidHostname, so null gives false.
        boolean isValid = false;

        try {
            if (email.length() < 6 || email.length() > 255) { // no check valid for .name, .museum, ...
                return isValid;
            }

            isValid = true;
            for (int n = 0; n < email.length(); ++n) {
                char c = email.charAt(n);
                boolean allowed = Character.isDigit(c) || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || // allow upper case A-Z
                        c == '@' || c == '.' || c == '-' || c == '_'; // allow email special chars
                if (!allowed) {
                    isValid = false;
                    break;
                }
            }

            if (!isValid) {
                return isValid;
            }

            if (email.contains("@") && email.split("@").length <= 2 && email.contains(".") && !email.contains("@.") && !email.contains("..")
                    && !email.contains(".@"))
            {

            } else {
                isValid = false;
                return isValid;
            }

            isValid = true;

            String tldSuffix = email.substring(email.lastIndexOf(".") + 1);
            if (tldSuffix.length() < 2 || tldSuffix.length() > 4) {
                isValid = false;
                return isValid;
            }

            for (int n = 0; n < tldSuffix.length(); ++n) {
                char c = tldSuffix.charAt(n);
                if (!Character.isLetter(c)) {
                    isValid = false;
                    break;
                }
            }

        } catch (Exception e) {
        }

        return isValid;
    }

}
