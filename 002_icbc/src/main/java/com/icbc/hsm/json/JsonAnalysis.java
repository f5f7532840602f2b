/*
 * Converts between a flat JSON object of string or null values and an ordered map. mapToString
 * writes the public map out. stringToMap parses text into a new map and replaces the field only
 * after every pair passes its checks. removeKey deletes one entry. Values are stored unquoted, and
 * mapToString does not escape quotes or braces inside them.
 */
package com.icbc.hsm.json;

import com.icbc.hsm.software.exception.ParmErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonAnalysis {
	public LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

	/** Splits flat JSON into its pairs: at each comma outside quotes. */
	public static final String PAIR_SEPARATOR = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

	/**
	 * 把map转成JSON string
	 */
	public String mapToString() {
		// Entries come out in insertion order: {a=1, b=null} gives {"a":"1","b":null}, and an
		// empty map gives {}.
		Map.Entry<String, String> entry = null;
		StringBuffer jsonBuffer = new StringBuffer();
		jsonBuffer.append("{");

		// 读取每一个键值对，写入buffer
		for (Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator(); iter.hasNext();) {
			entry = iter.next();
			jsonBuffer.append("\"");
			jsonBuffer.append(entry.getKey());
			jsonBuffer.append("\":");

			if (entry.getValue() == null)
				jsonBuffer.append("null");
			else {
				jsonBuffer.append("\"");
				jsonBuffer.append(entry.getValue());
				jsonBuffer.append("\"");
			}
			jsonBuffer.append(",");
		}
		// 用"}"替换末尾的逗号；map为空时直接追加
		if (jsonBuffer.charAt(jsonBuffer.length() - 1) == ',')
			jsonBuffer.replace(jsonBuffer.length() - 1, jsonBuffer.length(), "}");
		else
			jsonBuffer.append("}");
		return jsonBuffer.toString();
	}

	/**
	 * 把string转成JSON
	 *
	 * @throws ParmErrorException
	 */
	@SuppressWarnings("unused")
	public void stringToMap(String jsonString) throws ParmErrorException {
		// Built locally, so a thrown ParmErrorException leaves the previous map untouched.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

		/**
		 * 对字符头尾进行校验，否则throw Exception.
		 */
		// commas inside quoted values, and colons after a pair's first, stay in the value
		String[] jsonStr = jsonString.split(PAIR_SEPARATOR);
		String resultKey = null;
		String resultValue = null;
		// For {"a":"1","b":null} the split gives {"a":"1" and "b":null}, so the length is 2 and
		// the second piece takes the last-piece checks.
		int jsonStr_length = jsonStr.length;
		int i = 0;// for index
		// 校验JSON串结构是否正确 如果不正确则抛出一个校验异常
		int keyLength = 0;
		int valuelength = 0;
		ArrayList<String> list = new ArrayList<String>();
		for (String str : jsonStr) {
			// 1：JsonStr切割
			String[] keyOrValue = str.split(":", 2);
			keyLength = keyOrValue[0].length();
			// A piece without a colon has no second element, so this throws
			// ArrayIndexOutOfBoundsException rather than ParmErrorException.
			valuelength = keyOrValue[1].length();
			// Only the last piece still carries the closing brace, so its null literal reads
			// null}.
			boolean nullValue = keyOrValue[1].equals(i == jsonStr_length - 1 ? "null}" : "null");
			// 2: 校验首尾
			if (keyLength <= 2 || valuelength < (i == jsonStr_length - 1 ? 3 : 2)) {
				// Keys of two characters or fewer are rejected, as are values shorter than two
				// characters, or three for the last piece, which holds the brace.
				throw new ParmErrorException("stringToMap:string is not the JSON!" + jsonString);
			}
			// 第一个和最后一个单独比较
			if (i == 0) {
				// The first piece must open with {" with no space before the quote; when it is the
				// only piece, its value must also end with "}.
				if (!keyOrValue[0].substring(0, 2).equalsIgnoreCase("{\"")
						|| !keyOrValue[0].substring(keyLength-1, keyLength).equalsIgnoreCase("\"")
						||!nullValue && (!keyOrValue[1].substring(0,1).equalsIgnoreCase("\"")
						||!keyOrValue[1].endsWith(jsonStr_length == 1 ? "\"}" : "\""))) {
					throw new ParmErrorException("stringToMap:string is not the JSON!" + jsonString);
				}
			} else if (i == jsonStr_length - 1) {
				if (!keyOrValue[0].substring(0, 1).equalsIgnoreCase("\"")
						|| !keyOrValue[0].substring(keyLength-1, keyLength).equalsIgnoreCase("\"")
						||!nullValue && (!keyOrValue[1].substring(0,1).equalsIgnoreCase("\"")
						||!keyOrValue[1].substring(valuelength-2, valuelength).equalsIgnoreCase("\"}"))) {
					throw new ParmErrorException("stringToMap:string is not the JSON!" + jsonString);
				}
			}else{
				if(!keyOrValue[0].substring(0, 1).equalsIgnoreCase("\"")
						|| !keyOrValue[0].substring(keyLength-1, keyLength).equalsIgnoreCase("\"")
						||!nullValue && (!keyOrValue[1].substring(0,1).equalsIgnoreCase("\"")
						||!keyOrValue[1].substring(valuelength-1, valuelength).equalsIgnoreCase("\""))) {
					throw new ParmErrorException("stringToMap:string is not the JSON!" + jsonString);
				}
			}
			// 3：去掉引号和花括号
			resultKey = keyOrValue[0]
					.replaceAll("\"", "")
					.replaceAll("\\{", "")
					.replaceAll("\\}", "");
			// Strips every quote, brace and newline anywhere in the value, not only at the ends.
			resultValue = keyOrValue[1]
					.replaceAll("\"", "")
					.replaceAll("\\{", "")
					.replaceAll("\\}", "")
					.replaceAll("\n","");
			// 4：存入列表里
			list.add(resultKey);
			// 5: 对重复kv进行校验
			if(nullValue){
				// Null values are stored without the duplicate-key check.
				map.put(resultKey, null);
			}else if(i!=0){
				int x = 0;
				int len = list.size();
				// The current key was just added at the end of list, so only the earlier len-1
				// keys are compared, ignoring case.
				while (x<len-1){
					if(resultKey.equalsIgnoreCase(list.get(x).toString())){
						throw new ParmErrorException("stringToMap:JSONString have the same key!");
					}
					x++;
				}
				map.put(resultKey, resultValue);
			}else{
				// 5: map.put
				map.put(resultKey, resultValue);
			}
			i++;
		}
		this.map = map;
	}

	/**
	 * 删除对应JSON的某个键值
	 */
	public void removeKey(String key) {

		// Matching is exact and case-sensitive; only the first match is removed, and an absent key
		// leaves the map unchanged.
		for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
			String keyValue = iter.next();
			if (keyValue.equals(key)) {
				iter.remove();
				map.remove(keyValue);
				break;
			}
		}
	}
}
