/*
 * Builds the byte request for a PIN-block translation command and parses its reply. Setters
 * validate and store the source key, destination key, both PIN formats, the 16-byte PIN block and
 * the two account numbers; a setter that rejects its input returns false and leaves its field
 * unchanged. getCommandinByte joins header, command id, keys and formats as text, appends the raw
 * PIN block, and ends with an account section; setResponse then extracts the returned block, which
 * getEncryptedPin hands out as a copy. The calls run in that order, because each build or response
 * step clears the results of the one before.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * PIN块转加密：将PIN块由转加密前的PIK加密转换为由转加密后的PIK加密。
 * PIN块格式支持“00”(ISO-0)和“04”格式；
 * 格式为ISO-0时，命令中附带对应的帐号。
 * 
 */
public class S2D_PTR extends AbstractHsmCmd {

	// 待转加密的ZPK密钥
	private String inPik 		= null;
	// 转加密后的ZPK密钥
	private String outPik 		= null;
	
	/**
	 * PIN块格式
	 * <ul>
	 * <li>00为使用帐号数据计算
	 * <li>04为不用帐号数据计算
	 * </ul>
	 */
	private String inPinFormat 	= null;
	/**
	 * Takes the same two values as inPinFormat and decides whether outPan is written into the
	 * request.
	 */
	private String outPinFormat 	= null;
	
	// 原pinblock值
	private byte[]				pinblock	= null;

	// 分隔符
	private static final char       SEPARATOR       = ';';
	// 输入输出pan为实际帐号部分:实际pan值
	private String inPan        = null;
	/**
	 * Used only when outPinFormat is the ISO-0 value; otherwise the request carries an empty slot
	 * for it.
	 */
	private String outPan       = null;

	// 返回Pinblock值
	private byte[]				rPinblock		= null;
	
	/**
     * 构建一个空对象
     */
	public S2D_PTR(){
		// CMDID is also written into every request, right after the header.
		this.CMDID = "S2D_PTR";
	}
	
	/**
	 * 构建对象，并初始化命令中的待转加密密钥、转加密后的密钥、原pinblock值、原pinblock格式等数据。
	 * 
	 * @param head				由于是密码机命令工作，命令中都带命令头，所以此参数通常无效
	 * @param inPik  			待转加密密钥(ZPK，56 个 HEX)
	 * @param outPik	  		转加密后的密钥(ZPK，72 个 HEX)	
	 * @param inPinFormat  		转换前的PIN格式(“00”或“04”)	
	 * @param outPinFormat		转换后的PIN格式 (“00”或“04”)	
	 * @param pinblock			转换前的PIN block(16 个字节,注意：不是16个HEX)）
	 * @param inPan  			12~19位卡号  	
	 * @param outPan	  		12~19位卡号  	
	 */
	public void init(String head, String inPik, String outPik, 
			String inPinFormat, String outPinFormat, byte[] pinblock,
			String inPan, String outPan){
		// The head argument is never used; setHead is given CMDID instead.
		setHead(this.CMDID);
		
		// The setters' boolean results are ignored, so a rejected value leaves its field null (or
		// at its earlier value), and getCommandinByte later returns null if a required field is
		// missing.
		setIncomePik(inPik);
		setOutletPik(outPik);
		setIncomePinFormat(inPinFormat);
		setOutletPinFormat(outPinFormat);
		this.setPinBlock(pinblock);
		setIncomePan(inPan);
		setOutletPan(outPan);
	}
	
	/**
	 * 待转加密密钥(ZPK，56 个 HEX)
	 * 
	 * @param inPik 待转加密密钥(ZPK，56 个 HEX)
	 * @return 如果正确设置“待转加密密钥”，返回true；否则放回false。
	 */
	public boolean setIncomePik(String inPik){
		if(inPik == null){
			return false;
		}
		// The whole string must be exactly 56 hex digits, upper or lower case; 55 or 57 characters
		// are rejected.
		if(!inPik.matches("\\p{XDigit}{56}")){
			return false;
		}
		
		this.inPik = inPik;
		return true;
	}
	
	/**
	 * 转加密后的密钥(ZPK，72 个 HEX)
	 * 
	 * @param outPik 转加密后的密钥(ZPK，72 个 HEX)
	 * @return 如果正确设置“转加密后的密钥”，返回true；否则放回false。
	 */
	public boolean setOutletPik(String outPik){
		if(outPik == null){
			return false;
		}
		// The outgoing key must be exactly 72 hex digits, unlike the 56 required for the incoming
		// key.
		if(!outPik.matches("\\p{XDigit}{72}")){
			return false;
		}
		
		this.outPik = outPik;
		return true;
	}
	
