/*
 * Builds a request that loads one component of an SM4 key into the HSM and parses the resulting
 * key under LMK with its check value. init passes each argument to a validating setter.
 * getCommandinByte refuses to build anything until every field holds an accepted value, then joins
 * them as text. setResponse reads two fixed-width fields from the reply. Setters that reject input
 * keep the earlier value, so reusing an instance after a failed init can carry fields over from
 * the previous call.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * 分量生成SM4密钥
 */
public class SM4_KPI
    extends AbstractHsmCmd {
    private String keyType = null;
    private String keyUsage = null;
    /**
     * Fixed at "2"; no setter changes it.
     */
    private String keyLength = "2";
    private String parts = null;
    private String interKey = null;
    private String component = null;
    private String rKeyUnLMK;
    private String rKCV;

    public SM4_KPI() {
        CMDID = "SM4_KPI"; /* 分量生成SM4密钥 */
    }

    /**
     *
     * @param headMsg
     *            报文头
     * @param keyType
     *            4字符密钥类型
     * @param keyUsage
     *            8位字符[0-9]密钥用法,为空时使用全0
     * @param parts
     *            分量标志('0'、'1'、'2')
     * @param interKey
     *            56位16进制数,交换分量使用的交换密钥,为空时使用全0
     * @param component
     *            32位16进制数,导入的分量
     */
    public void init(String headMsg, String keyType, String keyUsage,
                     String parts, String interKey, String component) {
        this.setHead(headMsg);
        this.setkeyType(keyType);
        this.setkeyUsage(keyUsage);
        this.setCompParts(parts);
        this.setKey(interKey);
        this.setComponent(component);
    }

    public boolean setkeyType(String keyType) {
        if (keyType == null) {
            return false;
        }
        // The value must be four digits and must also appear in the space-separated list. List
        // entries are four digits between spaces, so a four-digit substring can only match a whole
        // entry: "0020" passes, while "0090" and "0100" fail.
        if (keyType.matches("\\p{Digit}{4}") &&
            "0010 0020 0030 0040 0050 0060 0070 0080 0110 0120 0140 0150 0160 0170".
            indexOf(keyType) >= 0) {
            this.keyType = keyType;
            return true;
        }
        return false;
    }

    public boolean setkeyUsage(String keyUsage) {
        if (keyUsage == null) {
            this.keyUsage = "00000000";
            return true;
        }
        // Exactly eight decimal digits; null already defaulted to eight zeros above.
        if (keyUsage.length() == 8 && keyUsage.matches("\\p{Digit}{8}+")) {
            this.keyUsage = keyUsage;
            return true;
        }
        return false;
    }

    public boolean setCompParts(String parts) {
        if (parts == null) {
            return false;
        }
        // Must be the single character '0', '1' or '2'; anything longer is rejected.
        if (!parts.matches("[012]")) {
            return false;
        }
        this.parts = parts;
        return true;
    }

    public boolean setKey(String key) {
        if (key == null) {
            // Null is replaced by 56 zero characters, which keeps the field at its fixed width in
            // the request.
            interKey =
                "00000000000000000000000000000000000000000000000000000000";
            return true;
        }
        // Otherwise exactly 56 hex characters are required.
        if (!key.matches("\\p{XDigit}{56}")) {
            return false;
        }
        this.interKey = key;
        return true;
    }

    public boolean setComponent(String component) {
        // Empty strings fail early; the regex then demands exactly 32 hex characters.
        if (component == null || component.length() == 0) {
            return false;
        }
        if (!component.matches("\\p{XDigit}{32}")) {
            return false;
        }
        this.component = component;
        return true;
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;

        if (header == null ||
            this.keyType == null ||
            this.keyUsage == null ||
            this.keyLength == null ||
            this.parts == null ||
            this.interKey == null ||
            this.component == null) {
            return null;
        }
        // After header and command ID come keyType, keyUsage, keyLength, parts, interKey and
        // component at widths 4, 8, 1, 1, 56 and 32.
        String local = header + CMDID + keyType +
            keyUsage + keyLength + parts + interKey + component;

        // Copies the first local.length() bytes of the encoding, which is the whole array when
        // every character encodes to one byte.
        requestData = Arrays.copyOfRange(local.getBytes(), 0, local.length());
        return requestData;
    }

    @Override
    public void setResponse(byte[] responseinByte) {
        setResponseData(responseinByte);
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;

        setCommonHead();
        // Both results stay null when the return code is not normal.
        if (!isReturnCodeNormal()) {
            return;
        }

        // 获取LMK加密下的密钥
        byte[] data = new byte[56];
        // The key under LMK occupies reply offsets 68 to 123, followed by the 32-character check
        // value at 124 to 155.
        System.arraycopy(responseData, 68, data, 0, 56);
        rKeyUnLMK = Strings.fromByteArray(data);

        // 获取密钥校验值
        data = new byte[32];
        System.arraycopy(responseData, 68 + 56, data, 0,
                         32);
        rKCV = Strings.fromByteArray(data);
    }

    public String getWorkingKey() {
        return rKeyUnLMK;
    }

    public String getKCV() {
        return rKCV;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("KPI [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("keyType=").append(keyType).append(", ");
        sb.append("keyUsage=").append(keyUsage).append(", ");
        sb.append("keyLength=").append(keyLength).append(", ");
        sb.append("parts=").append(parts).append(", ");
        sb.append("interKey=").append(interKey).append(", ");
        sb.append("component=").append(component).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
        sb.append("rKCV=").append(rKCV).append("] ");
        return sb.toString();
    }
}
