/*
 * Builds request beans for offset generation, PIN verification, card change, offset conversion and
 * random PIN generation. Each operation sends its bean through Communication.travel and turns the
 * reply into a return value or a recorded error. Each operation checks its inputs first and fails
 * fast with one of four results: 8995 for an unsupported pinblock type, 8996 for a rejected field,
 * 8999 when travel returns null, or the server's own code when that code is not normal. generate
 * and generateRandom store a fresh offset in ICBCsmOffset. verify, accountVerify,
 * changeCardButNotPass and gmOffsetTransToIbm3624Offset each send ICBCsmOffset and refuse to run
 * unless it is exactly 141 characters, so an instance built with a null offset must generate
 * first.
 */
package com.icbc.hsmv.crypto.verifyService.offset;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.verifyService.pinblock.CAFMpinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.ISOpinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.Pinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.api.DomesticOffsetToInternationBean;
import com.icbc.hsmv.json.api.IcbcAccnoBean;
import com.icbc.hsmv.json.api.IcbcOffsetDomesticBean;
import com.icbc.hsmv.json.api.OffsetPinBean;

/**
 * 国密（gm）偏移量操作
 *
 *偏移量产生与验证
 *请看getICBCsmOffset()
 *偏移量到IBM3624偏移量变换
 *换卡不换密码
 */

public class ICBCsmoffset extends Offset{
	/**
	 * 国密偏移量（141位）
	 * 取偏移量用 {@link #getICBCsmOffset()}
	 */
	public String ICBCsmOffset=null;
	
	/**
	 * Written only by changeCardButNotPass on a normal reply; getNewSMOffset reads it.
	 */
	public String newSMOffset=null;//换卡不换密码后产生的gm偏移量
	/**
	 * Assigned at the start of changeCardButNotPass, before validation, so it holds the last
	 * argument even when that call fails.
	 */
	public String newCardNo=null;//换卡不换密码后的新卡号
	
	/**
	 * GM（国密）Offset验证，用ICBCsmOffset和卡号参加验证
	 * @param offset 国密偏移量
	 * @param valdata 验证用的卡号
	 */
	ICBCsmoffset(String offset, String valdata){
		// Neither value is checked here; the offset length and card number are checked later by
		// each operation that sends them.
		this.valdata = valdata;
		this.ICBCsmOffset = offset;
	}
	
	
	public String ibmOffset=null;//ibm偏移量
	
