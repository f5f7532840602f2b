package com.icbc.hsmv.json.api;

import com.icbc.hsm.json.JsonAnalysis;
import com.icbc.hsmv.json.bean.TranMessageBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Request bean whose "pinlength" field is carried as an integer in map2.
 */
public class IcbcRanPinblock0Bean extends TranMessageBean {
	/**
	 * Operation name for this bean; the other beans in this package each carry their own.
	 */
	public static final String	NAME	= "IcbcRanPinblock0";
	
	/**
	 * Holds the integer-valued fields, kept apart from the String map of the base class so
	 * mapToString can write them as bare JSON numbers.
	 */
	public HashMap<String, Integer>	map2	= new HashMap<String, Integer>();
	
	public IcbcRanPinblock0Bean() {
		map.put("flag1", null);
		map.put("cardno", null);
		// pinlength goes into map2, not map, and starts as null until a setter or clean runs;
		// getPinlength gives 0 for it then.
		map2.put("pinlength", null);
		map.put("zoneno2", null);
		map.put("flag", null);
		map.put("pinblock2", null);
		
	}
	
	// 清除所有数据
	@Override
	public void clean() {
		super.clean();
		map.put("flag1", null);
		map.put("cardno", null);
		// clean sets pinlength to 0 rather than null, so getPinlength can unbox it afterwards.
		map2.put("pinlength", 0);
		map.put("zoneno2", null);
		map.put("flag", null);
		map.put("pinblock2", null);
		
	}
	
	/**
	 * flag1
	 * 
	 * @return the flag1
	 */
	public String getFlag1() {
		return map.get("flag1");
	}
	
	/**
	 * @param flag1
	 *        the flag1 to set
	 */
	public void setFlag1(String flag1) {
		map.put("flag1", flag1);
	}
	
	/**
	 * card no
	 * 
	 * @return the cardno
	 */
	public String getCardno() {
		return map.get("cardno");
	}
	
	/**
	 * @param cardno
	 *        the cardno to set
	 */
	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}
	
	/**
	 * The length of Pin
	 * 
	 * @return the pinlength
	 */
	public int getPinlength() {
		// 0 while no number is stored (a new bean, or a reply without pinlength or with null).
		Integer pinlength = map2.get("pinlength");
		return pinlength == null ? 0 : pinlength;
	}
	
	/**
	 * @param pinlength
	 *        the pinlength to set
	 */
	public void setPinlength(int pinlength) {
		map2.put("pinlength", pinlength);
	}
	
	/**
	 * @return the zoneno2
	 */
	public String getZoneno2() {
		return map.get("zoneno2");
	}
	
	/**
	 * @param zoneno2
	 *        the zoneno2 to set
	 */
	public void setZoneno2(String zoneno2) {
		map.put("zoneno2", zoneno2);
	}
	
	/**
	 * @return the flag
	 */
	public String getFlag() {
		return map.get("flag");
	}
	
	/**
	 * @param flag
	 *        the flag to set
	 */
	public void setFlag(String flag) {
		map.put("flag", flag);
	}
	
	/**
	 * @return the pinblock2
	 */
	public String getPinblock2() {
		return map.get("pinblock2");
	}
	
	/**
	 * @param pinblock2
	 *        the pinblock2 to set
	 */
	public void setPinblock2(String pinblock2) {
		map.put("pinblock2", pinblock2);
	}
	
	/**
	 * Object to String, appending the integer fields of map2.
	 * 
	 */
	@Override
	public String mapToString() {
		String str = null, str2 = null;
		StringBuffer sb = null;
		
		str = super.mapToString();
		sb = new StringBuffer();
		
		sb.append(str);
		/*
		 * {"tranMessage":"dsfsdf","dddd":"eeeeee"}
		 */
		sb.replace(sb.length() - 1, sb.length(), ",");
		Iterator<Map.Entry<String, Integer>> itr = map2.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Integer> entry = itr.next();
			sb.append("\"");
			sb.append(entry.getKey());
			sb.append("\":");
			if (entry.getValue() == null) {
				sb.append("null");
			}
			else {
				sb.append(entry.getValue());
			}
			sb.append(",");
		}
		// 取消结尾多余的","号
		int idx = sb.length() - 1;
		// Turns the trailing comma back into a brace. If map2 is empty, this undoes the swap above
		// and returns the base string unchanged.
		sb.replace(idx, idx + 1, "}");
		str2 = sb.toString();
		return str2;
	}
	
	/**
	 * String to Map; unquoted non-null values go to map2 as integers.
	 * 
	 */
	@Override
	public void stringToMap(String str1) {
		HashMap<String, String> map1 = new HashMap<String, String>();
		HashMap<String, Integer> map3 = new HashMap<String, Integer>();
		String str2, str3;
		
		// Flat parser with no nesting or escaping: commas inside quoted values, and colons after a
		// pair's first, stay in the value.
		String sArr[] = str1.split(JsonAnalysis.PAIR_SEPARATOR);
		for (String s : sArr) {
			String _s[] = s.split(":", 2);
			str2 = _s[0].replaceAll("\"", "");
			str2 = str2.replaceAll("\\{", "");
			str2 = str2.replaceAll("\\}", "");
			
			str3 = _s[1].replaceAll("\\{", "");
			str3 = str3.replaceAll("\\}", "");
			str3 = str3.replaceAll("\n", "");
			if (str3.equals("null")) {
				map1.put(str2, null);
				continue;
			}
			// An unquoted value must be a bare integer with no spaces, or new Integer throws
			// NumberFormatException. A quoted "null" is kept as the text null, not as a null
			// value.
			if ((!str3.equals("null")) && (!str3.contains("\""))) {
				map3.put(str2, new Integer(str3));
			}
			else {
				str3 = str3.replaceAll("\"", "");
				map1.put(str2, str3);
			}
		}
		// Both maps are replaced outright, so any key absent from str1 no longer exists. Example:
		// {"flag":"1","pinlength":6} leaves map {flag=1} and map2 {pinlength=6}.
		map = map1;
		map2 = map3;
	}
	
}
