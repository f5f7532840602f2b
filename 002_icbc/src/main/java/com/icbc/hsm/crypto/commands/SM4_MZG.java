/*
 * Builds the request for an SM4 MAC command on the security module and parses its reply. Each
 * setter checks one field and stores it only when it is valid. init calls the setters in order but
 * ignores their results, so a rejected value leaves that field null. getCommandinByte joins the
 * header, command id, key, mode, block choice, IV and hex length as text, then appends the raw
 * data bytes; it returns null while any field is missing or when the request exceeds 8192 bytes.
 * setResponse extracts one 32-character value, which getMAC or getOV returns depending on which
 * block of a chained MAC was requested.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * <p>Title: SM4_MZG</p>
 *
 * <p>Description: 密钥自控状态SM4 MAC运算</p>
 */
public class SM4_MZG extends AbstractHsmCmd {
	
	/**
	 * Set only through setDek, which requires exactly 56 hex digits.
	 */
	private String mak = null;	//密钥自控MAC密钥
	private String mode = null;	//MAC算法选項
	private String macBlock = null;	//MAC运算区块选择(MAC_BLOCK_ONLY,MAC_BLOCK_FIRST,MAC_BLOCK_MIDDLE,MAC_BLOCK_FINAL)
	private String iv = null;	//MAC算法IV
	private String dataLength = null;	//数据长度
	private byte[] data = null;	//MAC计算的数据
	
	/**
	 * Filled by setResponse on a normal return code. It holds either the final MAC or the
	 * intermediate value for the next block, as selected by macBlock.
	 */
	private String rMACorIV = null;	//MAC、OV
	
	public SM4_MZG() {
		CMDID = "SM4_MZG";
	}
	
	/**
	 * 初始化密钥自控MAC运算SM4运算指令
	 * @param head 00~ZZ，密码机的应用端口地址
	 * @param mak 密钥自控MAC密钥，56位十六进制(注意：是经过主密钥加密的)
	 * @param mode MAC_ANSIX 或 MAC_EMV
	 * @param macBlock MAC_BLOCK_ONLY--单区块, MAC_BLOCK_FIRST--第一区块, MAC_BLOCK_MIDDLE--中间区块, MAC_BLOCK_FINAL--最后区块
	 * @param iv 128bit MAC算法IV, 为null时使用默认IV
	 * @param data MAC计算的数据
	 */
	public void init(String head, String mak, String mode, String macBlock, String iv, byte[] data) {
		setHead(head);	
		setDek(mak);
		setMode(mode);
		setMACblock(macBlock);
		setIV(iv);
		setData(data);
	}
	
	/**
	 * Returns false and keeps the previous key when the value is null, is not 56 characters long,
	 * or contains any non-hex character.
	 */
	public boolean setDek(String mak) {
		if(mak == null) return false;
		if(mak.length() != 56 || !mak.matches("\\p{XDigit}*")) return false;
		this.mak = mak;
		return true;
	}

	public boolean setMode(String mode) {
		if(mode == null) return false;
		// The compare ignores case, so the caller's own spelling is the one stored and sent in the
		// request.
		if((mode.compareToIgnoreCase(HsmCmdConstant.MAC_ANSIX) != 0) && 
				mode.compareToIgnoreCase(HsmCmdConstant.MAC_EMV) != 0) {
			return false;
		}
		this.mode = mode;
		return true;
	}

	public boolean setMACblock(String macBlock) {
		if(macBlock == null) return false;
		if((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY) != 0) && 
				macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) != 0 && 
				macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) != 0 && 
				macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL) != 0) {
			return false;
		}
		this.macBlock = macBlock;
		return true;
	}

	/**
	 * A null IV is replaced by HsmCmdConstant.DEFAULTSM4IV. Any other value must be exactly 32 hex
	 * digits (128 bits).
	 */
	public boolean setIV(String iv) {
		if(iv == null) {
			this.iv = HsmCmdConstant.DEFAULTSM4IV;
			return true;
		} else if(!iv.matches("\\p{XDigit}{32}")) {
			return false;
		}
		this.iv = iv;
		return true;
	}
	
	public boolean setData(byte[] data) {
		if(data == null) return false;
		if(data.length > 8059) return false;	//单次命令最大数据量（字节）
		// The length goes out as four uppercase hex digits, e.g. 300 bytes becomes "012C". The
		// array is copied, so later changes by the caller do not alter the request.
		this.dataLength =  String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		// Clearing the previous request and reply first means an early return below leaves no
		// stale result from an earlier call.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rMACorIV = null;
		if(header == null) return requestData;
		if(mak == null) return requestData;
		if(mode == null) return requestData;
		if(macBlock == null) return requestData;
		if(iv == null) return requestData;
		if(dataLength == null) return requestData;
		if(data == null) return requestData;
		// All text fields come first; only the data is sent as raw bytes after them.
		String head = header + CMDID + mak + mode + macBlock + iv + dataLength;
		requestData = new byte[head.length() + data.length];
		// The size is checked after allocation, so an oversized request yields null rather than a
		// truncated one.
		if(requestData.length > 8192) return null;	//超过MAX_LENGTH返回null
		System.arraycopy(head.getBytes(), 0, requestData, 0, head.length());
		System.arraycopy(data, 0, requestData, head.length(), data.length);
		return requestData;
	}

	@Override
	public void setResponse(byte[] responseData) {
		setResponseData(responseData);
		// Reset before parsing so that a failed reply never exposes the previous MAC.
		returnCode = null;
		rMACorIV = null;
		setCommonHead();
		if(!isReturnCodeNormal()) return;
		byte[] tmp = new byte[32];
		// Takes the 32 characters that start at offset 68 of the stored reply.
		System.arraycopy(this.responseData, 68, tmp, 0, 32);
		rMACorIV = Strings.fromByteArray(tmp);
		return;
	}
	
	/**
	 * Only single-block or final-block requests yield a MAC. For first or middle blocks this
	 * returns null, and getOV returns the same value instead.
	 */
	public String getMAC() {
		if((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY) != 0) && 
				macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL) != 0) {
			return null;
		}
		return rMACorIV;
	}
	
	public String getOV() {
		if((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) != 0) && 
				macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) != 0) {
			return null;
		}
		return rMACorIV;
	}
	
	@Override
	public String toString() {
		StringBuffer strBff = new StringBuffer();
		strBff.append("MZG [");
		strBff.append("head=").append(header).append(", ");
		strBff.append("ID=").append(CMDID).append(", ");
		strBff.append("mak=").append(mak).append(", ");
		strBff.append("mode=").append(mode).append(", ");
		strBff.append("MACblock=").append(macBlock).append(", ");
		strBff.append("iv=").append(iv).append(", ");
		strBff.append("dataLength=").append(dataLength).append(", ");
		strBff.append("data=").append(toHex(data)).append(", ");
		strBff.append("rHeader=").append(toHex(rHeader)).append(", ");
		strBff.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		strBff.append("return code=").append(returnCode).append(", ");
		strBff.append("rMACorIV=").append(rMACorIV).append("] ");
		return strBff.toString();
	}
	

}
