/*
 * Loops on its own thread: it sleeps timeInterval milliseconds, then calls checkProperties on the
 * shared HsmProperties, and an interrupt during the sleep ends the loop.
 */
package com.icbc.hsm.properties;

/**
 * 检查更新hsmproperties文件
 */
public class CheckPropertiesThread implements Runnable {
	
	private int timeInterval;
	
	private HsmProperties hsmproperties;
	
	public CheckPropertiesThread (int timeInterval, HsmProperties hsmproperties) {
		this.timeInterval = timeInterval;
		this.hsmproperties = hsmproperties;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(timeInterval);
			} catch (InterruptedException e) {
				break;
			}
			hsmproperties.checkProperties();
		}
	}

}
