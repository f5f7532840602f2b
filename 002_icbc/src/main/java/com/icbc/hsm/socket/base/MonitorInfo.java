/*
 * Holds a monitor endpoint as either a DNS name or an IP plus a port, which starts at -1. Setting
 * one of name or IP clears the other, and a null argument changes nothing. getHostIp returns the
 * stored IP or resolves the name on every call without keeping it, logging and returning null when
 * the name cannot be resolved.
 */
package com.icbc.hsm.socket.base;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MonitorInfo对外信息 ， DNS解析获取ip
 */
public class MonitorInfo {

	private Logger logger = LoggerFactory.getLogger(MonitorInfo.class);
	
	protected String hostDNS = null;
	protected String hostIp = null;
	protected int port = -1;
	
	public MonitorInfo () {}

	public String getHostName() {
		return hostDNS;
	}

	public void setHostName(String hostDNS) {
		if (hostDNS != null) {
			this.hostDNS = hostDNS;
			this.hostIp = null;
		}
	}

	public String getHostIp() {
		if (this.hostIp != null) {
			return this.hostIp;
		}
		if (this.hostDNS == null) {
			return null;
		}
		String hostIp = null;
		try {
			InetAddress address = InetAddress.getByName(this.hostDNS);
			hostIp = address.getHostAddress();
		} catch (UnknownHostException e) {
			logger.error("UnknownHost:" + this.hostDNS);
		}
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		if (hostIp != null) {
			this.hostIp = hostIp;
			this.hostDNS = null;
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
}
