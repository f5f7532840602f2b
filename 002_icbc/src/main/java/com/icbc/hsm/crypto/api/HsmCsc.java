package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_CSG;
import com.icbc.hsm.crypto.commands.DES_CSV;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

public class HsmCsc extends HsmPoolPolicy {


	/**
	 * 产生csc
	 * @param cscKeyType
	 * @param pan
	 * @param panSeqnum
	 * @param expiryDate
	 * @param userData
	 * @return
	 */
	public String[] generateCsc(String cscKeyType, String pan, String panSeqnum, String expiryDate, String userData) {

		DES_CSG cmd = new DES_CSG();
		// init takes expiryDate before panSeqnum, unlike this method's parameter order.
		cmd.init(null, cscKeyType, pan, expiryDate, panSeqnum, userData);
		// Parameters are checked locally first. On failure 9997 is returned and nothing is sent.
		if (!cmd.checkParam()) {
			String[] resAry = new String[1];
			resAry[0] = "9997";
			return resAry;
		}
		CryptoRequest(cmd);
		String[] resAry = new String[4];
		resAry[0] = cmd.getErrorCode();

		// Indexes 1 to 3 hold csc5, csc4 and csc3, and are set only on a normal code.
		if (cmd.isReturnCodeNormal()) {
			resAry[1] = cmd.getCsc5();
			resAry[2] = cmd.getCsc4();
			resAry[3] = cmd.getCsc3();
		}

		return resAry;
	}

	/**
	 *  验证csc
	 * @param cscKeyType
	 * @param pan
	 * @param panSeqnum
	 * @param expiryDate
	 * @param applyNo
	 * @param csc5
	 * @param csc4
	 * @return
	 */
	public String[] verifyCsc(String cscKeyType, String pan, String panSeqnum, String expiryDate, String applyNo, String csc5, String csc4) {

		DES_CSV cmd = new DES_CSV();
		cmd.init(null, cscKeyType, pan, expiryDate,  panSeqnum,applyNo , csc5, csc4);
		CryptoRequest(cmd);

		// Only the error code is filled in.
		String[] resAry = new String[2];
		resAry[0] = cmd.getErrorCode();

		return resAry;
	}
}
