package com.icbc.hsm.stat;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Statistics for one key, kept as one StatRecord per wall-clock minute. recordList maps the minute
 * index "yyyyMMddHHmm" to its record, and recordGroup is a pool of idle records to reuse.
 */
public class StatRecordGroup implements Serializable{
	private static final long serialVersionUID = 1L;
	private int type = 0;
	/** like key will be api name ****/
	private String key = null;
	protected ConcurrentLinkedQueue<StatRecord> recordGroup=new ConcurrentLinkedQueue<StatRecord>();
	protected ConcurrentHashMap<String,StatRecord> recordList=new ConcurrentHashMap<String,StatRecord>();
	public StatRecordGroup(int type, String key) {
		super();
		this.type = type;
		this.key = key;
		// Seven records are allocated up front so the first minutes need no allocation.
		for(int i=0;i<7;i++){
			recordGroup.add(new StatRecord(key));
		}
	}
	public void insertPerformance(long timeSpan, long inputLength,
			boolean successFlag, long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date currentTime = new Date();
		currentTime.setTime(time);
		String dateString = formatter.format(currentTime);
		// The first 12 characters give the minute index. The last two give the second (0 to 59),
		// which selects the slot inside the record.
		String dateIndex=dateString.substring(0, 12);
		int second=Integer.parseInt(dateString.substring(12, 14));
		// The check, the lookup and the insert below run under the lock, so two threads starting
		// one minute share one record and a record is not recycled while it is written.
		synchronized(this){
			if(!recordList.containsKey(dateIndex)){
				addStatRecordToGroup(dateIndex,time);
				recycle(dateIndex);
			}
			recordList.get(dateIndex).insert(timeSpan, inputLength, successFlag,second);
		}
	}

	private synchronized boolean addStatRecordToGroup(String key, long timeStamp) 
	{
		if(!recordList.containsKey(key)){
			StatRecord sr=recordGroup.poll();
			// When the pool is empty it grows by three records before one is taken.
			if(sr==null){
				for(int i=0;i<3;i++){
					recordGroup.add(new StatRecord(this.key));
				}
				sr=recordGroup.poll();
			}
			recordList.put(key, sr);
			sr.setTimeStamp(timeStamp);
		}
		return true;
	}
	/*
	 * Once more than five records are in use, records whose minute index is
	 * more than 2 below the given one are reset and returned to the pool.
	 */
	private synchronized void recycle(String key) {
		if (recordList.size()>5){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
			long k=formatter.parse(key, new ParsePosition(0)).getTime()/60000L;
			for(String idx:recordList.keySet()){
				long k1=formatter.parse(idx, new ParsePosition(0)).getTime()/60000L;
				if(k-k1>2){
					StatRecord sr=recordList.remove(idx);
					sr.reset();
					recordGroup.add(sr);
				}
			}
		}
		
	}
	public StatRecord fetchStatRecord(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date currentTime = new Date();
		currentTime.setTime(time);
		String dateString = formatter.format(currentTime);
		String dateIndex=null;
		int second=Integer.parseInt(dateString.substring(12, 14));
		// Before second 59 this returns the previous minute, which is complete by then. At second
		// 59 it returns the current minute. It is null if no record exists for that minute.
		if(second<59){
			currentTime.setTime(time-60000L);
			dateString = formatter.format(currentTime);
			dateIndex=dateString.substring(0, 12);
		}else
			dateIndex=dateString.substring(0, 12);
		return recordList.get(dateIndex);
	}
	public int getType() {
		return type;
	}
	public String getKey() {
		return key;
	}
}
