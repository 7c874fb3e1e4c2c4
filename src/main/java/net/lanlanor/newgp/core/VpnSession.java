/*
 * Tracks the current session's single socket and a stop flag, all under the class lock. The
 * expected order is begin, then attach once the socket is open. A reset between the two makes
 * attach close the new socket and return false. isStopping lets a finished session tell a
 * requested stop from a dropped connection.
 */
package net.lanlanor.newgp.core;

import java.io.IOException;
import java.net.Socket;

/**
 * The running VPN session: the connection OpenVPNService holds to the config's remote through the
 * SOCKS proxy. reset() ends it; a session that ends after reset() was asked to stop.
 */
public class VpnSession {

	private static Socket socket;
	private static boolean stopping;

	/** A new session starts: nothing is stopping it yet. */
	static synchronized void begin() {
		socket = null;
		stopping = false;
	}

	/** The session's connection; false (and closed) when a stop came first. */
	static synchronized boolean attach(Socket s) throws IOException {
		if (stopping) {
			s.close();
			return false;
		}
		socket = s;
		return true;
	}

	static synchronized boolean isStopping() {
		return stopping;
	}

	public static synchronized void reset() {
		// Set before the socket is closed, so a thread whose read fails on the closed socket
		// already sees isStopping true.
		stopping = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}
}
