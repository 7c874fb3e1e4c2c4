/*
 * Plain holder for one server-list entry, filled through its setters. id, name, type and
 * defaultServer are public fields, level and country are read through getters, and ip and
 * countryName are only written here.
 */
package net.lanlanor.newgp;

/**
 * One server group of the getconfig3 list: the free (type 0) or VIP (type 1) dispatch server
 * the user picks, sent back to preauth3 as the chosen group.
 */
public class DispatchServer {

	/**
	 * The public fields can be read or written directly. The setters are the only other way to
	 * change them.
	 */
	public int id;
	public String name;
	public int type;
	public int defaultServer;
	private int level;
	private String ip;
	private String countryName;
	private int country;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setDefaultServer(int defaultServer) {
		this.defaultServer = defaultServer;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setCountry(int country) {
		this.country = country;
	}

	public int getLevel() {
		return level;
	}

	public int getCountry() {
		return country;
	}
}
