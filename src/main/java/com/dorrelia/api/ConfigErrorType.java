/*
 * Names which profile setting failed validation; VpnConfigException carries it from
 * VpnConfigStore.saveProfile.
 */
package com.dorrelia.api;

public enum ConfigErrorType {
	Key, PropName, Gateway, Local_ID, Local_Sub, Remote_ID, PSK, Local_Address, 
	Remote_Address, DNS_Server, Xauth_username, Xauth_password, SSL_ca, SSL_username, 
	SSL_password, Server_port, IKE_Lifetime, IPSEC_Lifetime 
}
