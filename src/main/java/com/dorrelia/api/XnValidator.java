/*
 * Static checks for the fields of a VPN profile. Each field check returns normally or throws
 * InvalidVpnPropException tagged with that field's ExceptionName and a message. validate_ip and
 * validate_dns are boolean regex primitives. The gateway and local address checks combine them
 * with validate_range_ip, which uses ipToLong to test an inclusive numeric range. Lengths count
 * Java chars, and input is used untrimmed except where trim is called.
 */
package com.dorrelia.api;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class XnValidator {
	
	protected static boolean validate_ip(final String ip) {
		String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		Pattern pattern = Pattern.compile(PATTERN);
		Matcher matcher = pattern.matcher(ip);
		return matcher.matches() ;
	}
	
	/**
	 * Accepts dot-separated labels of 1–63 letters, digits or hyphens that neither start nor end
	 * with a hyphen, e.g. "vpn.example.com". A trailing dot or empty label fails, and no total
	 * length limit applies.
	 */
	protected static boolean validate_dns(final String dns) {
		String DNS_PATTERN = "^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]{0,61}[a-zA-Z0-9]))*$";
		Pattern pattern = Pattern.compile(DNS_PATTERN);
		Matcher matcher = pattern.matcher(dns);
		return matcher.matches();
	}
	
	private static long ipToLong(InetAddress ip) {
	    byte[] octets = ip.getAddress();
	    long result = 0;
	    for (byte octet : octets) {
	        result <<= 8;
	        result |= octet & 0xff;
	    }
	    return result;
	}
	
	/**
	 * Inclusive range test on the numeric forms; any exception from InetAddress.getByName leaves
	 * isInRange false, so an unparseable value counts as out of range.
	 */
	private static boolean validate_range_ip(final String lowip, final String highip, final String iptest) {
		boolean isInRange = false;
		try {
			long ipLo = ipToLong(InetAddress.getByName(lowip));
		    long ipHi = ipToLong(InetAddress.getByName(highip));
		    long ipToTest = ipToLong(InetAddress.getByName(iptest));
		    isInRange = (ipToTest >= ipLo && ipToTest <= ipHi);
		} catch (Exception e) {}
		return isInRange;
	}
	
	/**
	 * Names must be 1–100 chars; the second if needs no else because the first check throws.
	 */
	protected static void validate_prop_name(String name)throws InvalidVpnPropException {
		if (name.length() == 0) {
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.PropName,
					"Name must be not empty");
		}if (name.length() > 100) {
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.PropName,
					"Name is too long (maximum is 100 chars).");
		}
	}
	
	protected static void validate_vpn_gateway(String server_input)throws InvalidVpnPropException{
		if(server_input.isEmpty()){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.Gateway,
					"Gateway must be not empty");
		}else if(server_input.trim().length()==0){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.Gateway,
					"Gateway must be not empty");
		}else if(!XnValidator.validate_ip(server_input)){
			if(!XnValidator.validate_dns(server_input)){
				throw new InvalidVpnPropException(
						InvalidVpnPropException.ExceptionName.Gateway,
						"Incorrect Gateway Format (e.g 10.0.0.0 or example.com)");
			}
		}else{
			if(!XnValidator.validate_range_ip("1.0.0.1", "223.255.255.254", server_input)){
				throw new InvalidVpnPropException(
						InvalidVpnPropException.ExceptionName.Gateway,
						"Incorrect Gateway Value (valid range is[1.0.0.1~223.255.255.254])");
			}	
		}
	}
	
	protected static void validate_local_id(String localid)throws InvalidVpnPropException{
		
		// Lengths are checked untrimmed, so any 1–256 chars pass, spaces included; remote ID and
		// preshared key use the same bounds.
		if(localid.length()==0){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.Local_ID,
					"Local ID must be not empty");
		}if(localid.length()>256){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.Local_ID,
					"Local ID is too long (maximum is 256 chars).");
		}
		
	}
	
	protected static void validate_remote_id(String remoteid)throws InvalidVpnPropException{
		
		if(remoteid.length()==0){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.Remote_ID,
					"Remote ID must be not empty");
		}if(remoteid.length()>256){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.Remote_ID,
					"Remote ID is too long (maximum is 256 chars).");
		}
		
	}
	
	protected static void validate_preshared_key(String psk)throws InvalidVpnPropException{
		if(psk.length()==0){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.PSK,
					"IPSEC Preshared-key must be not empty");
		}if(psk.length()>256){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.PSK,
					"IPSEC Preshared-key is too long (maximum is 256 chars).");
		}
	}

	protected static void validate_local_ip(String ipsec_ip)throws InvalidVpnPropException{
		
		if(ipsec_ip.length()==0){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.Local_Address,
					"Local Address must be not empty");
		}else if(!validate_ip(ipsec_ip)){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.Local_Address,
					"Incorrect Local Address Format (e.g 10.0.0.0)");
		}else if(!XnValidator.validate_range_ip("1.0.0.1", "223.255.255.254", ipsec_ip)){
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.Local_Address,
					"Incorrect Local Address Value (valid range is[1.0.0.1~223.255.255.254])");
		}

	}
		
	protected static void validate_remote_ip(String routes)throws InvalidVpnPropException{
		if(routes.trim().length()>0){
			if(routes.contains("/")){
				String[] routeparts = routes.trim().split("/");
				if (routeparts.length!=2){
					throw new InvalidVpnPropException(
							InvalidVpnPropException.ExceptionName.Remote_Address,
							"Incorrect Remote Addresses Format (e.g. 1.1.1.0/24)");
				}
				else if(!validate_ip(routeparts[0])){
					throw new InvalidVpnPropException(
							InvalidVpnPropException.ExceptionName.Remote_Address,
							"Incorrect Remote Addresses Format (e.g. 1.1.1.0/24 OR 1.1.1.1)");
				}else {
					try {
						// The prefix must parse as an int in 0–32. "33" throws the range error,
						// while "x" raises NumberFormatException, which is turned into the value
						// error; the range exception is not a NumberFormatException, so it passes
						// the catch unchanged.
						if (Integer.valueOf(routeparts[1]) < 0 || Integer.valueOf(routeparts[1])> 32) {
							throw new InvalidVpnPropException(
									InvalidVpnPropException.ExceptionName.Remote_Address,
									"Incorrect Prefix Length Value [0-32]");
						}
					} catch (NumberFormatException e) {
						throw new InvalidVpnPropException(
								InvalidVpnPropException.ExceptionName.Remote_Address,
								"Incorrect Remote Addresses Value");
					}
				}
				
			}else if(!validate_ip(routes.trim())){
				throw new InvalidVpnPropException(
						InvalidVpnPropException.ExceptionName.Remote_Address,
						"Incorrect Remote Addresses Format (e.g. 1.1.1.0/24 OR 1.1.1.1)");
			}
				
		}
	}
	
	protected static void validate_ike_lifetime(int p1_time_limit_value)throws InvalidVpnPropException{		
		// Bounds are inclusive: 360 and 691200 pass, 359 and 691201 throw. The IPSEC check below
		// shares the upper bound but has a lower bound of 300.
		if (p1_time_limit_value > 691200) {
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.IKE_Lifetime,
					 "IKE Life-time maximal is too big (max.691200).");
		}if (p1_time_limit_value < 360) {
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.IKE_Lifetime,
					"IKE Life-time maximal is too small (min.360).");
		}
	}

	protected static void validate_ipsec_lifetime(int p2_time_limit_value)throws InvalidVpnPropException{

		if (p2_time_limit_value > 691200) {
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.IPSEC_Lifetime,
					"IPSEC Life-time maximal is too big (max.691200).");
		}if (p2_time_limit_value < 300) {
			throw new InvalidVpnPropException(
					InvalidVpnPropException.ExceptionName.IPSEC_Lifetime,
					"IPSEC Life-time maximal is too small (min.300).");
		}

	}
	

}
