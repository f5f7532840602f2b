package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * 卡片安全码生成：返回5位、4位和3位的CSC。
 */
public class DES_CSG extends AbstractHsmCmd{
	
	private String csck = null;		//csc key, 72 hex digits
	private String mode = null;		//"1" or "2"
	private String dtime = null;	//4 digits
	private String sercode = null;	//service code, 3 digits
	/**
	 * Four characters derived in setPan and never set directly.
	 */
	private String panlength = null;
	private String pan = null; 		//12 - 19 digits

	private String csc5 = null;		//5 csc
	private String csc4 = null;		//4 csc
	private String csc3 = null;		//3 csc
	
	public DES_CSG(){
		CMDID = "DES_CSG";
	}
	
	/**
	 * 配置加密指令
	 * @param head
	 * @param csck
	 * @param mode
	 * @param dtime
	 * @param sercode
	 * @param pan
	 */
	public void init(String head, String csck, String mode, String dtime,
					 String sercode, String pan){
		// Setter results are ignored, so a rejected argument leaves that field as it was.
		setHead(head);
		setCsck(csck);
		setMode(mode);
		setDtime(dtime);
		setSercode(sercode);
		setPan(pan);
	}
	
	/**
	 * set the csck
	 * @param csck
	 * @return true if the format is right
	 */
	public boolean setCsck(String csck){
		if(csck == null){
			return false;
		}
		// DES key
		if(csck.length() != 72 
				|| !csck.matches("\\p{XDigit}*")){
			return false;
		}
		
		this.csck = csck;
		
		return true;
	}

	/**
	 * set the mode
	 * @param mode
	 * @return true if the format is right
	 */
	public boolean setMode(String mode){
		if(mode == null){
			return false;
		}

		// Only "1" or "2" is accepted. For digits the case-insensitive compare acts as an exact
		// match.
		if(mode.compareToIgnoreCase("1") != 0
				&& mode.compareToIgnoreCase("2") != 0){
			return false;
		}
		this.mode = mode;
		
		return true;
	}
	
	/**
	 * 设置DTIME域-4位
	 * @param dtime
	 * @return true if the format is right
	 */
	public boolean setDtime(String dtime){
		if(dtime == null){
			return false;
		}
		
		if(dtime.length() != 4 || !dtime.matches("\\p{Digit}*")){
			return false;
		}
		
		this.dtime = dtime;
		
		return true;
	}
	
	/**
	 * 设置service code域-3位
	 * @param sercode
	 * @return true if the format is right
	 */
	public boolean setSercode(String sercode){
		if(sercode == null){
			return false;
		}
		
		if(sercode.length() != 3 || !sercode.matches("\\p{Digit}*")){
			return false;
		}
		
		this.sercode = sercode;
		
		return true;
	}
	
	/**
	 * 设置PAN-12-19位
	 * @param pan
	 * @return true if the format is right
	 */
	public boolean setPan(String pan){
		if(pan == null){
			return false;
		}
		if(!pan.matches("\\p{Digit}{12,19}+")){
			return false;
		}
		
		this.pan = pan;
		// Always four characters, since a PAN has 12 to 19 digits: 16 digits gives "0016", 19
		// gives "0019".
		this.panlength = "00" + String.valueOf(pan.length());
		
		return true;
	}

	@Override
	public byte[] getCommandinByte(){
		// Starts as an empty array, not null, so missing fields give a zero-length request. Only
		// an oversized request returns null.
		requestData = new byte[0];
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		
		if(header != null && csck != null && mode != null && dtime != null
				&& sercode != null && panlength != null && pan != null){
			StringBuilder sb = new StringBuilder();
			sb.append(header)
					.append(CMDID)
					.append(csck)
					.append(mode)
					.append(dtime)
					.append(sercode)
					.append(panlength)
					.append(pan);
			
			requestData = new byte[sb.length()];
			// The body is header + 7 + 72 + 1 + 4 + 3 + 4 + PAN length, e.g. header plus 107
			// characters for a 16-digit PAN.
			if(requestData.length > 8192){
				return null;
			}
			System.arraycopy(sb.toString().getBytes(), 0, requestData, 0, sb.length());
		}
		
		return requestData;
	}

	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);

		returnCode = null;
		csc5 = null;
		csc4 = null;
		csc3 = null;

		//set the common data - head, backhead and return code
		setCommonHead();
		
		// The three codes lie back to back from offset 68: 5 bytes at 68, 4 at 73 and 3 at 77,
		// ending at 79. arraycopy throws IndexOutOfBoundsException if a normal response is shorter
		// than 80 bytes.
		if(!isReturnCodeNormal()){
			return;
		}

		//set the csc5
		byte[] csc5x = new byte[5];
		System.arraycopy(responseData, 68, csc5x, 0, 5);
		csc5 = Strings.fromByteArray(csc5x);

		//set the csc4
		byte[] csc4x = new byte[4];
		System.arraycopy(responseData, 73, csc4x, 0, 4);
		csc4 = Strings.fromByteArray(csc4x);

		//set the csc3
		byte[] csc3x = new byte[3];
		System.arraycopy(responseData, 77, csc3x, 0, 3);
		csc3 = Strings.fromByteArray(csc3x);

	}
	
	public String getCsc5() {
		return csc5;
	}
	public String getCsc4() {
		return csc4;
	}
	public String getCsc3() {
		return csc3;
	}

	@Override
	public String toString() {
		StringBuilder valueString = new StringBuilder();
		valueString.append("CVG [");
		valueString.append("head=").append(this.header).append(", ");
		valueString.append("ID=").append(CMDID).append(", ");
		valueString.append("csck=").append(this.csck).append(", ");
		valueString.append("dtime=").append(this.dtime).append(", ");
		valueString.append("sercode=").append(this.sercode).append(", ");
		valueString.append("panlength=").append(this.panlength).append(", ");
		valueString.append("pan=").append(this.pan).append(", ");
		valueString.append("rHeader=").append(toHex(rHeader)).append(", ");
		valueString.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		valueString.append("return code=").append(returnCode).append(", ");
		valueString.append("csc5=").append(csc5).append(", ");
		valueString.append("csc4=").append(csc4).append(", ");
		valueString.append("csc3=").append(csc3).append("] ");
		
		return valueString.toString();
	}

	public boolean checkParam() {
		// Checks the same fields that getCommandinByte requires.
		if(header == null || csck == null || mode == null || dtime == null || sercode == null || panlength == null || pan == null){
			return false;
		}
		return true;
	}
}
