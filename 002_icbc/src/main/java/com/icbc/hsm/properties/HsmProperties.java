/*
 * Keeps the tuning values of HsmConnectionPool, VerifyConnectionPool, StatService and the Kafka
 * topic list in step with a properties file. Each check reads the running values into
 * setMethod_properityMap and diffs both those values and the file against old_properityMap, the
 * baseline saved at the end of the previous check. It then applies file changes to the running
 * objects, writes running changes into the file, or merges the two when both moved, with the
 * running value winning a conflict. The file path comes from setPath, then the environment
 * variable named by proPath, then ./HSM.properties. initPropertiesDeamon starts a daemon thread
 * built from CheckPropertiesThread, and all compared state sits in static maps.
 */
package com.icbc.hsm.properties;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.journal.kafkaRuntime;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.socket.pool.HsmPoolConstant;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.socket.pool.VerifyConnectionPool;
import com.icbc.hsmv.socket.pool.VerifyPoolConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsmProperties {
    private static Logger logger = LoggerFactory.getLogger(HsmProperties.class);
    /**
     * The current monitor thread; initPropertiesDeamon interrupts the one held here before it
     * starts a replacement.
     */
    private Thread checkProperties = null;


    /**
     * Key names used in all three maps, in the file, in the environment and in applyProperties;
     * the diff methods only handle these fifteen keys, the six hsm, six hsmv and three stat keys.
     */
    public static String hsm_minConnection = "com.icbc.hsm.CONNECTION_MIN";
    public static String hsm_maxConnection = "com.icbc.hsm.CONNECTION_MAX";
    public static String hsm_socktimeout = "com.icbc.hsm.CONNECTION_TIMEOUT";
    public static String hsm_waittimeout = "com.icbc.hsm.WAIT_TIMEOUT";
    public static String hsm_maxLifeCycleTime = "com.icbc.hsm.RECYCLE_TIME";
    public static String hsm_checkInterval = "com.icbc.hsm.CONNECTION_DEAMON_INTERVAL";
    // 加签机连接池配置
    public static String hsmv_minConnection = "com.icbc.hsmv.CONNECTION_MIN";
    public static String hsmv_maxConnection = "com.icbc.hsmv.CONNECTION_MAX";
    public static String hsmv_socktimeout = "com.icbc.hsmv.CONNECTION_TIMEOUT";
    public static String hsmv_waittimeout = "com.icbc.hsmv.WAIT_TIMEOUT";
    public static String hsmv_maxLifeCycleTime = "com.icbc.hsmv.RECYCLE_TIME";
    public static String hsmv_checkInterval = "com.icbc.hsmv.CONNECTION_DEAMON_INTERVAL";

    //统计参数
    public static String statInterval ="com.icbc.hsm.stat.INTERVAL";
    /**
     * Controls StatService printing: "true" in any case enables it, and any other value disables
     * it.
     */
    public static String publish="com.icbc.hsm.stat.PRINT_STAT";
    /**
     * A comma-separated list of topic names, split by parseTopicList and joined by
     * TopicListToString.
     */
    public static String topicList="com.icbc.hsm.stat.Kafka_TOPIC_LIST";
    //配置文件路径的环境变量名，路径可以为绝对路径或者相对路径
    public static String proPath = "com.icbc.hsm.properties.PROPERTIES_PATH";

    //默认值：加密机和加签机连接参数及统计参数
    public static HashMap<String, String> default_properityMap = new HashMap<String, String>();
    static{
        //加密机连接协议参数
        default_properityMap.put(hsm_minConnection, Integer.toString(HsmPoolConstant.MIN_CONNECTION_NUM));
        default_properityMap.put(hsm_maxConnection, Integer.toString(HsmPoolConstant.MAX_CONNECTION_NUM));
        default_properityMap.put(hsm_socktimeout, Integer.toString(HsmPoolConstant.DEFAULT_SOCK_TIME_OUT));
        default_properityMap.put(hsm_waittimeout, Integer.toString(HsmPoolConstant.DEFAULT_TIME_OUT));
        default_properityMap.put(hsm_maxLifeCycleTime, Integer.toString(HsmPoolConstant.DEFAULT_MAX_LIFECYCLE_TIME));
        default_properityMap.put(hsm_checkInterval, Integer.toString(HsmPoolConstant.DEFAULT_CHECK_INTERVAL));
        //加签机连接参数
        default_properityMap.put(hsmv_minConnection, Integer.toString(VerifyPoolConstant.MIN_CONNECTION_NUM));
        default_properityMap.put(hsmv_maxConnection, Integer.toString(VerifyPoolConstant.MAX_CONNECTION_NUM));
        default_properityMap.put(hsmv_socktimeout, Integer.toString(VerifyPoolConstant.DEFAULT_SOCK_TIME_OUT));
        default_properityMap.put(hsmv_waittimeout, Integer.toString(VerifyPoolConstant.DEFAULT_TIME_OUT));
        default_properityMap.put(hsmv_maxLifeCycleTime, Integer.toString(VerifyPoolConstant.DEFAULT_MAX_LIFECYCLE_TIME));
        default_properityMap.put(hsmv_checkInterval, Integer.toString(VerifyPoolConstant.DEFAULT_CHECK_INTERVAL));
        //统计参数
        default_properityMap.put(statInterval,Integer.toString(StatService.getInstance().getStatInterval()));
        // Printing defaults to enabled. The interval default above is read from
        // StatService.getInstance() when this class initializes.
        default_properityMap.put(publish,"true");
        // The default list is joined with commas, so ["a","b"] is stored as "a,b".
        default_properityMap.put(topicList,TopicListToString(hsmPropertiesConstant.defaultTopicList));

    }

    //set 方法设置的参数值加载到此变量（集合）中
    public static HashMap<String, String> setMethod_properityMap = new HashMap<String, String>();
    //当前生效的配置参数，变化后更新此集合
    public static HashMap<String, String> old_properityMap = new HashMap<String, String>();

    /**
     * Filled by setPath or by the first getPath call. Once it is non-null, getPath returns it
     * unchanged and ignores the environment.
     */
    public String path = null;
    //默认的配置文件路径
    public static String propertiesPathDefault = "."+ File.separator+"HSM.properties";

    /**
     * Private, so the only instance is InstanceHolder.INSTANCE, reached through getInstance.
     */
    private HsmProperties() {

    }

    /**
     * One monitoring cycle against the baseline from the previous cycle. The boolean result only
     * selects which debug line is logged.
     */
    public void checkProperties() {

        if (manageProperties(old_properityMap)) {//需要外层加入超时或者异常捕获
            logger.debug("checkProperties ,have value update!!");
        } else {
            logger.debug("checkProperties,no properties update!");
        }

    }

    /**
     * The map passed in is the baseline; checkProperties passes old_properityMap. Which of the two
     * diffs is empty picks one of four branches. Example: the baseline holds CONNECTION_MAX=10,
     * the file now says 20 and the pool still has 10. The live diff is then empty and the file
     * diff is {MAX=20}, so the second branch applies 20 to HsmConnectionPool. getOldProperties
     * then records 20, and the next cycle finds no change.
     */
    public boolean manageProperties(HashMap<String,String> properties) {
        boolean properties_change = false;
        //更新set方法参数到集合，方便下一步取差集
        getSetMethodProperties();
        //Set方法配置的参数差集
        HashMap<String, String> setProperties_differ=getPropertiesDiffer(setMethod_properityMap, properties);
        //文件配置的参数差集
        HashMap<String, String> fileProperties = new HashMap<String, String>();
        // A missing file gives an empty map and so an empty file diff; the live side then counts
        // as the only side that changed.
        fileProperties=getPropertiesDiffer(getFileProperties(),properties);
        //按照优先级进行配置
        if (setProperties_differ.isEmpty() && fileProperties.isEmpty()|| setProperties_differ.isEmpty() != true && fileProperties.isEmpty() == true) {
            properties_change = false;
            //只有set方法参数有变化时，同步更新配置文件
            if(setProperties_differ.isEmpty()!=true){
                String printPropertiesString=PasePropertiesString(setProperties_differ);
                if(!updateFileProperties(setProperties_differ)){
                    logger.info("update properties file [{}] error,value:\n [{}]", getPath().trim(),printPropertiesString);
                    StatService.getInstance().addMessage("error", getPropertiesUpdateInformation("update properties file ["+getPath().trim()+"] error,value:\n "+printPropertiesString));
                }
                logger.info("update properties from set method [{}] sucess \n"+printPropertiesString);
                StatService.getInstance().addMessage("INFO", getPropertiesUpdateInformation("update properties from set methord  sucess! value :\n"+printPropertiesString));
                properties_change = true;
            }

        } else if (setProperties_differ.isEmpty() && fileProperties.isEmpty() != true) {

            // Only the file changed, so each differing file value is pushed to the running
            // objects. Values that applyProperties rejects are skipped there but still appear in
            // the log below.
            for (Map.Entry<String, String> en : fileProperties.entrySet()) {

                String key = String.valueOf(en.getKey());
                String value = String.valueOf(en.getValue());
                key = key == null ? key : key.trim();
                value = value == null ? value : value.trim();
                //更新参数到运行库
                applyProperties(key, value);
            }
            String printPropertiesString=PasePropertiesString(fileProperties);
            logger.info("update properties from file [{}] sucess, value :\n[{}]", getPath().trim(),printPropertiesString);
            StatService.getInstance().addMessage("info", getPropertiesUpdateInformation("update properties from file ["+getPath().trim()+"] sucess! value: \n"+printPropertiesString));
            properties_change = true;
        } else if (setProperties_differ.isEmpty() != true && fileProperties.isEmpty() != true && setProperties_differ.equals(fileProperties)) {
            // Both sides moved to identical maps. The values are already running and already in
            // the file, so nothing is applied or written.
            properties_change = true;
        } else if (setProperties_differ.isEmpty() != true && fileProperties.isEmpty() != true && !setProperties_differ.equals(fileProperties)) {
            // Both sides moved to different maps; the merge applies file-only keys and writes the
            // running values for the other keys into the file.
            manageFileAndSetMethed(setProperties_differ, fileProperties);
            properties_change = true;
        }
        //更新变量集合,便于下个周期对比，也用于外部直接调用打印配置参数
        getOldProperties();
        // Every branch has just refreshed the baseline from the running objects. The full
        // configuration is dumped only when either side differed.
        if(!setProperties_differ.isEmpty()||!fileProperties.isEmpty()){
            logger.info("打印目前的配置：\n[{}]",PasePropertiesString(old_properityMap));
            StatService.getInstance().addMessage("INFO", getPropertiesUpdateInformation("valid total properties now :"+PasePropertiesString(old_properityMap)));
        }
        return properties_change;
    }

    /**
     * Prints the baseline, which holds the running values as of the last manageProperties call.
     * Before the first call the map is empty and the text is null.
     */
    public void displayPropertiesValid() {

        logger.info("打印目前的配置：\n[{}]",PasePropertiesString(old_properityMap));

    }

    /**
     * Formats each entry as " [key]: value" plus a newline, in HashMap order, so {a=1} becomes "
     * [a]: 1\n". An empty map returns null, not an empty string, and callers that concatenate it
     * get the text "null".
     */
    public static String PasePropertiesString(HashMap<String, String> map) {
        if(map.isEmpty()){
            return null;
        }
        StringBuilder sb = new StringBuilder(8192);
        String key = null;
        String value = null;
        for (Map.Entry<String, String> en : map.entrySet()) {
            key = String.valueOf(en.getKey());
            value = String.valueOf(en.getValue());
            key = key == null ? key : key.trim();
            value = value == null ? value : value.trim();
            sb.append(" [").append(key).append("]: ").append(value).append("\n");

        }
        return sb.toString();
    }

    /**
     * Both sides changed. Each live-side key is sorted into one of three groups: only set on the
     * live side, the same on both, or different on both. File keys the live side did not change
     * are applied to the pools directly. Live-side values are already in effect; they are logged
     * and written to the file.
     */
    public void manageFileAndSetMethed(HashMap<String, String> setMethod_differ, HashMap<String, String> fileProperties) {

        // Four groups: keys changed only on the running side, only in the file, on both sides with
        // the same value, and on both sides with different values.
        HashMap<String, String> differ_properties = new HashMap<String, String>();
        HashMap<String, String> only_setMethod_properties = new HashMap<String, String>();
        HashMap<String, String> only_file_properties = new HashMap<String, String>();
        HashMap<String, String> file_and_setmethod_same_properties = new HashMap<String, String>();
        StringBuilder differenceLog = new StringBuilder(512);

        Iterator<Map.Entry<String, String>> it1 = setMethod_differ.entrySet().iterator();
        String key = null;
        String value = null;
        while (it1.hasNext()) {
            Map.Entry<String, String> entry1 = it1.next();
            key = String.valueOf(entry1.getKey());
            value = String.valueOf(entry1.getValue());
            key = key == null ? key : key.trim();
            value = value == null ? value : value.trim();

            // Keys are compared after trimming. A running-side key that is absent from the file
            // diff counts as changed only on the running side.
            if (fileProperties.containsKey(key) != true) {
                only_setMethod_properties.put(key, value);
            } else {
                String value2 = String.valueOf(fileProperties.get(key)).trim();
                // This match ignores case, unlike getPropertiesDiffer, so "TRUE" in the file and
                // "true" on the running side land in the same-value group.
                if (value.equalsIgnoreCase(value2)) {
                    file_and_setmethod_same_properties.put(key, value2);
                } else {
                    // On a conflict the running value is kept. It is written into the file below,
                    // and differenceLog records both sides.
                    differ_properties.put(key, value);
                    differenceLog.append(key).append(":").append("set value is ").append(value).append(";file value is ").append(value2).append("\n");
                }
            }
        }
        // Second pass: file keys the running side did not change are applied at once, because
        // nothing competes with them.
        Iterator<Map.Entry<String, String>> it2 = fileProperties.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<String, String> entry2 = it2.next();
            String key2 = String.valueOf(entry2.getKey()).trim();
            String value2 = String.valueOf(entry2.getValue()).trim();
            if (setMethod_differ.containsKey(key2) != true) {
                //没有在set参数中，直接加载到运行库
                applyProperties(key2, value2);
                only_file_properties.put(key2, value2);
            }
        }

        String printonly_setMethod_properties = null;
        String printonly_file_properties = null;
        String printdiffer_properties = null;
        String printfile_and_setmethod_same_properties = null;
        //更新文件来保持只有一份数据 并且日志输出

        if(!only_setMethod_properties.isEmpty()){
            printonly_setMethod_properties = PasePropertiesString(only_setMethod_properties);
            logger.info("get properties only from set methed sucess, value :\n[{}]",printonly_setMethod_properties);
            // written back, as in the set-only branch of manageProperties, so the file's old value
            // does not come back as a change in the next cycle
            if(!updateFileProperties(only_setMethod_properties)){
                logger.info("update properties file [{}] error,value:\n [{}]", getPath().trim(),printonly_setMethod_properties);
                StatService.getInstance().addMessage("error", getPropertiesUpdateInformation("update properties file ["+getPath().trim()+"] error,value:\n "+printonly_setMethod_properties));
            }

        }
        // File-only keys are just logged. The file already holds them and they were applied above.
        if(!only_file_properties.isEmpty()){
            printonly_file_properties = PasePropertiesString(only_file_properties);
            logger.info("get properties only from file[{}] sucess, value :\n[{}]", getPath().trim(),printonly_file_properties);
        }
        // Same-value keys are neither applied nor written, because both sides already agree.
        if(!file_and_setmethod_same_properties.isEmpty()){
            printfile_and_setmethod_same_properties = PasePropertiesString(file_and_setmethod_same_properties);
            logger.info("these propeties update from set methed and file,and value is same :\n[{}]",printfile_and_setmethod_same_properties);
        }
        if(!differ_properties.isEmpty()){
            printdiffer_properties = PasePropertiesString(differ_properties);
            logger.info("these propeties get from set methed and file,and value is different :\n[{}]", differenceLog);
            //更改文件中的参数项，写入
            if(!updateFileProperties(differ_properties)){
                logger.info("update properties file [{}] error,value:\n [{}]",getPath().trim(),differenceLog);
                StatService.getInstance().addMessage("error", getPropertiesUpdateInformation("update properties file ["+getPath().trim()+"] error,value:\n "+differenceLog));
            }
        }

        // Empty groups still have a null print string, and StringBuilder appends it as the text
        // "null" under its heading.
        if(!only_setMethod_properties.isEmpty()||!only_file_properties.isEmpty()||!file_and_setmethod_same_properties.isEmpty()||!differ_properties.isEmpty()){
            StringBuilder sb = new StringBuilder(4096);
            sb.append("update properties only from set methed , value :\n");
            sb.append(printonly_setMethod_properties);
            sb.append("update properties only from file:"+getPath().trim()+",value:\n");
            sb.append(printonly_file_properties);
            sb.append("these propeties update from set methed and file ["+getPath().trim()+"],and value is same :\n");
            sb.append(printfile_and_setmethod_same_properties);
            sb.append("these propeties get from set methed and file, value is different ,update base on set methed:\n");
            sb.append(printdiffer_properties);
            StatService.getInstance().addMessage("INFO", getPropertiesUpdateInformation(sb.toString()));
        }

    }


    //检查性能参数是否有更新（set或者system变更）？
    public HashMap<String, String> getPropertiesDiffer(HashMap<String, String> source, HashMap<String, String> target) {
        // Returns the entries of source, limited to the fifteen known keys, whose value is missing
        // from target or differs from it. Only the source value is trimmed, and the comparison is
        // exact. Example: target {MAX=10} and source {MAX=20, foo=x} gives {MAX=20}, because foo
        // is not a known key.
        HashMap<String, String> differ = new HashMap<String, String>();

        String key = null;
        String value = null;
        for (Map.Entry<String, String> en : source.entrySet()) {
            key = String.valueOf(en.getKey());
            value = String.valueOf(en.getValue());
            key = key == null ? key : key.trim();
            value = value == null ? value : value.trim();

            // The array is rebuilt for each entry. A key equals at most one name, so at most one
            // put runs per entry.
            String[] pro_arry = {hsm_minConnection, hsm_maxConnection, hsm_socktimeout, hsm_waittimeout, hsm_maxLifeCycleTime, hsm_checkInterval, hsmv_minConnection, hsmv_maxConnection, hsmv_socktimeout, hsmv_waittimeout, hsmv_maxLifeCycleTime, hsmv_checkInterval,statInterval,publish,topicList};
            for (int i = 0; i < pro_arry.length; i++) {
                if (pro_arry[i].equals(key) && target.containsKey(key)) {
                    if (value.equals(target.get(key)) != true) {//不相等则记录差异
                        differ.put(key, value);
                    }
                } else if (pro_arry[i].equals(key) && setMethod_properityMap.containsKey(key) != true) {
                    // A key missing from target is reported only if the running map also lacks it,
                    // for example topicList when Kafka is not usable. Against an empty baseline,
                    // keys the running map holds are never reported.
                    differ.put(key, value);
                }
            }

        }
        return differ;
    }

    /**
     * Replaces the monitor thread. The old thread is interrupted but not waited for, and the field
     * is overwritten by the new thread either way, so both may run until the old one ends.
     */
    public void initPropertiesDeamon(int interval) {


        if (checkProperties != null) {
            checkProperties.interrupt();
            if (!checkProperties.isAlive()) {
                checkProperties = null;
                logger.info("->old properties deamon stopped!");
            }
        }
        checkProperties = new Thread(new CheckPropertiesThread(interval,HsmProperties.getInstance()));
        checkProperties.setName("HsmProperties Monitor");
        // Daemon, so this thread does not keep the JVM running.
        checkProperties.setDaemon(true);

        checkProperties.start();
        logger.info("->HsmProperties Monitor started, thread ID: [{}] ", checkProperties.getId());


    }

    /**
     * The JVM initializes InstanceHolder once, on the first call, so every caller gets the same
     * instance.
     */
    public static final HsmProperties getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Key names match ignoring case. A numeric key whose value GF.verifyNumber rejects is ignored,
     * so its setting stays as it was.
     */
    public static void applyProperties(String key, String value) {
        // value_int stays 0 for a non-numeric publish or topicList value; those two branches use
        // the string instead.
        int value_int = 0;
        if (GF.verifyNumber(value)) {
            value_int = Integer.parseInt(value);
        } else if (!key.equalsIgnoreCase(publish) && !key.equalsIgnoreCase(topicList)) {
            return;
        }
        // These are separate ifs, not an else-if chain. Since each key equals at most one name,
        // ignoring case, at most one setter runs.
        if (key.equalsIgnoreCase(hsm_minConnection)) {
            HsmConnectionPool.getInstance().setMinCount(value_int);
        } if (key.equalsIgnoreCase(hsm_maxConnection)) {
            HsmConnectionPool.getInstance().setMaxCount(value_int);
        } if (key.equalsIgnoreCase(hsm_socktimeout)) {
            HsmConnectionPool.getInstance().setSockTimeout(value_int);
        } if (key.equalsIgnoreCase(hsm_waittimeout)) {
            HsmConnectionPool.getInstance().setWaitTimeout(value_int);
        } if (key.equalsIgnoreCase(hsm_maxLifeCycleTime)) {
            HsmConnectionPool.getInstance().setmaxLifeCycleTime(value_int);
        } if (key.equalsIgnoreCase(hsm_checkInterval)) {
            HsmConnectionPool.getInstance().setCheckInterval(value_int);
        } if (key.equalsIgnoreCase(hsmv_minConnection)) {
            VerifyConnectionPool.getInstance().setMinCount(value_int);
        } if (key.equalsIgnoreCase(hsmv_maxConnection)) {
            VerifyConnectionPool.getInstance().setMaxCount(value_int);
        } if (key.equalsIgnoreCase(hsmv_socktimeout)) {
            VerifyConnectionPool.getInstance().setSockTimeout(value_int);
        } if (key.equalsIgnoreCase(hsmv_waittimeout)) {
            VerifyConnectionPool.getInstance().setWaitTimeout(value_int);
        } if (key.equalsIgnoreCase(hsmv_maxLifeCycleTime)) {
            VerifyConnectionPool.getInstance().setmaxLifeCycleTime(value_int);
        } if (key.equalsIgnoreCase(hsmv_checkInterval)) {
            VerifyConnectionPool.getInstance().setCheckInterval(value_int);
        }
        if(key.equalsIgnoreCase(statInterval)){
            StatService.getInstance().setStatInterval(value_int);
        }
        if(key.equalsIgnoreCase(publish)){
            // Any value other than "true", including a number such as "1", turns printing off.
            if(value.equalsIgnoreCase("true")){
                StatService.getInstance().setPrintStaticsEnabled();
            }else{
                StatService.getInstance().setPrintStaticsDisabled();
            }
        }
        if(key.equalsIgnoreCase(topicList)){
            // When Kafka is not usable the value is dropped. The running map and the baseline then
            // get no topicList entry unless one was captured earlier, so a file topic list is
            // reported again each cycle.
            if(kafkaRuntime.isKafkaAvailable() && KafkaInfo.getkfkIpPort()!=null){
                // Names are not trimmed, so "a, b" yields "a" and " b".
                ArrayList<String> topicList_array = parseTopicList(value);
                kafkaProducer.getInstance().setTopicList(topicList_array);
            }
        }

    }

    //从连接池和统计服务获取当前（set方法设置的）参数值
    public void getSetMethodProperties() {


        // Entries are overwritten and never removed. Values are stored as decimal strings, so a
        // file value "010" and a running value 10 count as different.
        setMethod_properityMap.put(hsm_minConnection, Integer.toString(HsmConnectionPool.getInstance().getMinCount()));
        setMethod_properityMap.put(hsm_maxConnection, Integer.toString(HsmConnectionPool.getInstance().getMaxCount()));
        setMethod_properityMap.put(hsm_socktimeout, Integer.toString(HsmConnectionPool.getInstance().getSockTimeout()));
        setMethod_properityMap.put(hsm_waittimeout, Integer.toString(HsmConnectionPool.getInstance().getWaitTimeout()));
        setMethod_properityMap.put(hsm_maxLifeCycleTime, Integer.toString(HsmConnectionPool.getInstance().getmaxLifeCycleTime()));
        setMethod_properityMap.put(hsm_checkInterval, Integer.toString(HsmConnectionPool.getInstance().getCheckInterval()));
        //加签机连接参数

        setMethod_properityMap.put(hsmv_minConnection, Integer.toString(VerifyConnectionPool.getInstance().getMinCount()));
        setMethod_properityMap.put(hsmv_maxConnection, Integer.toString(VerifyConnectionPool.getInstance().getMaxCount()));
        setMethod_properityMap.put(hsmv_socktimeout, Integer.toString(VerifyConnectionPool.getInstance().getSockTimeout()));
        setMethod_properityMap.put(hsmv_waittimeout, Integer.toString(VerifyConnectionPool.getInstance().getWaitTimeout()));
        setMethod_properityMap.put(hsmv_maxLifeCycleTime, Integer.toString(VerifyConnectionPool.getInstance().getmaxLifeCycleTime()));
        setMethod_properityMap.put(hsmv_checkInterval, Integer.toString(VerifyConnectionPool.getInstance().getCheckInterval()));

        //统计
        setMethod_properityMap.put(statInterval,Integer.toString(StatService.getInstance().getStatInterval()));
        // publish is recorded in lowercase, "true" or "false", whatever text set it.
        if(StatService.getInstance().getPrintStaticsEnabled()){
            setMethod_properityMap.put(publish,"true");
        }else{
            setMethod_properityMap.put(publish,"false");
        }
        // The entry is refreshed only while Kafka is usable; an entry captured in an earlier cycle
        // remains otherwise.
        if(kafkaRuntime.isKafkaAvailable() && KafkaInfo.getkfkIpPort()!=null){
            String topicList_string = TopicListToString(kafkaProducer.getInstance().getTopicList());
            setMethod_properityMap.put(topicList, topicList_string);
        }


    }

    /**
     * Makes the same reads as getSetMethodProperties but stores them in the baseline.
     * manageProperties calls it last, so the baseline matches the running values after any apply.
     */
    public void getOldProperties() {


        old_properityMap.put(hsm_minConnection, Integer.toString(HsmConnectionPool.getInstance().getMinCount()));
        old_properityMap.put(hsm_maxConnection, Integer.toString(HsmConnectionPool.getInstance().getMaxCount()));
        old_properityMap.put(hsm_socktimeout, Integer.toString(HsmConnectionPool.getInstance().getSockTimeout()));
        old_properityMap.put(hsm_waittimeout, Integer.toString(HsmConnectionPool.getInstance().getWaitTimeout()));
        old_properityMap.put(hsm_maxLifeCycleTime, Integer.toString(HsmConnectionPool.getInstance().getmaxLifeCycleTime()));
        old_properityMap.put(hsm_checkInterval, Integer.toString(HsmConnectionPool.getInstance().getCheckInterval()));
        //加签机连接参数

        old_properityMap.put(hsmv_minConnection, Integer.toString(VerifyConnectionPool.getInstance().getMinCount()));
        old_properityMap.put(hsmv_maxConnection, Integer.toString(VerifyConnectionPool.getInstance().getMaxCount()));
        old_properityMap.put(hsmv_socktimeout, Integer.toString(VerifyConnectionPool.getInstance().getSockTimeout()));
        old_properityMap.put(hsmv_waittimeout, Integer.toString(VerifyConnectionPool.getInstance().getWaitTimeout()));
        old_properityMap.put(hsmv_maxLifeCycleTime, Integer.toString(VerifyConnectionPool.getInstance().getmaxLifeCycleTime()));
        old_properityMap.put(hsmv_checkInterval, Integer.toString(VerifyConnectionPool.getInstance().getCheckInterval()));
        //统计
        old_properityMap.put(statInterval,Integer.toString(StatService.getInstance().getStatInterval()));
        if(StatService.getInstance().getPrintStaticsEnabled()){
            old_properityMap.put(publish,"true");
        }else{
            old_properityMap.put(publish,"false");
        }
        // As in getSetMethodProperties, a topicList entry from an earlier cycle stays when Kafka
        // is not usable now.
        if(kafkaRuntime.isKafkaAvailable() && KafkaInfo.getkfkIpPort()!=null){
            String topicList_string = TopicListToString(kafkaProducer.getInstance().getTopicList());
            old_properityMap.put(topicList, topicList_string);
        }

    }

    private static ArrayList<String> parseTopicList(String topicList) {
        ArrayList<String> topic_list = new ArrayList<String>();
        // String.split drops trailing empty parts and keeps inner ones: "a,b," gives [a,b], while
        // "a,,b" gives [a,"",b].
        String[] topic_list_array = topicList.split(",");
        for (int i = 0; i < topic_list_array.length; i++) {
            topic_list.add(topic_list_array[i]);
        }


        return topic_list;
    }
    /**
     * Example: ["t1","t2"] builds "t1,t2,", and then the final comma is removed, giving "t1,t2".
     */
    private static String TopicListToString(ArrayList<String> TopicList) {
        StringBuilder sb = new StringBuilder(4096);
        for (int i = 0; i < TopicList.size(); i++) {
            sb.append(TopicList.get(i));
            sb.append(",");
        }
        sb.replace(sb.length() - 1, sb.length(), "");
        return sb.toString();
    }

    /**
     * Returns the environment variables whose names equal one of the known keys and whose trimmed
     * value differs from the running map, logging each one. A key not yet in the running map is
     * skipped.
     */
    public HashMap<String, String> SystemProperties() {
        HashMap<String, String> differ = new HashMap<String, String>();
        Iterator<Map.Entry<String, String>> it = System.getenv().entrySet().iterator();
        String key = null;
        String value = null;
        while (it.hasNext()) {

            Map.Entry<String, String> entry = it.next();
            key = String.valueOf(entry.getKey());
            value = String.valueOf(entry.getValue());
            key = key == null ? key : key.trim();
            value = value == null ? value : value.trim();

            String[] pro_arry = {hsm_minConnection, hsm_maxConnection, hsm_socktimeout, hsm_waittimeout, hsm_maxLifeCycleTime, hsm_checkInterval, hsmv_minConnection, hsmv_maxConnection, hsmv_socktimeout, hsmv_waittimeout, hsmv_maxLifeCycleTime, hsmv_checkInterval,statInterval,publish,topicList};
            for (int i = 0; i < pro_arry.length; i++) {
                if (pro_arry[i].equals(key) && setMethod_properityMap.containsKey(key)) {
                    String olderValue = setMethod_properityMap.get(key);
                    if (value.equals(olderValue) != true) {//不相等则记录差异
                        logger.info("properties [{}] change ,old value [{}],new value [{}],new value update from system! ", new Object[]{key,olderValue,value});
                        differ.put(key, value);
                    }
                }
            }

        }
        return differ;
    }

    public void setPath(String pathSet) {
        path = pathSet;

    }

    /**
     * The environment is scanned on every call, but its value is used only while path is still
     * null. With no setPath and no variable named by proPath, the result is "." plus the platform
     * separator plus "HSM.properties".
     */
    public String getPath() {

        String pathenv = null;
        Iterator<Map.Entry<String, String>> it = System.getenv().entrySet().iterator();
        String key1 = null;
        String value1 = null;
        while (it.hasNext()) {

            Map.Entry<String, String> entry = it.next();
            key1 = String.valueOf(entry.getKey());
            value1 = String.valueOf(entry.getValue());
            key1 = key1 == null ? key1 : key1.trim();
            value1 = value1 == null ? value1 : value1.trim();
            // A key is matched by exact, case-sensitive name.
            if ((key1.equals(proPath)) == true) {
                pathenv = value1;
            }

        }
        if (path == null) {

            if (path == null && pathenv != null) {
                path = pathenv;
            } else {
                path = propertiesPathDefault;

            }
        }
        return path;
    }

    // write properties file to disk
    public boolean updateFileProperties(HashMap<String,String> differFileProperties) {

        // Rewrites the file in place, changing the value of each existing key=value line whose key
        // appears in the map. Keys the file lacks are not added. Returns true when the file does
        // not exist, and false on a read error or encoding error.
        String value = null;
        String filepath = null;
        File file = null;
        filepath = getPath().trim();
        file = new File(filepath);
        FileReader fr =null;
        try{
            // This reader only tests that the file exists; the content is read through inStream
            // below.
            fr = new FileReader(filepath);
        }catch (FileNotFoundException e) {
            //文件不存在时不更新，也不打印错误
            return true;
        }
        InputStream inStream = null;
        StringBuilder sb = new StringBuilder(4096);
        try {
            inStream = new FileInputStream(filepath);
            // The file is read as UTF-8, and every line is written back with \r\n endings.
            InputStreamReader inStreamReader = new InputStreamReader(inStream,"utf8");
            BufferedReader bfreader = new BufferedReader(inStreamReader);
            String line = null;
            while((line = bfreader.readLine()) != null){

                //空行或者#号注释行直接拷贝
                if((line.length()==0) || (line.trim().startsWith("#"))){
                    sb.append(line).append("\r\n");
                    continue;
                }
                // Lines without '=' are copied unchanged. These include the "key:value" and "key
                // value" forms that Properties accepts, so such entries are never updated.
                if((line.length()!=0) && (line.contains("=")==false)){//不是注释，没有等号,直接拷贝
                    sb.append(line).append("\r\n");
                    continue;
                }
                if((line.length()!=0) && (line.contains("=")==true)){//不是注释,是配置项
                    // A limit of 2 splits only at the first '=' and keeps an empty value, so str
                    // always has two elements: "k=" gives ["k",""], and "k=a=b" gives ["k","a=b"].
                    String[] str = line.trim().split("=", 2);
                    String key=null;
                    String value2 = null;
                    boolean replaced = false;
                    Iterator<Map.Entry<String, String>> it = differFileProperties.entrySet().iterator();
                    while(it.hasNext()){
                        Map.Entry<String, String> entry = it.next();
                        key = String.valueOf(entry.getKey());
                        value = String.valueOf(entry.getValue());
                        key = key == null ? key : key.trim();
                        value2 = value == null ? value : value.trim();
                        // A line is replaced only if its value differs ignoring case. The new line
                        // uses the map's key spelling and drops the spaces around '='. Example:
                        // "com.icbc.hsm.CONNECTION_MAX = 10" with map value 20 becomes
                        // "com.icbc.hsm.CONNECTION_MAX=20".
                        if ((key.equalsIgnoreCase(str[0].trim()) == true && value2.equalsIgnoreCase(str[1].trim()) != true)){

                            sb.append(key).append("=").append(value2).append("\r\n");
                            replaced = true;
                            break;
                        }
                    }
                    if(!replaced){
                        sb.append(line).append("\r\n");
                    }
                }
            }

            // Closes the buffered reader chain over inStream and the reader used for the existence
            // test.
            bfreader.close();
            fr.close();
        } catch (IOException e) {
            logger.error("read properties file [{}] error [{}]", filepath, e);
            return false;
        }
        logger.debug("写入文件内容：\n[{}]", sb.toString());
        try {
            // The whole rebuilt text is encoded as UTF-8 and passed to Util.writeFile in one call.
            Util.writeFile(sb.toString().getBytes("utf8"), filepath);
        } catch (UnsupportedEncodingException e) {
            logger.error("write properties file [{}] error [{}]", filepath, e);
            return false;
        }
        return true;
    }

    /**
     * Returns every entry in the file, trimmed but not filtered; getPropertiesDiffer filters the
     * keys afterwards. A missing file gives an empty map, and a load failure gives null.
     */
    public HashMap<String, String> getFileProperties() {
        HashMap<String, String> map = new HashMap<String, String>();

        String filepath = null;
        File file = null;
        filepath = getPath().trim();
        file = new File(filepath);
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // An empty map means manageProperties sees no file change, so running values stay in
            // effect.
            return map;
        }
        Properties appProperties = new Properties();
        try {
            appProperties.load(inStream);
            inStream.close();
        } catch (IOException e1) {
            logger.error("load properties file fail [{}],path [{}] ", e1,filepath);
            return null;
        }
        String key = null;
        String value = null;
        for (Map.Entry<Object, Object> en : appProperties.entrySet()) {
            key = String.valueOf(en.getKey());
            value = String.valueOf(en.getValue());
            key = key == null ? key : key.trim();
            value = value == null ? value : value.trim();

            map.put(key, value);

        }
        return map;
    }

    /**
     * Unlike getFileProperties, returns null when the file is missing. It keeps only known keys
     * whose value differs from the running map, logging each one, and keys not yet in the running
     * map are skipped.
     */
    public HashMap<String, String> FileProperties() {
        //与set方法参数比较，返回配置文件中有变化的参数
        InputStream inStream = null;
        String filepath = null;
        File file = null;
        filepath = getPath().trim();
        file = new File(filepath);
        try {
            inStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        Properties appProperties = new Properties();
        try {
            appProperties.load(inStream);
            inStream.close();
        } catch (IOException e) {
            logger.error("load properties file fail [{}],path [{}] ", e,filepath);
            return null;
        }
        HashMap<String,String> differ= new HashMap<String,String>();
        String key = null;
        String value = null;
        for (Map.Entry<Object, Object> en : appProperties.entrySet()) {
            key = String.valueOf(en.getKey());
            value = String.valueOf(en.getValue());
            key = key == null ? key : key.trim();
            value = value == null ? value : value.trim();

            String[] pro_arry = {hsm_minConnection, hsm_maxConnection, hsm_socktimeout, hsm_waittimeout, hsm_maxLifeCycleTime, hsm_checkInterval, hsmv_minConnection, hsmv_maxConnection, hsmv_socktimeout, hsmv_waittimeout, hsmv_maxLifeCycleTime, hsmv_checkInterval,statInterval,publish,topicList};
            for (int i = 0; i < pro_arry.length; i++) {
                if (pro_arry[i].equals(key) && setMethod_properityMap.containsKey(key)) {

                    String olderValue = setMethod_properityMap.get(key);
                    if (value.equals(olderValue) != true) {//不相等则记录差异
                        logger.info("properties [{}] change ,old value [{}],new value [{}],new value update from file [{}]", new Object[]{key,olderValue,value,filepath});
                        differ.put(key, value);

                    }
                }
            }
        }


        return differ;
    }
    /**
     * Prefixes a message for StatService as "<date-time> host <APP_NAME>  <ip> <mac>  <info>".
     */
    public static String getPropertiesUpdateInformation(String info){
        StringBuilder sb=new StringBuilder();
        sb.append(Util.getDateTime()).append(" host ").append(HSMConstants.APP_NAME).append("  ");
        sb.append(Util.getIp()).append(" ").append(Util.getMacAddress()).append("  ").append(info);
        return sb.toString();
    }
    /**
     * Holder class for the lazily created single instance returned by getInstance.
     */
    private static class InstanceHolder {
        private static final HsmProperties INSTANCE = new HsmProperties();
    }
}
