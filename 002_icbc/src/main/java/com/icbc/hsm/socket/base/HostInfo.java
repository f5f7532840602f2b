/*
 * Describes one host endpoint by either a DNS name or an IP, plus a port that starts at -1 and a
 * priority that starts at 1. Setting the name or the IP clears the other. getHostIp resolves the
 * name when no IP is set, reporting a failed lookup to StatService and the logger. equals matches
 * hosts by port and address.
 */
package com.icbc.hsm.socket.base;

import com.icbc.hsm.stat.StatService;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HostInfo对外信息 ， DNS解析获取ip
 */
public class HostInfo {

	private Logger logger = LoggerFactory.getLogger(HostInfo.class);
	
	protected String hostDNS;
	protected String hostIp;
	protected int port;
	protected int priority = 1;   //级别
	
	public HostInfo () {
		hostDNS = null;
		hostIp = null;
		port = -1;
	}

	public String getHostName() {
		return hostDNS;
	}

	public void setHostName(String hostDNS) {
		// A null argument is ignored and leaves both fields as they were.
		if (hostDNS != null) {
			this.hostDNS = hostDNS;
			this.hostIp = null;
		}
	}

	public String getHostIp() {
		// The resolved address is never stored, so each call with only a name does a fresh lookup,
		// and a failed lookup returns null.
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
			StatService.getInstance().addMessage("ERROR", "UnknownHost: " + this.hostDNS);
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

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public boolean equals(Object arg) {
		if (arg instanceof HostInfo) {
			HostInfo o = (HostInfo)arg;
			// A port of -1 on this side never matches. A stored IP is compared with the other's
			// getHostIp, which may resolve its name, while a stored name is compared
			// case-insensitively with the other's name.
			if (this.port != -1 && this.port == o.getPort()) {
				if (this.hostIp != null && this.hostIp.equals(o.getHostIp())) {
					return true;
				} else if (this.hostDNS != null && this.hostDNS.equalsIgnoreCase(o.getHostName())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Appends hostIp as stored, so a host set only by name prints null there.
		StringBuffer s = new StringBuffer();
		s.append("加载成功！ hostIp=");
		s.append(this.hostIp);
		s.append(" port=");
		s.append(this.port);
		s.append("priority=");
		s.append(this.priority);
		return s.toString();
	}
	
}
