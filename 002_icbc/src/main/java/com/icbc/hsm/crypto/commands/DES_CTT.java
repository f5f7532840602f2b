/*
 * Builds a request that has the device process a block of data under two key ciphertexts. It also
 * parses the processed data from the reply and, in one case, two IVs. Setters validate each field
 * and store it only when valid, and init calls them all and discards their results.
 * getCommandinByte joins the text fields into an ASCII prefix and appends the raw data bytes. It
 * returns null when a field is missing or the message would exceed 8192 bytes. setResponse reads
 * the reply at fixed offsets and relies on mode and blockType still holding the values sent, since
 * they decide whether IVs follow the data.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * DES_CTT：使用两个密钥密文对数据进行加解密（请求包）
 */
public class DES_CTT extends AbstractHsmCmd {

    // 密钥1
    private String dek1 = null;
    // 密钥2
    private String dek2 = null;
    // 加密模式
    private String mode = null;
    // PAD填充
    private String padding = null;
    // Block
    private String blockType = null;
    // 输入IV
    private String inputIV = null;
    // 输出IV
    private String outputIV = null;

    // 数据长度
    private String dataLength = null;

    /**
     * Raw bytes to process. They are held as a private copy made in setData and sent unencoded
     * after the text fields.
     */
    private byte[] data = null;

    // 返回响应内容
    // 输出数据长度
    private Integer rOutLength;
    // 输出数据
    private byte[] rOutData = null;
    // 返回的输入IV
    private String rInputIV = null;
    // 返回的输出IV
    private String rOutputIV = null;

    public DES_CTT() {
        super();
        // CMDID is written right after the header in the request message.
        CMDID = "DES_CTT";
    }

    /**
     * 数据加密初始化
     * @param dek1 密文密钥1，H(72)
     * @param dek2 密文密钥2，H(72)
     * @param mode 加密模式，ECB 或 CBC
     * @param padding 填充方式
     * @param blockType Block处理方式
     * @param inputIV 输入IV，H(16)
     * @param outputIV 输出IV，H(16)
     * @param pdata  数据，长度为8的倍数，最大8058字节
     */
    public void init(String head,
                     String dek1, 
                     String dek2,
                     String mode,
                     String padding,
                     String blockType,
                     String inputIV,
                     String outputIV,
                     byte[] pdata) {

        // setheader
        setHead(head);

        // 设置密钥密文1
        setDek1(dek1);
        
        // 设置密钥密文2
        setDek2(dek2);
        
        // 设置模式
        setMode(mode);

        // 设置Pad填充方式
        setPad(padding);

        // 设置Block处理方式
        setblockType(blockType);

        // 设置输入IV
        setinputIV(inputIV);

        // 设置输出IV
        setoutputIV(outputIV);

        // 设置数据
        setData(pdata);
    }


    /**
     * 设置密钥密文
     * @param dek1 密钥密文，H(72)
     * @return 是否设置成功
     */
    public boolean setDek1(String dek1) {

        // Same rules as setDek2: exactly 72 hex characters in either case, otherwise false is
        // returned and the old value stays.
        if (dek1 == null) {
            return false;
        }

        // 校验密文密钥长度
        if (dek1.length() != 72) {
            return false;
        }

        // 十六进制字符串合法性校验
        if (!dek1.matches("\\p{XDigit}*")) {
            return false;
        }

        this.dek1 = dek1;
        return true;

    }

    /**
     * Accepts only 72 hex digits. On failure it leaves dek2 unchanged, so a key that was never set
     * stays null and blocks the request.
     */
    public boolean setDek2(String dek2) {

        if (dek2 == null) {
            return false;
        }

        // 校验密文密钥长度
        if (dek2.length() != 72) {
            return false;
        }

        // 十六进制字符串合法性校验
        if (!dek2.matches("\\p{XDigit}*")) {
            return false;
        }

        this.dek2 = dek2;
        return true;

    }

