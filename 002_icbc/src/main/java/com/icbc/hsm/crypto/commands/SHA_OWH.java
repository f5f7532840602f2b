/*
 * Builds a hashing request for the device and reads back both an intermediate chaining value and
 * the hash itself, so a later request can carry that intermediate value through setVector. Each
 * setter records its value together with its length written as four uppercase hex characters.
 * getCommandinByte lays these out after the header and command id and rejects any request over
 * 8192 bytes. setResponse walks the reply from offset 68 using the two lengths it contains, and
 * getVector and getHASH return the results as hex.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * 对数据进行SHA杂凑运算
 * 
 */
public class SHA_OWH extends AbstractHsmCmd {

	/**
	 * 杂凑模式
	 * 	HsmCmdConstant.HASH_SHA1
	 * 	HsmCmdConstant.HASH_SHA256
	 * 	HsmCmdConstant.HASH_SHA384
	 * 	HsmCmdConstant.HASH_SHA512
	 */
	private String hashMode		= null;
	
	// 中间过程杂凑值长度
	private String chainingVectorLength = null;
	// 中间过程杂凑值
	private byte[] chainingVector = null;

	// 参与杂凑运算的数据长度
	private String dataLength	= null;
	// 参与杂凑运算的数据
	private byte[] data			= null;
	
	// 返回中间过程杂凑值长度
	private Integer rVectorLength = null;
	// 返回中间过程杂凑值
	private String rVector = null;
	// 返回杂凑长度
	private Integer rhashLen = null;
	// 返回杂凑
	private String rhash = null;
	
	/**
     * 构建一个空对象
     */
	public SHA_OWH(){
		// CMDID is written into the request right after the header.
		this.CMDID = "SHA_OWH";
	}
	
	/**
	 * 构建对象，并初始化命令中的杂凑模式、数据要素
	 * 
	 * @param head				由于是密码机命令工作，命令中都带命令头，所以此参数通常无效 
	 * @param hashMode			杂凑模式(SHA1、SHA256、SHA384、SHA512)
	 * @param vector			中间过程杂凑值
	 * 								如果首次调用，则vector为null或长度为0
	 * @param data				参与杂凑运算的数据
	 * 								数据长度为4位HEX表示；
	 * 								最大长度为8128 byte
	 */
	public void init(String head, String hashMode, byte[] vector, byte[] data){
		// The head argument is never used, and the setter results are ignored; a rejected mode or
		// data leaves its field null, which makes getCommandinByte return null.
		setHead(this.CMDID);
		
		setHashMode(hashMode);
		setVector(vector);
		setData(data);	
	}
	
