/*
 * Builds a request carrying a data block and a second binary block, each preceded by its length as
 * four hex digits, and reads a fixed 152-byte string from the reply, returned by getSM2PubKey.
 * Inputs go in through init or through setData and setCert. getCommandinByte assembles them after
 * clearing any previous result. setResponse parses the reply after setCommonHead has set the
 * return code.
 */
package com.icbc.hsm.crypto.commands;

/**
 * <p>Descriptions:</p>      <b>验证签名，返回签名者公钥</b> <br/>
 * <blockquote><code>功能描述:<br/>
 *                 1.对原文做SM2公钥验签，返回验证通过后的签名者的公钥;<br/>
 * </code></blockquote>
 */
public class SM2_PKX extends AbstractHsmCmd
{

  private String dataLength = null;
  private byte[] data = null;
  /**
   * setCert stores its input here; p7bLength and p7b are set together, the length as hex text.
   */
  private String p7bLength = null;
  private byte[] p7b = null;

  private String rSM2PubKey = null;

  public SM2_PKX()
  {
    this.CMDID = "SM2_PKX";
  }

  public void init(String head,
                   byte[] data,
                   byte[] cert)
  {
    setHead(head);
    setData(data);
    setCert(cert);
  }

  public boolean setData(byte[] input)
  {
    if (null == input) {
      return false;
    }

    // The length is hex-formatted, so 1024 bytes gives "0400". The input array is copied, so the
    // caller may reuse it.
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

    this.p7bLength = String.format("%1$04X", input.length);
    this.p7b = new byte[input.length];
    System.arraycopy(input, 0, this.p7b, 0, input.length);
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
    this.rSM2PubKey = null;

    if ((null == this.header)
        || (null == this.dataLength)
        || (null == this.data)
        || (null == this.p7bLength)
        || (null == this.p7b)) {
      return null;
    }

    // Only the header, command id and data length are text. The data, the second block's four
    // length characters and the block itself follow as bytes, in that order.
    String temp = this.header
        + this.CMDID
        + this.dataLength;
    // The buffer size counts temp as one byte per character, which holds only while each of its
    // characters encodes to one byte.
    this.requestData = new byte[temp.length() + this.data.length + 4 + this.p7b.length];

    System.arraycopy(temp.getBytes(), 0, this.requestData, 0, temp.length());
    System.arraycopy(this.data,
        0,
        this.requestData,
        temp.length(),
        this.data.length);
    System.arraycopy(this.p7bLength.getBytes(),
        0,
        this.requestData,
        temp.length() + this.data.length,
        4);
    System.arraycopy(this.p7b,
        0,
        this.requestData,
        temp.length() + this.data.length + 4,
        this.p7b.length);

    // Over 8192 bytes the request is discarded and null is returned.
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
    this.rSM2PubKey = null;

    this.setCommonHead();

    if (!this.isReturnCodeNormal()) {
      return;
    }

    // parse SM2PubKey
    if (this.responseData.length == 220) {
      this.rSM2PubKey = new String(this.responseData, 68, 152);
    }

  }

  public String getSM2PubKey()
  {
    return this.rSM2PubKey;
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append("DSG [");
    result.append("head=").append(this.header).append(", ");
    result.append("ID=").append(this.CMDID).append(", ");
    result.append("dataLength=").append(this.dataLength).append(", ");
    result.append("data=").append(null == this.data ? null : new String(this.data)).append(", ");
    result.append("p7bLength=").append(this.p7bLength).append(", ");
    result.append("p7b=").append(null == this.p7b ? null : new String(this.p7b)).append(", ");
    result.append("rHeader=").append(toHex(this.rHeader)).append(", ");
    result.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
    result.append("return code=").append(this.returnCode).append(", ");
    result.append("rSM2PubKey=").append(this.rSM2PubKey).append("] ");

    return result.toString();

  }
}
