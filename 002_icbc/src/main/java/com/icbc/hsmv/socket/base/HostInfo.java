/*
 * Describes one server endpoint as a DNS name or an IP, plus a port and a priority (default 1).
 * Setting one address form clears the other. getHostIp resolves the name on demand when no IP is
 * stored. equals matches on the port together with either the IP or the name.
 */
package com.icbc.hsmv.socket.base;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostInfo {

    private static Logger logger = LoggerFactory.getLogger(HostInfo.class);
    protected String hostDNS;
    protected String hostIp;
    protected int port;
    protected int priority = 1;

    /**
     * A port of -1 marks it unset; equals never matches while it is -1.
     */
    public HostInfo() {
        hostDNS = null;
        hostIp = null;
        port = -1;
    }

    public String getHostName() {
        return hostDNS;
    }

    /**
     * Null is ignored, so a null name cannot wipe a stored IP.
     */
    public void setHostName(String hostName) {
        if (hostName != null) {
            hostDNS = hostName;
            hostIp = null;
        }
    }

    /**
     * Resolves through InetAddress on every call and does not store the result, so hostIp stays
     * null and later calls resolve again. A failed lookup is logged and returns null.
     */
    public String getHostIp() {
        String ip = null;
        if (hostIp != null) {
            return hostIp;
        }
        if (hostDNS == null) {
            return null;
        }
        try {
            ip = InetAddress.getByName(hostDNS).getHostAddress();
        } catch (UnknownHostException ex) {
            logger.error("UnknownHost:" + hostDNS);
        }
        return ip;
    }

    public void setHostIp(String ip) {
        if (ip != null) {
            hostIp = ip;
            hostDNS = null;
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int tcpPort) {
        port = tcpPort;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Needs a set port equal on both sides. Then either this IP equals the other's IP, which may
     * be resolved from its name, or this name equals the other's name ignoring case. E.g. an
     * IP-only host at ip1:80 equals a name-only host at port 80 whose name resolves to ip1.
     */
    public boolean equals(Object obj) {
        if (obj instanceof HostInfo) {
            HostInfo hostInfo = (HostInfo) obj;
            if (port != -1 && port == hostInfo.getPort()) {
                if (hostIp != null && hostIp.equals(hostInfo.getHostIp())) {
                    return true;
                }
                if (hostDNS != null && hostDNS.equalsIgnoreCase(hostInfo.getHostName())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Prints the stored hostIp field, not a resolved name, so a host given only by name shows
     * hostIp=null.
     */
    public String toString() {
        StringBuffer clientName = new StringBuffer();
        clientName.append("加载成功！ hostIp=");
        clientName.append(hostIp);
        clientName.append(" port=");
        clientName.append(port);
        clientName.append("priority=");
        clientName.append(priority);
        return clientName.toString();
    }
}
