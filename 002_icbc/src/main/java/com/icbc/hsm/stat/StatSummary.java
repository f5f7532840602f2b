/*
 * Keeps running totals for one named operation or, when disabled, for a merged set: call count,
 * failure count, total nanoseconds, total bytes, and the largest time and size. add2Summary
 * updates the counters with atomics and takes the object lock only when a new maximum may be set.
 * getSummary renders the totals as a fixed-width JSON-style line. addUp folds other summaries into
 * a disabled accumulator and sets key to null and type to -1 once the merged summaries differ.
 */
package com.icbc.hsm.stat;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class StatSummary implements Serializable{
	private static final long serialVersionUID = 1L;
	private boolean available;
	private int type = 0;
	/** like key will be api name ****/
	private String key = null;
	private Long createTime = new Long(0);
	private Long beginTime = new Long(0);
	private AtomicLong transactionCount = new AtomicLong(0);

	private AtomicLong transactionFailCount = new AtomicLong(0);

	/** unit is nanosecond **/
	private AtomicLong totoalTransactionTime = new AtomicLong(0);
	private AtomicLong totoalSendByte = new AtomicLong(0);

	private Long maxTransactionTime = new Long(0);
	private Long maxSendLength = new Long(0);

	public StatSummary(int type, String key) {
		super();
		createTime = System.currentTimeMillis();
		beginTime = createTime;
		this.available = true;
		this.type = type;
		this.key = key;
	}

	public void add2Summary(long timeSpan, long dataSize, boolean failed) {
		// A zero span is dropped entirely: it adds neither to the count nor to the totals.
		if (timeSpan == 0)
			return;
		// The pre-increment value 0 marks the first transaction, so beginTime is reset to its
		// arrival.
		if (transactionCount.getAndIncrement() == 0) {
			beginTime = System.currentTimeMillis();
		}
		totoalTransactionTime.getAndAdd(timeSpan);
		totoalSendByte.getAndAdd(dataSize);
		if (failed)
			transactionFailCount.getAndIncrement();
		// The unlocked compare skips the lock in the common case; the re-check inside stops a
		// smaller value from overwriting a larger one set concurrently.
		if (dataSize > maxSendLength || timeSpan > maxTransactionTime) {
			synchronized (this) {
				if (dataSize > maxSendLength)
					maxSendLength = dataSize;
				if (timeSpan > maxTransactionTime)
					maxTransactionTime = timeSpan;

			}
		}
	}

	public int getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public long getTransactionCount() {
		return this.transactionCount.get();
	}

	public long getTransactionFailCount() {
		return this.transactionFailCount.get();
	}

	/**
	 * Double division, so an empty summary gives NaN rather than an exception; nanoseconds are
	 * converted to milliseconds.
	 */
	public double getAverageTime() {
		return this.totoalTransactionTime.doubleValue()
				/ this.transactionCount.get() / 1000000;
	}

	public double getAverageDataLength() {
		return this.totoalSendByte.doubleValue() / this.transactionCount.get();
	}

	public String getSummary() {
		// Returning null here also keeps the long division for averageDataSize from dividing by
		// zero.
		if (this.transactionCount.get() == 0)
			return null;
		StringBuilder sb = new StringBuilder(512);
		sb.append("{");
		// The key is right-aligned in 40 characters, and counts are padded to 9 with a leading
		// space.
		sb.append("\"id\":\"").append(String.format("%1$40s", key))
				.append("\",");
		sb.append("\"totalCount\":\"")
				.append(String.format("%1$ 9d", transactionCount.longValue()))
				.append("\",");
		sb.append("\"failCount\":\"")
				.append(String.format("%1$ 9d",
						transactionFailCount.longValue())).append("\",");
		// Average in ms: a total of 6000000 ns over 3 calls gives "      2.00".
		String ts1 = String.format(
				"%1$ 10.2f",
				this.totoalTransactionTime.doubleValue()
						/ this.transactionCount.get() / 1000000);
		sb.append("\"averageTime\":\"").append(ts1).append("\",");

		ts1 = String.format("%1$ 10.2f",
				this.maxTransactionTime.doubleValue() / 1000000);
		sb.append("\"maxTime\":\"").append(ts1).append("\",");

		ts1 = String.format("%1$ 9d",
				this.totoalSendByte.get() / this.transactionCount.get());
		sb.append("\"averageDataSize\":\"").append(ts1).append("\",");
		sb.append("\"maxDataSize\":\"")
				.append(String.format("%1$ 6d", maxSendLength.longValue()))
				.append("\"");
		sb.append("}");
		return sb.toString();
	}

	protected long getTotoalTransactionTime() {
		return this.totoalTransactionTime.get();
	}

	protected long getTotoalSendByte() {
		return this.totoalSendByte.get();
	}

	protected long getMaxTransactionTime() {
		return this.maxTransactionTime;
	}

	protected long getMaxSendLength() {
		return this.maxSendLength;
	}

	protected long getBeginTime() {
		return beginTime;
	}

	protected void disabled() {
		available = false;
	}

	public boolean isEnable() {
		return available;
	}

	public StatSummary addUp(StatSummary ps) {
		// Merging only runs on a disabled accumulator; an enabled summary returns null and stays
		// unchanged.
		if (isEnable())
			return null;
		// Once the merged keys differ, key becomes null and stays null, since the null check skips
		// later comparisons.
		if (key != null && !key.equalsIgnoreCase(ps.getKey())) {
			key = null;
		}
		if (type != ps.getType()) {
			type = -1;
		}
		transactionCount.addAndGet(ps.getTransactionCount());
		transactionFailCount.addAndGet(ps.getTransactionFailCount());
		this.totoalTransactionTime.addAndGet(ps.getTotoalTransactionTime());
		this.totoalSendByte.addAndGet(ps.getTotoalSendByte());
		this.maxTransactionTime = this.maxTransactionTime > ps
				.getMaxTransactionTime() ? this.maxTransactionTime : ps
				.getMaxTransactionTime();

		this.maxSendLength = this.maxSendLength > ps.getMaxSendLength() ? this.maxSendLength
				: ps.getMaxSendLength();

		return this;
	}
}
