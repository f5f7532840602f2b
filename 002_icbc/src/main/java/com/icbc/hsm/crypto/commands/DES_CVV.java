/*
 * Builds a request asking the device to verify a given CVV against a PAN, time and service code
 * under two key ciphertexts. The outcome comes back only through the common response header.
 * Setters validate and store each field only on success, and init calls them all without checking
 * results. So a rejected or null argument shows up as getCommandinByte returning null. The message
 * is the stored fields concatenated in a fixed order, with the CVV length and value placed before
 * the PAN length and PAN.
 */
package com.icbc.hsm.crypto.commands;

public class DES_CVV extends AbstractHsmCmd {
	// CVK A 密文，H(72)
	private String cvka = null;
	// CVK B 密文，H(72)
	private String cvkb = null;
	// 时间，4 位数字
	private String dtime = null;
	// 服务码	
	private String sercode = null;
	// CVV长度	
	private String cvvlength = null;
	// CVV
	private String cvv = null;
	// 卡号长度	
	private String panlength = null;
	// 卡号	
	private String pan = null;
	
	/**
	 * CVV 校验 
	 */
	public DES_CVV() {
		super();
		// CMDID is written right after the header in the request message.
		CMDID = "DES_CVV";
	}

	/**
	 * CVV 校验 
	 */
	public void init(String head, String cvka, String cvkb, String dtime, String sercode, String cvvlength,
			String cvv, String pan) {
		// setheader
		setHead(head); 
		// 设置cvka
		setCvka(cvka);
		// 设置cvkb
		setCvkb(cvkb);
		// 设置时间
		setDtime(dtime);
		// 设置服务代码
		setSercode(sercode);
		// 设置CVV
		setCvv(cvvlength,cvv);
		// 设置卡号
		setPan(pan);

	}

	
	/**
	 * 设置cvka，72 位十六进制字符
	 * 
	 * @param cvka
	 * @return 是否设置成功
	 */
	public boolean setCvka(String cvka) {
		if (cvka == null) {
			return false;
		}
		if (cvka.length() != 72) {
			return false;
		}
		// The * pattern alone would allow any length, so the 72-character check above fixes the
		// width.
		if (!cvka.matches("\\p{XDigit}*")) {
			return false;
		}
		this.cvka = cvka;
		return true;
	}
	
	/**
	 * 设置cvkb，72 位十六进制字符
	 * 
	 * @param cvkb
	 * @return 是否设置成功
	 */
	public boolean setCvkb(String cvkb) {
		if (cvkb == null) {
			return false;
		}
		if (cvkb.length() != 72) {
			return false;
		}
		// Same rules as setCvka: 72 hex characters, otherwise false is returned and cvkb keeps its
		// previous value.
		if (!cvkb.matches("\\p{XDigit}*")) {
			return false;
		}
		this.cvkb = cvkb;
		return true;
	}

	/**
	 * 设置dtime，4 位数字
	 **/
	public boolean setDtime(String dtime) {
		if (dtime == null) {
			return false;
		}
		if (dtime.length() != 4) {
			return false;
		}
		// Exactly four decimal digits are needed; their value is not range-checked.
		if (!dtime.matches("\\p{Digit}*")) {
			return false;
		}
		this.dtime = dtime;
		return true;
	}
	
	/**
	 * 设置sercode，3 位数字
	 **/
	public boolean setSercode(String sercode) {
		if (sercode == null) {
			return false;
		}
		if (sercode.length() != 3) {
			return false;
		}
		if (!sercode.matches("\\p{Digit}*")) {
			return false;
		}
		this.sercode = sercode;
		return true;
	}
	
	/**
	 * 设置CVV长度及CVV值，长度须为 1 到 5 且与CVV一致
	 **/
	public boolean setCvv(String cvvlength,String cvv) {
		if ((cvvlength == null) || (cvv == null)) {
			return false;
		}
		int lencvv = cvv.length();
		// Short-circuit || reaches parseInt only after the length is known to be 1 to 5, so it
		// cannot throw. For example "3" with "123" passes, and "3" with "12" fails. The CVV
		// characters themselves are not checked.
		if (!((cvvlength.compareToIgnoreCase("1") == 0)
			 || (cvvlength.compareToIgnoreCase("2") == 0) 
			 || (cvvlength.compareToIgnoreCase("3") == 0)
			 || (cvvlength.compareToIgnoreCase("4") == 0)
			 || (cvvlength.compareToIgnoreCase("5") == 0) ) || lencvv != Integer.parseInt(cvvlength)) {
			return false;
		}
		this.cvvlength = cvvlength;
		this.cvv = cvv;
		return true;
	}

	
	/**
	 * 设置pan，12 到 19 位数字
	 **/
	public boolean setPan(String pan) {
		if (pan == null) {
			return false;
		}
		// The whole string must be 12 to 19 digits, so the panlength built below is always four
		// characters; 12 digits gives "0012".
		if (!pan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}
		this.pan = pan;
		// 卡号长度以 4 位数字表示
		panlength = "00" + String.valueOf(pan.length());
		return true;
	}


	/**
	 * 组装请求报文
	 */
	@Override
	public byte[] getCommandinByte() {
		// Clears state from the previous reply. Missing fields give null here.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		// 检查参数
		if (header == null || cvka == null || cvkb == null || dtime == null || sercode == null || cvvlength == null
				|| cvv == null || panlength == null || pan == null) {
			// 如果部分信息为空直接返回
			return requestData;
		}

		// 拼接报文数据
		String encryptcvv_head = header + CMDID + cvka + cvkb + dtime + sercode + cvvlength + cvv + panlength + pan;
		// 新建需要传输的报文
		requestData = new byte[encryptcvv_head.length()];

		// 报文总长度超出8192则返回空
		if (requestData.length > 8192) {
			// The fixed parts come to at most 7 + 72 + 72 + 4 + 3 + 1 + 5 + 4 + 19 = 187
			// characters, so only a long header can push the message past the limit.
			return null;
		}

		// 拷贝报文数据
		System.arraycopy(encryptcvv_head.getBytes(), 0, requestData, 0, encryptcvv_head.length());

		return requestData;
	}

	/** 处理返回响应 */
	@Override
	public void setResponse(byte[] response) {
		// 设置响应
		setResponseData(response);

		// Cleared so a code from an earlier reply cannot stand for this one. Nothing past the
		// common header is read.
		returnCode = null;

		// 解析公共响应头
		setCommonHead();
		return;
	}

	@Override
	public String toString() {
		// Lists every request field, including the CVV, then the response header parts and return
		// code.
		StringBuffer sb = new StringBuffer();
		sb.append("CVG").append(" [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("cvka=").append(cvka).append(", ");
		sb.append("cvkb=").append(cvkb).append(", ");
		sb.append("dtime=").append(dtime).append(", ");
		sb.append("sercode=").append(sercode).append(", ");
		sb.append("cvvlength=").append(cvvlength).append(", ");
		sb.append("cvv=").append(cvv).append(", ");
		sb.append("panlength=").append(panlength).append(", ");
		sb.append("pan=").append(pan).append(", ");
		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append("] ");
		return sb.toString();
	}
}
