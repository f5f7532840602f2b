/*
 * Loads hex key material from disk into a static map shared by all callers, keyed by key name.
 * init accepts either a single file, read line by line as "name content" pairs, or a directory,
 * where each readable regular file holds one key named after the file. Only values made of exactly
 * 72 hex digits are stored; any other value is logged and skipped. init records the load time in
 * initTimeStamp. The map is never cleared here, so a later load adds to or overwrites earlier
 * entries.
 */
package com.icbc.hsm.temp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 已实现的相关业务逻辑
 * 
 */
public class Base {
	/**
	 * Holds every accepted key by name; a ConcurrentHashMap, so lookups from other threads can run
	 * while the synchronized init writes to it.
	 */
	protected static ConcurrentHashMap<String, String> keyStor = new ConcurrentHashMap<String, String>();
	/**
	 * Stays 0 until an init call passes the read check, and is set even when no key was accepted.
	 */
	protected static long initTimeStamp =0;
	private static Logger logger = LoggerFactory.getLogger(Base.class);
	
	/**
	 * 
	 * 初始化函数
	 * 在服务初始化时调用
	 * 
	 * 读取密钥文件,通过path文件或所在目录下所有文件,读取密钥信息
	 */
	public static synchronized boolean init(String path) {
		
		
		//读取密钥,可以通过path文件或所在目录下所有文件,读取密钥信息
		
		if(path == null) {
			logger.error("path is null");
			return false;
		}
		
		File file = new File(path);
		
		// canRead is also false for a path that does not exist, so a missing path returns false
		// here.
		if(!file.canRead()) {
			// 无权读取文件错误
			logger.error("can't read file! 上送的是目录路径path [{}] ",path);
			return false;
		}
		
		if(file.isFile()) {
			readKey(file);
		}
		if(file.isDirectory()) {
			readKey(file.listFiles());
		}
		// The readKey result is ignored, so true means only that the path was readable, not that a
		// key was loaded.
		initTimeStamp = System.currentTimeMillis();
		return true;
	}

	/**
	 * 从所有目录下,读取文件中密钥信息
	 * @param files 目录下的文件
	 * @return 是否已有密钥信息
	 */
	private static boolean readKey(File[] files) {
		for (File f : files) {
			//遍历文件,尝试解析密钥信息
			if(!f.canRead() || !f.isFile() ) {
				// 无法读取或不是文件,忽略
				logger.warn("ignored file: [{}] ",f.getName());
			}else {
				
				//文件名字作为密钥名
				String name = f.getName();
				
				BufferedInputStream in = null;
				byte[] temp = null;
				try {
					in = new BufferedInputStream(new FileInputStream(f),8192);
					temp = new byte[in.available()];
					in.read(temp,0,temp.length);
				} catch (Exception e) {
					// 打开文件,文件句柄错误
					e.printStackTrace();
					logger.error(e.getMessage());
					temp = null;
				} finally {
					try {
						if(in != null)
							in.close();
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				}
				
				// 读取到密钥内容,解析密钥属性
				if(temp != null) {
					String content= null;
					try {
						// 密钥文件内容
						content = new String(temp,"US-ASCII");
						// trim drops surrounding whitespace such as a trailing newline, so a file
						// holding 72 hex digits and a line break still passes the check.
						content  = content.trim();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// 文件内容错误
					if(content == null || !content.matches("\\p{XDigit}{72}")) {
						logger.error("file content error: [{}] [{}] ",name,content);
					}else {
						keyStor.put(name, content);
						logger.info("load key: [{}] ",name);
					}
				}
			}
		}
		// Reports whether the map holds any key at all, including keys from earlier loads, not
		// whether this directory added one.
		if(keyStor.isEmpty())
			return false;
		else
			return true;
	}
	private static boolean readKey(File f) {
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader(f));
			String temps = null;
			// 每行格式: 密钥名 密钥内容
			while( (temps = br.readLine()) != null ) {
				String tempss = temps.replaceAll("\n", " ").replaceAll("\r", " ");
				// The split is on a single space, so "a  b" gives three parts and "" gives one,
				// and both are rejected; trailing empty parts are dropped by split, so "a b "
				// still gives two.
				String arr[] = tempss.split(" ");
				if(arr.length!=2){
					logger.error("line data error: [{}] ",temps);
					continue;
				}
				String name = arr[0];
				String content = arr[1];
				if(!content.matches("\\p{XDigit}{72}")) {
					logger.error("file content error: [{}] [{}] ",name,content);
				}else {
					keyStor.put(name, content);
					logger.info("load key: [{}] ",name);
				}
			}
			
			
			br.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				if(br != null)
					br.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				br.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		
		return true;
		
	}
}
