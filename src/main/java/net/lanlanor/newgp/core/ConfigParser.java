package net.lanlanor.newgp.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.VpnConfig;

/**
 * Reads the OpenVPN-style config text (ServerRequests.buildConfigText's fixed lines plus the
 * server's part) into a VpnConfig. Lines: "remote ip port", "socks-proxy ip port", "outerip",
 * "method", "cipher", "bypass", "servertype", "ca [inline]" with its "<ca>...</ca>" block,
 * "<cert>", "<key>" blocks, "route" and the plain OpenVPN options. The whole text is kept as
 * configText.
 */
public class ConfigParser {

	public static class ParseException extends Exception {
		public ParseException(String message) {
			super(message);
		}
	}

	private VpnConfig config;

	public void parse(Reader reader) throws IOException, ParseException {
		VpnConfig result = new VpnConfig();
		BufferedReader in = new BufferedReader(reader);
		StringBuilder text = new StringBuilder();
		List<VpnConfig.Remote> remotes = new ArrayList<VpnConfig.Remote>();
		boolean caInline = false, caBlock = false, socksProxy = false;
		String line;
		while ((line = in.readLine()) != null) {
			text.append(line).append("\n");
			String trimmed = line.trim();
			if (trimmed.startsWith("<") && !trimmed.startsWith("</")) {
				// an inline block: everything up to its closing tag belongs to it
				String tag = trimmed.substring(1, trimmed.indexOf('>') < 0 ? trimmed.length() : trimmed.indexOf('>'));
				String end = "</" + tag + ">";
				boolean closed = trimmed.endsWith(end) && trimmed.length() > end.length();
				while (!closed && (line = in.readLine()) != null) {
					text.append(line).append("\n");
					closed = line.trim().endsWith(end);
				}
				if (!closed)
					throw new ParseException("block <" + tag + "> is not closed");
				if ("ca".equals(tag))
					caBlock = true;
				continue;
			}
			if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith(";"))
				continue;
			String[] args = trimmed.split("\\s+");
			String key = args[0];
			if ("remote".equals(key)) {
				if (args.length < 3)
					throw new ParseException("remote needs an address and a port: " + trimmed);
				VpnConfig.Remote remote = new VpnConfig.Remote();
				remote.ip = args[1];
				remote.port = checkPort(args[2], trimmed);
				remotes.add(remote);
			} else if ("socks-proxy".equals(key)) {
				if (args.length < 3)
					throw new ParseException("socks-proxy needs an address and a port: " + trimmed);
				checkPort(args[2], trimmed);
				socksProxy = true;
			} else if ("outerip".equals(key) && args.length > 1) {
				result.serverAddress = args[1];
			} else if ("method".equals(key) && args.length > 1) {
				result.authToken = args[1];
			} else if ("cipher".equals(key) && args.length > 1) {
				result.cipherName = args[1];
			} else if ("bypass".equals(key) && args.length > 1) {
				result.bypassEnabled = "1".equals(args[1]) ? 1 : 0;
			} else if ("servertype".equals(key) && args.length > 1) {
				result.serverType = "1".equals(args[1]) ? 1 : 0;
			} else if ("ca".equals(key)) {
				caInline = args.length > 1 && "[inline]".equals(args[1]);
			}
		}
		if (remotes.isEmpty())
			throw new ParseException("no remote in the config");
		if (!socksProxy)
			throw new ParseException("no socks-proxy in the config");
		if (caInline && !caBlock)
			throw new ParseException("ca [inline] without a <ca> block");
		result.remotes = remotes.toArray(new VpnConfig.Remote[remotes.size()]);
		result.configText = text.toString();
		config = result;
	}

	private static String checkPort(String port, String line) throws ParseException {
		try {
			int p = Integer.parseInt(port);
			if (p > 0 && p < 65536)
				return port;
		} catch (NumberFormatException e) {
		}
		throw new ParseException("bad port in: " + line);
	}

	public VpnConfig getConfig() {
		return config;
	}
}