	/**
	 * 偏移量产生
	 * @return ICBCsmOffset，失败时返回null
	 */
	@Override
	public String generate(Pinblock pinblock){
		// Used by the envelope branch; the ISO branch builds its own bean.
		IcbcOffsetDomesticBean ipb = new IcbcOffsetDomesticBean();
		String resultCode = null ;
		IcbcOffsetDomesticBean result = null;

		
		// Only envelope and ISO pinblocks are accepted; any other type, including null, records
		// 8995 and returns null.
		if(!((pinblock instanceof PinblockEnvelope)||(pinblock instanceof ISOpinblock))){
			this.SetReturnCodeAbnormal("8995", "pinblock实例错误，因为ISOpinblockAutomatic后台不支持");	
			return null;
		}
		// The envelope request carries just the envelope and the validation card number, under the
		// domestic generation API name.
		if((pinblock instanceof PinblockEnvelope)){
			String bankPin = ((PinblockEnvelope) pinblock).getPinblock();
			ipb.setApiName("IcbcOffsetDomestic.OffsetGenerateDomestic");
			// 信封密码
			if (!ipb.setEnvelope(bankPin)) {
				this.SetReturnCodeAbnormal("8996", bankPin);
				return null;
			}
			
			// Each setter returns false for a value it rejects, and each rejection records 8996
			// with the offending value.
			if (!ipb.setCardno2(this.valdata)) {
				this.SetReturnCodeAbnormal("8996", this.valdata);
				return null;
			}
		}
		
		// The ISO request carries the key source, zone number, PAN, validation card number, card
		// type and pinblock, marked with DOMESTIC_FLAG.
		if (pinblock instanceof ISOpinblock) {
			String bankPin = ((ISOpinblock) pinblock).getPinblock();
			String pikFrom = ((ISOpinblock) pinblock).getpikFrom();
			String cardZoneNo = ((ISOpinblock) pinblock).gettranzoneno();
			String pan = ((ISOpinblock) pinblock).getpan();
			String cardType = ((ISOpinblock) pinblock).getCardType();
			ipb = new IcbcOffsetDomesticBean();
			ipb.setApiName("IcbcOffsetDomestic.OffsetGenerateInternation");

			if (!ipb.setPikFrom(pikFrom)) {
				this.SetReturnCodeAbnormal("8996", pikFrom);
				return null;
			}
			if (!ipb.setZoneNo(cardZoneNo)) {
				this.SetReturnCodeAbnormal("8996", cardZoneNo);
				return null;
			}
			if (!ipb.setCardno(pan)) {
				this.SetReturnCodeAbnormal("8996", pan);
				return null;
			}
			
			if(!ipb.setCardno2(valdata)){
				this.SetReturnCodeAbnormal("8996", valdata);
				return null;
			}
			
			// The card type is passed through without a check, unlike the other fields.
			ipb.setCardType(cardType);
			if (!ipb.setPinblock(bankPin)) {
				this.SetReturnCodeAbnormal("8996", bankPin);
				return null;
			}
			ipb.setFlag(HSMConstants.DOMESTIC_FLAG);
		}

		// 数据发送给服务器
		result = (IcbcOffsetDomesticBean) Communication.travel(ipb);

		// 判断请求是否被处理
		if (result == null) {
			// A null reply means the request was not processed; the request dump is kept for
			// diagnosis.
			this.SetReturnCodeToBeanNullError("8999", ipb.mapToString());
			return null;
		}
		// 分析返回结果
		resultCode = result.getReturnCode();
		if (this.isReturnCodeNormal(resultCode)) {
			// This is the only place generate updates ICBCsmOffset, so a failed call leaves any
			// earlier offset in place.
			this.ICBCsmOffset = result.getOffset();
		} else {
			this.SetReturnCodeAbnormal(resultCode, ipb.mapToString(), result.mapToString());
			return null;
		}
		return ICBCsmOffset;
	}
	
	
	/**
	 * 单一密码验证
	 * @return 是否验证通过
	 */
	@Override
	public boolean verify(Pinblock pinblock){
		int i=0;
		IcbcOffsetDomesticBean eebean = new IcbcOffsetDomesticBean();
		String resultCode = null ;
		IcbcOffsetDomesticBean result = null;
		
		// The same type gate as generate, but failures return false.
		if(!(pinblock instanceof PinblockEnvelope||pinblock instanceof ISOpinblock)){
			this.SetReturnCodeAbnormal("8995", "pinblock实例错误，因为ISOpinblockAutomatic后台不支持");
			return false;
		}
		if (pinblock instanceof PinblockEnvelope) {
			String pvv = ((PinblockEnvelope) pinblock).getPinblock();
			eebean.setApiName("IcbcOffsetDomestic.OffsetVerifyDomestic");
			// 信封密码
			if (!eebean.setEnvelope(pvv)) {
				this.SetReturnCodeAbnormal("8996", pvv);
				return false;
			}
			
			if (!eebean.setCardno2(this.valdata)) {
				this.SetReturnCodeAbnormal("8996", this.valdata);
				return false;
			}
			
			// The stored offset must be exactly 141 characters. It is checked after the envelope
			// and card number, so the first failing field is the one reported.
			if (this.ICBCsmOffset == null || this.ICBCsmOffset.length() != 141) {
				this.SetReturnCodeAbnormal("8996", this.ICBCsmOffset);
				return false;
			}
			eebean.setOffset(this.ICBCsmOffset);
		}
		if (pinblock instanceof ISOpinblock) {
			String pvv = ((ISOpinblock) pinblock).getPinblock();
			String pikFrom = ((ISOpinblock) pinblock).getpikFrom();
			String cardZoneNo = ((ISOpinblock) pinblock).gettranzoneno();
			String pan = ((ISOpinblock) pinblock).getpan();
			String cardType = ((ISOpinblock) pinblock).getCardType();
			eebean.setApiName("IcbcOffsetDomestic.OffsetVerifyInternation");

			if (!eebean.setPikFrom(pikFrom)) {
				this.SetReturnCodeAbnormal("8996", pikFrom);
				return false;
			}
			if (!eebean.setZoneNo(cardZoneNo)) {
				this.SetReturnCodeAbnormal("8996", cardZoneNo);
				return false;
			}
			if (!eebean.setCardno(pan)) {
				this.SetReturnCodeAbnormal("8996", pan);
				return false;
			}
			
			if(!eebean.setCardno2(valdata)){
				this.SetReturnCodeAbnormal("8996", valdata);
				return false;
			}
			
			eebean.setCardType(cardType);
			if (!eebean.setPinblock(pvv)) {
				this.SetReturnCodeAbnormal("8996", pvv);
				return false;
			}
			
			// The ISO path applies the same 141-character rule to the stored offset.
			if (this.ICBCsmOffset == null || this.ICBCsmOffset.length() != 141) {
				this.SetReturnCodeAbnormal("8996", this.ICBCsmOffset);
				return false;
			}
			eebean.setOffset(this.ICBCsmOffset);
			eebean.setFlag(HSMConstants.DOMESTIC_FLAG);
		}

		// 数据发送给服务器
		result = (IcbcOffsetDomesticBean) Communication.travel(eebean);

		// 判断请求是否被处理
		if (result == null) {
			this.SetReturnCodeToBeanNullError("8999", eebean.mapToString());
			return false;
		}
		// 分析返回结果
		resultCode = result.getReturnCode();
		// The result rests only on the return code: a normal code means the PIN matched, and any
		// other code is recorded and gives false.
		if (this.isReturnCodeNormal(resultCode)) {
			return true;
		} else {
			this.SetReturnCodeAbnormal(resultCode, eebean.mapToString(), result.mapToString());
			return false;
		}
	}
	
