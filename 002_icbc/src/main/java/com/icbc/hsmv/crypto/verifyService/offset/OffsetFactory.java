package com.icbc.hsmv.crypto.verifyService.offset;

public class OffsetFactory {
	/**GM 国密偏移量验证
	 * @param offset
	 * @param cardno2
	 */
	public static Offset getInstance(String offset,String cardno2){
		// Two arguments select the GM offset, and the four-argument overload selects IBM3624.
		return new ICBCsmoffset(offset,cardno2);
	}
	
	/**
	 * @param PVK_Pinblock PVK模式的密码块
	 * @param pvkByIBM3624
	 * @param cardZoneNo
	 * @param valdata
	 */
	public static Offset getInstance(String PVK_Pinblock,String pvkByIBM3624,String cardZoneNo,String valdata){
		return new IBM3624offset(PVK_Pinblock,pvkByIBM3624,cardZoneNo,valdata);
	}
}