    /**
     * 设置加密模式
     **/
    public boolean setMode(String pmode) {
        if (pmode == null) {
            return false;
        }
        // 校验加密模式
        if (!((pmode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) == 0) 
            || (pmode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0))) {
            return false;
        } 
        // The comparison ignores case, but the value is stored and later sent exactly as the
        // caller wrote it.
        this.mode = pmode;
        return true;
    }

    /*
     *  设置填充方式：无填充、X9.23 填充或 PKCS 填充
     */
    public boolean setPad(String pPad) {
        if (pPad == null) {
            return false;
        }
            
        // 校验填充方式
        if (!((pPad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_NONE) == 0) 
            || (pPad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_X923) == 0)
            || (pPad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_PKCS) == 0))) {
            return false;
        }
        // Stored as given, like mode; only the three padding constants pass, in any case.
        this.padding = pPad;
        return true;
    }

    /*
     *  设置Block处理方式
     */
    public boolean setblockType(String blockType) {
        if (blockType == null) {
            return false;
        }
        
        // 校验Block处理方式
        if (!((blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_ONLY) == 0)
            || (blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0)
            || (blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_FINAL) == 0))) {
            return false;
        }
        // Only the three block-type constants pass. In setResponse the non-final type combined
        // with CBC is what makes IVs get read.
        this.blockType = blockType;
        return true;
    }

    /*
     * 设置输入IV
     * 格式：16个十六进制字符
     */
    public boolean setinputIV(String inputIV) {
        // 为空时使用默认IV
        if (inputIV == null) {
            // A null IV is not rejected: the default DES IV constant is stored, and the setter
            // returns true.
            this.inputIV = HsmCmdConstant.DEFAULTDESIV;
            return true;
        }
        // 校验长度
        if (inputIV.length() != 16) {
            return false;
        }
        
        // The length check above fixes the width at 16, and this pattern limits the characters to
        // hex digits.
        if (!inputIV.matches("\\p{XDigit}*")) {
            return false;
        }
        this.inputIV = inputIV;
        return true;
    }

    /*
     * 设置输出IV
     * 格式：16个十六进制字符
     */
    public boolean setoutputIV(String outputIV) {
        // 为空时使用默认IV
        if (outputIV == null) {
            // Same null handling as the input IV: the default constant is stored and true is
            // returned.
            this.outputIV = HsmCmdConstant.DEFAULTDESIV;
            return true;
        }
        // 校验长度
        if (outputIV.length() != 16) {
            return false;
        }
        
        if (!outputIV.matches("\\p{XDigit}*")) {
            return false;
        }
        this.outputIV = outputIV;
        return true;
    }

    /*
     * 设置需要加密的数据
     * 长度须为8字节的倍数，最大8058字节
     */
    public boolean setData(byte[] pdata) {

        // 为空或者长度不是8的倍数
        if(pdata == null || (pdata.length % 8) > 0){
            return false;
        }

        // 长度超出上限
        if (pdata.length > 8058) {
            return false;
        }

        // The length goes out as four upper-case hex digits, so 16 bytes gives "0010". The largest
        // multiple of 8 allowed, 8056, gives "1F78". An empty array passes both checks and gives
        // "0000".
        dataLength = String.format("%1$04X", pdata.length);
        
        // Copies the caller's array so later changes to it do not alter the request.
        this.data = new byte[pdata.length];

        // 将pdata拷贝到data里面
        System.arraycopy(pdata, 0, this.data, 0, pdata.length);
        return true;

    }

    /**
     * 组装请求报文
     */
    @Override
    public byte[] getCommandinByte() {
        // 发送数据
        requestData = null;
        // 报文头
        rHeader = null;
        // 内容
        rBackMsg = null;
        // 返回码
        returnCode = null;
        // 返回长度
        rOutLength = 0;
        // 返回数据
        rOutData = null;
        // All response fields are reset before building; note that rOutLength becomes 0 rather
        // than null.
        rInputIV = null;
        rOutputIV = null;

        // 检查参数
        if (header == null || dek1 == null || dek2 == null || mode == null || padding == null || blockType == null || inputIV == null || outputIV == null|| dataLength == null || data  == null) {
            // 如果部分信息为空直接返回
            return requestData;
        }

        // 拼接报文数据
        String generateApdu_head = header + CMDID + dek1 + dek2 + mode + padding + blockType + inputIV + outputIV + dataLength;
        // Sized from the string length, which equals its byte count only when every character
        // encodes to one byte under the default charset.
        requestData = new byte[generateApdu_head.length() + data.length];

        // 报文总长度超出8192则返回空
        if (requestData.length > 8192) {
            // The limit counts text and data together. The fixed text fields total 187 characters
            // (7 + 72 + 72 + 16 + 16 + 4), so data plus header, mode, padding and block type must
            // fit in the remaining 8005 bytes.
            return null;
        }
        // 拷贝报文头部分
        System.arraycopy(generateApdu_head.getBytes(), 0, requestData, 0, generateApdu_head.length());

        // 拷贝数据
        System.arraycopy(data, 0, requestData, generateApdu_head.length(), data.length);
        return requestData;
    }

    /** 处理返回响应 */
    @Override
    public void setResponse(byte[] response) {
        // 设置响应
        setResponseData(response);  

        // Cleared after the raw reply is stored, so a failed return code leaves no result from the
        // previous reply.
        returnCode = null;
        rOutLength = 0;
        rOutData = null;
        rInputIV = null;
        rOutputIV = null;

        // 解析公共响应头
        setCommonHead();

        // 应答数据
        byte[] rOutData_tmp = null;

        // On an abnormal code only the common header is parsed; rOutLength stays 0 and rOutData
        // stays null.
        if (!isReturnCodeNormal()) {
            return;
        }

        // 获取rOutLen，响应数据自第68字节起
        byte[] rOutLen_array = new byte[4];
        System.arraycopy(responseData, 68, rOutLen_array, 0, 4);
        // The length is four ASCII hex characters, so "0010" means 16 output bytes. A non-hex
        // value throws NumberFormatException, and a reply shorter than the stated length makes
        // arraycopy throw.
        this.rOutLength = Integer.valueOf(Strings.fromByteArray(rOutLen_array), 16);

        // 返回数据
        rOutData_tmp = new byte[rOutLength.intValue()];
        // The output data starts right after the length field, at byte 72.
        System.arraycopy(responseData, 68 + 4, rOutData_tmp, 0, rOutLength.intValue());

        this.rOutData = rOutData_tmp;

        // 获取IV
        if (mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0 && blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0 ) {
            // IVs are read only for CBC with the non-final block type, and both tests use the
            // request fields. Each IV is 16 characters: the input IV sits at 72 plus the length,
            // and the output IV 16 bytes later. For 16 data bytes that is offset 88 and offset
            // 104.
            byte[] rInputIV_array = new byte[16];
            System.arraycopy(responseData, 68 + 4 + rOutLength, rInputIV_array, 0, 16);
            this.rInputIV = Strings.fromByteArray(rInputIV_array);

            byte[] rOutputIV_array = new byte[16];
            System.arraycopy(responseData, 68 + 4 + rOutLength+ 16, rOutputIV_array, 0, 16);
            this.rOutputIV = Strings.fromByteArray(rOutputIV_array);
        }

        return;

    }

    /**
     * @return 返回数据
     */
    public byte[] getrOutData() {
        // Returns a copy. It throws NullPointerException if no normal reply has been parsed, since
        // rOutData is then null.
        return Arrays.copyOf(rOutData, rOutData.length);
    }
    
    /**
     * @return 返回Code
     */
    public String getRC() {
        return returnCode;
    }

    /**
     * @return InputV
     */
    public String getInputV() {
        return rInputIV;
    }

    /**
     * @return OutputV
     */
    public String getOutputV() {
        return rOutputIV;
    }

    /**
     * @return 返回输出长度
     */
    public Integer getOutLen() {
        // Null before any request is built or reply parsed; 0 after a reset or an abnormal reply.
        return this.rOutLength;
    }
    
    @Override
    public String toString() {
        // Lists request fields, the data in hex, and every response field, including both returned
        // IVs.
        StringBuffer sb = new StringBuffer();
        sb.append("ENC").append(" [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("dek1=").append(dek1).append(", ");
        sb.append("dek2=").append(dek2).append(", ");
        sb.append("mode=").append(mode).append(", ");
        sb.append("padding=").append(padding).append(", ");
        sb.append("blockType=").append(blockType).append(", ");
        sb.append("inputIV=").append(inputIV).append(", ");
        sb.append("outputIV=").append(outputIV).append(", ");
        sb.append("dataLength=").append(dataLength).append(", ");
        sb.append("data=").append(toHex(data)).append(", ");

        // 响应内容
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("rCode=").append(returnCode).append(", ");
        sb.append("rOutLength=").append(rOutLength).append(", ");
        sb.append("rOutData=").append(toHex(rOutData)).append(", ");
        sb.append("rInputIV=").append(rInputIV).append(",");
        sb.append("rOutputIV=").append(rOutputIV).append("] ");
        return sb.toString();
    }
    
}
