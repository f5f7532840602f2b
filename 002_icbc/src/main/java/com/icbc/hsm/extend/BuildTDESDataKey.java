/*
 * Turns a terminal triple-DES data key into a key protected by the HSM. The key arrives as 48 hex
 * digits, or as 8, 16 or 24 raw bytes widened to 24. It is first run through
 * TripleDesCryptFileInputKey with the uckey string. The 48-hex result is then sent as a DES_ZTL
 * command under UMkey over the shared HsmConnectionPool. The translate methods return an array of
 * return code, key and check value, or null when the first step fails; icbcdesDec and the byte
 * overload of icbcdesEnc are separate helpers working on 8-byte blocks.
 */
package com.icbc.hsm.extend;

import com.icbc.crypto.utils.TripleDesCryptFileInputKey;
import com.icbc.hsm.crypto.commands.DES_ZTL;
import com.icbc.hsm.socket.base.HostInfo;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.utils.encoders.Hex;

public class BuildTDESDataKey {
    private static String icbcdesEnc(String data, String key) {
        // Only exactly 48 hex digits (24 bytes) are processed; anything else returns null, which
        // makes translateTDESdataKey return null too.
        if (data == null || data.length() != 16*3 || !data.matches("\\p{XDigit}+")) {
            return null;
        }
        byte[] input = Hex.decode(data);
        if (input == null) {
            return null;
        }
        // The output buffer is eight bytes longer than the input, but only its first 24 bytes (48
        // hex digits) are returned.
        byte[] output = new byte[input.length+8];

        int ret= TripleDesCryptFileInputKey.IcbcTripleDes(input, input.length, output, 0, 1, 1, key);
        if (ret<0)return null;
        return Hex.toHexString(output).substring(0, 16*3);
    }

    public static String icbcdesDec(String data, String key) throws Exception {
        if (data == null || data.length() != 16*3 || !data.matches("\\p{XDigit}+")) {
            throw new Exception("请输入密钥48字节的HEX串");
        }
        byte[] rData1=null,rData2=null,rData3=null;

        // The 48 hex digits are split into three 8-byte blocks and each is processed alone with
        // flag 1, where the byte overload of icbcdesEnc passes 0; a failing block throws with the
        // library's error code.
        rData1= Hex.decode(data.substring(0,16));
        rData2= Hex.decode(data.substring(16,32));
        rData3= Hex.decode(data.substring(32,48));
        if (rData1==null || rData2==null || rData3==null) {
            return null;
        }
        byte[] output1 = new byte[8];
        byte[] output2 = new byte[8];
        byte[] output3 = new byte[8];

        int ret= TripleDesCryptFileInputKey.IcbcTripleDes1(rData1, output1,1, key);
        if (ret<0) throw  new Exception("调用标准加密模块加密出错，错误码:" + ret);
        ret= TripleDesCryptFileInputKey.IcbcTripleDes1(rData2, output2,1, key);
        if (ret<0) throw  new Exception("调用标准加密模块加密出错，错误码:" + ret);
        ret= TripleDesCryptFileInputKey.IcbcTripleDes1(rData3, output3,1, key);
        if (ret<0) throw  new Exception("调用标准加密模块加密出错，错误码:" + ret);

        return  (Hex.toHexString(output1)+Hex.toHexString(output2)+Hex.toHexString(output3)).substring(0, 16*3);
    }


    public static String icbcdesEnc(byte[] data, String key) throws Exception {
        byte[] output = new byte[8];
        // Only a single 8-byte block is accepted; other lengths throw, and a null array throws
        // NullPointerException at this check.
        if (data.length!=8){

            throw  new Exception("请输入8字节数据");
        }
        int ret= TripleDesCryptFileInputKey.IcbcTripleDes1(data, output,0, key);
        if (ret<0) throw  new Exception("调用标准加密模块加密出错，错误码:" + ret);
        return Hex.toHexString(output);
    }



    /**
     * 将终端密钥转换为HSM密钥
     */
    private static String[] toHSMkey(HostInfo host, String kek, String TKEY) {
        HsmConnectionPool pool = HsmConnectionPool.getInstance();
        pool.quickInitPool(host);

        String head = "IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII";
        String keyType = "0040";
        // Slot 0 is overwritten on both paths: with "9997" when no request can be built, otherwise
        // with the parsed return code.
        String[] rData = new String[3];
        rData[0] = "9999";
        byte[] response = null;

        DES_ZTL zti = new DES_ZTL();
        zti.init(head, kek, keyType, "00000000", TKEY);
        byte[] data = zti.getCommandinByte();
        // A null request from DES_ZTL is reported as "9997" without contacting the HSM.
        if (data == null) {
            rData[0] = "9997";
            return rData;
        }
        try {
            // A failed exchange is only printed; response then stays null and is still passed to
            // setResponse.
            response = pool.CryptoRequest(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        zti.setResponse(response);
        rData[0] = zti.getReturnCode();
        // Key and check value are filled only for a "0000" code, compared case-insensitively;
        // otherwise slots 1 and 2 stay null.
        if (rData[0] != null && "0000".compareToIgnoreCase(rData[0]) == 0) {
            rData[1] = zti.getWorkingKey();
            rData[2] = zti.getKCV();
            return rData;
        } else {
            return rData;
        }
    }

    /**
     * 翻译终端密钥DATA密钥
     *
     * @param data      48位Hex编码的DATA密钥
     * @param host
     * @param uckey     数据加密密钥加密密钥
     * @param UMkey     密钥加密密钥
     * @return String[] 0:返回码 0000表示交易成功,否则出错; 1:转保护后的密钥; 2: KCV
     */
    public static String[] translateTDESdataKey(String data, HostInfo host, String uckey, String UMkey) {
        String[] out = null;
        // A null TKEY, from bad input or an encryption failure, makes this method return null
        // instead of an array, so callers must check for null before reading the code.
        String TKEY = icbcdesEnc(data, uckey);
        if (TKEY != null) {
            out = toHSMkey(host, UMkey, TKEY);
        }
        return out;
    }
    /**
     * 翻译终端密钥DATA密钥
     * @param data 8，16或24字节的明文DATA密钥
     * @param host
     * @param uckey 数据加密密钥加密密钥
     * @param UMkey 密钥加密密钥
     * @return String[] 0:返回码 0000表示交易成功,否则出错; 1:转保护后的密钥; 2: KCV
     *
     */
    public static String[] translateTDESdataKey(byte[] data, HostInfo host, String uckey, String UMkey) throws Exception {
        String[] out = null;

        int len= data.length;
        String plaintext;
        // Shorter keys are widened to 48 hex digits: an 8-byte key K becomes K K K, and a 16-byte
        // key K1 K2 becomes K1 K2 K1 by appending its first 16 hex digits.
        if (len == 8) {
			String temp=Hex.toHexString(data);
            plaintext=temp+temp+temp;
		} else if (len == 16) {
			String temp=Hex.toHexString(data);
            plaintext=temp+temp.substring(0,16);

        } else if(len == 24){
            plaintext=Hex.toHexString(data);
		}
		else {
	        throw  new Exception("DES密钥长度只能是8,16,24字节之一");
        }
        // Because plaintext is a String, this calls the private 48-hex overload, not the public
        // byte-array one.
        String TKEY = icbcdesEnc(plaintext, uckey);
        if (TKEY != null) {
            out = toHSMkey(host, UMkey, TKEY);
        }
        return out;
    }

}
