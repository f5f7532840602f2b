/*
 * Collects timing statistics per operation name and reports them on a schedule. Callers report a
 * finished call through insertPerformance, which works out the elapsed nanoseconds and feeds both
 * a per-minute StatRecordGroup in performanceDetail and a running StatSummary in
 * performanceSummary, creating each on first use of a name. init starts one daemon StatThread,
 * which calls routine about once a minute. routine passes queued addMessage text and the detail
 * line from extractPerformanceDetail to new HsmMessageThread threads, and printSummaryStatics
 * swaps out and logs the summary map once statInterval has passed. The maps and the message queue
 * are static and are used through the single instance from getInstance.
 */
package com.icbc.hsm.stat;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatService implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * api invoked by the hsm api
	 */
	public static final Integer TYPE_API_HSM = new Integer(1);
	/**
	 * internal connection operations
	 */
	public static final Integer TYPE_CONNECTION = new Integer(2);
	/**
	 * application called api
	 */
	public static final Integer TYPE_API_APP = new Integer(3);
	private Logger logger = LoggerFactory.getLogger(StatService.class);
	/**
	 * Maps each operation name to its per-minute record group; in this class entries are only ever
	 * added, so a name keeps its group and its first-seen type for the life of the class.
	 */
	private static ConcurrentHashMap<String, StatRecordGroup> performanceDetail = new ConcurrentHashMap<String, StatRecordGroup>(
			32);

	/**
	 * Replaced as a whole by drainPerformanceSummary, so each map holds only the totals gathered
	 * since the previous drain.
	 */
	private static ConcurrentHashMap<String, StatSummary> performanceSummary = new ConcurrentHashMap<String, StatSummary>(
			32);

	/** item field, #splitted **/
	private static LinkedBlockingQueue<String> messageTable = new LinkedBlockingQueue<String>(
			4096);

	private boolean printStaticsEnabled = true;
	private Thread performanceThread = null;
	private StatThread statThread = null;
	/**
	 * Summary print period in ms, 15 minutes by default; setStatInterval never lets it drop below
	 * 60000.
	 */
	private int statInterval = 60000 * 15;
	/**
	 * Start of the current summary window; set when the daemon starts and moved forward each time
	 * a summary is printed.
	 */
	private long statStartTime = 0;




	private StatService() {
	}

	/**
	 * Holder idiom: the JVM creates the instance once, on the first getInstance call, under its
	 * class-initialisation lock.
	 */
	private static class InstanceHolder {
		private static final StatService instance = new StatService();
	}

	public static final StatService getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Desc: This is summary interval
	 * 
	 * @param timeInMS
	 */
	public void setStatInterval(int timeInMS) {
		// Routine runs at most once a minute, so shorter values are raised to 60000.
		if (timeInMS < 60000)
			statInterval = 60000;
		else
			statInterval = timeInMS;
	}

	/**
	 * Attention: This will be ignored
	 * 
	 * @param timeInMS
	 */
	public void setCheckInterval(int timeInMS) {
		// Accepts and discards the value; the check rhythm is fixed by StatThread.
		return;
	}

	public int getStatInterval() {
		return statInterval;
	}

	public void init() {

		initStatDeamon();
	}

	private synchronized void initStatDeamon() {
		// A repeat init while the thread is alive only turns printing back on; no second thread is
		// started.
		if (performanceThread != null && performanceThread.isAlive()) {
			logger.info(
					"->HSM statics monitor thread already exist, thread id: [{}] ",
					performanceThread.getId());
			setPrintStaticsEnabled();
			return;
		}
		statThread = new StatThread();
		performanceThread = new Thread(statThread);
		performanceThread.setName("statics_collection");
		performanceThread.setDaemon(true);
		performanceThread.start();
		setPrintStaticsEnabled();
		// Set after start, so the first summary window is measured from this moment.
		statStartTime = System.currentTimeMillis();
		logger.info("->HSM statics monitor thread started,"
				+ "thread id: [{}] collection interval:[{}] ",
				performanceThread.getId(), statInterval);

		return;
	}

	public boolean isStatDeamonActive() {
		if (performanceThread != null && performanceThread.isAlive()) {
			return true;
		} else
			return false;

	}

	public boolean getPrintStaticsEnabled() {
		return printStaticsEnabled;
	}

	public void setPrintStaticsEnabled() {
		printStaticsEnabled = true;
	}

	public void setPrintStatics(boolean enabled) {
		printStaticsEnabled = enabled;

	}

	public void setPrintStaticsDisabled() {
		printStaticsEnabled = false;
	}

	/*
	 * globle printing settings, if disabled
	 */
	public boolean isprintStaticsEnabled() {
		return printStaticsEnabled;
	}

	public boolean addMessage(String messageSupplierName, String message) {
		StringBuffer sb = new StringBuffer();
		// Only the first 8192 characters are kept; the queued line is "supplier#time#local_host:
		// ip mac_addr: mac at_time: time message: text".
		if (message.length() > 8192)
			message = message.substring(0, 8192);
		sb.append(messageSupplierName + "#");
		sb.append(Util.formatTime(System.currentTimeMillis()) + "#");

		sb.append("local_host: ").append(Util.getIp()).append(" mac_addr: ")
				.append(Util.getMacAddress());
		sb.append(" at_time: ").append(Util.getDateTime()).append(" message: ")
				.append(message);
		// offer does not block: once 4096 lines are waiting it returns false and the text goes
		// only to the local error log.
		boolean result = messageTable.offer(sb.toString());
		if (!result) {
			logger.error("message table full, write message to local log:\n"
					+ message);
		}

		return result;
	}

	public ArrayList<String> drainMessage() {
		ArrayList<String> c = new ArrayList<String>(messageTable.size());
		try {
			// Moves every line waiting at this moment into the list and leaves the queue empty for
			// the next minute.
			messageTable.drainTo(c);
		} catch (Exception ex) {
			logger.error("dump messageTable to arrayList fail!", ex);
		}
		return c;
	}

	public synchronized ConcurrentHashMap<String, StatSummary> drainPerformanceSummary() {
		// Readers get the old map and later inserts go into the fresh one, so the returned totals
		// cover exactly one drain period.
		ConcurrentHashMap<String, StatSummary> oldKey= StatService.performanceSummary;
		StatService.performanceSummary = new ConcurrentHashMap<String, StatSummary>(
				32);
		return oldKey;
	}

	public boolean insertPerformance(int type, String name, long timeSpan,
			String returnCode, long currentTimeInNanoSecond) {
		boolean successFlag = false;
		// Only the code "0000", in any letter case, counts as success; returnCode must not be null
		// or equalsIgnoreCase throws.
		successFlag = (returnCode.equalsIgnoreCase("0000")) ? true
				: false;
		return insertPerformance(type, name, timeSpan, successFlag,
				currentTimeInNanoSecond);
	}

	/**
	 * @param type
	 *            - tye of operation
	 * @param name
	 *            - api name
	 * @param length
	 *            - input lenght
	 * @param successFlag
	 *            - success or not
	 * @param currentTimeInNanoSecond
	 *            - System.nanoTime()
	 * @return success
	 */
	public boolean insertPerformance(int type, String name, long length,
			boolean successFlag, long currentTimeInNanoSecond) {
		StatRecordGroup sr = null;
		StatSummary ss = null;
		// currentTimeInNanoSecond must be a System.nanoTime() value taken at the call's start;
		// span is the elapsed nanoseconds, and time is the wall-clock time used to choose the
		// minute record.
		long span = System.nanoTime() - currentTimeInNanoSecond;
		long time = System.currentTimeMillis();
		if (logger.isDebugEnabled())
			logger.debug(
					"statService insertPerformance type: [{}] , service: [{}] , success_flag: [{}] , end_time: [{}] , elapse_time: [{}] nanoseconds , threadID: [{}]",
					new Object[] { type, name, successFlag,
							Util.formatTime(time), span,
							Thread.currentThread().getId() });
		// Double-checked creation: the lock is taken only when the name is missing, and the second
		// lookup under it stops two threads from each putting a new group for one name.
		sr = performanceDetail.get(name);
		if (sr == null) {
			synchronized (this) {
				sr = performanceDetail.get(name);
				if (sr == null) {
					sr = new StatRecordGroup(type, name);
					performanceDetail.put(name, sr);

				}
			}
		}

		sr.insertPerformance(span, length, successFlag, time);

		ss = performanceSummary.get(name);
		if (ss == null) {
			synchronized (this) {
				ss = performanceSummary.get(name);
				if (ss == null) {
					ss = new StatSummary(type, name);
					performanceSummary.put(name, ss);

				}
			}
		}
		// StatSummary counts failures, hence the inverted flag.
		ss.add2Summary(span, length, (!successFlag));

		return true;

	}

	public String getPerformanceSummary(String key,
			ConcurrentHashMap<String, StatSummary> performanceSummary) {
		// Returns null for a null key, an unknown key, or a summary with no transactions; a null
		// map means the live one.
		if (key == null)
			return null;
		if (performanceSummary == null)
			performanceSummary = StatService.performanceSummary;
		StatSummary itemValue = performanceSummary.get(key);
		if (itemValue == null)
			return null;
		return itemValue.getSummary();
	}

	public ArrayList<String> getPerformanceSummary(int type,
			ConcurrentHashMap<String, StatSummary> performanceSummary) {
		ArrayList<String> z = new ArrayList<String>();
		if (performanceSummary == null)
			performanceSummary = StatService.performanceSummary;
		for (StatSummary it : performanceSummary.values()) {
			if (it.getType() == type) {
				z.add(it.getSummary());
			}
		}
		return z;

	}

	public ArrayList<String> getAllPerformanceSummary(
			ConcurrentHashMap<String, StatSummary> performanceSummary) {
		if (printStaticsEnabled == false)
			return null;
		ArrayList<String> z = null;

		if (performanceSummary == null)
			performanceSummary = StatService.performanceSummary;

		z = new ArrayList<String>();
		// Lines come out grouped in the order app, HSM, connection; summaries of any other type
		// are left out.
		ArrayList<String> s1 = getPerformanceSummary(TYPE_API_APP.intValue(),
				performanceSummary);
		ArrayList<String> s2 = getPerformanceSummary(TYPE_API_HSM.intValue(),
				performanceSummary);
		ArrayList<String> s3 = getPerformanceSummary(TYPE_CONNECTION.intValue(),
				performanceSummary);
		z.addAll(s1);
		z.addAll(s2);
		z.addAll(s3);
		return z;

	}
	public StatSummary getPerformanceSummarySnapshot(int type) {
		// A disabled accumulator with no key, because addUp only works on a disabled summary; it
		// sums every live summary of the given type without clearing them.
		StatSummary bs=new StatSummary(type, null);
		bs.disabled();
		for(StatSummary it:performanceSummary.values()){
			if(it.getType()==type){
				bs.addUp(it);
			}
		}
		return bs;
	}
	/**
	 * Runs once per minute from StatThread: flush queued messages, send the previous minute's
	 * detail, then print the summary if its interval is due.
	 */
	protected void routine() {
		sendMessage();
		sendDetailStatics(extractPerformanceDetail(System.currentTimeMillis()));
		printSummaryStatics();

	}

	protected void printSummaryStatics() {
		ArrayList<String> summaryOfAPP;
		long currentTime = System.currentTimeMillis();
		long period = currentTime - statStartTime;

		// Integer division is at least 1 once statInterval ms have passed; with the default
		// 900000, a period of 899999 prints nothing and 900000 prints.
		if (period / statInterval >= 1) {

			String dateFrom = Util.formatTime(statStartTime);
			String dateTo = Util.formatTime(currentTime);
			statStartTime = currentTime;
			// Drained before the enabled check, so the totals still reset every interval even when
			// printing is off.
			ConcurrentHashMap<String, StatSummary> summaryData=drainPerformanceSummary();
			if (printStaticsEnabled == false) {
				logger.info("HSM performance statics printer is disabled");
				return;
			}

			summaryOfAPP = getAllPerformanceSummary(summaryData);

			StringBuilder sb = new StringBuilder(4096);
			sb.append("[info] HSM performance summary data from ")
					.append(dateFrom).append(" to ").append(dateTo)
					.append("; and statics data cleared").append("\n");
			for (String msg : summaryOfAPP) {
				sb.append(msg).append("\n");
			}
			logger.error(sb.toString());

		} else {
			if (logger.isDebugEnabled())
				logger.debug(
						"time from [{}] time to [{}] interval: [{}]",
						Util.formatTime(statStartTime),
						Util.formatTime(currentTime), statInterval);
		}
	}

	protected void sendMessage() {
		ArrayList<String> message = drainMessage();
		// Each call starts a new, unpooled thread to deliver the drained lines, even when the list
		// is empty.
		HsmMessageThread messager = new HsmMessageThread(message);
		Thread messengerThread = new Thread(messager);
		messengerThread.setName("sending message information");
		messengerThread.start();

	}

	protected void sendDetailStatics(String text) {
		HsmMessageThread messager = new HsmMessageThread(text);
		Thread messengerThread = new Thread(messager);
		messengerThread.setName("sending stat information");
		messengerThread.start();

	}

	public String extractPerformanceDetail(long time) {

		StringBuilder detailOfConnection = new StringBuilder(4096);
		StringBuilder detailOfService = new StringBuilder(4096);
		StringBuilder detailOfAPP = new StringBuilder(4096);
		String longTime = "";

		// For each name, fetchStatRecord picks the minute just before time (or time's own minute
		// at second 59); the name adds "&name|" to its type's section, then one group per tpsList
		// slot: "(0)" for an empty slot, else "(count max min avg avgSize passed failed)", with
		// the three times in ms. Example: count 4, max 3000000 ns, total 8000000 ns gives max 3.00
		// and avg 2.00.
		for (String idx : performanceDetail.keySet()) {
			StatRecordGroup srs = performanceDetail.get(idx);
			StatRecord sr=srs.fetchStatRecord(time);
			if(sr==null){
				logger.debug(idx + " contains no data at:"+ Util.formatTime(time));
				// With no record, the label falls back to the formatted time one minute earlier,
				// minus its last three characters.
				longTime = Util.formatTime(time-60000L);
				longTime = longTime.substring(0, longTime.length() - 3);
				continue;
			}
			// longTime is overwritten for each name, so the last name in iteration order sets the
			// minute label of the whole line.
			longTime = sr.getTimeString("yyyy-MM-dd HH:mm");
			
			short[] tpsList=sr.getTpsList();
			short[] passedTpsList=sr.getPassedTpsList();
			short[] failedTpsList=sr.getFailedTpsList();
			long[] maxResponseList=sr.getMaxResponseList();
			long[] minResponseList=sr.getMinResponseList();
			long[] totalResponseList=sr.getTotalResponseList();
			long[] totalDataSizeList=sr.getTotalDataSizeList();
			if (srs.getType() == TYPE_CONNECTION.intValue()) {
				detailOfConnection.append("&").append(idx).append("|");
				for(int i=0;i<tpsList.length;i++){
					if(tpsList[i]==0){
						detailOfConnection.append("(0)");
					}else{
						detailOfConnection.append(
								String.format(
										"(%1$d %2$.2f %3$.2f %4$.2f %5$.0f %6$d %7$d)",
										tpsList[i],(maxResponseList[i]/1e6f),(minResponseList[i]/1e6f)
										,totalResponseList[i]/(float)tpsList[i]/1e6f
										,totalDataSizeList[i]/(float)tpsList[i]
												,passedTpsList[i]
												,failedTpsList[i]
													));
					}
				}

			}

			if (srs.getType() == TYPE_API_APP.intValue()) {
				detailOfAPP.append("&").append(idx).append("|");
				for(int i=0;i<tpsList.length;i++){
					if(tpsList[i]==0){
						detailOfAPP.append("(0)");
					}else{
						detailOfAPP.append(
								String.format(
										"(%1$d %2$.2f %3$.2f %4$.2f %5$.0f %6$d %7$d)",
										tpsList[i],(maxResponseList[i]/1e6f),(minResponseList[i]/1e6f)
										,totalResponseList[i]/(float)tpsList[i]/1e6f
										,totalDataSizeList[i]/(float)tpsList[i]
												,passedTpsList[i]
												,failedTpsList[i]
													));
					}
				}
				

			}

			if (srs.getType() == TYPE_API_HSM.intValue()) {
				detailOfService.append("&").append(idx).append("|");
				for(int i=0;i<tpsList.length;i++){
					if(tpsList[i]==0){
						detailOfService.append("(0)");
					}else{
						detailOfService.append(
								String.format(
										"(%1$d %2$.2f %3$.2f %4$.2f %5$.0f %6$d %7$d)",
										tpsList[i],(maxResponseList[i]/1e6f),(minResponseList[i]/1e6f)
										,totalResponseList[i]/(float)tpsList[i]/1e6f
										,totalDataSizeList[i]/(float)tpsList[i]
												,passedTpsList[i]
												,failedTpsList[i]
													));
					}
				}


			}

		}
		// Final layout: APP_NAME#ip#minute#0 app entries #1 connection entries #2 HSM entries,
		// each section empty when no name of that type exists.
		StringBuilder sb = new StringBuilder(8192);
		sb.append(HSMConstants.APP_NAME).append("#").append(Util.getIp())
				.append("#").append(longTime);

		sb.append("#").append("0");

		sb.append(detailOfAPP);
		sb.append("#").append("1");
		sb.append(detailOfConnection);
		sb.append("#").append("2");
		sb.append(detailOfService);
		return sb.toString();
	}

	public void destory() {
		sendMessage();
		// Passing now + 60000 makes fetchStatRecord step back to the current minute for any second
		// but 59, so the still-running minute is sent before shutdown.
		sendDetailStatics(extractPerformanceDetail(System.currentTimeMillis()
				+ 60000));
		setPrintStaticsDisabled();
		// Interrupting the sleeping StatThread makes it post a warning message and end its loop.
		if (performanceThread != null)
			performanceThread.interrupt();
	}

	@Override
	protected void finalize() throws IOException {
		destory();
	}
}
