/*
 * Builds the HSM request for DES_PCK from a PIK key, an 8-byte PIN block, Base64 data, PIN length
 * bounds, a check flag and optional tokens, and parses only the common reply header.
 * getCommandinByte writes header, command ID and key as text, then the 8 raw bytes, then a text
 * tail. The tail holds the four-digit data length, the data, the four-digit minimum and maximum,
 * the flag, a four-digit token length and the tokens if there are any. Each setter checks and
 * formats its field. The request is refused with null while a required field is unset or the total
 * exceeds 8192 bytes.
 */
package com.icbc.hsm.crypto.commands;

/**
 * 对PIK加密的PIN信息进行校验操作。
 * 明文格式：数据长度 + 数据 + PIN位数下限 + PIN位数上限 + 样本验证规则 + 令牌长度 + 令牌
 *      数据长度(4)，数据采用Base64编码
 *      样本验证规则：0 或 1
 */
public class DES_PCK extends AbstractHsmCmd
{
	//请求
	private String pik = null;
	private byte[] iv = null;
	private String dataLength = null;
	private String data = null;
	private String minlength = null;
	private String maxlength = null;
	private String checkflag1 = null;
	/**
	 * Holds the token length as four decimal digits; "0000" means no tokens follow, which is why
	 * it starts set and is not among the required fields.
	 */
	private String checkflag2 = "0000";
	private String tokens = null;
	
	public DES_PCK ()
	{
		CMDID = "DES_PCK";
	}

	/**
	 * 初始化数据
	 * @param head 指令头
	 * @param pik PIK密钥
	 * @param iv 密文PIN块（8字节）
	 * @param data Base64编码的明文数据
	 * @param minlen PIN最小位长
	 * @param maxlen PIN最大位长
	 * @param checkflag 校验标识，"0" 或 "1"
	 * @param tokens 令牌
	 */
	public void init(String head, String pik, byte[] iv, String data, int minlen, int maxlen, String checkflag, String tokens)
	{
		// Setter return values are ignored; a rejected argument leaves its field unset or cleared,
		// and getCommandinByte then returns null.
		this.setHead(head);
		this.setPik(pik);
		this.setIV(iv);
		this.setData(data);
		this.setMinlen(minlen);
		this.setMaxlen(maxlen);
		this.setCheckflag(checkflag);
		this.setTokens(tokens);
	}
	
	public boolean setPik(String pik)
	{
		
		if(pik == null){
			return false;
		}
		
		// Format checking is delegated to the inherited checkKeyFormat with argument 2; a rejected
		// key leaves pik unchanged.
		if(checkKeyFormat(2, pik)) {
			this.pik = pik;
			return true;
		} else {
			return false;
		}
	}
	
	public boolean setIV(byte[] iv)
	{
		// Exactly 8 bytes are accepted; they are copied and later sent as raw binary between the
		// key and the text tail.
		if(iv.length != 8 ){
			return false;
		}
		this.iv = new byte[8];
		System.arraycopy(iv, 0, this.iv, 0, iv.length);

		return true;
	}
	
 	public boolean setData(String data)
	{
		if(data == null){
			return false;
		}
		
		// Padded Base64 text is a multiple of four characters, so other lengths are rejected
		// before the alphabet check.
		if(data.length()%4 != 0){
			return false;		
		}
		
		// Base64 编码
		if(!data.matches("[\\p{Alnum}+/]+[=]{0,2}"))		
		{	
			return false;		
		}
		
		// Four decimal digits, unlike the hex lengths of the MAC commands, e.g. 24 characters
		// gives "0024".
		this.dataLength = String.format("%1$04d",data.length());   
		this.data = data;
		
		return true;
	}
	
	public boolean setMinlen(int minlen)
	{
		// The range 0 to 9999 fits four decimal digits, e.g. 6 becomes "0006"; out-of-range input
		// clears the field so an earlier bound is not sent.
		if (minlen < 0 || minlen > 9999)
		{
			this.minlength = null;
			return false;
		} else {
			this.minlength = String.format("%1$04d",minlen);

			return true;
		}
	}
	
	public boolean setMaxlen(int maxlen)
	{
		if (maxlen < 0 || maxlen > 9999)
		{
			this.maxlength = null;
			return false;
		} else {
			this.maxlength = String.format("%1$04d",maxlen);

			return true;
		}
	}

	public boolean setCheckflag(String checkflag1)
	{
		// Only "0" or "1" pass; null fails too, since equalsIgnoreCase returns false for null.
		if(!"0".equalsIgnoreCase(checkflag1) && !"1".equalsIgnoreCase(checkflag1))
		{
			return false;
		}
		
		this.checkflag1 = checkflag1;

		return true;
	}

	public boolean setTokens(String tokens)
	{
		// Non-empty tokens must be printable ASCII and set the length field, e.g. "abc" gives
		// "0003"; null or empty resets it to "0000" with no tokens.
		if(tokens != null && tokens.length() != 0)
		{
			if(!tokens.matches("\\p{Print}*"))
			{
				return false;
			}
			this.checkflag2 = String.format("%1$04d",tokens.length());
			this.tokens = tokens;
		
		} else {
			this.checkflag2 = "0000";
			this.tokens = null;
		}
		
		return true;
	}

	@Override
	public byte[] getCommandinByte()
	{
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		/*判断数据格式是否合法*/
		if(header == null || pik == null || iv == null || dataLength == null || data == null 
				|| minlength == null || maxlength == null || checkflag1 == null){
			return requestData;
		}
		
		String firstPart = header+CMDID+pik;

		String secondPart = dataLength+data+minlength+maxlength+checkflag1+checkflag2;
		
		// Tokens are appended only when the length field is non-zero, so a null tokens value is
		// never concatenated.
		if(checkflag2!= null &&  !"0000".equalsIgnoreCase(checkflag2))
		{
			secondPart += tokens;
		}
		
		/* requestData为消息格式,包括命令和输入 */
		this.requestData = new byte[firstPart.length()+iv.length+secondPart.length()];
		if(this.requestData.length > 8192){
			return null;
		}
		
		System.arraycopy(firstPart.getBytes(),0,this.requestData,0, firstPart.length());
		System.arraycopy(iv,0,this.requestData,firstPart.length(), iv.length);
		System.arraycopy(secondPart.getBytes(),0,this.requestData,firstPart.length()+iv.length, secondPart.length());
		
		return requestData;
	}
	
	@Override
	/**
	 * 处理返回结果
	 */
	public void setResponse(byte[] ret)
	{
		// No command-specific fields are read; only the return code from the common header is
		// available afterwards.
		setResponseData(ret);
		//保持中间变量值的一致性
		returnCode = null;
		//设置通用应答数据
		setCommonHead();
	}

	@Override
	public String toString()
	{
		// The response part shows only the return code.
		StringBuffer outString = new StringBuffer();

		outString.append("PCK [");
		outString.append("head=").append(header).append(", ");
		outString.append("ID=").append(CMDID).append(", ");
		outString.append("pik=").append(pik).append(", ");
		outString.append("iv=").append(toHex(iv)).append(", ");
		outString.append("dataLength=").append(dataLength).append(", ");
		outString.append("data=").append(data).append(", ");
		outString.append("minlength=").append(minlength).append(", ");
		outString.append("maxlength=").append(maxlength).append(", ");
		outString.append("checkflag1=").append(checkflag1).append(", ");
		outString.append("checkflag2=").append(checkflag2).append(", ");
		outString.append("tokens=").append(tokens).append(", ");
		//返回值
		outString.append("rCode=").append(returnCode).append("] ");

		return outString.toString();
	}
	

}
