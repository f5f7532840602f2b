/*
 * Drives the statistics schedule: each pass sleeps until the next whole minute, then calls
 * StatService.routine if it woke within the first 3 seconds of that minute. The loop ends when
 * running is cleared or the sleep is interrupted.
 */
package com.icbc.hsm.stat;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatThread implements Runnable {

	private volatile boolean running = true;
	private Logger logger = LoggerFactory.getLogger(StatThread.class);
	protected void setEnable() {
		this.running = true;
	}

	protected void setDisable() {
		this.running = false;
	}

	@Override
	public void run() {

		while (running) {
			try {
				long interval=60000L;
				SimpleDateFormat df=new SimpleDateFormat("ssSSS");
				// sleep until the start of the next minute
				Thread.sleep(interval-Integer.parseInt(df.format(new Date())));
				String dateString = df.format(new Date());
				// A late wake-up, 3000 ms or more past the minute, skips this minute's routine and
				// goes straight back to sleep.
				if (Integer.parseInt(dateString)<3000)
					{
					StatService.getInstance().routine();
				} else {
					logger.info("thread sleep will continue at:[{}] ms",dateString);
				}
			} catch (InterruptedException ex) {
				// An interrupt, as sent by StatService.destory, ends the thread at once without
				// touching running.
				StatService.getInstance()
						.addMessage("WARN",
								"Stat thread stopped for InterruptedException");
				logger.warn("Stat thread stopped for InterruptedException");
				return;
				
			}
		}
		logger.warn("Stat thread stopped by user setting running parm to false");

	}

}
