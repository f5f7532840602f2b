/*
 * Sets up the process-wide HSM connection pool once, from a host, a port and an optional Kafka
 * list, and tears it down in shutdown. Every public init variant ends in the four-argument init.
 * That method fills HSMConstants.CLIENT_IP and APP_NAME only while they are null, builds a
 * one-entry host list, registers the Kafka list with KafkaInfo, applies HsmProperties and opens
 * the pool. The pool is a singleton, so calling init again after it is set up only logs an error.
 * A host that cannot be resolved raises UnknownHostException, which the convenience variants wrap
 * in IllegalStateException.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.properties.HsmProperties;
import com.icbc.hsm.socket.base.HostInfo;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitHsmService {
	
	private static Logger logger = LoggerFactory.getLogger(InitHsmService.class);

	/**
	 * System properties that point init(), the 3-argument init and main at another HSM and Kafka:
	 * host, port, and the Kafka list (init(): "host:port,..."; main: hosts, port 9092; empty = no
	 * Kafka). Unset, the fixed values below apply.
	 */
	public static final String HOST_PROPERTY = "com.icbc.hsm.host";
	public static final String PORT_PROPERTY = "com.icbc.hsm.port";
	public static final String KAFKA_PROPERTY = "com.icbc.hsm.kafka";
	
	/**
	 * Takes host, port and Kafka list from the system properties or the fixed defaults. The
	 * default Kafka list is already in host:port form, so it goes straight to the four-argument
	 * init.
	 */
	public static void init(){
		String service_name = "F-HSM";
		String server_ip = System.getProperty(HOST_PROPERTY, "203.0.113.1");
		int port = Integer.getInteger(PORT_PROPERTY, 8889);
		String kafka_ips = System.getProperty(KAFKA_PROPERTY, "203.0.113.2:9092,203.0.113.3:9092");
		
		try {
			init(service_name, server_ip, port, kafka_ips);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}
	}
	
	@Deprecated
	public static void init(String service_name, String server_ip, int port, String kafka_ips, int kafka_port ) throws UnknownHostException{
		String new_kafka_ips = null;
		
		if(kafka_ips != null && kafka_port > 0){
			String portStr = Integer.toString(kafka_port);
			for (String ip : kafka_ips.split(",")) {
				new_kafka_ips = (new_kafka_ips == null ? "" : new_kafka_ips) + ip.trim() + ":" + portStr + ",";
			}
			
			// Drops the comma the loop leaves after the last pair.
			new_kafka_ips = new_kafka_ips.substring(0, new_kafka_ips.length()-1);
		}
		
		init(service_name, server_ip, port, new_kafka_ips);
	}
	
	/**
	 * kafka_ips   host1:9092,host2:9092
	 * @param service_name
	 * @param server_ip
	 * @param port
	 * @param kafka_ips
	 * @throws UnknownHostException
	 */
	public static void init(String service_name, String server_ip, int port, String kafka_ips) throws UnknownHostException{
		// The pool is shared, so everything below runs only while it is not yet initialized.
		HsmConnectionPool pool = HsmConnectionPool.getInstance();
		
		if(!pool.isPoolInit()){
			// Only an unset client IP is filled. The three-argument init sets it beforehand, so
			// its value wins over the local host address.
			if(HSMConstants.CLIENT_IP == null){
				HSMConstants.CLIENT_IP = InetAddress.getLocalHost().getHostAddress();
			}
			
			if(HSMConstants.APP_NAME == null){
				HSMConstants.APP_NAME = service_name;
			}
			
			List<HostInfo> hostList = new ArrayList<HostInfo>();
			HostInfo hostInfo = new HostInfo();
			// isIP returns true when the text resolves to a different address string, that is, for
			// a host name. Names therefore go to setHostName and literal addresses to setHostIp.
			if(isIP(server_ip)){
				hostInfo.setHostName(server_ip);
			}else{
				hostInfo.setHostIp(server_ip);
			}
			
			hostInfo.setPort(port);
			hostList.add(hostInfo);
			
			// A null list, the text "null" in any case, or an empty string all mean no Kafka, and
			// KafkaInfo is left untouched.
			if(kafka_ips != null && !kafka_ips.equalsIgnoreCase("null") && !kafka_ips.equalsIgnoreCase("")){
				KafkaInfo.setkfkIpPort(kafka_ips);
			}
			
			pool.setHostList(hostList);
			pool.setConnectionType(2);
			
			// First of two applications of the same map; the second happens only after initPool
			// succeeds.
			HsmProperties.getInstance().manageProperties(HsmProperties.default_properityMap);

			boolean initOK = pool.initPool();
			
			// On failure it only logs and returns, so the caller gets no exception and the second
			// property pass is skipped.
			if(!initOK){
				logger.error("HSM connection pool initilization failed!!!!");
				return;
			}
			// initPool restarts the statistics with a 900000 ms interval and printing on: the
			// settings file's statistics values apply over them.
			HsmProperties.getInstance().manageProperties(HsmProperties.default_properityMap);
		}else{
			logger.error("HSM connection pool had initilization !!!");
		}
		
	}
	
	/**
	 * Takes the client IP from the caller instead of a local host lookup, uses the port property
	 * or 8889, and passes no Kafka list, so Kafka is not set up.
	 */
	public static void init(String client_Ip, String service_name, String server_ip){
		if(HSMConstants.CLIENT_IP == null){
			HSMConstants.CLIENT_IP = client_Ip;
		}
		
		if(HSMConstants.APP_NAME == null){
			HSMConstants.APP_NAME = service_name;
		}
		String server_ipOrName = server_ip;
		int port = Integer.getInteger(PORT_PROPERTY, 8889);
		String kafka_ips = null;
		try {
			init(service_name, server_ipOrName, port, kafka_ips);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			logger.error("提供的ip 错误，请检查 \n" + e.getMessage(), e);
			throw new IllegalStateException(e);
		}
	}
	
	public static void shutdown(){
		HsmConnectionPool.getInstance().destroyPool();
	}
	
	private static boolean isIP(String ipAddress) throws UnknownHostException { 
		boolean isipAddress = false; 
		
		if (ipAddress == null) {
			return isipAddress; 
		} else {
			InetAddress temp= InetAddress.getByName(ipAddress);  
			if (ipAddress.equalsIgnoreCase(temp.getHostAddress())) { 
				isipAddress = false;
			} else {
				isipAddress = true; 
			} 
		} 
		return isipAddress; 
	}
	
	/**
	 * Sends a bare Kafka host list through the deprecated init with port 9092; an empty property
	 * value means no Kafka.
	 */
	public static void main(String[] args) throws Exception{
		String kafka_ips = System.getProperty(KAFKA_PROPERTY, "203.0.113.2 , 203.0.113.2");
		init("BIFS", System.getProperty(HOST_PROPERTY, "hsm-host.example"), Integer.getInteger(PORT_PROPERTY, 8889),
				kafka_ips.isEmpty() ? null : kafka_ips, 9092);
	}

}
