/*
 * Builds and parses the HSM request for DES_MAV, which adds a MAC to the key, mode, block
 * position, IV and data. getCommandinByte lays out a text prefix, then the raw data bytes, then a
 * MAC-length digit followed by the MAC, and rejects anything over 8192 bytes. setResponse reads a
 * 16-character intermediate value only for FIRST and MIDDLE blocks and exposes it through getOV.
 * For ONLY and FINAL blocks only the common header and return code are parsed. setMACblock must
 * succeed before setResponse or getOV runs.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_MAV extends AbstractHsmCmd
{
	//请求
	private String mak = null;
	private String mode = null;
	private String macBlock = null;
	private String iv = null;
	private String dataLength = null;
	private byte[] data = null;
	private String macLength = null;
	private String mac = null;

	//响应
	private String rIV = null;
	public DES_MAV ()
	{
		CMDID = "DES_MAV";
	}

	/**
	 * Each setter's failure is ignored here and surfaces later as a null from getCommandinByte.
	 */
	public void init(String head, String dek, String mode, String macBlock, String iv, byte[] data, String mac)
	{
		this.setHead(head);
		this.setDek(dek);
		this.setMode(mode);
		this.setMACblock(macBlock);
		this.setIV(iv);
		this.setData(data);
		this.setMAC(mac);
	}

	/**
	 * The single pattern checks both the 72-character length and the hex alphabet.
	 */
	public boolean setDek(String mak)
	{
		
		if(mak == null){
			return false;
		}
		if(!mak.matches("\\p{XDigit}{72}")){
			return false;
		}
		
		this.mak = mak;
		
		return true;
	}

	/**
	 * Case-insensitive match against the two MAC mode constants; the caller's spelling is stored.
	 */
	public boolean setMode(String mode)
	{
		if(mode == null){
			
			return false;
		}
		if(mode.compareToIgnoreCase(HsmCmdConstant.MAC_ANSIX)!=0 && mode.compareToIgnoreCase(HsmCmdConstant.MAC_EMV)!=0){
			
			return false;
		}
		this.mode = mode;
		
		return true;
	}

	/**
	 * The stored position later decides whether setResponse parses an intermediate value.
	 */
	public boolean setMACblock(String macBlock)
	{
		
		if(macBlock == null){
			
			return false;
		}
		if(macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY)!=0 
				&& macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST)!=0
				&& macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE)!=0
				&& macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL)!=0){
			
			return false;
		}
		this.macBlock = macBlock;
		return true;
	}

	/**
	 * Null selects the default DES IV; anything else must be exactly 16 hex characters.
	 */
	public boolean setIV(String iv)
	{
		
		if(iv == null){
			this.iv = HsmCmdConstant.DEFAULTDESIV;
			return true;
		}
		if(!iv.matches("\\p{XDigit}{16}")){
			return false;
		}
		this.iv = iv;
		
		return true;
		
	}

	public boolean setData(byte[] data)
	{
		
		if(data == null){
			
			return false;
		}
		/* 最大长度8k减去固定部分和MAC部分剩下的长度 */
		if(data.length > 8050){
			
			return false;
		}
		// Four upper-case hex digits, e.g. the 8050-byte maximum gives "1F72".
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		
		return true;
	}

	/**
	 * The MAC's text length picks the digit sent before it: 8, 12 or 16 characters become "4", "6"
	 * or "8" (half the character count). Any other length is rejected and leaves the previous MAC
	 * and length in place.
	 */
	public boolean setMAC(String mac)
	{
		
		if(mac == null){
			return false;
		}
		/* MAC长度 ：4,6,8 */
		if(mac.length()==8){
			macLength = "4";
		}else if(mac.length() == 12){
			macLength = "6";
		}else if(mac.length() == 16){
			macLength = "8";
		}else{
			return false;
		}
		this.mac = mac;
		
		return true;
	}
	@Override
	public byte[] getCommandinByte()
	{
		
		// Clears response state so nothing from an earlier exchange survives a rebuild.
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		this.rIV = null;
		/*判断数据格式是否合法*/
		if(header == null || mak == null || mode == null || macBlock == null 
				|| iv == null || dataLength == null || data == null	|| macLength == null || mac == null){
			return requestData;
		}
		
		String firstPart = header+CMDID+mak+mode+macBlock+iv+dataLength;
		// Trailer placed after the data, e.g. a 16-character MAC produces "8" followed by those 16
		// characters.
		String lastPart = macLength+mac;
		/* requestData为消息格式,包括命令和输入 */
		this.requestData = new byte[firstPart.length()+data.length+lastPart.length()];
		// The 8192 cap counts header and trailer too, so it can fail even when data is within 8050
		// bytes.
		if(this.requestData.length > 8192){
			return null;
		}
		System.arraycopy(firstPart.getBytes(),0,this.requestData,0, firstPart.length());
		System.arraycopy(data,0,this.requestData,firstPart.length(), data.length);
		System.arraycopy(lastPart.getBytes(),0,this.requestData,firstPart.length()+data.length, lastPart.length());
		
		return requestData;
	}
	@Override
	public void setResponse(byte[] ret)
	{

		setResponseData(ret);
		//保持中间变量值的一致性
		returnCode = null;
		rIV = null;
		//设置通用应答数据
		setCommonHead();
		//判断错误返回
		if(!isReturnCodeNormal()){
			return;
		}
		//设置响应的参数
		if(this.macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST)==0
				|| this.macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE)==0){
			byte[] tmpIV = new byte[16];
			System.arraycopy(responseData,68,tmpIV,0,16);
			rIV = Strings.fromByteArray(tmpIV);
		}
		
	}
	/**
	 * Returns rIV for FIRST or MIDDLE blocks and null otherwise; macBlock must already be set.
	 */
	public String getOV()
	{
		if(macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST)!=0
				&& macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE)!=0){
			return null;
		}
		return rIV;
	}
	@Override
	public String toString()
	{
		StringBuffer outString = new StringBuffer();
		
		outString.append("MAV [");
		outString.append("head=").append(header).append(", ");
		outString.append("ID=").append(CMDID).append(", ");
		outString.append("mak=").append(mak).append(", ");
		outString.append("mode=").append(mode).append(", ");
		outString.append("MACblock=").append(macBlock).append(", ");
		outString.append("iv=").append(iv).append(", ");
		outString.append("dataLength=").append(dataLength).append(", ");
		outString.append("data=").append(toHex(data)).append(", ");
		outString.append("macLength=").append(macLength).append(", ");
		outString.append("mac=").append(mac).append(", ");
		//返回值
		outString.append("rHeader=").append(toHex(rHeader)).append(", ");
		outString.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		outString.append("return code=").append(returnCode).append(", ");
		outString.append("rIV=").append(rIV).append("] ");
		
		return outString.toString();
	}
}
