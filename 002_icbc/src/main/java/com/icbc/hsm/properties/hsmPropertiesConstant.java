/*
 * Holds a public static list of seven default topic names, filled by the static initializer when
 * the class loads; main has an empty body.
 */
package com.icbc.hsm.properties;

import java.util.ArrayList;

/**
 * Consts about hsm properies file
 */
public class hsmPropertiesConstant {
	static public ArrayList<String> defaultTopicList = new ArrayList<String>();
	static{
		defaultTopicList.add("HSM_STATONE");
		defaultTopicList.add("HSM_STATTWO");
		defaultTopicList.add("HSM_STATTHREE");
		defaultTopicList.add("HSM_STATFOUR");
		defaultTopicList.add("HSM_STATFIVE");
		defaultTopicList.add("HSM_STATSIX");
		defaultTopicList.add("HSM_STATSEVEN");
	};

	public static void main(String[] args) {
	}
}
