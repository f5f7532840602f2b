/*
 * Collects Java runtime properties into a shared text buffer and checks whether the Kafka producer
 * class can be loaded, once, when the class is first used. The static block runs getVersion, which
 * fills runtime_message, parses the major.minor Java version into javaVersion and sets
 * kafkaAvailable. The getters and main only read those results.
 */
package com.icbc.hsm.journal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class kafkaRuntime {
	private static Logger logger = LoggerFactory.getLogger( kafkaRuntime.class  );
	private static final double kafkaRequirement = 1.7;
	/**
	 * Stays 0 if the version string cannot be parsed.
	 */
	private static double javaVersion = 0;
	private static StringBuffer runtime_message = new StringBuffer( 512 );
	private static boolean kafkaAvailable = false;

	static {
		getVersion();
	}

	/**
	 * 收集java运行环境信息，并判断kafka-clients 库是否可用
	 */
	public static void getVersion() {
		
		/** 获取java版本信息 */
		try {
			runtime_message.append( "java.version : [ " ).append( System.getProperty( "java.version" ) ).append( " ] \n" );
			runtime_message.append( "java.vendor  : [ " ).append( System.getProperty( "java.vendor" ) ).append( " ] \n" );
			runtime_message.append( "java.specification.version  : [ ")
					.append( System.getProperty( "java.specification.version" ) ).append(" ] \n" );
			runtime_message.append( "java.specification.vendor  : [ ")
					.append( System.getProperty( "java.specification.vendor" ) ).append(" ] \n" );
			runtime_message.append( "java.vm.version  : [ " ).append( System.getProperty( "java.vm.version" ) ).append( " ] \n" );
			runtime_message.append( "java.vm.vendor  : [ " ).append( System.getProperty( "java.vm.vendor" ) ).append( " ] \n" );
			runtime_message.append( "java.vm.specification.version  : [ " )
					.append( System.getProperty( "java.vm.specification.version" ) ).append(" ] \n" );
			runtime_message.append( "java.vm.specification.vendor  : [ " )
					.append( System.getProperty( "java.vm.specification.vendor") ).append(" ] \n" );
		
			
			String version = System.getProperty("java.version");
			// Takes the text up to the second dot: "1.8.0_202" gives "1.8" = 1.8 and "11.0.2"
			// gives 11.0. A value with no dot, such as "17", makes substring(0,-1) throw, and the
			// catch below records the message instead.
			javaVersion = Double.parseDouble( version.substring( 0, version.indexOf(".", version.indexOf(".")+1 )) );
			
		}catch(Exception e){
			runtime_message.append(e.getMessage()).append("\n");
		}
		
		
		/** 判断kafka-clients 库是否存在 */
		try {
				// Loading the class without creating a producer tells apart three cases, each
				// caught separately below: a missing library, a class built for a newer Java, and
				// other failures.
				kafkaRuntime.class.getClassLoader().loadClass("org.apache.kafka.clients.producer.KafkaProducer");
				kafkaAvailable = true;

				// The buffer is logged at debug on success and at warn or error in the failure
				// branches.
				logger.debug( runtime_message.toString() );
		}catch ( ClassNotFoundException e ){
			kafkaAvailable = false;
			runtime_message.append("org.apache.kafka.clients.producer.KafkaProducer not found! \n");
			logger.warn( runtime_message.toString() );
		}catch( UnsupportedClassVersionError e ){
			kafkaAvailable = false;
			runtime_message.append("java runtime environment not support! [org.apache.kafka.clients.producer.KafkaProducer] \n" );
			runtime_message.append(e.getMessage());
			logger.error( runtime_message.toString() );
		}catch(Exception e){
			kafkaAvailable = false;
			runtime_message.append("kafkaRuntime check error! \n");
			runtime_message.append(e.getMessage());
			logger.error( runtime_message.toString() );
		}
	}
	
	
	public static String getRuntimeMessage(){
		return runtime_message.toString();
	}
	
	public static boolean isKafkaAvailable(){
		return kafkaAvailable;
	}
	public static void printVersion() {
		System.out.println(runtime_message.toString());
	}
	
	/**
	 * Prints the collected text and the availability flag; the static block has already run by
	 * then.
	 */
	public static void main(String[] args ){
		printVersion();
		System.out.println(isKafkaAvailable());
		
	}

}
