/*
 * Builds the AES_DEC request for the HSM and parses its reply. Callers run init or the setters,
 * then getCommandinByte for the bytes to send, then setResponse with the reply, then read
 * getrOutData, getOutLen and, for CBC non-final blocks, getOV. Each setter checks its input and
 * returns false without storing a rejected value. Because init clears every field first, a
 * rejected value leaves a null, and getCommandinByte then returns null.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class AES_DEC extends AbstractHsmCmd{

	/**
	 * Request fields: all are text except data, and each stays null until its setter accepts a
	 * value.
	 */
	private String dek = null;
    private String mode = null;
    private String padding = null;
    private String blockType = null;
    private String iv = null;
    private String dataLength = null;
    private byte[] data = null;

    /**
     * Reply fields, cleared at the start of every build and every parse so a failed reply never
     * shows values from an earlier one.
     */
    private Integer rOutLength;
    private byte[] rOutData = null;
    private String rIV = null;

    public AES_DEC() {
    	CMDID = "AES_DEC";
    }

    public void init(String header, String dek, String mode, String padding, String blockType, String iv, byte[] data){
        setHead(header);
        // Clearing first keeps a rejected argument from leaving the previous call's value in
        // place.
        this.dek = this.mode = this.padding = this.blockType = this.iv = this.dataLength = null;
        this.data = null;
    	setDek(dek);
        setMode(mode);
        setPad(padding);
        setblockType(blockType);
        setIV(iv);
        setData(data);
    }

    public boolean setDek(String dek){
        if(dek == null) return false;
        // Only exactly 88 hex digits, in either case, are accepted.
        if(dek.length() != 88 || !dek.matches("\\p{XDigit}*")){
            return false;
        }
        this.dek = dek;
        return true;
    }

    public boolean setMode(String mode){
        if(mode == null) return false;
        // Matching ignores case, and the value is stored as given rather than as the constant.
        if(mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) == 0 || mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0){
            this.mode = mode;
            return true;
        }
        else return false;
    }

    public boolean setPad(String padding){
        if(padding == null) return false;
        if(padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_NONE) == 0 || padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_X923) == 0 || padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_PKCS) == 0){
            this.padding = padding;
            return true;
        }
        else return false;
    }

    public boolean setblockType(String blockType){
        if(blockType == null) return false;
        if(blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_ONLY) == 0 || blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0 || blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_FINAL) == 0){
            this.blockType = blockType;
            return true;
        }
        else return false;
    }

    public boolean setIV(String iv){
        // A null IV is not an error; the default AES IV is used instead.
        if(iv == null){
            this.iv = HsmCmdConstant.DEFAULTAESIV;
            return true;
        }
        // Otherwise the IV must be exactly 32 hex digits.
        if(iv.length() != 32 || !iv.matches("\\p{XDigit}*")){
            return false;
        }
        this.iv = iv;
        return true;
    }

    public boolean setData(byte[] data){
        // Ciphertext must be whole 16-byte blocks; an empty array passes, with length 0.
        if(data == null || (data.length % 16) > 0) return false;
        // The 8026-byte cap makes 8016 the largest block-aligned input.
        if(data.length > 8026) return  false;
        // The length is written as four upper-case hex digits; for example, 32 bytes gives "0020".
        dataLength = String.format("%1$04X", data.length);
        // Keeps a copy, so later changes to the caller's array do not alter the request.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }

    @Override
    public byte[] getCommandinByte(){
    	// Resets request and reply state, so a missing field yields null rather than an older
    	// request.
    	requestData = null;
    	rHeader = null;
    	rBackMsg = null;
    	returnCode = null;
        rOutLength = 0;
        rOutData = null;
        rIV = null;
        if(!(header ==null || dek == null || mode == null || padding == null || blockType == null || iv == null || dataLength == null || data == null)) {
        	// Text part of the request: 32-character header, command id, 88-character key, mode,
        	// padding, block type, 32-character IV and 4-character length. The raw data follows
        	// it.
        	String cmdHead = header + CMDID + dek + mode + padding + blockType + iv + dataLength;
        	requestData = new byte[cmdHead.length()+data.length];
            // Requests over 8192 bytes are refused with null.
            if(requestData.length > 8192) return null;
            // Copies cmdHead.length() bytes of getBytes(), which assumes one byte per character,
            // as with hex digits and ASCII ids.
            System.arraycopy(cmdHead.getBytes(), 0, requestData, 0, cmdHead.length());
            System.arraycopy(data, 0, requestData, cmdHead.length(), data.length);
        }

        return requestData;
    }

    @Override
    public void setResponse(byte[] response){
    	setResponseData(response);
    	returnCode = null;
        rOutLength = 0;
        rOutData = null;
        rIV = null;
        setCommonHead();
        // A short reply leaves returnCode null, and a non-normal code also stops here. The output
        // fields then stay empty, and callers check getRC.
        if(!isReturnCodeNormal())
        	return;
        
        byte[] temp = new byte[4];
        // After the 68-byte common head, four hex characters give the output length; for example,
        // "0010" means 16 bytes read from offset 72.
        System.arraycopy(responseData, 68, temp, 0, 4);
        rOutLength = Integer.valueOf(Strings.fromByteArray(temp),16);
        rOutData = new byte[rOutLength];
        System.arraycopy(responseData, 72, rOutData, 0, rOutLength);
        
        // Only a CBC non-final block returns a chain value: 32 characters right after the data
        // (offsets 88 to 119 for 16 bytes of output).
        if(mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0 
        	&& blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0){
        	temp = new byte[32];
            System.arraycopy(responseData, 72+rOutLength, temp, 0, 32);
            rIV = Strings.fromByteArray(temp);
        }
    }

    /**
     * return the decrypted data
     *@return decrypted data
     */
    public byte[] getrOutData(){
        // Call only after a normal reply; until then rOutData is null. A copy is returned.
        return Arrays.copyOf(rOutData, rOutData.length);
    }

    /**
     *@return return code
     */
    public String getRC(){
        return returnCode;
    }

    /**
     *@return the new Chain Value
     */
    public String getOV(){
    	return rIV;
    }

    /**
     *@return length of decrypted data
     */
    public Integer getOutLen(){
        return rOutLength;
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("ENC [");

        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("dek=").append(dek).append(", ");
        sb.append("mode=").append(mode).append(", ");
        sb.append("padding=").append(padding).append(", ");
        sb.append("blockType=").append(blockType).append(", ");
        sb.append("iv=").append(iv).append(", ");
        sb.append("dataLength=").append(dataLength).append(", ");
        sb.append("data=").append(toHex(data)).append(", ");

        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("rCode=").append(returnCode).append(", ");
        sb.append("rOutLength=").append(rOutLength).append(", ");
        // Shows only the size of the decrypted output, not its bytes.
        sb.append("rOutData=").append(null == rOutData ? null : "<" + rOutData.length + " bytes>").append(", ");
        sb.append("rIV=").append(rIV).append("] ");

        return sb.toString();
    }

}
