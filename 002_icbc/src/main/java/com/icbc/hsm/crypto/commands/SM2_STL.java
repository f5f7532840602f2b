/*
 * Builds a request from a key type, an eight-digit usage field, a one-character input format, a
 * 216-hex-digit key string and a length-prefixed binary block. It reads a 56-byte string from the
 * reply, returned by getWorkingKey. Each setter validates its argument and returns false without
 * changing the field when it is rejected, and init ignores those results. getCommandinByte returns
 * null until every field is set, and setResponse reads its result at a fixed offset once
 * setCommonHead reports a normal return code.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * <p>Descriptions:</p>    工作密钥加密与解密(金融行业类加解密密钥(PIK、MAK、DEK)解密) <br/>
 * <blockquote><code>
 * 功能描述:<br/>
 * 1.SM2解密<br/>
 * 2.用LMK加密密钥<br/>
 * </code></blockquote>
 */
public class SM2_STL extends AbstractHsmCmd
{
  /**
   * Holds the caller's spelling of one of HsmCmdConstant's PIK, MAK or DEK values, matched
   * ignoring case.
   */
  private String keyType = null;
  private String keyUsage = null;
  private String informat = null;
  private String sm2PrvKey = null;

  private String dataLen;
  private byte[] data;

  private String rKeyUnLMK;

  public SM2_STL()
  {
    CMDID = "SM2_STL";
  }

  public void init(String head,
                   String keyType,
                   String keyUsage,
                   String informat,
                   String sm2PrvKey,
                   byte[] encDek)
  {
    setHead(head);
    setkeyType(keyType);
    setkeyUsage(keyUsage);
    setInformat(informat);
    setSM2PrvKey(sm2PrvKey);
    setData(encDek);
  }

  public boolean setkeyType(String keyType)
  {
    // keyType
    if (null == keyType) {
      return false;
    }

    if ((0 == keyType.compareToIgnoreCase(HsmCmdConstant.PIK))
        || (0 == keyType.compareToIgnoreCase(HsmCmdConstant.MAK))
        || (0 == keyType.compareToIgnoreCase(HsmCmdConstant.DEK))) {
      this.keyType = keyType;
      return true;
    } else {
      return false;
    }
  }

  /**
   * A null usage is not an error here: it becomes the default "00000000". Any other value must be
   * exactly eight decimal digits.
   */
  public boolean setkeyUsage(String keyUsage)
  {
    // keyUsage
    if (null == keyUsage) {
      this.keyUsage = "00000000";
      return true;
    }

    if ((8 == keyUsage.length())
        && keyUsage.matches("\\p{Digit}{8}+")) {
      this.keyUsage = keyUsage;
      return true;
    } else {
      return false;
    }
  }

  public boolean setInformat(String informat)
  {
    // informat: 1 or 2
    if (null == informat) {
      return false;
    }

    // Only "1" or "2" is accepted; ignoring case changes nothing for digits.
    if (("1".equalsIgnoreCase(informat))
        || ("2".equalsIgnoreCase(informat))) {
      this.informat = informat;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Requires exactly 216 hex digits, unlike SM2_PCG, which also takes 152 or 128.
   */
  public boolean setSM2PrvKey(String sm2PrvKey)
  {
    // sm2PrvKey
    if (null == sm2PrvKey) {
      return false;
    }

    if ((sm2PrvKey.length() == 216)
        && sm2PrvKey.matches("\\p{XDigit}*")) {
      this.sm2PrvKey = sm2PrvKey;
      return true;
    } else {
      return false;
    }
  }

  public boolean setData(byte[] input)
  {
    if (null == input) {
      return false;
    }

    // dataLen and data are always set together, so the builder's check on data also covers
    // dataLen; for example, 16 bytes give "0010".
    this.dataLen = String.format("%1$04X", input.length);
    this.data = new byte[input.length];
    System.arraycopy(input, 0, this.data, 0, input.length);
    return true;
  }

  /**
   * ALWAYS RETURN REQUEST DATA IN BYTES
   * 
   * @return request data, or null if a field is missing or the request is too long
   */
  @Override
  public byte[] getCommandinByte()
  {
    this.requestData = null;
    this.rHeader = null;
    this.rBackMsg = null;
    this.returnCode = null;
    this.rKeyUnLMK = null;

    if ((null == this.header)
        || (null == this.keyType)
        || (null == this.keyUsage)
        || (null == this.informat)
        || (null == this.sm2PrvKey)
        || (null == this.data)) {
      return null;
    }

    // The text fields go in this fixed order, and the raw data is appended after its
    // four-hex-digit length.
    String temp = this.header
        + this.CMDID
        + this.keyType
        + this.keyUsage
        + this.informat
        + this.sm2PrvKey
        + this.dataLen;

    // Sized with temp.length(), so each of temp's characters must encode to one byte.
    this.requestData = new byte[temp.length() + data.length];

    System.arraycopy(temp.getBytes(), 0, this.requestData, 0, temp.length());
    System.arraycopy(this.data,
        0,
        this.requestData,
        temp.length(),
        this.data.length);

    // A request over 8192 bytes yields null.
    if (this.requestData.length > 8192) {
      this.requestData = null;
    }

    return this.requestData;
  }

  @Override
  public void setResponse(byte[] response)
  {
    this.setResponseData(response);
    this.returnCode = null;
    rKeyUnLMK = null;

    this.setCommonHead();

    if (!this.isReturnCodeNormal()) {
      return;
    }

    byte[] keyBytes = new byte[56];
    // The result is the 56 bytes after offset 68, so a normal reply shorter than 124 bytes makes
    // the copy throw IndexOutOfBoundsException.
    System.arraycopy(this.responseData, 68, keyBytes, 0, 56);
    this.rKeyUnLMK = Strings.fromByteArray(keyBytes);
  }

  public String getWorkingKey()
  {
    return this.rKeyUnLMK;
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append("STL [");
    result.append("head=").append(header).append(", ");
    result.append("ID=").append(CMDID).append(", ");
    result.append("keyType=").append(keyType).append(", ");
    result.append("keyUsage=").append(keyUsage).append(", ");
    result.append("informat=").append(informat).append(", ");
    result.append("SM2PrvKey=").append(sm2PrvKey).append(", ");
    result.append("dataLen=").append(dataLen).append(", ");
    result.append("data=").append(toHex(data)).append(", ");
    result.append("rHeader=").append(toHex(this.rHeader)).append(", ");
    result.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
    result.append("return code=").append(this.returnCode).append(", ");
    result.append("rKeyUnLMK=").append(this.rKeyUnLMK).append("] ");
    return result.toString();
  }

}