	/**
	 * 转换前的PIN格式
	 * 	“00”或“04”
	 * 
	 * @param inPinFormat 转换前的PIN格式(“00”或“04”)
	 * @return 如果正确设置“转换前的PIN格式”，返回true；否则放回false。
	 */
	public boolean setIncomePinFormat(String inPinFormat){
		if(inPinFormat == null){
			return false;
		}
		// Comparison ignores case, so a differently cased code passes and is stored exactly as
		// given.
		if((inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0)!=0)
			&&(inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4)!=0)){
			return false;
		}
		
		this.inPinFormat = inPinFormat;
		return true;
	}
	
	/**
	 * 转换后的PIN格式
	 * 	“00”或“04”
	 * 
	 * @param outPinFormat 转换后的PIN格式(“00”或“04”)
	 * @return 如果正确设置“转换后的PIN格式”，返回true；否则放回false。
	 */
	public boolean setOutletPinFormat(String outPinFormat){
		if(outPinFormat == null){
			return false;
		}
		if((outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0)!=0)
			&&(outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4)!=0)){
			return false;
		}
		
		this.outPinFormat = outPinFormat;
		return true;
	}
	
	/**
	 * 转换前的PIN block
	 * 
	 * @param pinblock  转换前的PIN block(16 个字节)
	 * @return 如果正确设置“PIN block”，返回true；否则放回false
	 */
	public boolean setPinBlock(byte [] pinblock){
		// Only a 16-byte array passes; storing a copy means later changes to the caller's array do
		// not reach the request.
		if((pinblock == null)|| (pinblock.length != 16)){
			return false;
		}
		
		// Stores a copy.
		this.pinblock	= Arrays.copyOfRange(pinblock, 0, 16);
		return true;
	}

	/**
	 * 转换前的帐号，12~19位卡号
	 * 
	 * @param inPan  	12~19位卡号
	 * @return 设置成功返回true；否则返回false 
	 */
	public boolean setIncomePan(String inPan){
		if(inPan == null){
			return false;
		}
		// Accepts 12 to 19 decimal digits and nothing else; a 20-digit or space-separated number
		// is rejected.
		if(!inPan.matches("\\p{Digit}{12,19}+")){
			return false;
		}
		
		this.inPan = inPan;
		return true;
	}

	/**
	 * 转换后的帐号，12~19位卡号
	 * 
	 * @param outPan  	12~19位卡号
	 * @return 设置成功返回true；否则返回false 
	 */
	public boolean setOutletPan(String outPan){
		if(outPan == null){
			return false;
		}
		if(!outPan.matches("\\p{Digit}{12,19}+")){
			return false;
		}
		
		this.outPan = outPan;
		return true;
	}

	/**
	 * 获取命令字节报文 
	 * @return	命令报文由header + 命令数据1 + ... + 命令数据n
	 */
	@Override
	public byte[] getCommandinByte(){
		// Clears earlier request and response state first, so a build that returns null leaves
		// nothing stale behind.
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		rPinblock		= null;
		
		// The account numbers are not checked here, because each is needed only for the ISO-0
		// format tested below.
		if ((header == null) ||
			(inPik == null) ||
			(outPik == null) ||
			(inPinFormat == null) ||
			(outPinFormat == null) ||
			(pinblock == null)) {
			return null;
		} 
		
		int offset = 0;
		StringBuffer buf 	= new StringBuffer(128);
		StringBuffer spanbuf 	= new StringBuffer(128);
		buf.append(this.header)
			.append(this.CMDID)
			.append(inPik)
			.append(outPik)
			.append(inPinFormat)
			.append(outPinFormat);
		
		// Only the ISO-0 format needs the account number; for the other format nothing precedes
		// the separator.
		if(inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
		{
			if(inPan == null){
				return null;
			}
			spanbuf.append(inPan);
		}
		// The separator is always written, even when the slot is empty. For example, incoming "00"
		// with outgoing "04" gives the account digits followed by ";;", and "04"/"04" gives just
		// ";;".
		spanbuf.append(SEPARATOR);

		if(outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
		{
			if(outPan == null){
				return null;
			}
			spanbuf.append(outPan);
		}
		spanbuf.append(SEPARATOR);
		
		// The sizes count characters, so they equal the byte lengths only while each character
		// becomes one byte, as the hex digits, digits and ';' added here do.
		requestData = new byte[buf.length() + pinblock.length + spanbuf.length()];
		
		System.arraycopy(buf.toString().getBytes(), 0, requestData, offset, buf.length());
		offset +=buf.length();
		// The PIN block goes in as its 16 raw bytes, not as hex text, between the two text parts.
		System.arraycopy(pinblock, 0, requestData, offset, pinblock.length);
		offset +=pinblock.length;
		System.arraycopy(spanbuf.toString().getBytes(), 0, requestData, offset, spanbuf.length());
		
		return requestData;
	}

	/**
	 * 设置命令字节报文的应答
	 */
	@Override
	public void setResponse(byte [] in_put){
		// Stores the raw reply and clears the previous result before the common header and return
		// code are parsed.
		setResponseData(in_put);
		this.returnCode = null;		
	
		rPinblock		= null;
		
		setCommonHead();
		if(!isReturnCodeNormal()){
			return;
		}
		// Runs only when the return code is normal; it copies the eight bytes at offsets 68 to 75.
		// On any other code rPinblock stays null.
		rPinblock		= Arrays.copyOfRange(responseData, 68, 76);
	} 
	
	/**
	 * 获取命令中PIN加密PIN
	 * @return PIN加密PIN
	 */
	public byte[] getEncryptedPin(){
		// Call only after a successful setResponse; while rPinblock is null, Arrays.copyOf throws
		// NullPointerException.
		return Arrays.copyOf(rPinblock, rPinblock.length);
	}

	/**
	 * 查看对象数据
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("S2D_PTR [");
		buf.append("ID=").append(this.CMDID).append(", ");		
		buf.append("income pik=").append(inPik).append(", ");
		buf.append("outlet pik=").append(outPik).append(", ");
		buf.append("income pinblockFormat=").append(inPinFormat).append(", ");
		buf.append("outlet pinblockFormat=").append(outPinFormat).append(", ");
		// Byte fields are shown as hex through toHex.
		buf.append("pinblock=").append(toHex(pinblock)).append(", ");
		buf.append("income pan=").append(inPan).append(", ");
		buf.append("outlet pan=").append(outPan).append(", ");
		buf.append("rHeader=").append(rHeader).append(", ");
		buf.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buf.append("rcode=").append(returnCode).append(", ");		
		buf.append("return Pinblock=").append(toHex(rPinblock));
		buf.append("]");
		return buf.toString();
	}	
}
