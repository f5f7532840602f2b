/*
 * Holds the four fields of the EidOutAuthentic request as string keys in the inherited map. The
 * constructor and clean() register each key as null, and clean() resets the superclass state
 * first. Accessors read and write the map directly.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * EidOutAuth接口的bean。
 * 主机
 */
public class EidOutAuthenticBean extends TranMessageBean {
	public static final String EID_OUT = "EidOutAuthenticBean.EidOutAuthentic";
	public EidOutAuthenticBean(){
		map.put("resp", null);
		map.put("randomData", null);
		map.put("flag", null);
		map.put("authentic", null);
	}
	/**清理，重置为null*/
	public void clean(){
		// The superclass reset precedes the four puts, so these keys are present and null
		// afterwards.
		super.clean();
		map.put("resp", null);
		map.put("randomData", null);
		map.put("flag", null);
		map.put("authentic", null);
	}
	//----------------------------------
	public String getResp() {
		return map.get("resp");
	}
	/**校验方所要提供的服务类型
			请求方使用的主密钥（TLMK）**/
	public void setResp(String value) {
		map.put("resp", value);
	}
	public String getRandomData() {
		return map.get("randomData");
	}
	/**请求方生成的随机数用于校验方对其进行数字签名*/
	public void setRandomData(String value) {
		map.put("randomData", value);
	}
	public String getFlag() {
		return map.get("flag");
	}
	/**请求方使用的对称密钥组合密钥标识
			请求方使用的主密钥（TLMK）**/
	public void setFlag(String value) {
		map.put("flag", value);
	}
	public String getAuthentic() {
		return map.get("authentic");
	}
	
	/**
	 * The authentic value is stored without any check, like the other three fields.
	 */
	public void setAuthentic(String value) {
		map.put("authentic", value);
	}
	//----------------------------------
	
}
