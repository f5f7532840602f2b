/*
 * Builds a hash request from a mode, an optional hex key string with an optional user id, an
 * optional chaining vector and a data block. It parses a returned vector and hash, both turned
 * into hex strings by toHex. Setters validate and copy inputs, and the optional ones turn null or
 * empty input into a "0000" length with no bytes. getCommandinByte picks the layout from the mode
 * and from whether a vector is present. setResponse reads two length-prefixed fields after
 * setCommonHead accepts the return code.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * <p>Descriptions:</p>      <b>SM3杂凑运算</b> <br/>
 * <blockquote><code>功能描述:<br/>
 *                   1.可带入用户ID及SM2公钥/私钥/XY计算;<br/>
 *                   2.支持输入中间链接值/向量;<br/>
 *                   3.返回杂凑链接值/向量及杂凑值。</code></blockquote>
 */
public class SM3_OWH extends AbstractHsmCmd
{
  /**
   * One of four HsmCmdConstant hash modes, matched ignoring case.
   */
  private String hashMode = null;
  /**
   * Null when no key string was given; otherwise 128, 152 or 216 hex digits.
   */
  private String xy = null;
  /**
   * Lengths are four-digit hex text; idLength and chainingVectorLength fall back to "0000" when
   * their optional input is empty.
   */
  private String idLength = null;
  private byte[] id = null;
  private String chainingVectorLength = null;
  private byte[] chainingVector = null;
  private String dataLength = null;
  private byte[] data = null;
  // response
  private Integer rVectorLength = null;
  private String rVector = null;
  private Integer rhashLen = null;
  private String rhash = null;

  public SM3_OWH()
  {
    this.CMDID = "SM3_OWH";
  }

  public void init(String head,
                   String hashMode,
                   String xy,
                   byte[] userID,
                   byte[] chaining_vector,
                   byte[] data)
  {
    setHead(head);
    setHashMode(hashMode);
    setXY(xy);
    setID(userID);
    setVector(chaining_vector);
    setData(data);
  }

