package com.icbc.hsm.utils;

public class StringUtil {
	public static final String SPEPARSIGN = "#@";
	/**
	 * 将字符串数组以#@拼接为字符串,如:<br>
	 * sample.sdk#@12345<br>
	 * @param src 字符串数组
	 * @return 拼装结果
	 */
	public static String stringsToString(String[] src) {
		// A null array gives null, and an empty array gives an empty string.
		if(src!=null) {
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<src.length;i++) {
				if(i!=src.length-1) {
					sb.append(src[i]+SPEPARSIGN);
				}else {
					sb.append(src[i]);
				}
			}
			return sb.toString();
		}
		return null;
	}
	/**
	 * 给定串S为字符串,以#@分割,如:<br>
	 * sample.sdk#@12345<br>
	 * 进行拆分成src字符串数组
	 * @param src 字符串,字符串规则上述描述
	 * @return 字符串拆分结果
	 */
	public static String[] stringToStringS(String src) {
		String[] ss = null;
		if(src!=null) {
			// "#@" has no regex metacharacters, so split treats it literally. Trailing empty
			// fields are dropped, and elements containing "#@" do not round-trip through
			// stringsToString.
			return src.split(SPEPARSIGN);
		}
		return ss;
	}


}
