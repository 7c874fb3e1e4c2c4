/*
 * An immutable value: every field is final and set once in the constructor, and only getters
 * follow. The constructor takes port third, before type and the min, avg, max and loss values,
 * which differs from the field order. Callers passing these adjacent ints must follow the
 * parameter list. The port is kept as a String.
 */
package net.lanlanor.newgp.model;

/** One server's ping result, as PingService measured it and preauth3's pingarray sends it. */
public class DispatchRecord {

	private final int groupId;
	private final String ip;
	private final int type;
	private final int min, avg, max, loss;
	private final String port;
	private final boolean dialup;

	public DispatchRecord(int groupId, String ip, String port, int type, int min, int avg, int max, int loss, boolean dialup) {
		this.groupId = groupId;
		this.ip = ip;
		this.port = port;
		this.type = type;
		this.min = min;
		this.avg = avg;
		this.max = max;
		this.loss = loss;
		this.dialup = dialup;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getIp() {
		return ip;
	}

	public int getType() {
		return type;
	}

	public int getMin() {
		return min;
	}

	public int getAvg() {
		return avg;
	}

	public int getMax() {
		return max;
	}

	public int getLoss() {
		return loss;
	}

	public String getPort() {
		return port;
	}

	public boolean isDialup() {
		return dialup;
	}
}
