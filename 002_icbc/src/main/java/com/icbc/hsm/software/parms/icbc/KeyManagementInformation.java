/*
 * Holds five text fields describing a key and round-trips them through one semicolon-joined line.
 * toString joins the fields with ";", and the single-string constructor splits that line back into
 * the fields. Any field that is null or contains ";" is stored as a single space, so every slot
 * stays non-empty and the join always yields exactly five parts.
 */
package com.icbc.hsm.software.parms.icbc;

public class KeyManagementInformation {
	private String keyName;
	private String keyId;
	
	private String owner;
	private String startDate;
	private String expiredDate;
	
	public KeyManagementInformation(String keyName, String keyId, String owner, String startDate, String expiredDate) {
		if (keyName != null && keyName.indexOf(";") == -1) {
			this.keyName = keyName;
		} else {
			this.keyName = " ";
		}
		
		if (keyId != null && keyId.indexOf(";") == -1) {
			this.keyId = keyId;
		} else {
			this.keyId = " ";
		}
		if (owner != null && owner.indexOf(";") == -1) {
			this.owner = owner;
		} else {
			this.owner = " ";
		}
		if (startDate != null && startDate.indexOf(";") == -1) {
			this.startDate = startDate;
		} else {
			this.startDate = " ";
		}
		if (expiredDate != null && expiredDate.indexOf(";") == -1) {
			this.expiredDate = expiredDate;
		} else {
			this.expiredDate = " ";
		}
	}
	/**
	 * String.split drops trailing empty parts, so "a;b;c;d;" gives four parts and every field
	 * falls back to a space. A null info throws NullPointerException.
	 */
	public KeyManagementInformation(String info) {
		String[] arr = info.split(";");
		if (arr.length != 5) {
			this.keyName = " ";
			this.keyId = " ";
			this.owner = " ";
			this.startDate = " ";
			this.expiredDate = " ";
		} else {
			this.keyName = arr[0];
			this.keyId = arr[1];
			this.owner = arr[2];
			this.startDate = arr[3];
			this.expiredDate = arr[4];
		}
	}
	public String getExpiredDate() {
		return expiredDate;
	}
	
	 @Override
	public String toString() {
		return  keyName + ";" +
				keyId + ";" +
				owner + ";" +
				startDate + ";" +
				expiredDate;
	}
}
