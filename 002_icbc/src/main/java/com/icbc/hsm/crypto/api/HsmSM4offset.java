package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.SM4_POG;
import com.icbc.hsm.crypto.commands.SM4_POV;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

/***
 * @desc HSM SM4 offset ， 支持 SM4算法的服务 <br/>
 *
 */
public class HsmSM4offset extends HsmPoolPolicy {

	/**
	 * SM4 offset 生成接口
	 * 
	 * @param lmk_index
	 *            LMK对
	 * @param keytype
	 *            keytype for underlying module
	 * @param kek_index
	 *            密钥索引
	 * @param pan
	 *            账户主账号(PAN)
	 * @param auth_data
	 *            加密数据方式的验证数据
	 * @param dacc_index
	 *            DACC索引 可选
	 * @return [errorcode, offset_len, offset, validation data, pvk]
	 */
	public String[] generateOffset(String lmk_index, String keytype, String kek_index, String pan, byte[] auth_data,
			String dacc_index) {
		SM4_POG cmm = new SM4_POG();
		cmm.init(null, lmk_index, keytype, kek_index, pan, auth_data, dacc_index);

		CryptoRequest(cmm);

		// Result order is [errorcode, offset length, offset, validation data, pvk].
		String[] rtn = new String[5];
		// 输出返回码 errorCode
		rtn[0] = "9999";
		// The 9999 placeholder is always replaced by the HSM error code. Slots 1-4 stay null
		// unless the code is normal.
		rtn[0] = cmm.getErrorCode();
		if (cmm.isReturnCodeNormal()) {

			rtn[1] = cmm.getOffsetLen();
			rtn[2] = cmm.getOffset();
			rtn[3] = cmm.getRValidationData();
			rtn[4] = cmm.getRPvk();
		}
		return rtn;
	}

	/**
	 * SM4 offset 校验接口
	 * 
	 * @param lmk_index
	 *            LMK对
	 * @param keytype
	 *            keytype for underlying module
	 * @param kek_index
	 *            密钥索引
	 * @param pan
	 *            账户主账号(PAN)
	 * @param pinblock
	 *            PIN block
	 * @param dacc_index
	 *            DACC索引 可选
	 * @param offset
	 *            待校验的offset
	 * @return ErrorCode
	 */
	public String[] verifyOffset(String lmk_index, String keytype, String kek_index, String pan, byte[] pinblock,
			String dacc_index, String offset) {
		// Only the error code is returned. No offset or other data comes back from the verify
		// command.
		String[] rtn = new String[] { "9999" };
		SM4_POV cmm = new SM4_POV();
		// dacc_index is passed through even when omitted, and SM4_POV receives it as given.
		cmm.init(null, lmk_index, keytype, kek_index, pan, pinblock, dacc_index, offset);

		CryptoRequest(cmm);

		// 输出返回码 errorCode
		rtn[0] = cmm.getErrorCode();

		return rtn;
	}


}
