/*
 * Mutable static strings, each one OpenVPN directive ending in a newline, so plain concatenation
 * yields one directive per line.
 */
package net.lanlanor.newgp.access;

/**
 * The fixed lines every VPN config starts with (ServerRequests.buildConfigText joins them in this
 * order, then the server's part follows). Each ends its own line.
 */
public class OpenVpnConfig {
	public static String client = "client\n";
	public static String devTun = "dev tun\n";
	public static String protoTcp = "proto tcp\n";
	public static String resolvRetry = "resolv-retry infinite\n";
	public static String noBind = "nobind\n";
	public static String persistKey = "persist-key\n";
	public static String persistTun = "persist-tun\n";
	/**
	 * Names an inline CA, so a matching certificate block has to appear later in the config text.
	 */
	public static String caCertLine = "ca [inline]\n";
	public static String nsCertType = "ns-cert-type server\n";
	public static String cipher = "cipher AES-128-CBC\n";
	public static String auth = "auth SHA1\n";
	public static String compLzo = "comp-lzo\n";
	/**
	 * With no file argument, the name and password are supplied by the client when it connects.
	 */
	public static String authUserPass = "auth-user-pass\n";
	public static String verbosity = "verb 3\n";
}
