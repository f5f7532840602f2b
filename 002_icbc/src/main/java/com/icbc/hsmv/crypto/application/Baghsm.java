/*
 * Static adapters that turn positional arguments into request beans, send each bean through
 * Communication.travel and flatten the reply into a String array. Each method follows the same
 * steps: create the bean, set its API name, copy the inputs while checking some of them with GF
 * validators, send the bean, then read the reply. Index 0 of the result carries a status: "8996"
 * when a local check or blank test fails, "8999" when travel returns null, and otherwise the
 * reply's return code. Later slots are filled only when AbstractHsmCmd.isReturnCodeNormal accepts
 * that code, and stay null otherwise. The class holds no fields, and each call builds its own
 * bean.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsmv.crypto.exception.ParmErrorException;
import com.icbc.hsmv.json.api.ChangeCardBean;
import com.icbc.hsmv.json.api.ChipSafeBean;
import com.icbc.hsmv.json.api.DataEcbNoPBean;
import com.icbc.hsmv.json.api.DataPkcs5Bean;
import com.icbc.hsmv.json.api.DataX923Bean;
import com.icbc.hsmv.json.api.DynamicVerifyBean;
import com.icbc.hsmv.json.api.FovaEbankBean;
import com.icbc.hsmv.json.api.IcbcCardOffsetBean;
import com.icbc.hsmv.json.api.IcbcCscBean;
import com.icbc.hsmv.json.api.IcbcCvvBean;
import com.icbc.hsmv.json.api.IcbcEpayPassBean;
import com.icbc.hsmv.json.api.IcbcOffsetBean;
import com.icbc.hsmv.json.api.IcbcPtrIso012Bean;
import com.icbc.hsmv.json.api.IcbcPtrIso0Bean;
import com.icbc.hsmv.json.api.IcbcRanPinblock0Bean;
import com.icbc.hsmv.json.api.IcbcRePinblockBean;
import com.icbc.hsmv.json.api.RandomPassBean;

/**
 * Callers must read index 0 before anything else. Several methods return a one-element array both
 * for a local rejection and for an answered request, so the array length alone does not tell the
 * outcomes apart.
 */
public class Baghsm {
	
