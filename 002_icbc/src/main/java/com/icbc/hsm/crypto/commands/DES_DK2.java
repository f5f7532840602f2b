/*
 * Builds a DES_DK2 request and parses its reply. The inputs are a 72-hex-character KGK, a mode of
 * "1", "2" or "3", 16, 32 or 48 hex characters of data, and an optional KEK. The request is plain
 * concatenated ASCII text: header, id, KGK, mode, KEK and data. On a normal reply, setResponse
 * reads a 72-character key at offset 68 and a 16-character KCV at offset 140. Only when a real KEK
 * was supplied does it also read, at offset 156, an exported key whose length equals the data
 * length.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * Title:DES二代密钥过程密钥导出
 *
 */
public class DES_DK2 extends AbstractHsmCmd {

    private String kgk = null;
    private String mode = null;
    private String kek = null;
    private String data = null;

    private String rKeyUnLMK;
    private String rKCV;
    private String rKeyUnKEK;

    public DES_DK2() {
        super();

        CMDID = "DES_DK2";
    }

    public void init(String header, String kgk, String mode, String kek, String data) {

        // Setter results are ignored and fields are not cleared first. A rejected value therefore
        // leaves whatever the field already held, and getCommandinByte returns null only while
        // some field has never been set.
        setHead(header);
        setKGK(kgk);
        setMode(mode);
        setKEK(kek);
        setData(data);
    }

    //必填参数在配置后验证是否配置成功
    public boolean setKEK(String kek) {
        // A null KEK means nothing is exported. The empty-key constant is stored and sent, and
        // setResponse later skips reading the exported key.
        if (kek == null) {
            this.kek = HsmCmdConstant.EMPTYDESKEY;
            return true;
        }
        if ((kek.length()!=72) || (!kek.matches("\\p{XDigit}*"))){
            return false;
        }

        this.kek = kek;
        return true;
    }

    //必填参数在配置后验证是否配置成功
    public boolean setMode(String mode) {
        //导出密钥命令选项 LMK 对称密钥
        if (mode == null) {
            return false;
        }
        // Only the single characters "1", "2" and "3" pass. Case-insensitive comparison makes no
        // difference for digits.
        if ((mode.compareToIgnoreCase("1") != 0) && (mode.compareToIgnoreCase("2") != 0) && (mode.compareToIgnoreCase("3") != 0)) {
            return false;
        }

        this.mode = mode;
        return true;
    }

    //必填参数在配置后验证是否配置成功
    public boolean setKGK(String kgk) {
        if (kgk == null) {
            return false;
        }
        if ((kgk.length()!=72) || (!kgk.matches("\\p{XDigit}*"))){
            return false;
        }

        this.kgk = kgk;
        return true;
    }

    //必填参数在配置后验证是否配置成功
    public boolean setData(String data) {
        if (data == null) {
            return false;
        }
        // The length tests are ANDed together and then ORed with the hex test. The data must
        // therefore be 16, 32 or 48 characters and entirely hex: 32 hex characters pass, while 24
        // fail.
        if ((data.length() != 16) && (data.length() != 32) && (data.length() != 48) || !data.matches("\\p{XDigit}*")) {
            return false;
        }

        this.data = data;
        return true;
    }


    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        super.rHeader = null;
        super.rBackMsg = null;
        super.returnCode = null;

        this.rKeyUnLMK = null;
        this.rKCV = null;
        this.rKeyUnKEK = null;

        // The request is built only when all five parameters are set. Otherwise null is returned
        // and the result fields stay cleared.
        if (this.header != null && this.kgk != null && this.mode != null && this.kek != null && this.data != null) {
            String cmd = this.header + this.CMDID + this.kgk + this.mode + this.kek + this.data;
            requestData = cmd.getBytes();
        }
        return (requestData);
    }


    @Override
    public void setResponse(byte[] resp) {
        super.setResponseData(resp);

        super.returnCode = null;

        this.rKeyUnLMK = null;
        this.rKCV = null;
        this.rKeyUnKEK = null;

        setCommonHead();
        if (!isReturnCodeNormal()) {
            return;
        }

        // The working key occupies offsets 68 to 139, and the KCV follows immediately at 140 to
        // 155.
        byte[] tmp = new byte[72];
        System.arraycopy(super.responseData, 68, tmp, 0, 72);
        this.rKeyUnLMK = Strings.fromByteArray(tmp);

        tmp = new byte[16];
        System.arraycopy(super.responseData, 140, tmp, 0, 16);
        this.rKCV = Strings.fromByteArray(tmp);

        // The exported key length mirrors the request data. For example, 32-character data reads
        // offsets 156 to 187. This relies on this.data and this.kek still matching the values that
        // were sent.
        int keyLenth = this.data.length();
        if (HsmCmdConstant.EMPTYDESKEY.compareToIgnoreCase(this.kek) != 0) {
            tmp = new byte[keyLenth];
            System.arraycopy(super.responseData, 156, tmp, 0, keyLenth);
            this.rKeyUnKEK = Strings.fromByteArray(tmp);
        }

    }

    public String getWorkingKey() {
        return (this.rKeyUnLMK);
    }

    public String getKCV() {
        return (this.rKCV);
    }

    public String getExportedKey() {
        return (this.rKeyUnKEK);
    }


    @Override
    public String toString() {
        StringBuffer retString = new StringBuffer();

        retString.append("KGL [");
        retString.append("head=").append(this.header).append(", ");
        retString.append("ID=").append(this.CMDID).append(", ");
        retString.append("KGK=").append(this.kgk).append(", ");
        retString.append("mode=").append(this.mode).append(", ");
        retString.append("KEK=").append(this.kek).append(", ");
        retString.append("data=").append(this.data).append(", ");
        retString.append("rHeader=").append(toHex(this.rHeader)).append(", ");
        retString.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
        retString.append("return code=").append(this.returnCode).append(", ");
        retString.append("rKeyUnLMK=").append(this.rKeyUnLMK).append(", ");
        retString.append("rKCV=").append(this.rKCV).append(", ");
        retString.append("rKeyUnKEK=").append(this.rKeyUnKEK).append("] ");

        return (retString.toString());
    }
}