  public boolean setHashMode(String mode)
  {
    // mode
    if (null == mode) {
      return false;
    }

    if ((0 == mode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3_ONLY))
        || (0 == mode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3_ID_SM2PRV))
        || (0 == mode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3_ID_SM2PUB))
        || (0 == mode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3_ID_XY))) {
      this.hashMode = mode;
    } else {
      return false;
    }
    return true;

  }

  /**
   * Null or empty input clears xy and still succeeds; getCommandinByte then rejects any mode other
   * than "0".
   */
  public boolean setXY(String xy)
  {
    // Bytes of xy
    if ((null == xy) || (0 == xy.length())) {
      this.xy = null;
      return true;
    }

    if ((xy.length() != 152)
        && (xy.length() != 216)
        && xy.length() != 128) {
      return false;
    }

    if (!xy.matches("\\p{XDigit}*")) {
      return false;
    }

    this.xy = xy;
    return true;

  }

  public boolean setID(byte[] input)
  {
    // setID
    if ((null == input)
        || (0 == input.length)) {
      this.idLength = "0000";
      this.id = null;
      return true;
    }

    this.idLength = String.format("%1$04X", input.length);
    // Arrays.copyOfRange over the whole array makes a private copy.
    this.id = Arrays.copyOfRange(input, 0, input.length);

    return true;

  }

  public boolean setVector(byte[] input)
  {
    // chaining_vector
    if (null == input
        || 0 == input.length) {
      this.chainingVectorLength = "0000";
      this.chainingVector = null;
      return true;
    }
    this.chainingVector = Arrays.copyOfRange(input, 0, input.length);
    this.chainingVectorLength = String.format("%1$04X", input.length);
    return true;

  }

  public boolean setData(byte[] input)
  {
    // data
    if (null == input) {
      return false;
    }
    // i.e. 8k bytes = (8*1024 - 64)
    if (input.length > 8128) {
      return false;
    }

    // At the limit, 8128 bytes gives "1FC0".
    this.dataLength = String.format("%1$04X", input.length);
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

    // xy is checked further down, and only for modes that use it.
    if ((null == this.header)
        || (null == this.hashMode)
        || (null == this.chainingVectorLength)
        || (null == this.dataLength)
        || (null == this.data)) {
      return null;
    }

    String temp = this.header
        + this.CMDID
        + this.hashMode;

    byte[] hashModeIdPart;

    // Any mode other than the string "0" carries the key string, then the id length and the id
    // bytes; mode "0" sends the mode alone.
    if (!"0".equalsIgnoreCase(this.hashMode)) {
      if (null == this.xy) {
        return null;
      }
      temp = temp
          + this.xy;
      // With no id the length is "0000" and no id bytes follow, so this part is temp plus four
      // bytes.
      hashModeIdPart = new byte[temp.length() + 4 + (null == this.id ? 0 : this.id.length)];

      System.arraycopy(temp.getBytes(), 0, hashModeIdPart, 0, temp.length());
      System.arraycopy(this.idLength.getBytes(),
          0,
          hashModeIdPart,
          temp.length(),
          4);
      if (null != this.id) {
        System.arraycopy(this.id,
            0,
            hashModeIdPart,
            temp.length() + 4,
            this.id.length);
      }
    } else {
      hashModeIdPart = temp.getBytes();
    }

    // Both branches write the vector length. The vector bytes appear only when a vector was set,
    // and the data length and data follow.
    if (null != this.chainingVector) {
      this.requestData = new byte[hashModeIdPart.length + 4
          + this.chainingVector.length + 4 + this.data.length];

      System.arraycopy(hashModeIdPart,
          0,
          this.requestData,
          0,
          hashModeIdPart.length);
      System.arraycopy(this.chainingVectorLength.getBytes(),
          0,
          this.requestData,
          hashModeIdPart.length,
          4);
      System.arraycopy(this.chainingVector,
          0,
          this.requestData,
          hashModeIdPart.length + 4,
          this.chainingVector.length);
      System.arraycopy(this.dataLength.getBytes(),
          0,
          this.requestData,
          hashModeIdPart.length + 4 + this.chainingVector.length,
          4);
      System.arraycopy(this.data,
          0,
          this.requestData,
          hashModeIdPart.length
              + 4
              + this.chainingVector.length
              + 4,
          this.data.length);
    } else {
      // Without a vector the layout is the mode part, "0000", the data length and the data. For
      // example, mode "0" with 100 data bytes takes the header length + 7 + 1 + 8 + 100 bytes.
      this.requestData = new byte[hashModeIdPart.length + 4
          + 4 + this.data.length];

      System.arraycopy(hashModeIdPart,
          0,
          this.requestData,
          0,
          hashModeIdPart.length);
      System.arraycopy(this.chainingVectorLength.getBytes(),
          0,
          this.requestData,
          hashModeIdPart.length,
          4);
      System.arraycopy(this.dataLength.getBytes(),
          0,
          this.requestData,
          hashModeIdPart.length + 4,
          4);
      System.arraycopy(this.data,
          0,
          this.requestData,
          hashModeIdPart.length + 4 + 4,
          this.data.length);
    }

    // Data under 8128 bytes can still push the whole request past 8192 bytes, in which case null
    // is returned.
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
    this.rVectorLength = null;
    this.rVector = null;
    this.rhashLen = null;
    this.rhash = null;

    this.setCommonHead();

    if (!this.isReturnCodeNormal()) {
      return;
    }

    byte[] vetorLengthBytes = new byte[4];
    // The vector length is four hex-digit characters at offset 68.
    System.arraycopy(this.responseData, 68, vetorLengthBytes, 0, 4);

    // Non-hex text here throws NumberFormatException.
    this.rVectorLength = Integer.valueOf(Strings.fromByteArray(vetorLengthBytes), 16);

    // For example, "0020" gives a 32-byte vector at offsets 72 to 103, so the hash length is read
    // at 104 and the hash starts at 108.
    byte[] vetorBytes = new byte[this.rVectorLength];
    System.arraycopy(this.responseData, 68 + 4, vetorBytes, 0, this.rVectorLength);
    this.rVector = toHex(vetorBytes);

    byte[] hashLenBytes = new byte[4];
    System.arraycopy(this.responseData, 68 + 4 + this.rVectorLength, hashLenBytes, 0, 4);
    this.rhashLen = Integer.valueOf(Strings.fromByteArray(hashLenBytes), 16);

    byte[] hashBytes = new byte[this.rhashLen];

    System.arraycopy(this.responseData,
        68 + 4 + this.rVectorLength + 4,
        hashBytes,
        0,
        this.rhashLen);
    // Both vector and hash are kept as hex strings, not raw bytes.
    this.rhash = toHex(hashBytes);
  }

  /**
   * Returns null before any reply with a normal return code has been parsed, and after setResponse
   * receives any other reply.
   */
  public String getVector()
  {
    return this.rVector;
  }

  public String getHASH()
  {
    return this.rhash;
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append("SM3 [");
    result.append("head=").append(header).append(", ");
    result.append("ID=").append(CMDID).append(", ");
    result.append("hashMode=").append(hashMode).append(", ");
    result.append("chaining_vector_length=").append(chainingVectorLength)
        .append(", ");
    result.append("chaining_vector=").append(toHex(this.chainingVector))
        .append(", ");
    result.append("dataLength=").append(dataLength).append(", ");
    result.append("data=").append(toHex(data)).append(", ");
    result.append("rHeader=").append(toHex(this.rHeader)).append(", ");
    result.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
    result.append("return code=").append(this.returnCode).append(", ");
    result.append("r_vector_length=").append(this.rVectorLength).append(", ");
    result.append("r_vector=").append(this.rVector).append(", ");
    result.append("rhash_len=").append(this.rhashLen).append(", ");
    result.append("rhash=").append(this.rhash).append("] ");
    return result.toString();
  }
}
