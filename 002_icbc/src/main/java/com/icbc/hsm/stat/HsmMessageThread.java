/*
 * Hands statistics to the Kafka producer singleton on whatever thread runs it: either a whole list
 * of messages or one record, each sent with a single upload call. Sending happens only when the
 * Kafka runtime reports it is available and a broker address is set; otherwise the data is dropped
 * and only a debug line is logged.
 */
package com.icbc.hsm.stat;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.journal.kafkaRuntime;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsmMessageThread implements Runnable {
    private Logger           logger      = LoggerFactory.getLogger(HsmMessageThread.class);
    private ArrayList<String> messageList = null;
    private String           record      = null;

    public HsmMessageThread(ArrayList<String> messageList) {
        super();
        this.messageList = messageList;
    }

    public HsmMessageThread(String record) {
        super();
        this.record = record;
    }

    public void run() {
        if (messageList != null) {
            // An empty list returns silently, skipping even the availability check and its debug
            // log.
            if (messageList.size() > 0) {
                if ((kafkaRuntime.isKafkaAvailable()) && (KafkaInfo.getkfkIpPort() != null)) {
                    kafkaProducer.getInstance().upload(this.messageList);
                } else {
                    logger.debug("kafka run environment is not available");
                }
            }
        }

        if (record != null) {
            if ((kafkaRuntime.isKafkaAvailable()) && (KafkaInfo.getkfkIpPort() != null)) {
                kafkaProducer.getInstance().upload(this.record);
            } else {
                logger.debug("kafka run environment is not available");
            }
        }
    }
}
