/*
 * Builds a mixed text-and-binary request carrying a hex key string, a data block and a certificate
 * block, each block preceded by its length as hex text. It parses a length-prefixed string from
 * the reply and exposes it through getP7B. The setters validate and copy inputs, getCommandinByte
 * assembles and size-checks the request, and setResponse reads the reply once setCommonHead has
 * set the return code. Builder and parser both clear earlier result fields first, so results from
 * one exchange do not carry into the next.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * <p>$Descriptions$:</p>       <b>使用数字证书对原文SM2签名(签名类指令)</b> <br/>
 */
public class SM2_PCG extends AbstractHsmCmd
{
  /**
   * Hex digits only, and exactly 216, 152 or 128 characters long.
   */
  private String sm2PrivKey = null;
  /**
   * Lengths are kept as hex text and written as is into the request; each stays null until its
   * setter succeeds.
   */
  private String dataLength = null;
  private byte[] data = null;
  private String certLength = null;
  private byte[] cert = null;

  private Integer rP7BLength = null;
  private String rP7B = null;

  public SM2_PCG()
  {
    this.CMDID = "SM2_PCG";
  }

  public void init(String head,
                   String sm2PrivKey,
                   byte[] data,
                   byte[] cert)
  {
    setHead(head);
    setSM2PrivKey(sm2PrivKey);
    setData(data);
    setCert(cert);
  }

  public boolean setSM2PrivKey(String sm2PrivKey)
  {
    // sm2PrivKey
    if (null == sm2PrivKey) {
      return false;
    }
    if (((sm2PrivKey.length() == 216)
        || (sm2PrivKey.length() == 152)
        || (sm2PrivKey.length() == 128))
        && sm2PrivKey.matches("\\p{XDigit}*")) {
      this.sm2PrivKey = sm2PrivKey;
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

    // %1$04X pads the length to at least four upper-case hex digits, so a 300-byte input gives
    // "012C". The input is copied, so later changes to the caller's array do not reach the
    // request.
    this.dataLength = String.format("%1$04X", input.length);
    this.data = new byte[input.length];
    System.arraycopy(input, 0, this.data, 0, input.length);
    return true;

  }

  public boolean setCert(byte[] input)
  {
    if (null == input) {
      return false;
    }

    this.certLength = String.format("%1$04X", input.length);
    this.cert = new byte[input.length];
    System.arraycopy(input, 0, this.cert, 0, input.length);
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
    this.rP7BLength = null;
    this.rP7B = null;

    if ((null == this.header)
        || (null == this.sm2PrivKey)
        || (null == this.dataLength)
        || (null == this.data)
        || (null == this.certLength)
        || (null == this.cert)) {
      return null;
    }

    // The text prefix ends with the data length. The raw data follows it, then the four
    // certificate-length characters, then the raw certificate.
    String temp = this.header
                  + this.CMDID
                  + this.sm2PrivKey
                  + this.dataLength;
    // Sizing uses temp.length() as a byte count, which matches temp.getBytes() only while every
    // character encodes to one byte in the default charset.
    this.requestData = new byte[temp.length() + this.data.length + 4
                                + this.cert.length];

    System.arraycopy(temp.getBytes(), 0, this.requestData, 0, temp.length());
    System.arraycopy(this.data,
        0,
        this.requestData,
        temp.length(),
        this.data.length);
    System.arraycopy(this.certLength.getBytes(),
        0,
        this.requestData,
        temp.length() + this.data.length,
        4);
    System.arraycopy(this.cert,
        0,
        this.requestData,
        temp.length() + this.data.length + 4,
        this.cert.length);

    // A request over 8192 bytes is dropped and null is returned, the same result as a missing
    // field.
    if (this.requestData.length > 8192) {
      this.requestData = null;
    }
    return this.requestData;

  }

  /**
   * PARSE RETURN DATA
   * 
   * @param response
   */
  @Override
  public void setResponse(byte[] response)
  {
    this.setResponseData(response);
    this.returnCode = null;
    this.rP7BLength = null;
    this.rP7B = null;
    this.setCommonHead();

    if (!this.isReturnCodeNormal()) {
      return;
    }

    byte[] p7bLengthBytes = new byte[4];
    // Four hex-digit characters at offset 68 hold the payload length; for example "01F4" parses to
    // 500, and non-hex text throws NumberFormatException.
    System.arraycopy(this.responseData, 68, p7bLengthBytes, 0, 4);
    this.rP7BLength = Integer.valueOf(Strings.fromByteArray(p7bLengthBytes), 16);

    // parse P7BData
    // p7b
    if ((this.responseData.length) == (68 + 4 + this.rP7BLength)) {
      this.rP7B = new String(this.responseData,
          68 + 4,
          (this.rP7BLength));
    }
  }

  public String getP7B()
  {
    return this.rP7B;
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append("DSG [");
    result.append("head=").append(this.header).append(", ");
    result.append("ID=").append(this.CMDID).append(", ");
    result.append("SM2PrivKey=").append(this.sm2PrivKey).append(", ");
    result.append("dataLength=").append(this.dataLength).append(", ");
    result.append("data=").append(null == this.data ? null : new String(this.data)).append(", ");
    result.append("certLength=").append(this.certLength).append(", ");
    result.append("cert=").append(toHex(this.cert)).append(", ");
    result.append("rHeader=").append(toHex(this.rHeader)).append(", ");
    result.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
    result.append("return code=").append(this.returnCode).append(", ");
    result.append("rP7BLength=").append(this.rP7BLength).append(", ");
    result.append("rP7B=").append(this.rP7B).append("] ");

    return result.toString();

  }
}
