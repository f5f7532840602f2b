/*
 * Models a verify-server endpoint the same way HostInfo does, under Verify-prefixed names: a DNS
 * name or an IP, a port and a priority (default 1). Setting one address form clears the other.
 * getVerifyHostIp resolves the name when no IP is stored and logs failures.
 * HsmConnectionPool.setHostList builds these from HostInfo entries.
 */
package com.icbc.hsmv.socket.base;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyHostInfo {

    private static Logger logger = LoggerFactory.getLogger(VerifyHostInfo.class);
    protected String VerifyHostDNS;
    protected String VerifyHostIp;
    protected int Verifyport;
    protected int priority = 1;

    /**
     * Verifyport -1 means unset; equals never matches until a port is set.
     */
    public VerifyHostInfo() {
        VerifyHostDNS = null;
        VerifyHostIp = null;
        Verifyport = -1;
    }

    public String getVerifyHostName() {
        return VerifyHostDNS;
    }

    /**
     * A null name is ignored and leaves the stored IP in place; a non-null name clears the IP.
     */
    public void setVerifyHostName(String hostName) {
        if (hostName != null) {
            VerifyHostDNS = hostName;
            VerifyHostIp = null;
        }
    }

    /**
     * Each call resolves the name again through InetAddress when no IP is stored. The result is
     * not kept, and an unknown host is logged and gives null.
     */
    public String getVerifyHostIp() {
        String ip = null;
        if (VerifyHostIp != null) {
            return VerifyHostIp;
        }
        if (VerifyHostDNS == null) {
            return null;
        }
        try {
            ip = InetAddress.getByName(VerifyHostDNS).getHostAddress();
        } catch (UnknownHostException ex) {
            logger.error("UnknownVerifyHostIp:" + VerifyHostDNS);
        }
        return ip;
    }

    /**
     * A non-null IP clears the name, so at most one address form is held after any setter.
     */
    public void setVerifyHostIp(String ip) {
        if (ip != null) {
            VerifyHostIp = ip;
            VerifyHostDNS = null;
        }
    }

    public int getVerifyPort() {
        return Verifyport;
    }

    public void setVerifyPort(int tcpPort) {
        Verifyport = tcpPort;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Requires equal set ports, then a match on this object's IP against the other's (possibly
     * resolved) IP, or on this object's name against the other's name ignoring case; priority is
     * not compared.
     */
    public boolean equals(Object obj) {
        if (obj instanceof VerifyHostInfo) {
            VerifyHostInfo hostInfo = (VerifyHostInfo) obj;
            if (Verifyport != -1 && Verifyport == hostInfo.getVerifyPort()) {
                if (VerifyHostIp != null && VerifyHostIp.equals(hostInfo.getVerifyHostIp())) {
                    return true;
                }
                if (VerifyHostDNS != null && VerifyHostDNS.equalsIgnoreCase(hostInfo.getVerifyHostName())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Shows the VerifyHostIp field as stored, so an endpoint known only by name prints null for
     * the IP.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("加载成功！ VerifyHostIp IP =");
        buffer.append(VerifyHostIp);
        buffer.append(" Verifyport=");
        buffer.append(Verifyport);
        buffer.append("priority=");
        buffer.append(priority);
        return buffer.toString();
    }
}
