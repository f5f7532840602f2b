/*
 * Keeps one process-wide map from names to cipher parameters, shared by every caller through
 * getInstance. KeyLoader fills it with parsed keys.
 */
package com.icbc.hsm.software.security;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;

import java.util.concurrent.ConcurrentHashMap;

public class InternalKeyLibrary {
	private ConcurrentHashMap<String,CipherParameters> map = new ConcurrentHashMap<String,CipherParameters>();

	/**
	 * The holder class is initialised on the first getInstance call, and class initialisation
	 * creates the single instance exactly once.
	 */
	private static class InstanceHolder {
		private static final InternalKeyLibrary ik = new InternalKeyLibrary();
	}

	/** Returns an instance of InternalKeyLibrary.(单例模式)
	 * @return instance of InternalKeyLibrary.
	 */
	public static final InternalKeyLibrary getInstance() {
		return InstanceHolder.ik;
	}
	
	/**
	 * Putting under an existing name replaces the earlier entry. ConcurrentHashMap rejects null
	 * names and null values with NullPointerException.
	 */
	public void insert(String k, CipherParameters s) {
		map.put(k,s);
	}
	
	public boolean containKey(String loadedKey) {
		return map.containsKey(loadedKey);
	}
	
	public CipherParameters get(String loadedKey) {
		return map.get(loadedKey);
	}
	
	public synchronized void clear() {
		map.clear();
	}
}