	/**
	 * 杂凑模式
	 * @param hashMode 杂凑模式
	 * @return 如果正确设置“杂凑模式”，返回true；否则放回false。
	 */
	public boolean setHashMode(String hashMode){
		if(hashMode == null){
			return false;
		}
		// Any of the four SHA mode constants passes, ignoring case.
		if((hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SHA1)!=0)
		        && (hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SHA256)!=0)
		        && (hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SHA384)!=0)
		        && (hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SHA512)!=0)){
			return false;
		}
		
		this.hashMode = hashMode;
		return true;
	}
	
	/**
	 * 中间过程杂凑值
	 * 
	 * @param vector 中间过程杂凑值
	 * @return 总是返回true。
	 */
	public boolean setVector(byte[] vector){
		// A null or empty vector marks a first call: the length field becomes "0000" and no vector
		// bytes are sent.
		if((vector == null)||(vector.length == 0)){
			// 首次计算
			chainingVectorLength = "0000";
			chainingVector = null;

			return true;
		}
		chainingVector = Arrays.copyOfRange(vector, 0, vector.length);
		// The length is written as four uppercase hex digits; a 32-byte vector gives "0020".
		chainingVectorLength = String.format("%1$04X", vector.length);
		return true;
	}
	
	/**
	 * 参与杂凑运算的数据
	 * 最大长度为8128 byte
	 * @param data 参与杂凑运算的数据
	 * @return 如果正确设置“参与杂凑运算的数据”，返回true；否则放回false。
	 */
	public boolean setData(byte[] data){
		if(data == null){
			return false;
		}
		// Above 8128 bytes is rejected; at the limit the length field is "1FC0".
		if(data.length > 8128){
			return false;
		}
		
		// The four-character field is copied byte for byte into the request, so it must stay
		// exactly four characters long.
		dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);

		return true; 
	}

	/**
	 * 获取命令字节报文 
	 * @return	命令报文由header + 命令数据1 + ... + 命令数据n
	 */
	@Override
	public byte[] getCommandinByte(){
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		// chainingVectorLength is null only until setVector has run once, even with a null vector.
		if ((header == null) ||
			(hashMode == null) ||
			(chainingVectorLength == null) ||
			(dataLength == null) ||
			(data == null)) {
			return null;
		} 
		
		// The text prefix is header, command id, mode and vector length; the vector bytes, data
		// length and data follow it in that order.
		String cordstr = header + this.CMDID + hashMode  
				+ chainingVectorLength;
		if(chainingVector!=null)
		{
			// The 4 is the hex data-length field that sits between the vector and the data.
			requestData = new byte[cordstr.length() + chainingVector.length + 4 + data.length];
		}
		else
		{
			requestData = new byte[cordstr.length() + 4 + data.length];
		}
		
		// The size is checked before anything is copied. For example, 8128 data bytes plus a long
		// vector can exceed 8192, and then the method returns null.
		if(requestData.length > 8192){
            // 长度大于8192，返回null
            requestData = null;
            return null;
        }

		// 拷贝命令数据
		System.arraycopy(cordstr.getBytes(), 0, requestData, 0, cordstr.length());

		if(chainingVector!=null)
		{
			System.arraycopy(chainingVector, 0, requestData, 
					cordstr.length(), chainingVector.length);
			System.arraycopy(dataLength.getBytes(), 0, requestData, 
					(cordstr.length()+chainingVector.length), 4);
			System.arraycopy(data, 0, requestData, 
					(cordstr.length()+chainingVector.length + 4), data.length);
		}
		else
		{
			// With no vector, the data-length field follows the "0000" vector length directly.
			System.arraycopy(dataLength.getBytes(), 0, requestData, 
					 cordstr.length(), 4);
			System.arraycopy(data, 0, requestData, 
					(cordstr.length() + 4), data.length);
		}
		return requestData;
	}

	/**
	 * 设置命令字节报文的应答
	 */
	@Override
	public void setResponse(byte [] in_put){
		setResponseData(in_put);
		this.returnCode = null;
		
		rVectorLength = null;
		rVector = null;
		rhashLen = null;
		rhash = null;
		
		setCommonHead();
		
		if(!isReturnCodeNormal()){
			return;
		}
		// After a normal return code, the reply holds, from offset 68: a four-hex-character vector
		// length, the vector, a four-hex-character hash length, and the hash.
		byte[] rval = new byte[4];
		System.arraycopy(responseData, 68, rval, 0, 4);
		// The four characters are parsed as base-16, so "0020" gives 32.
		rVectorLength = Integer.valueOf(Strings.fromByteArray(rval),16);
		// 返回vector
		rval = new byte[rVectorLength];
		System.arraycopy(responseData, 72, rval, 0, rVectorLength);
		rVector = toHex(rval);
		// 返回hash长度
		rval = new byte[4];
		// The hash length field starts right after the vector; with a 32-byte vector it is at
		// offset 104.
		System.arraycopy(responseData, 72+rVectorLength, rval, 0, 4);
		rhashLen = Integer.valueOf(Strings.fromByteArray(rval),16);
		// 返回hash
		rval = new byte[rhashLen];
		// With a 32-byte vector and a length of "0020", the hash occupies bytes 108 to 139 and
		// becomes 64 hex characters.
		System.arraycopy(responseData, 76+rVectorLength, rval, 0, rhashLen);
		rhash = toHex(rval);
	} 

	/**
	 * 获取返回的中间过程杂凑值
	 * @return 中间过程杂凑值(HEX)
	 */
	public String getVector(){
		// Null until a successful setResponse.
		return this.rVector;
	}

	/**
	 * 获取返回的杂凑值
	 * @return 杂凑值(HEX)
	 */
	public String getHASH(){
		// Null until a successful setResponse.
		return this.rhash;
	}
	
	/**
	 * 查看对象数据
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("SHAx [");
		buf.append("head=").append(this.header).append(", ");
		buf.append("ID=").append(this.CMDID).append(", ");
		buf.append("hashMode=").append(this.hashMode).append(", ");
		buf.append("chaining_vector_length=").append(this.chainingVectorLength).append(", ");	
		buf.append("chaining_vector=").append(toHex(this.chainingVector)).append(", ");
		buf.append("dataLength=").append(this.dataLength).append(", ");
		buf.append("data=").append(toHex(this.data)).append(", ");
		buf.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		buf.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		buf.append("return code=").append(this.returnCode).append(", ");
		buf.append("r_vector_length=").append(this.rVectorLength).append(", ");
		buf.append("r_vector=").append(this.rVector).append(", ");
		buf.append("rhash_len=").append(this.rhashLen).append(", ");
		buf.append("rhash=").append(this.rhash);
		buf.append("] ");
		return buf.toString();
	}
}