	/**
	 * Sends IcbcCsc.generate and returns {code, csc5, csc4, csc3} on a normal reply. Only zoneno
	 * is checked locally; mode, dTime, sercode, cardno, flag and flag2 go out as given.
	 */
	public static String[] IcbcCscGenerate(String mode,String dTime,String sercode,String cardno,
			String zoneno,String flag,String flag2)
					throws ParmErrorException {
		// Starts as a one-element array so the zone check can return it with only "8996" set.
		String[] result = new String[1];
		IcbcCscBean iCscBean = new IcbcCscBean();
		iCscBean.setApiName("IcbcCsc.generate");
		iCscBean.setMode(mode);
		iCscBean.setdTime(dTime);
		iCscBean.setSercode(sercode);
		iCscBean.setCardno(cardno);
		// The zone check runs after four fields are already set, but a failure drops the bean
		// unsent, so those earlier setters have no effect on the result.
		if(!GF.verifyNumber(zoneno, 5)){
			result[0] = "8996";
			return result;
		}
		iCscBean.setZoneno(zoneno);
		iCscBean.setFlag(flag);
		iCscBean.setFlag2(flag2);
		// The cast throws ClassCastException if travel hands back another type; a null reply
		// passes the cast and is handled by the next branch.
		iCscBean =(IcbcCscBean) Communication.travel(iCscBean);
		// Example: a null reply gives {"8999"} of length 1, while a reply with an abnormal code
		// gives {code, null, null, null}.
		if(iCscBean == null){
			result[0] = "8999";
		}else{
			// Once a reply exists the array grows to four slots, and slots 1 to 3 are filled only
			// for a normal code, so callers must check index 0 before reading them.
			result = new String[4];
			result[0] = iCscBean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iCscBean.getCsc5();
				result[2] = iCscBean.getCsc4();
				result[3] = iCscBean.getCsc3();
			}
		}
		return result;
	}
	
	/**
	 * Same request as IcbcCscGenerate plus the csc to check, sent as IcbcCsc.verify. Every path
	 * returns a one-element array, so the outcome lies wholly in the code at index 0.
	 */
	public static String[] IcbcCscVerify(String mode,String dTime,String sercode,String cardno,
			String zoneno,String flag,String flag2,String csc)
					throws ParmErrorException {
		String[] result = new String[1];
		IcbcCscBean iCscBean = new IcbcCscBean();
		iCscBean.setApiName("IcbcCsc.verify");
		iCscBean.setMode(mode);
		iCscBean.setdTime(dTime);
		iCscBean.setSercode(sercode);
		iCscBean.setCardno(cardno);
		if(!GF.verifyNumber(zoneno, 5)){
			result[0] = "8996";
			return result;
		}
		iCscBean.setZoneno(zoneno);
		iCscBean.setFlag(flag);
		iCscBean.setFlag2(flag2);
		iCscBean.setCsc(csc);

		iCscBean =(IcbcCscBean) Communication.travel(iCscBean);
		if(iCscBean == null){
			result[0] = "8999";
		}else{
			result = new String[1];
			result[0] = iCscBean.getReturnCode();
		}
		return result;
	}
	
	/**
	 * Sends IcbcCvv.generate with the cvk and card fields and returns {code, cvv}; zoneno is the
	 * only input checked before sending.
	 */
	public static String[] IcbcCvvGenerate(String cvk,String sercode,String dTime,String cardno,
			String zoneno,String flag)
					throws ParmErrorException {
		String[] result = new String[1];
		IcbcCvvBean iCvvBean= new IcbcCvvBean();
		iCvvBean.setApiName("IcbcCvv.generate");
		iCvvBean.setCvk(cvk);
		iCvvBean.setSercode(sercode);
		iCvvBean.setdTime(dTime);
		iCvvBean.setCardno(cardno);
		if(!GF.verifyNumber(zoneno, 5)){
			result[0] = "8996";
			return result;
		}
		iCvvBean.setZoneno(zoneno);
		iCvvBean.setFlag(flag);

		iCvvBean = (IcbcCvvBean) Communication.travel(iCvvBean);
		
		if(iCvvBean == null){
			result[0] = "8999";
		}else{
			// Example: a normal code with a cvv in the reply gives {code, cvv}, while an abnormal
			// code gives {code, null}.
			result = new String[2];
			result[0] = iCvvBean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iCvvBean.getCvv();
			}
		}
		return result;
		
	}

	/**
	 * Same fields as IcbcCvvGenerate plus the cvv to compare, sent as IcbcCvv.verify. Every path
	 * returns one element, holding the zone-check status, 8999 or the reply code.
	 */
	public static String[] IcbcCvvVerify(String cvk,String sercode,String dTime,String cardno,
			String zoneno,String flag,String cvv)
					throws ParmErrorException {
		String[] result = new String[1];
		IcbcCvvBean iCvvBean= new IcbcCvvBean();
		iCvvBean.setApiName("IcbcCvv.verify");
		iCvvBean.setCvk(cvk);
		iCvvBean.setSercode(sercode);
		iCvvBean.setdTime(dTime);
		iCvvBean.setCardno(cardno);
		if(!GF.verifyNumber(zoneno, 5)){
			result[0] = "8996";
			return result;
		}
		iCvvBean.setZoneno(zoneno);
		iCvvBean.setFlag(flag);
		iCvvBean.setCvv(cvv);

		iCvvBean = (IcbcCvvBean) Communication.travel(iCvvBean);
		
		if(iCvvBean == null){
			result[0] = "8999";
		}else{
			result = new String[1];
			result[0] = iCvvBean.getReturnCode();
		}
		return result;
		
	}
	
	
	/**
	 * Sends a PIN block as IcbcPtrIso0 and returns {code, pinblock2} on a normal reply.
	 */
	public static String[] IcbcPtrIso0(String zpk,String cardNo,String pinblock,String zoneNo,String flag) throws ParmErrorException
	{
		String[] result = new String[1];
		// Preset to 8996 so each guard below can return the array as it is; the null-reply branch
		// overwrites this same slot with 8999.
		result[0] = "8996";
		IcbcPtrIso0Bean iIso0Bean = new IcbcPtrIso0Bean();
		iIso0Bean.setApiName("IcbcPtrIso0");
		iIso0Bean.setZpk(zpk);
		iIso0Bean.setCardno(cardNo);
		// pinblock is checked as hex before zoneNo is checked, so input failing both stops here.
		// zpk and cardNo are already set, but the bean is discarded.
		if(!GF.verifyHex(pinblock)) return result;
		iIso0Bean.setPinblock(pinblock);
		if(!GF.verifyNumber(zoneNo, 5)) return result;
		iIso0Bean.setZoneno(zoneNo);
		iIso0Bean.setFlag(flag);
		iIso0Bean = (IcbcPtrIso0Bean) Communication.travel(iIso0Bean);
		
		if(iIso0Bean == null){
			result[0] = "8999";
		}else{
			result = new String[2];
			result[0] = iIso0Bean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iIso0Bean.getPinblock2();
			}
		}
		return result;
	}
	
	/**
	 * Requests IcbcRanPinblock0 with a card number and an int pinlength that goes out unchecked,
	 * and returns {code, pinblock2}. Only zoneno2 is validated.
	 */
	public static String[] icbcRanPinblock0(String flag1,String cardNo,int pinlength,String zoneno2,String flag) throws ParmErrorException
	{
		
		String[] result = new String[1];
		IcbcRanPinblock0Bean iRanIso0Bean = new IcbcRanPinblock0Bean();
		iRanIso0Bean.setApiName("IcbcRanPinblock0");
		iRanIso0Bean.setFlag1(flag1);
		iRanIso0Bean.setCardno(cardNo);
		iRanIso0Bean.setPinlength(pinlength);
		if(!GF.verifyNumber(zoneno2, 5)){
			result[0] = "8996";
			return result;
		}
		iRanIso0Bean.setZoneno2(zoneno2);
		iRanIso0Bean.setFlag(flag);
		iRanIso0Bean = (IcbcRanPinblock0Bean) Communication.travel(iRanIso0Bean);
		
		if(iRanIso0Bean == null){
			result[0] = "8999";
		}else{
			result = new String[2];
			result[0] = iRanIso0Bean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iRanIso0Bean.getPinblock2();
			}
		}
		return result;
	}
	
	/**
	 * 更换BPK
	 * @param flag1
	 * @param bin
	 * @param cardNo
	 * @param pinblock
	 * @param zoneno2
	 * @param flag
	 * @param iso
	 * @return
	 * @throws com.icbc.hsmv.crypto.exception.ParmErrorException 
	 */
	public static String[] icbcPtrIso012(String flag1,String bin,String cardNo,String pinblock,String zoneno2,String flag,String iso) throws com.icbc.hsmv.crypto.exception.ParmErrorException
	{
		// Preset to 8996 so the pinblock and zoneno2 guards can return it directly. flag1, bin,
		// iso and flag are sent unchecked, and a normal reply adds getPinblock2 at index 1.
		String[] result = new String[1];
		result[0] = "8996";
		IcbcPtrIso012Bean iIso012Bean = new IcbcPtrIso012Bean();
		iIso012Bean.setApiName("IcbcPtrIso012");
		iIso012Bean.setFlag1(flag1);
		iIso012Bean.setBin(bin);
		iIso012Bean.setCardno(cardNo);
		// Checks pinblock as hex before checking the zone number, matching the order used in
		// IcbcPtrIso0.
		if(!GF.verifyHex(pinblock)) return result;
		iIso012Bean.setPinblock(pinblock);
		if(!GF.verifyNumber(zoneno2, 5)) {
			return result;
		}
		iIso012Bean.setZoneno2(zoneno2);
		iIso012Bean.setFlag(flag);
		iIso012Bean.setIso(iso);
		iIso012Bean = (IcbcPtrIso012Bean) Communication.travel(iIso012Bean);
		
		if(iIso012Bean == null){
			result[0] = "8999";
		}else{
			result = new String[2];
			result[0] = iIso012Bean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iIso012Bean.getPinblock2();
			}
		}
		return result;
	}
	
	/**
	 * 卡片挂失密码生成
	 * @param pikform
	 * @param pvkform
	 * @param zoneNo
	 * @param zoneNo2
	 * @param cardno
	 * @param pinblock
	 * @param flag
	 * @return
	 * @throws com.icbc.hsmv.crypto.exception.ParmErrorException 
	 */
	public static String[] IcbcCardOffsetGenerate(String pikform,String pvkform,
			String zoneNo,String zoneNo2,String cardno,String pinblock,String flag) throws com.icbc.hsmv.crypto.exception.ParmErrorException{
		// Both zone numbers are checked, zoneNo first and then zoneNo2, followed by pinblock as
		// hex. Any failure returns the preset {"8996"} and nothing is sent.
		String[] result = new String[1];
		result[0] = "8996";
		IcbcCardOffsetBean iCardOffsetBean = new IcbcCardOffsetBean();
		iCardOffsetBean.setApiName("IcbcCardOffset.generate");
		iCardOffsetBean.setPikform(pikform);
		iCardOffsetBean.setPvkform(pvkform);
		if(!GF.verifyNumber(zoneNo, 5)){
			return result;
		}
		iCardOffsetBean.setZoneno(zoneNo);
		if(!GF.verifyNumber(zoneNo2, 5)){
			return result;
		}
		iCardOffsetBean.setZoneno2(zoneNo2);
		iCardOffsetBean.setCardno(cardno);
		if(!GF.verifyHex(pinblock)) return result;
		iCardOffsetBean.setPinblock(pinblock);
		iCardOffsetBean.setFlag(flag);
		iCardOffsetBean = (IcbcCardOffsetBean) Communication.travel(iCardOffsetBean);
		if(iCardOffsetBean == null){
			result[0] = "8999";
		}else{
			// The array grows to two slots only after a reply arrives; index 1 takes the offset
			// from the reply and only for a normal code.
			result = new String[2];
			result[0] = iCardOffsetBean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iCardOffsetBean.getOffset();
			}
		}
		return result;
	}
	
	/**
	 * 卡片挂失密码校验
	 * @param pikform
	 * @param pvkform
	 * @param zoneNo
	 * @param zoneNo2
	 * @param cardno
	 * @param pinblock
	 * @param flag
	 * @param offset
	 * @return
	 * @throws com.icbc.hsmv.crypto.exception.ParmErrorException 
	 */
	public static String[] IcbcCardOffsetVerify(String pikform,String pvkform,
			String zoneNo,String zoneNo2,String cardno,String pinblock,String flag,String offset) throws com.icbc.hsmv.crypto.exception.ParmErrorException{
		// Same checks and fields as IcbcCardOffsetGenerate plus offset, which is sent without a
		// local check. Only the reply code is returned.
		String[] result = new String[1];
		result[0] = "8996";
		IcbcCardOffsetBean iCardOffsetBean = new IcbcCardOffsetBean();
		iCardOffsetBean.setApiName("IcbcCardOffset.verify");
		iCardOffsetBean.setPikform(pikform);
		iCardOffsetBean.setPvkform(pvkform);
		if(!GF.verifyNumber(zoneNo, 5)){
			return result;
		}
		iCardOffsetBean.setZoneno(zoneNo);
		if(!GF.verifyNumber(zoneNo2, 5)){
			return result;
		}
		iCardOffsetBean.setZoneno2(zoneNo2);
		iCardOffsetBean.setCardno(cardno);
		if(!GF.verifyHex(pinblock)) return result;
		iCardOffsetBean.setPinblock(pinblock);
		iCardOffsetBean.setFlag(flag);
		iCardOffsetBean.setOffset(offset);
		iCardOffsetBean = (IcbcCardOffsetBean) Communication.travel(iCardOffsetBean);
		if(iCardOffsetBean == null){
			result[0] = "8999";
		}else{
			result = new String[1];
			result[0] = iCardOffsetBean.getReturnCode();
		}
		return result;
	}
	
	/**
	 * 随机密码生成重建机制
	 * @param pikfrom
	 * @param cardno
	 * @param zoneNo
	 * @param flag
	 * @return
	 * @throws com.icbc.hsmv.crypto.exception.ParmErrorException 
	 */	
	public static String[] randomPassGenerate(String pikfrom,String cardno,String zoneNo,String flag) throws com.icbc.hsmv.crypto.exception.ParmErrorException{
		// Sets pikfrom, the card number and flag before checking zoneNo; a failed zone check
		// returns {"8996"} without sending.
		String[] result = new String[1];
		RandomPassBean iRandomPassBean = new RandomPassBean();
		iRandomPassBean.setApiName("RandomPass.generate");
		iRandomPassBean.setPikfrom(pikfrom);
		iRandomPassBean.setCardNo(cardno);
		iRandomPassBean.setFlag(flag);
		if(!GF.verifyNumber(zoneNo, 5)){
			result[0] = "8996";
			return result;
		}
		iRandomPassBean.setZoneNo(zoneNo);
		iRandomPassBean = (RandomPassBean) Communication.travel(iRandomPassBean);
		if(iRandomPassBean == null){
			result[0] = "8999";
		}else{
			// A normal reply yields {code, savePass, printPass}. With an abnormal code both
			// password slots stay null.
			result = new String[3];
			result[0] = iRandomPassBean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iRandomPassBean.getSavePass();
				result[2] = iRandomPassBean.getPrintPass();
			}
		}
		return result;
	}
	
	/**
	 * 卡号更换密码不变
	 * @param pikform
	 * @param pvkform
	 * @param cardno
	 * @param newCardNo
	 * @param zoneno
	 * @param zoneno2
	 * @param offset
	 * @param flag
	 * @return
	 * @throws com.icbc.hsmv.crypto.exception.ParmErrorException 
	 */	
	public static String[] changeCardButPass(String pikform,String pvkform,String cardno,String newCardNo,String zoneno,String zoneno2,
			String offset,String flag) throws com.icbc.hsmv.crypto.exception.ParmErrorException{
		// Sends the old and new card numbers with the existing offset as ChangeCardButPass. Both
		// zone numbers are checked first, zoneno and then zoneno2.
		String[] result = new String[1];
		result[0] = "8996";
		ChangeCardBean iChangeCardBean = new ChangeCardBean();
		iChangeCardBean.setApiName("ChangeCardButPass");
		iChangeCardBean.setPikform(pikform);
		iChangeCardBean.setPvkform(pvkform);
		iChangeCardBean.setCardno(cardno);
		iChangeCardBean.setNewCardNo(newCardNo);
		if(!GF.verifyNumber(zoneno, 5)){
			return result;
		}
		iChangeCardBean.setZoneno(zoneno);
		if(!GF.verifyNumber(zoneno2, 5)){
			return result;
		}
		iChangeCardBean.setZoneno2(zoneno2);
		iChangeCardBean.setOffset(offset);
		iChangeCardBean.setFlag(flag);
		iChangeCardBean = (ChangeCardBean) Communication.travel(iChangeCardBean);
		if(iChangeCardBean == null){
			result[0] = "8999";
		}else{
			result = new String[2];
			result[0] = iChangeCardBean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				// Index 1 takes the offset from the reply, not the one passed in, and only when
				// the code is normal.
				result[1] = iChangeCardBean.getOffset();
			}
		}
		return result;
	}

	public static String[] dynamicVerifyCode(int type,int passLen,String cardNo) throws  ParmErrorException {
		// Has no local checks, so the only statuses are 8999 for a null reply and the reply's own
		// code. type and passLen go out as given, and a normal reply yields {code, passClear,
		// passCipher}.
		String[] result = new String[1];
		DynamicVerifyBean iDVBean = new DynamicVerifyBean();
		iDVBean.setApiName("DynamicVerify.generate");
		iDVBean.setType(type);
		iDVBean.setPassLen(passLen);
		iDVBean.setCardNo(cardNo);
		iDVBean = (DynamicVerifyBean) Communication.travel(iDVBean);
		if(iDVBean == null){
			result[0] = "8999";
		}else{
			result = new String[3];
			result[0] = iDVBean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iDVBean.getPassClear();
				result[2] = iDVBean.getPassCipher();
			}
		}
		return result;
	}

	public static String[] dynamicVCodeVerify(String cardNo,String passCipher,String passClear,int type,String keyform) throws  ParmErrorException {
		// The keyform argument is stored through setPikfrom. Nothing is checked locally, and every
		// path returns one element holding 8999 or the reply code.
		String[] result = new String[1];
		DynamicVerifyBean iDVBean = new DynamicVerifyBean();
		iDVBean.setApiName("DynamicVerify.verify");
		iDVBean.setCardNo(cardNo);
		iDVBean.setPassCipher(passCipher);
		iDVBean.setPassClear(passClear);
		iDVBean.setType(type);
		iDVBean.setPikfrom(keyform);
		iDVBean = (DynamicVerifyBean) Communication.travel(iDVBean);
		if(iDVBean == null){
			result[0] = "8999";
		}else{
			result = new String[1];
			result[0] = iDVBean.getReturnCode();
		}
		return result;
	}

	/**
	 * 加密X923数据
	 * @param dekForm
	 * @param zoneNo
	 * @param in
	 * @param flag
	 * @return
	 * @throws ParmErrorException
	 */
	public static String[] encDataX923(String dekForm,String zoneNo,String in,String flag) throws ParmErrorException
	{
		// Checks in as hex before checking zoneNo, then sends DataX923Bean.enc; a normal reply
		// yields {code, out}.
		String[] result = new String[1];
		result[0] = "8996";
		DataX923Bean iDataX923Bean = new DataX923Bean();
		iDataX923Bean.setApiName("DataX923Bean.enc");
		iDataX923Bean.setDekForm(dekForm);
		if(!GF.verifyHex(in)) return result;
		iDataX923Bean.setIn(in);
		if(!GF.verifyNumber(zoneNo, 5)) return result;
		iDataX923Bean.setZoneNo(zoneNo);
		iDataX923Bean.setFlag(flag);
		iDataX923Bean = (DataX923Bean) Communication.travel(iDataX923Bean);

		if (iDataX923Bean == null) {
			result[0] = "8999";
		} else {
			result = new String[2];
			result[0] = iDataX923Bean.getReturnCode();
			if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
				result[1] = iDataX923Bean.getOut();
			}
		}
		return result;
	}

	/**
	 * 解密X923数据
	 * @param dekForm
	 * @param zoneNo
	 * @param in
	 * @param flag
	 * @return
	 * @throws ParmErrorException
	 */
	public static String[] decDataX923(String dekForm,String zoneNo,String in,String flag) throws ParmErrorException
	{
		// Differs from encDataX923 only in the API name DataX923Bean.dec. The checks, field order
		// and result shape are the same.
		String[] result = new String[1];
		result[0] = "8996";
		DataX923Bean iDataX923Bean = new DataX923Bean();
		iDataX923Bean.setApiName("DataX923Bean.dec");
		iDataX923Bean.setDekForm(dekForm);
		if(!GF.verifyHex(in)) return result;
		iDataX923Bean.setIn(in);
		if(!GF.verifyNumber(zoneNo, 5)) return result;
		iDataX923Bean.setZoneNo(zoneNo);
		iDataX923Bean.setFlag(flag);
		iDataX923Bean = (DataX923Bean) Communication.travel(iDataX923Bean);

		if (iDataX923Bean == null) {
			result[0] = "8999";
		} else {
			result = new String[2];
			result[0] = iDataX923Bean.getReturnCode();
			if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
				result[1] = iDataX923Bean.getOut();
			}
		}
		return result;
	}

	public static String[] visaArqcVerify(String keyForm, String zoneno,
	                                      String pan, String panSeq, String arqc, String data, String flag) throws ParmErrorException {
		// Checks zoneno, pan, panSeq, arqc and data in that order and stops at the first failure
		// with {"8996"}. pan uses the one-argument GF.verifyNumber, while zoneno and panSeq pass
		// lengths 5 and 2. Only the reply code is returned.
		String[] result = new String[1];
		result[0] = "8996";
		ChipSafeBean chipsafeBean = new ChipSafeBean();
		chipsafeBean.setApiName("visa.ChipSafe.arqc");
		chipsafeBean.setKeyForm(keyForm);
		if (!GF.verifyNumber(zoneno, 5))
			return result;
		chipsafeBean.setZoneno(zoneno);
		if (!GF.verifyNumber(pan))
			return result;
		chipsafeBean.setPan(pan);
		if (!GF.verifyNumber(panSeq, 2))
			return result;
		chipsafeBean.setPanSeq(panSeq);
		if (!GF.verifyHex(arqc))
			return result;
		chipsafeBean.setArqc(arqc);
		if (!GF.verifyHex(data))
			return result;
		chipsafeBean.setData(data);
		chipsafeBean.setFlag(flag);

		chipsafeBean = (ChipSafeBean) Communication.travel(chipsafeBean);
		if (chipsafeBean == null) {
			result[0] = "8999";
		} else{
			result = new String[1];
			result[0] = chipsafeBean.getReturnCode();
		}
		return result;
	}

	public static String[] visaArpcGen(String keyForm, String zoneno,
			String pan, String panSeq, String arqc, String arc, String flag)
			throws ParmErrorException {
		// Same guard chain as visaArqcVerify, with arc checked as hex in place of data. A normal
		// reply adds getRtnResult at index 1.
		String[] result = new String[1];
		result[0] = "8996";
		ChipSafeBean chipsafeBean = new ChipSafeBean();
		chipsafeBean.setApiName("visa.ChipSafe.arpc");
		chipsafeBean.setKeyForm(keyForm);
		if (!GF.verifyNumber(zoneno, 5))
			return result;
		chipsafeBean.setZoneno(zoneno);
		if (!GF.verifyNumber(pan))
			return result;
		chipsafeBean.setPan(pan);
		if (!GF.verifyNumber(panSeq, 2))
			return result;
		chipsafeBean.setPanSeq(panSeq);
		if (!GF.verifyHex(arqc))
			return result;
		chipsafeBean.setArqc(arqc);
		if (!GF.verifyHex(arc))
			return result;
		chipsafeBean.setArc(arc);
		chipsafeBean.setFlag(flag);

		chipsafeBean = (ChipSafeBean) Communication.travel(chipsafeBean);
		if (chipsafeBean == null) {
			result[0] = "8999";
		} else {
			result = new String[2];
			result[0] = chipsafeBean.getReturnCode();
			if(AbstractHsmCmd.isReturnCodeNormal(result[0])){
				result[1] = chipsafeBean.getRtnResult();
			}
		}
		return result;
	}
	
	public static String[] masterArqcVerify(String keyForm, String zoneno,
            String pan, String panSeq, String atc, String un, String arqc, String data, String flag) throws ParmErrorException {
		// Adds atc and un to the Visa chain, checked with GF.verifyHex at lengths 4 and 8. A value
		// failing any of the seven checks returns before travel, and only the reply code comes
		// back.
		String[] result = new String[1];
		result[0] = "8996";
		ChipSafeBean chipsafeBean = new ChipSafeBean();
		chipsafeBean.setApiName("master.ChipSafe.arqc");
		chipsafeBean.setKeyForm(keyForm);
		if(!GF.verifyNumber(zoneno, 5)) return result;
		chipsafeBean.setZoneno(zoneno);
		if(!GF.verifyNumber(pan)) return result;
		chipsafeBean.setPan(pan);
		if(!GF.verifyNumber(panSeq, 2)) return result;
		chipsafeBean.setPanSeq(panSeq);
		if(!GF.verifyHex(atc, 4)) return result;
		chipsafeBean.setAtc(atc);
		if(!GF.verifyHex(un, 8)) return result;
		chipsafeBean.setUn(un);
		if(!GF.verifyHex(arqc)) return result;
		chipsafeBean.setArqc(arqc);
		if(!GF.verifyHex(data)) return result;
		chipsafeBean.setData(data);
		chipsafeBean.setFlag(flag);
		chipsafeBean = (ChipSafeBean) Communication.travel(chipsafeBean);
		if(chipsafeBean == null){
			result[0] = "8999";
		}else{
			result = new String[1];
			result[0] = chipsafeBean.getReturnCode();
		}
		return result;
	}
	
	/**
	 * Unlike the other ChipSafe methods, only pan, panSeq, arqc and data are checked here. The ARC
	 * comes in as data and is sent as arc, as ChipMASTER.generateArpc sends it. A normal reply
	 * adds getRtnResult at index 1.
	 */
	public static String[] masterArpcGen(String keyForm, String zoneno, String pan,
			String panSeq, String arqc, String data, String flag)
			throws ParmErrorException {
		String[] result = new String[1];
		result[0] = "8996";
		ChipSafeBean chipsafeBean = new ChipSafeBean();
		chipsafeBean.setApiName("master.ChipSafe.arpc");
		chipsafeBean.setKeyForm(keyForm);
		chipsafeBean.setZoneno(zoneno);
		if (!GF.verifyNumber(pan))
			return result;
		chipsafeBean.setPan(pan); 
		if (!GF.verifyNumber(panSeq, 2))
			return result;
		chipsafeBean.setPanSeq(panSeq);
		// arqc is checked here with length argument 16 and the ARC with 4, whereas the Visa
		// methods pass no length for their hex fields.
		if (!GF.verifyHex(arqc, 16))
			return result;
		chipsafeBean.setArqc(arqc);
		if (!GF.verifyHex(data, 4))
			return result;
		chipsafeBean.setArc(data);
		chipsafeBean.setFlag(flag);

		chipsafeBean = (ChipSafeBean) Communication.travel(chipsafeBean);
		if (chipsafeBean == null) {
			result[0] = "8999";
		} else {
			result = new String[2];
			result[0] = chipsafeBean.getReturnCode();
			if (AbstractHsmCmd.isReturnCodeNormal(result[0])){
				result[1] = chipsafeBean.getRtnResult();
			}
		}
		return result;
	}

	public static String[] pbocArqcVerify(String keyForm, String zoneno,
			String pan, String panSeq, String atc, String arqc, String data,
			String flag) throws ParmErrorException {
		// Here atc is checked as hex with length argument 4, between panSeq and arqc; arqc and
		// data get no length argument. Only the reply code is returned.
		String[] result = new String[1];
		result[0] = "8996";
		ChipSafeBean chipsafeBean = new ChipSafeBean();
		chipsafeBean.setApiName("pboc.ChipSafe.arqc");
		chipsafeBean.setKeyForm(keyForm);
		if (!GF.verifyNumber(zoneno, 5))
			return result;
		chipsafeBean.setZoneno(zoneno);
		if (!GF.verifyNumber(pan))
			return result;
		chipsafeBean.setPan(pan);
		if (!GF.verifyNumber(panSeq, 2))
			return result;
		chipsafeBean.setPanSeq(panSeq);
		if (!GF.verifyHex(atc, 4))
			return result;
		chipsafeBean.setAtc(atc);
		if (!GF.verifyHex(arqc))
			return result;
		chipsafeBean.setArqc(arqc);
		if (!GF.verifyHex(data))
			return result;
		chipsafeBean.setData(data);
		chipsafeBean.setFlag(flag);

		chipsafeBean = (ChipSafeBean) Communication.travel(chipsafeBean);
		if (chipsafeBean == null) {
			result[0] = "8999";
		} else{
			result = new String[1];
			result[0] = chipsafeBean.getReturnCode();
		}
		return result;
	}

	public static String[] pbocArpcGen(String keyForm, String zoneno,
			String pan, String panSeq, String atc, String arqc, String arc,
			String flag) throws ParmErrorException {
		// Every input except keyForm and flag is checked, with arqc and arc held to lengths 16 and
		// 4. A normal reply adds getRtnResult at index 1.
		String[] result = new String[1];
		result[0] = "8996";
		ChipSafeBean chipsafeBean = new ChipSafeBean();
		chipsafeBean.setApiName("pboc.ChipSafe.arpc");
		chipsafeBean.setKeyForm(keyForm);
		if (!GF.verifyNumber(zoneno, 5))
			return result;
		chipsafeBean.setZoneno(zoneno);
		if (!GF.verifyNumber(pan))
			return result;
		chipsafeBean.setPan(pan);
		if (!GF.verifyNumber(panSeq, 2))
			return result;
		chipsafeBean.setPanSeq(panSeq);
		if (!GF.verifyHex(atc, 4))
			return result;
		chipsafeBean.setAtc(atc);
		if (!GF.verifyHex(arqc, 16))
			return result;
		chipsafeBean.setArqc(arqc);
		if (!GF.verifyHex(arc, 4))
			return result;
		chipsafeBean.setArc(arc);
		chipsafeBean.setFlag(flag);

		chipsafeBean = (ChipSafeBean) Communication.travel(chipsafeBean);
		if (chipsafeBean == null) {
			result[0] = "8999";
		} else {
			result = new String[2];
			result[0] = chipsafeBean.getReturnCode();
			if (AbstractHsmCmd.isReturnCodeNormal(result[0])){
				result[1] = chipsafeBean.getRtnResult();
			}
		}
		return result;
	}

    public static String[] pbocMacGen(String keyForm, String zoneno,
                                      String pan, String panSeq, String atc, String arqc, String data, String flag) throws ParmErrorException {
        // Sent as pboc.ChipSafe.scriptMac. Unlike pbocArpcGen, atc here is checked without a
        // length argument, while arqc keeps 16. getRtnResult fills index 1 on a normal code.
        String[] result = new String[1];
        result[0] = "8996";
        ChipSafeBean chipsafeBean = new ChipSafeBean();
        chipsafeBean.setApiName("pboc.ChipSafe.scriptMac");
        chipsafeBean.setKeyForm(keyForm);
        if (!GF.verifyNumber(zoneno, 5))
            return result;
        chipsafeBean.setZoneno(zoneno);
        if (!GF.verifyNumber(pan))
            return result;
        chipsafeBean.setPan(pan);
        if (!GF.verifyNumber(panSeq, 2))
            return result;
        chipsafeBean.setPanSeq(panSeq);
        if (!GF.verifyHex(atc))
            return result;
        chipsafeBean.setAtc(atc);
        if (!GF.verifyHex(arqc, 16))
            return result;
        chipsafeBean.setArqc(arqc);
        if (!GF.verifyHex(data))
            return result;
        chipsafeBean.setData(data);
        chipsafeBean.setFlag(flag);

        chipsafeBean = (ChipSafeBean) Communication.travel(chipsafeBean);
        if (chipsafeBean == null) {
            result[0] = "8999";
        } else {
            result = new String[2];
            result[0] = chipsafeBean.getReturnCode();
            if (AbstractHsmCmd.isReturnCodeNormal(result[0])){
                result[1] = chipsafeBean.getRtnResult();
            }
        }
        return result;
    }

    public static String[] encipherECB(String dekForm,
			String zoneno, String in, String flag) throws ParmErrorException {
		// Sends EncDataEcbNoP.generate after checking in as hex and then zoneno; a normal reply
		// yields {code, out}.
		String[] result = new String[1];
		result[0] = "8996";
		DataEcbNoPBean dataEcbNoPBean = new DataEcbNoPBean();
		dataEcbNoPBean.setApiName("EncDataEcbNoP.generate");
		dataEcbNoPBean.setDekForm(dekForm);
		if (!GF.verifyHex(in))
			return result;
		dataEcbNoPBean.setIn(in);
		if (!GF.verifyNumber(zoneno, 5))
			return result;
		dataEcbNoPBean.setZoneNo(zoneno);
		dataEcbNoPBean.setFlag(flag);

		dataEcbNoPBean = (DataEcbNoPBean) Communication
				.travel(dataEcbNoPBean);
		if (dataEcbNoPBean == null) {
			result[0] = "8999";
		} else {
			result = new String[2];
			result[0] = dataEcbNoPBean.getReturnCode();
			if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
				result[1] = dataEcbNoPBean.getOut();
			}
		}
		return result;
	}

	public static String[] decipherECB(String dekForm,
			String zoneno, String in, String flag) throws ParmErrorException {
		// Differs from encipherECB only in the API name DecDataEcbNoP.generate.
		String[] result = new String[1];
		result[0] = "8996";
		DataEcbNoPBean dataEcbNoPBean = new DataEcbNoPBean();
		dataEcbNoPBean.setApiName("DecDataEcbNoP.generate");
		dataEcbNoPBean.setDekForm(dekForm);
		if (!GF.verifyHex(in))
			return result;
		dataEcbNoPBean.setIn(in);
		if (!GF.verifyNumber(zoneno, 5))
			return result;
		dataEcbNoPBean.setZoneNo(zoneno);
		dataEcbNoPBean.setFlag(flag);

		dataEcbNoPBean = (DataEcbNoPBean) Communication
				.travel(dataEcbNoPBean);

		if (dataEcbNoPBean == null) {
			result[0] = "8999";
		} else {
			result = new String[2];
			result[0] = dataEcbNoPBean.getReturnCode();
			if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
				result[1] = dataEcbNoPBean.getOut();
			}
		}
		return result;
	}

	public static String[] generateFovaEbankPWD(String encPin, String zpkForm, String pvkForm, String zoneNo, String T, String S, String flag) throws ParmErrorException{
		// zpkForm and pvkForm are set before any check and go out unchecked. zoneNo is checked
		// next, then encPin with GF.verifyBase64, then T and S as hex. A normal reply yields
		// {code, rtnOffset}.
		String[] result = new String[1];
		result[0] = "8996";
		FovaEbankBean iFovaEbankBean = new FovaEbankBean();
		iFovaEbankBean.setApiName("FovaEbank.generate");
		iFovaEbankBean.setZpkForm(zpkForm);
		iFovaEbankBean.setPvkForm(pvkForm);
		if(!GF.verifyNumber(zoneNo, 5)) return result;
		iFovaEbankBean.setZoneNo(zoneNo);
		if(!GF.verifyBase64(encPin)) return result;
		iFovaEbankBean.setEncPin(encPin);
		if(!GF.verifyHex(T)) return result;
		iFovaEbankBean.setT(T);
		if(!GF.verifyHex(S)) return result;
		iFovaEbankBean.setS(S);
		iFovaEbankBean.setFlag(flag);

		iFovaEbankBean = (FovaEbankBean) Communication.travel(iFovaEbankBean);
		
		if(iFovaEbankBean == null){
			result[0] = "8999";
		}else{
			result = new String[2];
			result[0] = iFovaEbankBean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iFovaEbankBean.getRtnOffset();
			}
		}
		return result;
	}

	public static String[] verifyFovaEbankPWD(String encPin, String zpkForm, String pvkForm,
			String zoneNo, String T, String S, String savePwd, String flag) throws ParmErrorException{
		// Same chain as generateFovaEbankPWD plus savePwd, which is also checked with
		// GF.verifyBase64. Every path returns a single status element.
		String[] result = new String[1];
		result[0] = "8996";
		FovaEbankBean iFovaEbankBean = new FovaEbankBean();
		iFovaEbankBean.setApiName("FovaEbank.verify");
		iFovaEbankBean.setZpkForm(zpkForm);
		iFovaEbankBean.setPvkForm(pvkForm);
		if(!GF.verifyNumber(zoneNo, 5)) return result;
		iFovaEbankBean.setZoneNo(zoneNo);
		if(!GF.verifyBase64(encPin)) return result;
		iFovaEbankBean.setEncPin(encPin);
		if(!GF.verifyHex(T)) return result;
		iFovaEbankBean.setT(T);
		if(!GF.verifyHex(S)) return result;
		iFovaEbankBean.setS(S);
		if(!GF.verifyBase64(savePwd)) return result;
		iFovaEbankBean.setSavePwd(savePwd);
		iFovaEbankBean.setFlag(flag);

		iFovaEbankBean = (FovaEbankBean) Communication.travel(iFovaEbankBean);
		
		if(iFovaEbankBean == null){
			result[0] = "8999";
		}else{
			result = new String[1];
			result[0] = iFovaEbankBean.getReturnCode();
		}
		return result;
	}

	/**
	 * 加密pkcs5数据
	 * @param in
	 * @param dekForm
	 * @param zoneNo
	 * @param flag
	 * @return
	 * @throws ParmErrorException
	 */
	public static String[] encDataPkcs5(String in, String dekForm,String zoneNo,String flag) throws ParmErrorException{
		// The argument list puts in first, unlike the X923 methods, and zoneNo is checked before
		// in. A normal reply to DataPkcs5Bean.enc yields {code, out}.
		String[] result = new String[1];
		result[0] = "8996";
		DataPkcs5Bean dataPkcs5Bean = new DataPkcs5Bean();
		dataPkcs5Bean.setApiName("DataPkcs5Bean.enc");
		dataPkcs5Bean.setDekForm(dekForm);
		if(!GF.verifyNumber(zoneNo, 5)) return result;
		dataPkcs5Bean.setZoneNo(zoneNo);
		if(!GF.verifyHex(in)) return result;
		dataPkcs5Bean.setIn(in);
		dataPkcs5Bean.setFlag(flag);
		
		dataPkcs5Bean = (DataPkcs5Bean) Communication.travel(dataPkcs5Bean);
		
		if(dataPkcs5Bean == null){
			result[0] = "8999";
		}else{
			result = new String[2];
			result[0] = dataPkcs5Bean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = dataPkcs5Bean.getOut();
			}
		}
		return result;
	}

	/**
	 * 解密pkcs5数据
	 * @param in
	 * @param dekForm
	 * @param zoneNo
	 * @param flag
	 * @return
	 * @throws ParmErrorException
	 */
	public static String[] decDataPkcs5(String in, String dekForm,String zoneNo,String flag) throws ParmErrorException{
		// Differs from encDataPkcs5 only in the API name DataPkcs5Bean.dec.
		String[] result = new String[1];
		result[0] = "8996";
		DataPkcs5Bean dataPkcs5Bean = new DataPkcs5Bean();
		dataPkcs5Bean.setApiName("DataPkcs5Bean.dec");
		dataPkcs5Bean.setDekForm(dekForm);
		if(!GF.verifyNumber(zoneNo, 5)) return result;
		dataPkcs5Bean.setZoneNo(zoneNo);
		if(!GF.verifyHex(in)) return result;
		dataPkcs5Bean.setIn(in);
		dataPkcs5Bean.setFlag(flag);
		
		dataPkcs5Bean = (DataPkcs5Bean) Communication.travel(dataPkcs5Bean);
		
		if(dataPkcs5Bean == null){
			result[0] = "8999";
		}else{
			result = new String[2];
			result[0] = dataPkcs5Bean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = dataPkcs5Bean.getOut();
			}
		}
		return result;
	}

	public static String[] nsiccsArqcVerify(String keyForm, String zoneno,
			String pan, String panSeq, String atc, String arqc, String data, String flag) throws ParmErrorException {
		// result starts as null because nothing is checked locally and no early return exists.
		// Both branches allocate a one-element array, so the caller gets 8999 or the reply code.
		String[] result = null;
		ChipSafeBean chipsafeBean = new ChipSafeBean();
		chipsafeBean.setApiName("nsiccs.ChipSafe.arqc");
		chipsafeBean.setKeyForm(keyForm);
		chipsafeBean.setZoneno(zoneno);
		chipsafeBean.setPan(pan);
		chipsafeBean.setPanSeq(panSeq);
		chipsafeBean.setAtc(atc);
		chipsafeBean.setArqc(arqc);
		chipsafeBean.setData(data);
		chipsafeBean.setFlag(flag);

		chipsafeBean = (ChipSafeBean) Communication.travel(chipsafeBean);
		if (chipsafeBean == null) {
			result = new String[1];
			result[0] = "8999";
		} else{
			result = new String[1];
			result[0] = chipsafeBean.getReturnCode();
		}
		return result;
	}

	public static String[] nsiccsArpcGen(String keyForm, String zoneno,
			String pan, String panSeq, String atc, String arqc, String arc,
			String flag) throws ParmErrorException {
		// No argument is checked locally. A null reply gives {"8999"}, and any reply gives {code,
		// rtnResult}, with index 1 null unless the code is normal.
		String[] result = null;
		ChipSafeBean chipsafeBean = new ChipSafeBean();
		chipsafeBean.setApiName("nsiccs.ChipSafe.arpc");
		chipsafeBean.setKeyForm(keyForm);
		chipsafeBean.setZoneno(zoneno);
		chipsafeBean.setPan(pan);
		chipsafeBean.setPanSeq(panSeq);
		chipsafeBean.setAtc(atc);
		chipsafeBean.setArqc(arqc);
		chipsafeBean.setArc(arc);
		chipsafeBean.setFlag(flag);

		chipsafeBean = (ChipSafeBean) Communication.travel(chipsafeBean);
		if (chipsafeBean == null) {
			result = new String[1];
			result[0] = "8999";
		} else {
			result = new String[2];
			result[0] = chipsafeBean.getReturnCode();
			if (AbstractHsmCmd.isReturnCodeNormal(result[0])){
				result[1] = chipsafeBean.getRtnResult();
			}
		}
		return result;
	}

	public static String[] IcbcOffsetGenerate(String pikform,String pvkform,
            String zoneNo,String zoneNo2,String cardno,String pinblock,String flag,String cardtype) throws  ParmErrorException{
        // Same guard chain as IcbcCardOffsetGenerate: zoneNo, then zoneNo2, then pinblock as hex.
        // cardtype is passed through unchecked under IcbcOffset.generate, and a normal reply
        // yields {code, offset}.
        String[] result = new String[1];
        result[0] = "8996";
        IcbcOffsetBean iIcbcOffsetBean = new IcbcOffsetBean();
        iIcbcOffsetBean.setApiName("IcbcOffset.generate");
        iIcbcOffsetBean.setPikform(pikform);
        iIcbcOffsetBean.setPvkform(pvkform);
        if(!GF.verifyNumber(zoneNo, 5)){
            return result;
        }
        iIcbcOffsetBean.setZoneno(zoneNo);
        if(!GF.verifyNumber(zoneNo2, 5)){
            return result;
        }
        iIcbcOffsetBean.setZoneno2(zoneNo2);
        iIcbcOffsetBean.setCardno(cardno);
        if(!GF.verifyHex(pinblock)) return result;
        iIcbcOffsetBean.setPinblock(pinblock);
        iIcbcOffsetBean.setFlag(flag);
        iIcbcOffsetBean.setCardType(cardtype);
        iIcbcOffsetBean = (IcbcOffsetBean) Communication.travel(iIcbcOffsetBean);
        if(iIcbcOffsetBean == null){
            result[0] = "8999";
        }else{
            result = new String[2];
            result[0] = iIcbcOffsetBean.getReturnCode();
            if(AbstractHsmCmd
                    .isReturnCodeNormal(result[0])){
                result[1] = iIcbcOffsetBean.getOffset();
            }
        }
        return result;

    }

	public static String[] IcbcOffsetVerify(String pikform,String pvkform,
            String zoneNo,String zoneNo2,String cardno,String pinblock,String flag,String offset,String cardtype)
			throws  ParmErrorException{
        // Adds offset and cardtype, both sent unchecked, to the IcbcOffsetGenerate fields and
        // returns only the status at index 0.
        String[] result = new String[1];
        result[0] = "8996";
        IcbcOffsetBean iIcbcOffsetBean = new IcbcOffsetBean();
        iIcbcOffsetBean.setApiName("IcbcOffset.verify");
        iIcbcOffsetBean.setPikform(pikform);
        iIcbcOffsetBean.setPvkform(pvkform);
        if(!GF.verifyNumber(zoneNo, 5)){
            return result;
        }
        iIcbcOffsetBean.setZoneno(zoneNo);
        if(!GF.verifyNumber(zoneNo2, 5)){
            return result;
        }
        iIcbcOffsetBean.setZoneno2(zoneNo2);
        iIcbcOffsetBean.setCardno(cardno);
        if(!GF.verifyHex(pinblock)) return result;
        iIcbcOffsetBean.setPinblock(pinblock);
        iIcbcOffsetBean.setFlag(flag);
        iIcbcOffsetBean.setOffset(offset);
        iIcbcOffsetBean.setCardType(cardtype);
        iIcbcOffsetBean = (IcbcOffsetBean) Communication.travel(iIcbcOffsetBean);
        if(iIcbcOffsetBean == null){
            result[0] = "8999";
        }else{
            result = new String[1];
            result[0] = iIcbcOffsetBean.getReturnCode();
        }
        return result;

    }

    public static String[] MainframeOffsetVerify(String pikform,String pvkform,
                                        String zoneNo,String zoneNo2,String cardno,String pinblock,String flag,String offset,String cardtype)
            throws  ParmErrorException{
        // Builds the same IcbcOffsetBean with the same checks as IcbcOffsetVerify and differs only
        // in the API name MainframeOffset.verify. A change to one method's checks leaves the other
        // as it was.
        String[] result = new String[1];
        result[0] = "8996";
        IcbcOffsetBean iIcbcOffsetBean = new IcbcOffsetBean();
        iIcbcOffsetBean.setApiName("MainframeOffset.verify");
        iIcbcOffsetBean.setPikform(pikform);
        iIcbcOffsetBean.setPvkform(pvkform);
        if(!GF.verifyNumber(zoneNo, 5)){
            return result;
        }
        iIcbcOffsetBean.setZoneno(zoneNo);
        if(!GF.verifyNumber(zoneNo2, 5)){
            return result;
        }
        iIcbcOffsetBean.setZoneno2(zoneNo2);
        iIcbcOffsetBean.setCardno(cardno);
        if(!GF.verifyHex(pinblock)) return result;
        iIcbcOffsetBean.setPinblock(pinblock);
        iIcbcOffsetBean.setFlag(flag);
        iIcbcOffsetBean.setOffset(offset);
        iIcbcOffsetBean.setCardType(cardtype);
        iIcbcOffsetBean = (IcbcOffsetBean) Communication.travel(iIcbcOffsetBean);
        if(iIcbcOffsetBean == null){
            result[0] = "8999";
        }else{
            result = new String[1];
            result[0] = iIcbcOffsetBean.getReturnCode();
        }
        return result;

    }

	public static String[] IcbcRePinblock(String pikform,String pvkform,String cardNo,
			String zoneNo,String zoneNo2,String offset,String flag,String cardtype)
			throws ParmErrorException
	{
		// Takes no PIN block; it sends the offset with both zone numbers and returns {code,
		// pinblock}. Only the two zone numbers are checked, zoneNo first, while cardNo, offset and
		// cardtype go out as given.
		String[] result = new String[1];
		result[0] = "8996";
		IcbcRePinblockBean iIcbcRePinblockBean = new IcbcRePinblockBean();
		iIcbcRePinblockBean.setApiName("IcbcRePinblock");
		iIcbcRePinblockBean.setPikform(pikform);
		iIcbcRePinblockBean.setPvkform(pvkform);
		if(!GF.verifyNumber(zoneNo, 5)){
			return result;
		}
		iIcbcRePinblockBean.setZoneNo(zoneNo);
		if(!GF.verifyNumber(zoneNo2, 5)){
			return result;
		}
		iIcbcRePinblockBean.setZoneNo2(zoneNo2);
		iIcbcRePinblockBean.setCardNo(cardNo);
		iIcbcRePinblockBean.setFlag(flag);
		iIcbcRePinblockBean.setOffset(offset);
		iIcbcRePinblockBean.setCardType(cardtype);
		iIcbcRePinblockBean = (IcbcRePinblockBean) Communication.travel(iIcbcRePinblockBean);
		if(iIcbcRePinblockBean == null){
			result[0] = "8999";
		}else{
			result = new String[2];
			result[0] = iIcbcRePinblockBean.getReturnCode();
			if(AbstractHsmCmd
					.isReturnCodeNormal(result[0])){
				result[1] = iIcbcRePinblockBean.getPinblock();
			}
		}
		return result;
		
		
	}
	
	/**
	 * IcbcEpayPassGenerate
	 * 生成pin 
	 *
	 * @param transactionData
	 * @param pan_offset
	 * @param pikfrom
	 * @param flag
	 * @return resultArray
	 * @throws ParmErrorException
	 */
	
	@SuppressWarnings("unused")
	public static String[] IcbcEpayPassGenerate(byte[] transactionData,String pan_offset,
				 String pikfrom,String flag) throws ParmErrorException{
		  // Unlike the methods above, this rejects blank inputs with a two-element array. Index 1
		  // is a message that echoes pan_offset and pikfrom and reports whether transactionData is
		  // blank; flag is not tested.
		  String resultArray[]=null;
		  if (GF.isBlank(transactionData) || GF.isBlank(pan_offset) || GF.isBlank(pikfrom)) {
	        	resultArray = new String[2];
	        	resultArray[0] = "8996";
	        	resultArray[1] = "transactionData or pan_offset or pikfrom is null |transactionData is null\uff1f:"+GF.isBlank(transactionData)+"|pan_offset:"+pan_offset+"|pikfrom:"+pikfrom;
	        	return resultArray;
	   }
		  
	   IcbcEpayPassBean iPassBean = new IcbcEpayPassBean();
	   iPassBean.setApiName("IcbcEpayPass.generate");
	   iPassBean.setTransactionData(transactionData);
	   iPassBean.setPan_offset(pan_offset);
	   iPassBean.setPikfrom(pikfrom);
	   iPassBean.setFlag(flag);
  	   iPassBean = (IcbcEpayPassBean) Communication.travel(iPassBean);
       if(iPassBean == null){
    	   resultArray = new String[1];
    	   resultArray[0] = "8999";
       }else{
    	   // The code is read once into temp. On a normal reply the pinblock is passed through
    	   // GF.C2XS before storage, while pin and offset are stored as returned, giving {code,
    	   // pinblock, pin, offset}.
    	   String temp = iPassBean.getReturnCode();
    	   resultArray = new String[4];
    	   resultArray[0] = temp;
    	   if(AbstractHsmCmd
					.isReturnCodeNormal(temp)){
			    resultArray[1] = GF.C2XS(iPassBean.getPinblock());
		   		resultArray[2] = iPassBean.getPin();
		   		resultArray[3] = iPassBean.getOffset();
		   }
	    }
        return resultArray;
	}
	
	
	@SuppressWarnings("unused")
	public static String[] IcbcEpayPassVerify(String pikfrom,String pan_pinblock,byte[] pinblock,String offset,
			 String flag) throws ParmErrorException{
		
		// Blank pikfrom, pan_pinblock or pinblock bytes give {"8996", message}, where the message
		// echoes the two string values but not the bytes. offset and flag are sent without a blank
		// test, and only the reply code comes back.
		String resultArray[]=null ;
	     if (GF.isBlank(pikfrom) || GF.isBlank(pan_pinblock) || GF.isBlank(pinblock)) {
	        	resultArray = new String[2];
	        	resultArray[0] = "8996";
	        	resultArray[1] = "pikfrom or pan_pinblock or pinblock is null |pikfrom:"+pikfrom+"|pan_pinblock:"+pan_pinblock;
	        	return resultArray;
	     }
		IcbcEpayPassBean iPassBean = new IcbcEpayPassBean();
		iPassBean.setApiName("IcbcEpayPass.verify");
		iPassBean.setPikfrom(pikfrom);
		iPassBean.setPan_pinblock(pan_pinblock);
		iPassBean.setPinblock(pinblock);
		iPassBean.setOffset(offset);
		iPassBean.setFlag(flag);
            iPassBean = (IcbcEpayPassBean) Communication.travel(iPassBean);
            if(iPassBean == null){
            	resultArray = new String[1];
            	resultArray[0] = "8999";
            }else{
            	resultArray = new String[1];
            	resultArray[0] = iPassBean.getReturnCode();
           }
	  
			return resultArray;
	
	}
	
}