	/**
	 * 双重密码，双重验证
	 * 帐户密码验证
	 * @return 是否验证通过
	 */
	@Override
	public boolean accountVerify(Pinblock pinblock) {
		int i=0;
		// Only ISO pinblocks are accepted here; envelopes are rejected with 8995.
		if(!(pinblock instanceof ISOpinblock)){
			this.SetReturnCodeAbnormal("8995", "pinblock实例错误，因为后台不支持");
			return false;
		}
		
		IcbcAccnoBean eebean = new IcbcAccnoBean();
		String resultCode = null ;
		IcbcAccnoBean result = null;

		if (pinblock instanceof ISOpinblock) {
			String bankPin = ((ISOpinblock) pinblock).getPinblock();
			String pikFrom = ((ISOpinblock) pinblock).getpikFrom();
			String cardZoneNo = ((ISOpinblock) pinblock).gettranzoneno();
			String pan = ((ISOpinblock) pinblock).getpan();
			
			//数据验证
			if(!GF.verifyNumber(pan,25)){
				this.SetReturnCodeAbnormal("8996", pan);
				return false;
			}
			
			if(!GF.verifyHex(bankPin,16)){
				this.SetReturnCodeAbnormal("8996", bankPin);
				return false;
			}
			
			if(pikFrom == null){
				this.SetReturnCodeAbnormal("8996", pikFrom);
				return false;
			}
			
			if(!GF.verifyNumber(cardZoneNo,5)){
				this.SetReturnCodeAbnormal("8996", cardZoneNo);
				return false;
			}
			
			// The offset passes only at exactly 141 characters, as in the other operations.
			if(this.ICBCsmOffset == null || this.ICBCsmOffset.length() != 141){
				this.SetReturnCodeAbnormal("8996", this.ICBCsmOffset);
				return false;
			}
			
			// A different bean class and API name are used; setter results are not checked because
			// the values were validated above.
			eebean.setApiName("Icbc.Accno.Domestic.Offset.Verify");
			eebean.setPikFrom(pikFrom);
			eebean.setZoneNo(cardZoneNo);
			eebean.setFlag(HSMConstants.DOMESTIC_FLAG);
			eebean.setCardNo(pan);
			eebean.setCardNo2(this.valdata);
			eebean.setPinblock(bankPin);
			eebean.setOffset(this.ICBCsmOffset);
		}

		// 数据发送给服务器
		result = (IcbcAccnoBean) Communication.travel(eebean);

		// 判断请求是否被处理
		if (result == null) {
			this.SetReturnCodeToBeanNullError("8999", eebean.mapToString());
			return false;
		}
		// 分析返回结果
		resultCode = result.getReturnCode();
		if (this.isReturnCodeNormal(resultCode)) {
			return true;
		} else {
			this.SetReturnCodeAbnormal(resultCode, eebean.mapToString(), result.mapToString());
			return false;
		}
	}
	
