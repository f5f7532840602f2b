/*
 * Sets up the client side of the verify service once per process. It records the client IP,
 * application name and department flag in HSMConstants and builds a one-entry host list. It may
 * also set the Kafka address, then loads the default properties and starts the
 * VerifyConnectionPool. The no-argument and six-argument init methods both end in the
 * five-argument one, which only logs an error if the pool is already initialised. quit shuts down
 * the statistics first and then the pool.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.properties.HsmProperties;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.socket.base.VerifyHostInfo;
import com.icbc.hsmv.socket.pool.VerifyConnectionPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitVerifyService {
		
	private static Logger logger = LoggerFactory.getLogger(InitVerifyService.class);

	/**
	 * Host and port come from the system properties com.icbc.hsmv.host and com.icbc.hsmv.port,
	 * each with a fixed default. The null Kafka argument means no Kafka address is set, and an
	 * unknown host is rethrown as an IllegalStateException.
	 */
	public static void init()
	{
		//****************Verify Hsm Server Definition******************
		String appName = "F-HSM";
		String verifyHost = System.getProperty("com.icbc.hsmv.host", "203.0.113.10");
		int port = Integer.getInteger("com.icbc.hsmv.port", 8889);
		String port2 = null;
		String departName = "ICBC";
		
		try {
			InitVerifyService.init(appName, verifyHost, port, port2, departName);
		} catch (UnknownHostException e) {
			logger.error("输入的ip错误，请检查！! ",e);
			throw new IllegalStateException(e);
		}	
		
	}
	
	/**
	 * Joins each comma-separated queue address with port2; for example "a, b" with 9092 gives
	 * "a:9092,b:9092", with the last comma cut off. A null address, or a port2 of zero or less,
	 * leaves kafkaPort null.
	 */
	public static void init(String appName, String verifyHost, int port, String msgQueueIP, int port2, String departName) throws UnknownHostException
	{
		String kafkaPort = null;
		
		if(msgQueueIP!=null&&port2>0){
			String port2Str = Integer.toString(port2);
			String[] ipArray = msgQueueIP.split(",");
			kafkaPort = "";
			for(String ip:ipArray){
				kafkaPort += ip.trim()+":"+port2Str+",";			
			}
			kafkaPort =  kafkaPort.substring(0,kafkaPort.length()-1);		
		}
		
		InitVerifyService.init(appName, verifyHost, port, kafkaPort, departName);
	}
	
	public static void init(String appName,String verifyHost, int port, String kafkaPort, String departName) throws UnknownHostException
	{
						
		VerifyConnectionPool vPool = VerifyConnectionPool.getInstance();
		if(vPool.isPoolInit() == false)
		{						
			// Each HSMConstants value is set only while it is still null, so values set earlier
			// win over these arguments.
			if(HSMConstants.CLIENT_IP == null)
			{
				//get machine IP addr					
				HSMConstants.CLIENT_IP = InetAddress.getLocalHost().getHostAddress();
			}
			
			if(HSMConstants.APP_NAME == null)
			{
				HSMConstants.APP_NAME = appName;
			}
						
			if(HSMConstants.DOMESTIC_FLAG == null)
			{
				HSMConstants.DOMESTIC_FLAG = departName;
			}
			
			List<VerifyHostInfo> serverlist = new ArrayList<VerifyHostInfo>();
			VerifyHostInfo serverinfo1 = new VerifyHostInfo();
			
			// A name that resolves to different address text is stored as the host name, and a
			// literal address is stored as the host IP.
			boolean isIP = isIP(verifyHost);
			if(isIP){
				serverinfo1.setVerifyHostName(verifyHost);
			}else{
				serverinfo1.setVerifyHostIp(verifyHost);	
			}			
								
			serverinfo1.setVerifyPort(port);
			serverlist.add(serverinfo1);

			// "null" in any letter case and the empty string both count as no Kafka address.
			if(kafkaPort!=null&&!kafkaPort.equalsIgnoreCase("null")&&!kafkaPort.equalsIgnoreCase("")){
				KafkaInfo.setkfkIpPort(kafkaPort);
			}
			
			vPool.setHostList(serverlist);
			vPool.setConnectionType(2);


			
			HsmProperties hsmProperties = HsmProperties.getInstance();
			hsmProperties.manageProperties(HsmProperties.default_properityMap);
			
			boolean initSucess = vPool.initPool();			
			// On failure the method only logs and returns without throwing, so the caller gets no
			// signal from the call itself, and the later properties call is skipped.
			if(!initSucess)
			{
				logger.error("Verify connection pool initilization failed!!!!");
				return;
			}
			// initPool restarts the statistics with a 900000 ms interval and printing on: the
			// settings file's statistics values apply over them.
			hsmProperties.manageProperties(HsmProperties.default_properityMap);
			
		}
		else
		{
			logger.error("verify connection pool had initilization !!!");
		}				
	}

	public static void quit()
	{
		
		StatService.getInstance().destory();
		VerifyConnectionPool.getInstance().destroyPool();
	}
	
	// true when addr is a host name rather than a literal address
	private static boolean isIP(String addr)throws UnknownHostException
	{
		// Resolving addr throws UnknownHostException for a name that cannot be looked up, and the
		// init methods pass that exception on.
		if(addr == null)
		{
			return false;
		}
		
		String ipAddress = InetAddress.getByName(addr).getHostAddress();
		
		if(addr.equalsIgnoreCase(ipAddress))
		{
			return false;
		}
		else
		{
			return true;
		}
		
	}
	
	public static void main(String args[])
	{
		
		InitVerifyService.init();
		try {
			Thread.sleep(6000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		
	}

}
