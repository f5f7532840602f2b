/*
 * Builds the request message for a CSC check command and reads back only the common response
 * header. Callers fill the fields through init or the individual setters. Each setter validates
 * its input and stores it only on success, returning false otherwise. getCommandinByte then joins
 * all stored fields into one ASCII message, and setResponse takes the device reply. A rejected
 * value leaves the field null or at its previous value, and any null field makes getCommandinByte
 * return an empty array, so bad input shows up there rather than in init.
 */
package com.icbc.hsm.crypto.commands;

/**
 * DES_CSV：CSC 校验指令（请求包）
 */
public class DES_CSV extends AbstractHsmCmd {
	// CSC 密钥密文，H(72)
	private String csck = null;

	// 模式（1 或 2）
	private String mode = null;

	// 时间，4 位数字
	private String dtime = null;

	// 服务码
	private String sercode = null;

	// 卡号长度
	private String panlength = null;

	// 卡号
	private String pan = null;

	// CSC 长度（3/4/5）
	private String csclength = null;

	// CSC 值
	private String csc = null;

	public DES_CSV() {
		super();
		// CMDID is written right after the header in every request message built below.
		CMDID = "DES_CSV";
	}

	/**
	 * Each setter's boolean result is ignored here, so check the array from getCommandinByte
	 * instead. setPan also fills panlength.
	 */
	public void init(String head, String csck, String mode, String dtime, String sercode, String pan,
			String csclength, String csc) {
		// setheader
		setHead(head);
		// 设置csck
		setCsck(csck);
		// 设置mode
		setMode(mode);
		// 设置dtime
		setDtime(dtime);
		// 设置服务代码sercode
		setSercode(sercode);
		// 设置pan
		setPan(pan);
		// 设置CSC
		setCsc(csclength, csc);

	}

	/**
	 * 设置csck，72 位十六进制字符
	 *
	 * @param csck
	 * @return 是否设置成功
	 */
	public boolean setCsck(String csck) {
		if (csck == null) {
			return false;
		}
		if (csck.length() != 72) {
			return false;
		}
		// The * pattern alone accepts any run of hex digits in either case, so the exact width of
		// 72 comes only from the length check above.
		if (!csck.matches("\\p{XDigit}*")) {
			return false;
		}
		this.csck = csck;
		return true;
	}

	/**
	 * 设置mode（1 或 2）
	 **/
	public boolean setMode(String mode) {
		if (mode == null) {
			return false;
		}
		// compareToIgnoreCase on digit strings acts as plain equality, so only "1" or "2" pass.
		if (!((mode.compareToIgnoreCase("1") == 0) || (mode.compareToIgnoreCase("2") == 0))) {
			return false;
		}
		this.mode = mode;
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
	 * 设置pan，12 到 19 位数字
	 **/
	public boolean setPan(String pan) {
		if (pan == null) {
			return false;
		}
		// matches needs the whole string to be 12 to 19 digits, so the panlength built below is
		// always four characters; a 16-digit PAN gives "0016".
		if (!pan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}
		this.pan = pan;
		// 卡号长度以 4 位数字表示
		panlength = "00" + String.valueOf(pan.length());

		return true;
	}

	/**
	 * 设置CSC长度及CSC值，长度须为 3、4 或 5 且与CSC一致
	 **/
	public boolean setCsc(String csclength, String csc) {
		if (csc == null || csclength == null) {
			return false;
		}
		int lencsc = csc.length();
		// Short-circuit || reaches parseInt only after the length is known to be "3", "4" or "5",
		// so it cannot throw here. For example "4" with "1234" passes, and "4" with "123" fails.
		// The CSC characters themselves are not checked.
		if (!((csclength.compareToIgnoreCase("3") == 0) || (csclength.compareToIgnoreCase("4") == 0)
				|| (csclength.compareToIgnoreCase("5") == 0)) || lencsc != Integer.parseInt(csclength)) {
			return false;
		}
		this.csclength = csclength;
		this.csc = csc;
		return true;
	}

	/**
	 * 组装请求报文
	 */
	@Override
	public byte[] getCommandinByte() {
		// Clears the previous response fields so a new request does not show old results.
		requestData = new byte[0];
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		// 检查参数
		if (header == null || csck == null || mode == null || dtime == null || sercode == null || panlength == null
				|| pan == null || csclength == null || csc == null) {
			// 如果部分信息为空直接返回
			return requestData;
		}
		// 拼接报文数据
		String encryptcsv_head = header + CMDID + csck + mode + dtime + sercode + panlength + pan + csclength + csc;
		// 新建需要传输的报文
		requestData = new byte[encryptcsv_head.length()];

		// 报文总长度超出8192则返回空
		if (requestData.length > 8192) {
			// An over-long message gives null, unlike the empty array returned for missing fields,
			// so callers must handle both.
			return null;
		}

		// 拷贝报文数据
		System.arraycopy(encryptcsv_head.getBytes(), 0, requestData, 0, encryptcsv_head.length());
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
		StringBuffer sb = new StringBuffer();
		sb.append("CVG").append(" [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("csck=").append(csck).append(", ");
		sb.append("dtime=").append(dtime).append(", ");
		sb.append("sercode=").append(sercode).append(", ");
		sb.append("panlength=").append(panlength).append(", ");
		sb.append("pan=").append(pan).append(", ");
		sb.append("csclength=").append(csclength).append(", ");
		sb.append("csc=").append(csc).append(", ");
		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		return sb.toString();
	}

}