	/**
	 * 换卡不换密码，用新卡号重新计算偏移量
	 * @param newCardNo 新卡号
	 * @return 新卡号对应的偏移量，失败时返回null
	 */
	public String changeCardButNotPass(String newCardNo){
		this.newCardNo = newCardNo;
		IcbcOffsetDomesticBean eebean = new IcbcOffsetDomesticBean();
		String resultCode = null ;
		IcbcOffsetDomesticBean result = null;
		
		// The new card number must be all digits and 11 to 25 long; for example, a 10-digit number
		// records 8996 and returns null.
		if(newCardNo == null || !GF.verifyNumber(newCardNo) || newCardNo.length() > 25 || newCardNo.length() < 11){
			SetReturnCodeAbnormal("8996", newCardNo);
			return null;
		}
		// The card type is taken from the new card number: 16 digits gives "0", and 22 digits is
		// not in the 11–19 range, so the GF check decides it.
		this.cardType=getCardType(newCardNo);
		
		if(this.ICBCsmOffset==null || this.ICBCsmOffset.length()!=141){
			SetReturnCodeAbnormal("8996", this.ICBCsmOffset);
			return null;
		}
		
	    // The request carries only the new card number and the current offset.
	    eebean.setApiName("IcbcOffsetDomestic.ChangeCardButPassDomestic");
		eebean.setCardno2(newCardNo);
		eebean.setOffset(this.ICBCsmOffset);
		
		// 数据发送给服务器
		result = (IcbcOffsetDomesticBean) Communication.travel(eebean);
		// 判断请求是否被处理
		if (result == null) {
			this.SetReturnCodeToBeanNullError("8999", eebean.mapToString());
			return null;
		}
		// 分析返回结果
		resultCode = result.getReturnCode();
		if (this.isReturnCodeNormal(resultCode)) {
		   // The new offset is stored in newSMOffset and returned. ICBCsmOffset still holds the
		   // offset for the old card.
		   this.newSMOffset = result.getOffset2();
		   return this.newSMOffset;
		} else {
			this.SetReturnCodeAbnormal(resultCode, eebean.mapToString(), result.mapToString());
			return null;
		}
	}
	
	
	
