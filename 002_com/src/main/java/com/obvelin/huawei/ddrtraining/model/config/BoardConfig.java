/*
 * Holds a board's network settings and renders them as shell command lines. The server address
 * comes from the local host at construction, and the board's IP, mask and gateway come from
 * Preferences. Setters may replace any of them, and the builders read the current fields on each
 * call.
 */
package com.obvelin.huawei.ddrtraining.model.config;

import com.obvelin.huawei.ddrtraining.Preferences;
import com.obvelin.huawei.ddrtraining.util.IPUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class BoardConfig {

	private String serverIp;
	private String ip;
	private String subnetMask;
	private String gateway;

	private String SPACE = " ";

	/**
	 * If the local host cannot be resolved, the constructor falls back to the first address
	 * IPUtils reports, or to null when it reports none.
	 */
	public BoardConfig() {
		try {
			serverIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			String[] serverIps = IPUtils.getServerIps();
			serverIp = serverIps.length > 0 ? serverIps[0] : null;
		}
		ip = Preferences.getIPAddress();
		subnetMask = Preferences.getSubnetMask();
		gateway = Preferences.getGateway();
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getGateway() {
		return gateway;
	}

	public String getIp() {
		return ip;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	/**
	 * With ip A and mask M this yields "ifconfig eth0 A netmask M" followed by a newline; a null
	 * field is written as the text null.
	 */
	public String createSetIPMaskCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append("ifconfig eth0").append(SPACE);
		sb.append(ip).append(SPACE);
		sb.append("netmask").append(SPACE);
		sb.append(subnetMask).append("\n");
		return sb.toString();
	}

	/**
	 * For file F and server address S this yields "tftp -r F S -g" followed by a newline.
	 */
	public String createTFTPCommand(String filename) {

		StringBuilder sb = new StringBuilder();
		sb.append("tftp -r").append(SPACE);
		sb.append(filename).append(SPACE);
		sb.append(serverIp).append(SPACE);
		sb.append("-g\n");
		return sb.toString();
	}
}
