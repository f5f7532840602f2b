/*
 * Sends text records to Kafka through one shared producer reached via getInstance. Configuration
 * lives in static fields set through the setters. init must come after setKfkIpPort, because it
 * builds the client properties once, on its first call only. Each upload passes through
 * sendToKafka, which waits a random delay, prefixes the record with a nanosecond timestamp, picks
 * a random topic from topicList and sends asynchronously, logging the result in a callback.
 */
package com.icbc.hsm.journal;

import com.icbc.hsm.properties.hsmPropertiesConstant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class kafkaProducer implements Serializable {
	 
	private static final long serialVersionUID = 1L;
	private Logger logger = LoggerFactory.getLogger(kafkaProducer.class );

	private static String kfkIpPort = null;

	private static String ack = "all";// 同步方式设置
	private static String batchSize = "37888";// 37KB
	private static String lingerMS = "0";// producer延时时间发送数据
	private static String compressionType = "gzip";

	
	private static Properties props = new Properties();
	private static ArrayList<String> topicList = new ArrayList<String>();
	private static KafkaProducer<String,String> producer = null;
	
	static {
		// The topic list starts as hsmPropertiesConstant.defaultTopicList until setTopicList
		// replaces it.
		topicList = hsmPropertiesConstant.defaultTopicList;	//前置初始化值
	}

	private kafkaProducer() {}
	 
	public void init(){
		// Later calls do nothing once the producer exists, so address or setting changes made
		// after the first init are not applied.
		if (producer == null) {
			initProperties();
			producer = new KafkaProducer<String, String>(props);
		}
	}
	public static final kafkaProducer getInstance() {
		// The holder class is loaded only on the first call, which creates the single instance
		// lazily.
		return InstanceHolder.INSTANCE;
	}

	// 初始化生产者集群参数
	private static void initProperties() {
		// Reads the static fields at call time, so the values present when init first runs are the
		// ones the producer keeps.
		props.put("bootstrap.servers", kfkIpPort);
		props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("acks", ack);
		props.put("batch.size", batchSize);
		props.put("linger.ms", lingerMS);
		props.put("compression.type", compressionType);
		props.put("retries", 100);
	}

	protected void sendToKafka(String record) {
		// 数据发送前随机休眠，从0-2000Ms
		int data = new Random().nextInt(2000);
		try {
			Thread.sleep(data);
		} catch (InterruptedException e1) {
			logger.error("KAFKA send thread random sleep exception [{}]",data);
			Thread.currentThread().interrupt();
		}

		StringBuilder sb = new StringBuilder(4096);
		sb.append(System.nanoTime()).append("#").append(record);
		if(logger.isDebugEnabled()){
			logger.debug("sendToKafka record [{}]",sb.toString());
		}
		
		try {
			String topic = getRandomTopic();
			ProducerRecord<String, String> data2kafka = new ProducerRecord<String, String>(topic, null, sb.toString());
			// send returns without waiting, and failures surface only in the callback log. If init
			// was never called, producer is null and the NullPointerException reaches upload,
			// which returns false.
			producer.send(data2kafka, new Callback() {
				@Override
				public void onCompletion(RecordMetadata metadata, Exception exception) {
					if (exception != null) {
						logger.error("send record to kafka error: ", exception);
					} else {
						if(logger.isDebugEnabled()){
							logger.debug( "topic = [{}] , partition = [{}] , offset = [{}] , key = [{}] , time = [{}] "
									, metadata.topic() , metadata.partition() , metadata.offset() , metadata.serializedKeySize() , metadata.timestamp());
						}
					}
				}
			});
		} finally {
			// 发送后让线程等待一下
			try {
				// Runs whether or not the send threw, spacing successive sends by at least 50 ms.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				logger.info("send data to kafka error [{}],maybe because kafka producer has not init completely",e);
				Thread.currentThread().interrupt();
			}
		}
	}

	public void setKfkIpPort(String kfkIpPort) {
		// Writes the static field, so the value is shared by all callers; it must be set before
		// init.
		this.kfkIpPort = kfkIpPort;
	}

	protected void setAck(String ack) {
		this.ack = ack;
	}

	protected void setLingerMS(String lingerMS) {
		this.lingerMS = lingerMS;
	}

	protected void setBatchSize(String batchSize) {
		this.batchSize = batchSize;
	}

	public void setTopicList(ArrayList<String> topicList) {
		this.topicList = topicList;
	}

	/**
	 * 重载setTopicList方法
	 */
	public void setTopicList(String topicnames) {
		topicList = parseTopicList(topicnames);
	}

	/**
	 * 解析字符串
	 */
	private static ArrayList<String> parseTopicList(String topicnamelist) {
		ArrayList<String> topicList = new ArrayList<String>();
		// No trimming is done: "a, b" yields "a" and " b".
		String[] topicnames = topicnamelist.split(",");

		for (int i = 0; i < topicnames.length; i++) {
			topicList.add(topicnames[i]);
		}
		return topicList;
	}

	public ArrayList<String> getTopicList() {
		return topicList;
	}
	
	/**
	 * 随机获取一个topic
	 */
	private static String getRandomTopic() {
		int listSize = topicList.size();//list size
		// Scales [0,1) to an index: with 3 topics, 0.7 gives (int)2.1 = 2. An empty list makes
		// get(0) throw.
		int listIndex = (int) (Math.random() * listSize);//随机数
		
		return topicList.get(listIndex);
	}
	
	
	public boolean upload(String message) {// 上传单条消息
		try {
			sendToKafka(message);
			return true;
		} catch (Exception e) {
			logger.info("send data to kafka host failed,maybe because kafka producer init not completely yet ");
			return false;
		}
	}
	
	public boolean upload(ArrayList<String> al ) {
		// Each message goes through the single-message upload and its result is ignored, so this
		// returns true even if some sends fail.
		for( String s : al ){
			upload(s);
		}
		return true;
	}
	
	private static class InstanceHolder{
        private final static kafkaProducer INSTANCE = new kafkaProducer();
    }
}