	/**
	 * Offset  由gm转ibm3624
	 * @return IBM3624偏移量，失败时返回null
	 */
	public String gmOffsetTransToIbm3624Offset(IBM3624offset ibmOffset){
		DomesticOffsetToInternationBean eebean = new DomesticOffsetToInternationBean();
		String resultCode = null ;
		DomesticOffsetToInternationBean result = null;
		
		// The IBM3624 object's card number is sent as cardno, and this object's valdata is sent as
		// cardno2.
		String pvkfrom = ibmOffset.getpvkFrom();
		String cardZoneNo = ibmOffset.getcardzoneno();//卡号所在区域
		String valdata = ibmOffset.getValdata();
		// Both card numbers must pass the same rule of all digits and length 11 to 25.
		if(valdata == null || !GF.verifyNumber(valdata) || valdata.length() > 25 || valdata.length() < 11){
			this.SetReturnCodeAbnormal("8996", valdata);
			return null;
		}
		// Here the card type comes from the IBM3624 object's card number and is sent in the
		// request.
		this.cardType = getCardType(valdata);
		
		if(this.valdata==null || !GF.verifyNumber(this.valdata) || this.valdata.length() > 25 || this.valdata.length() < 11){
			this.SetReturnCodeAbnormal("8996", this.valdata);
			return null;
		}
		if(pvkfrom==null){
			this.SetReturnCodeAbnormal("8996", pvkfrom);
			return null;
		}
		if(!GF.verifyNumber(cardZoneNo,5)){
			this.SetReturnCodeAbnormal("8996", cardZoneNo);
			return null;
		}
		
		if(this.ICBCsmOffset==null || this.ICBCsmOffset.length()!=141){
			this.SetReturnCodeAbnormal("8996", this.ICBCsmOffset);
			return null;
		}
		
		eebean.setApiName("DomesticPtrInternation");
		
		eebean.setPvkFrom(pvkfrom);
		eebean.setZoneno2(cardZoneNo);
		eebean.setCardno(valdata);
		eebean.setCardno2(this.valdata);
		eebean.setCardType(cardType);
		eebean.setOffset(ICBCsmOffset);
		eebean.setFlag(HSMConstants.DOMESTIC_FLAG);

		// 数据发送给服务器
		result = (DomesticOffsetToInternationBean) Communication.travel(eebean);

		// 判断请求是否被处理
		if (result == null) {
			this.SetReturnCodeToBeanNullError("8999", eebean.mapToString());
			return null;
		}
		// 分析返回结果
		resultCode = result.getReturnCode();
		if (this.isReturnCodeNormal(resultCode)) {
			// The converted offset is returned from offset2 and is not stored on either object.
			return result.getOffset2();
		} else {
			this.SetReturnCodeAbnormal(resultCode, eebean.mapToString(), result.mapToString());
			return null;
		}
	}
	
	
	/**
	 * 由该HSM生成一个随机PIN.
	 * 产生偏移量，并返回<br />
	 * 
	 * @return [0]密码块,[1]第二个密码块，[2]偏移量
	 */
	public String[] generateRandom(Pinblock pinblock){
		// The array holds the first pinblock, the second pinblock and the offset; it is filled
		// only on a normal reply.
		String[] reutrnValue=new String[3];
		OffsetPinBean ipb = new OffsetPinBean();
		String resultCode = null ;
		OffsetPinBean result = null;
		
		// Only CAFM pinblocks are accepted; any other type records 8995.
		if(pinblock instanceof CAFMpinblock){
			String pikfrom = ((CAFMpinblock) pinblock).getpikFrom();
			// The second key source comes from getpikFrom2 and is sent as PikFrom2.
			String pvkfrom = ((CAFMpinblock) pinblock).getpikFrom2();
			String cardZoneNo = ((CAFMpinblock) pinblock).gettranzoneno();
			
			String pan = ((CAFMpinblock) pinblock).getpan();
			//pan要求11位到16位数字
			if(!GF.verifyNumber(pan)|| pan.length() > 16 || pan.length() < 11){
				this.SetReturnCodeAbnormal("8996", pan);
				return null;
			}
			
			if(pikfrom==null){
				this.SetReturnCodeAbnormal("8996", pikfrom);
				return null;
			}
			
			if(pvkfrom==null){
				this.SetReturnCodeAbnormal("8996", pvkfrom);
				return null;
			}
			
			if(!GF.verifyNumber(cardZoneNo,5)){
				this.SetReturnCodeAbnormal("8996", cardZoneNo);
				return null;
			}
			
			ipb.setApiName("OffsetPin.Generate");
			ipb.setPikFrom(pikfrom);
			ipb.setPikFrom2(pvkfrom);
			ipb.setZoneno2(cardZoneNo);
			ipb.setFlag(HSMConstants.DOMESTIC_FLAG); //本行模式
			ipb.setCardno(pan);
		}else{
			this.SetReturnCodeAbnormal("8995", "pinblock实例错误，因为后台不支持");
			return null;
		}
		
		// 数据发送给服务器
		result = (OffsetPinBean) Communication.travel(ipb);
		// 判断请求是否被处理
		if (result == null) {
			this.SetReturnCodeToBeanNullError("8999", ipb.mapToString());
			return null;
		}
		// 分析返回结果
		resultCode = result.getReturnCode();
		if (this.isReturnCodeNormal(resultCode)) {
		   
			// The generated offset replaces ICBCsmOffset, so a later verify on this object uses
			// it.
			this.ICBCsmOffset = result.getOffset();
			
			reutrnValue[0]=result.getPinblock();
			reutrnValue[1]=result.getPinblock2();
			reutrnValue[2]=this.ICBCsmOffset;
			return reutrnValue;
		} else {
			this.SetReturnCodeAbnormal(resultCode, ipb.mapToString(), result.mapToString());
			return null;
		}
	}
	
	
	/**
	 * Returns the constructor's offset or the latest one from generate or generateRandom;
	 * changeCardButNotPass leaves it unchanged.
	 */
	public String getICBCsmOffset() {
		return ICBCsmOffset;
	}
	
	/**
	 * Stays null until changeCardButNotPass gets a normal reply.
	 */
	public String getNewSMOffset() {
		return newSMOffset;
	}
}
