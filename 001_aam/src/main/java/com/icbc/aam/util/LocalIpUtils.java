/*
 * Resolves the client IP that EncryptUtils puts into the encrypted auth data: a non-blank
 * _D_HOST_IP environment variable wins, otherwise the local host address is used.
 */
package com.icbc.aam.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local Ip Utils.
 */
final class LocalIpUtils {
    private static final Logger logger = LoggerFactory.getLogger(LocalIpUtils.class);

    private static final String HOST_IP = "_D_HOST_IP";
    private static final String LOCAL_HOST = "127.0.0.1";

    private LocalIpUtils() {
        throw new UnsupportedOperationException("no instance");
    }

    public static String getHostIp() {
        String host = System.getenv(HOST_IP);

        if (host == null || host.trim().length() == 0) {
            try {
                host = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ex) {
                logger.error("[LocalIpUtils] get local ip error", ex);
                // If the local host cannot be resolved, the error is logged and the loopback
                // address is returned instead of failing the request.
                host = LOCAL_HOST;
            }
        }

        return host;
    }

}
