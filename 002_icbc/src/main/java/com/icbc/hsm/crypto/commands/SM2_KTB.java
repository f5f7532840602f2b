/*
 * Builds a text request from a header, the command id, a one-digit mode and three 64-hex-digit
 * values x, y and d, and reads a 216-byte string back from the reply. Callers set the fields
 * through init or the setters and call getCommandinByte to get the bytes to send. They then pass
 * the reply to setResponse and read the result with getSM2privateKey. A setter that rejects its
 * input keeps the old value, and the request builder returns null until every field holds a valid
 * value.
 */
package com.icbc.hsm.crypto.commands;

/**
 * <p>Descriptions:</p>    <b>将软件SM2密钥转换为本地SM2加密密钥</b> <br/>
 */
public class SM2_KTB extends AbstractHsmCmd
{
  /**
   * Set only through setMode, so it is null or one of "0", "1", "2".
   */
  private String mode = null;
  /**
   * x, y and d each hold exactly 64 hex digits once set; setX, setY and setD reject anything else.
   */
  private String x = null;
  private String y = null;
  private String d = null;

  /**
   * Filled by setResponse and cleared at the start of each request build and each response parse,
   * so a value from an earlier exchange is not returned.
   */
  private String rSM2privateKey = null;

  public SM2_KTB()
  {
    this.CMDID = "SM2_KTB";
  }

  /**
   * Setter results are ignored here, so a rejected argument leaves that field as it was (null on a
   * fresh object) and getCommandinByte then returns null.
   */
  public void init(String head,
                   String mode,
                   String x,
                   String y,
                   String d)
  {
    setHead(head);
    setMode(mode);
    setX(x);
    setY(y);
    setD(d);
  }

  public boolean setMode(String mode)
  {
    // mode
    if (null == mode) {
      return false;
    }

    if (!mode.matches("[012]")) {
      return false;
    }

    this.mode = mode;
    return true;
  }

  public boolean setX(String x)
  {
    // x
    if (null == x) {
      return false;
    }

    if (!x.matches("\\p{XDigit}{64}")) {
      return false;
    }
    this.x = x;
    return true;
  }

  public boolean setY(String y)
  {
    // y
    if (null == y) {
      return false;
    }

    if (!y.matches("\\p{XDigit}{64}")) {
      return false;
    }
    this.y = y;
    return true;
  }

  public boolean setD(String d)
  {
    // d
    if (null == d) {
      return false;
    }

    if (!d.matches("\\p{XDigit}{64}")) {
      return false;
    }
    this.d = d;
    return true;
  }

  /**
   * ALWAYS RETURN REQUEST DATA IN BYTES
   * 
   * @return request data, or null if a field is missing
   */
  @Override
  public byte[] getCommandinByte()
  {
    // Clears the results of any earlier exchange before a new request is built.
    this.requestData = null;
    this.rHeader = null;
    this.rBackMsg = null;
    this.returnCode = null;
    this.rSM2privateKey = null;

    if ((null == this.header)
        || (null == this.mode)
        || (null == this.x)
        || (null == this.y)
        || (null == this.d)) {
      return null;
    }
    // Every part is text, so the request is their plain concatenation: the 7-character id, the
    // 1-digit mode and 3 × 64 hex digits make it the header length plus 200 characters.
    String substance = this.header
                       + this.CMDID
                       + this.mode
                       + this.x
                       + this.y
                       + this.d;
    // getBytes encodes with the platform default charset.
    this.requestData = substance.getBytes();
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
    this.rSM2privateKey = null;
    // setCommonHead fills the common head and return code from responseData; the payload is read
    // only when that code is normal.
    this.setCommonHead();

    if (!this.isReturnCodeNormal()) {
      return;
    }

    byte[] privateKeyBytes = new byte[216];
    // The key string is the 216 bytes from offset 68, so a normal reply shorter than 284 bytes
    // makes this copy throw IndexOutOfBoundsException.
    System.arraycopy(this.responseData, 68, privateKeyBytes, 0, 216);

    this.rSM2privateKey = new String(privateKeyBytes);
  }

  public String getSM2privateKey()
  {
    return this.rSM2privateKey;
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append("KTB [");
    result.append("head=").append(this.header).append(", ");
    result.append("ID=").append(this.CMDID).append(", ");
    result.append("mode=").append(this.mode).append(", ");
    result.append("X=").append(this.x).append(", ");
    result.append("Y=").append(this.y).append(", ");
    result.append("D=").append(this.d).append(", ");
    result.append("rHeader=").append(toHex(this.rHeader)).append(", ");
    result.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
    result.append("return code=").append(this.returnCode).append(", ");
    result.append("rSM2privateKey=").append(this.rSM2privateKey).append("] ");

    return result.toString();
  }
}
