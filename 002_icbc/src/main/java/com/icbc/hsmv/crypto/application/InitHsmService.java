package com.icbc.hsmv.crypto.application;

import com.icbc.hsmv.socket.pool.VerifyConnectionPool;

import java.net.UnknownHostException;

public class InitHsmService {
	
	public static void init()
	{
		InitVerifyService.init();
	}
	
	/**
	 * The port is 8889 unless the system property com.icbc.hsmv.port names another, and no
	 * message-queue address is passed, so no kafka address is set. A failed host lookup is
	 * printed and thrown as an IllegalStateException.
	 */
	public static void init(String hsmServerName, String appName, String host)
	{
		String ipStr = host;
		String hsmServerListenPort = System.getProperty("com.icbc.hsmv.port", "8889");
		String msgQueueIP = null;
		String departName = null;
		try {
			InitVerifyService.init(appName, ipStr, Integer.parseInt(hsmServerListenPort), msgQueueIP, departName);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		
	}
	
	public static void quit()
	{
		VerifyConnectionPool.getInstance().destroyPool();
	}
	
	public static void main(String args[])
	{
		InitHsmService.init();
		try {
			Thread.sleep(6000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

}
