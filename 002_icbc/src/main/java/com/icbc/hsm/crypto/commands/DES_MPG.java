/*
 * Builds and parses the HSM request for DES_MPG in the same shape as DES_MAG. The request is a
 * text prefix of header, command ID, a 72-hex-character key, mode, block position,
 * 16-hex-character IV and four-hex-digit data length, followed by the raw data bytes, capped at
 * 8192 bytes. setResponse takes a 16-character value from the reply: getMAC returns it for ONLY
 * and FINAL blocks, and getOV for FIRST and MIDDLE blocks. The key is held in makpik and set
 * through setMak, and setMACblock must succeed before either getter is called.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_MPG extends AbstractHsmCmd
{
	
	//请求
	private String makpik = null;
	private String mode = null;
	private String macBlock = null;
	private String iv = null;
	private String dataLength = null;
	private byte[] data = null;
	//响应参数
	private String rMACorIV = null;
	public DES_MPG ()
	{
		CMDID = "DES_MPG";
	}

	/**
	 * Setter outcomes are discarded; any rejected argument leaves its field null on a new object,
	 * so getCommandinByte then returns null.
	 */
	public void init(String head, String mak, String mode, String macBlock, String iv, byte[] data)
	{
		this.setHead(head);
		this.setMak(mak);
		this.setMode(mode);
		this.setMACblock(macBlock);
		this.setIV(iv);
		this.setData(data);
	}

	/**
	 * Length and hex alphabet are checked separately; both must pass, or makpik keeps its previous
	 * value.
	 */
	public boolean setMak(String mak)
	{
		
		if(mak == null){
			return false;
		}
		/* 72个HEX字符 */
		if(mak.length() != 72 || !mak.matches("\\p{XDigit}*")){
			return false;
		}
		
		makpik = mak;
		
		return true;
	}

	public boolean setMode(String mode)
	{
		if(mode == null){
			
			return false;
		}
		// Case-insensitive check against the two MAC mode constants.
		if(mode.compareToIgnoreCase(HsmCmdConstant.MAC_ANSIX)!=0 && mode.compareToIgnoreCase(HsmCmdConstant.MAC_EMV)!=0){
			
			return false;
		}
		this.mode = mode;
		
		return true;
	}

	public boolean setMACblock(String macBlock)
	{
		
		if(macBlock == null){
			
			return false;
		}
		// The four positions accepted here divide the response between getMAC and getOV.
		if(macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY)!=0 
				&& macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST)!=0
				&& macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE)!=0
				&& macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL)!=0){
			
			return false;
		}
		this.macBlock = macBlock;
		
		return true;
	}

	public boolean setIV(String iv)
	{
				
		// Null falls back to the default DES IV constant instead of failing.
		if(iv == null){
			
			this.iv = HsmCmdConstant.DEFAULTDESIV;
			
			return true;
		}
		if(iv.length()!=16 || !iv.matches("\\p{XDigit}*")){
			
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
		/* 最大长度8k减去前面固定部分剩下的长度 */
		if(data.length > 8059){
			
			return false;
		}
		// Hex length, e.g. 16 bytes gives "0010".
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		// Copied so the caller can reuse its array without changing the request.
		System.arraycopy(data, 0, this.data, 0, data.length);
		
		return true;
	}
	@Override
	public byte[] getCommandinByte()
	{
		
		// Resetting response fields ties them to the request about to be sent.
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		this.rMACorIV = null;
		/*判断数据格式是否合法*/
		if(header == null || makpik == null || mode == null || macBlock == null 
				|| iv == null || dataLength == null || data == null){
			return requestData;
		}
		/* 待发送的数据*/
		String firstPart = header+CMDID+makpik+mode+macBlock+iv+dataLength;

		/* requestData为消息格式,包括命令和输入 */
		this.requestData = new byte[firstPart.length()+data.length];
		// The header length is not bounded by the setters, so the total is checked here and null
		// returned if it is over 8192.
		if(this.requestData.length > 8192){
			return null;
		}
		System.arraycopy(firstPart.getBytes(),0,this.requestData,0, firstPart.length());
		System.arraycopy(data,0,this.requestData,firstPart.length(), data.length);
		
		return requestData;
	}
	@Override
	public void setResponse(byte[] ret)
	{

		setResponseData(ret);
		//保持中间变量值的一致性
		returnCode = null;
		rMACorIV = null;
		//设置通用应答数据
		setCommonHead();
		//判断错误返回
		if(!isReturnCodeNormal()){
			return;
		}
		//设置响应的参数
		byte[] tmpIV = new byte[16];
		System.arraycopy(responseData,68,tmpIV,0,16);
		rMACorIV = Strings.fromByteArray(tmpIV);
		
	}
	/**
	 * Null for FIRST and MIDDLE blocks, whose result is read through getOV instead.
	 */
	public String getMAC()
	{
		
		if(macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY)!=0
				&& macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL)!=0){
			
			return null;
		}
		return rMACorIV;
	}
	/**
	 * Null for ONLY and FINAL blocks, whose result is read through getMAC.
	 */
	public String getOV()
	{
		
		if(macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST)!=0
				&& macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE)!=0){
			
			return null;
		}
		return rMACorIV;
	}
	@Override
	public String toString()
	{
		StringBuffer outString = new StringBuffer();

		outString.append("MPG [");
		outString.append("head=").append(header).append(", ");
		outString.append("ID=").append(CMDID).append(", ");
		outString.append("makpik=").append(makpik).append(", ");
		outString.append("mode=").append(mode).append(", ");
		outString.append("MACblock=").append(macBlock).append(", ");
		outString.append("iv=").append(iv).append(", ");
		outString.append("dataLength=").append(dataLength).append(", ");
		outString.append("data=").append(toHex(data)).append(", ");
		//返回值
		outString.append("rHeader=").append(toHex(rHeader)).append(", ");
		outString.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		outString.append("return code=").append(returnCode).append(", ");
		outString.append("rMACorIV=").append(rMACorIV).append("] ");
		return outString.toString();
	}
}
