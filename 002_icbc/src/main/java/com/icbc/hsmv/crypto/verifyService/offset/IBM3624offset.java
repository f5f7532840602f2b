/*
 * Checks and converts a card's PIN offset. It builds request beans from the stored card data and a
 * pinblock, sends them to the backend through Communication.travel, and reads the reply. The
 * constructor fixes the offset, PVK source, card zone number and card number, along with a card
 * type derived from that number. verify and accountVerify check a pinblock against that offset; on
 * a normal return code they store the offset the backend sends back. changeCardButNotPass asks the
 * backend for the offset that belongs to a new card number and returns it. Each failure path
 * records a code through the inherited SetReturnCode helpers before returning false or null, so
 * callers should read that code whenever the result is negative.
 */
package com.icbc.hsmv.crypto.verifyService.offset;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.verifyService.pinblock.ISOpinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.Pinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.api.ChangeCardButPassInternationBean;
import com.icbc.hsmv.json.api.IcbcAccnoBean;
import com.icbc.hsmv.json.api.IcbcOffsetDomesticBean;

public class IBM3624offset extends Offset{
	
	//成员变量定义
	private String pvkFrom=null;
	/**
	 * Card-side zone number; it is sent as ZoneNo2, and accountVerify and changeCardButNotPass
	 * require it to pass verifyNumber with length argument 5.
	 */
	private String cardzoneno=null;
	/**
	 * Input offset; every request path rejects it with 8996 unless it is non-null, all digits and
	 * 4 to 12 characters long.
	 */
	public String IBM3624Offset=null; //保存IBM3624Offset
	/**
	 * Assigned only by verify or accountVerify after a normal return code, from getOffset2, so it
	 * stays null until one of them succeeds.
	 */
	public String ICBCsmOffset=null;
	public String newSMOffset=null;
	/**
	 * changeCardButNotPass sets this before any validation, so it holds the new card number even
	 * when that call fails.
	 */
	public String newCardNo=null;
	
	/*************************************************************
	 * @function:IBM3624offset构造函数。 
	 * 
	 * @parameter: 
	 * 		@param ibm3624offset:IBM3624偏移
	 *   	@param pvkFrom:PVK密钥         
	 *      @param cardzoneno:行号        
	 *      @param cardNo :卡号  
	 */
	IBM3624offset(String ibm3624offset,String pvkFrom,String cardzoneno,String cardNo){
		this.IBM3624Offset=ibm3624offset;
		this.pvkFrom=pvkFrom;
		// The card number lives in the inherited valdata, and cardType is derived from it once
		// here; changing valdata later would not update cardType.
		this.valdata=cardNo;
		this.cardType=getCardType(valdata);
		this.cardzoneno=cardzoneno;
	}


	public String generate(Pinblock pinblock){
		return null;
	}


	public boolean verify(Pinblock pinblock){
		//判断pinblock对象的具体实例
		if ( (pinblock instanceof PinblockEnvelope) || (pinblock instanceof ISOpinblock) ){
		}else{
			// Only the two accepted pinblock kinds pass; any other kind, including null
			// (instanceof is false for null), is reported as 8995.
			this.SetReturnCodeAbnormal("8995", "pinblock实例错误，因为ISOpinblockAutomatic后台不支持");
			return false;
		}
		
		//创建请求Bean对象
		IcbcOffsetDomesticBean responseBean=null;
		IcbcOffsetDomesticBean requestBean=new IcbcOffsetDomesticBean();
		
		//设置请求Bean各参数
		if(pinblock instanceof PinblockEnvelope){
			// Envelope path: the pinblock contributes only its envelope, so no PIK source,
			// transaction zone or PAN is sent, only the card-side fields held by this object.
			String envelope=((PinblockEnvelope)pinblock).getPinblock();
			requestBean.setApiName("IcbcOffsetDomestic.IcbcOffsetVerifyDomestic");
			//信封
			if( requestBean.setEnvelope(envelope) ){
			}else{
				// Each bean setter returns false when it rejects its value, and the 8996 code
				// records the rejected value itself.
				this.SetReturnCodeAbnormal("8996", envelope);
				return false;
			}
			//pvkFrom
			if( requestBean.setPvkForm(this.pvkFrom) ){
			}else{
				this.SetReturnCodeAbnormal("8996", this.pvkFrom);
				return false;
			}
			//zoneno2 卡行号
			if(requestBean.setZoneNo2(this.cardzoneno)){
			}else{
				this.SetReturnCodeAbnormal("8996", this.cardzoneno);
				return false;}
			//cardno2
			if( requestBean.setCardno2(this.valdata) ){
			}else{
				this.SetReturnCodeAbnormal("8996", this.valdata);
				return false;	}
			//cardType
			requestBean.setCardType(this.cardType);
			//IBM3624Offset
			if(this.IBM3624Offset==null){
				this.SetReturnCodeAbnormal("8996", this.IBM3624Offset);
				return false;
			}else if(GF.verifyNumber(this.IBM3624Offset)){
				if(this.IBM3624Offset.length()>=4 && this.IBM3624Offset.length()<=12){
					requestBean.setOffset(IBM3624Offset);
				}else{
					this.SetReturnCodeAbnormal("8996", this.IBM3624Offset);
					return false;
				}
			}else{
				this.SetReturnCodeAbnormal("8996", this.IBM3624Offset);
				return false;
			}
			//flag
			requestBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		}
		// ISO path: PIK source, transaction zone number, PAN, card type and pinblock come from the
		// pinblock, while PVK source, card zone number and card number come from this object.
		if(pinblock instanceof ISOpinblock){
			String pinblockObj=((ISOpinblock)pinblock).getPinblock();
			String pikForm=((ISOpinblock)pinblock).getpikFrom();
			String pvkFrom=this.pvkFrom;
			String trnazoneno=((ISOpinblock)pinblock).gettranzoneno();
			String cardzoneno=this.cardzoneno;
			String pancardno=((ISOpinblock)pinblock).getpan();
			String cardNo2=this.valdata;
			String cardType=((ISOpinblock)pinblock).getCardType();
			requestBean.setApiName("IcbcOffsetDomestic.IcbcOffsetVerifyInternation");
			
			//pikFrom
			if( requestBean.setPikFrom(pikForm) ){
			}else{
				this.SetReturnCodeAbnormal("8996", pikForm);
				return false;
			}
			//pvkFrom
			if( requestBean.setPvkForm(pvkFrom) ){
			}else{
				this.SetReturnCodeAbnormal("8996", pvkFrom);
				return false;
			}
			//zoneno
			if( requestBean.setZoneNo(trnazoneno) ){
			}else{
				this.SetReturnCodeAbnormal("8996", trnazoneno);
				return false;
			}
			//cardzoneno
			if( requestBean.setZoneNo2(cardzoneno) ){
			}else{
				this.SetReturnCodeAbnormal("8996", cardzoneno);
				return false;
			}
			//pancard
			if( requestBean.setCardno(pancardno) ){
			}else{
				this.SetReturnCodeAbnormal("8996", pancardno);
				return false;
			}
			//cardNo2
			if( requestBean.setCardno2(cardNo2) ){
			}else{
				this.SetReturnCodeAbnormal("8996", cardNo2);
				return false;
			}
			//cardType
			requestBean.setCardType(cardType);
			//pinblock
			if( requestBean.setPinblock(pinblockObj) ){
			}else{
				this.SetReturnCodeAbnormal("8996", pinblockObj);
				return false;
			}
			//IBM3624Offset
			if(this.IBM3624Offset==null){
				this.SetReturnCodeAbnormal("8996", this.IBM3624Offset);
				return false;
			}else if(GF.verifyNumber(this.IBM3624Offset)){
				if(this.IBM3624Offset.length()>=4 && this.IBM3624Offset.length()<=12){
					requestBean.setOffset(IBM3624Offset);
				}else{
					this.SetReturnCodeAbnormal("8996", this.IBM3624Offset);
					return false;
				}
			}else{
				this.SetReturnCodeAbnormal("8996", this.IBM3624Offset);
				return false;
			}
			requestBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		}
		
		//与后台进行交互
		responseBean=(IcbcOffsetDomesticBean)Communication.travel(requestBean);

		//判断返回
		if(responseBean==null){
			//与后台交互错误
			this.SetReturnCodeToBeanNullError("8999", requestBean.mapToString());
			return false;
		}else{
			String returnCode=responseBean.getReturnCode();
			// On a normal code the offset returned by the backend is kept for getICBCsmOffset;
			// otherwise the backend code is recorded with both bean dumps.
			boolean  flag=isReturnCodeNormal(returnCode);
			if(flag){
				//如果为正常返回码 则得到后台返回的偏移
				this.ICBCsmOffset=responseBean.getOffset2();
				return true;
			}else{
				//如果为不正常返回码
				this.SetReturnCodeAbnormal(returnCode, requestBean.mapToString(), responseBean.mapToString());
				return false;
			}
		}
	}
	
	//国际账号客户纠错(偏移)验证
	public boolean accountVerify(Pinblock pinblock)
	{
		//判断pinblock对象的具体实例
		if( (pinblock instanceof ISOpinblock) ){
		}else{
			this.SetReturnCodeAbnormal("8995", "pinblock实例错误，因为后台不支持");
			return false;
		}
		
		IcbcAccnoBean responseBean=null;
		
		//取得请求各参数
		String pikFrom = ((ISOpinblock)pinblock).getpikFrom();
		String pvkFrom = this.pvkFrom;
		String trnaZoneNo = ((ISOpinblock)pinblock).gettranzoneno();
		String ZoneNo2 = this.cardzoneno;
		String cardNo = ((ISOpinblock)pinblock).getpan();
		String cardNo2 = valdata;
		String pinblockObj = ((ISOpinblock)pinblock).getPinblock();
		String IBM3624Offset = this.IBM3624Offset;
		String flag = HSMConstants.DOMESTIC_FLAG;
		
		//验证各字段合法性
		if(GF.verifyNumber(this.valdata, 25) && GF.verifyNumber(cardNo, 25) ) {
		}else{
				this.SetReturnCodeAbnormal("8996", GF.verifyNumber(this.valdata, 25) ? cardNo : valdata);
				return false;
		}
		
		// The pinblock must pass verifyHex with 16 before it is sent.
		if( GF.verifyHex(pinblockObj, 16) ){
		}else{
				this.SetReturnCodeAbnormal("8996", pinblockObj);
				return false;
		}
		
		// The setters below ignore their return values, so these checks are all the validation the
		// request gets; PIK and PVK sources are only checked for null.
		if( pikFrom==null ){
				this.SetReturnCodeAbnormal("8996", pikFrom);
				return false;
		}
		
		if( pvkFrom==null ){
				this.SetReturnCodeAbnormal("8996", pvkFrom);
				return false;
		}
		
		if( GF.verifyNumber(trnaZoneNo, 5) ){
		}else{
				this.SetReturnCodeAbnormal("8996", trnaZoneNo);
				return false;
		}
		
		if(GF.verifyNumber(ZoneNo2, 5)){
		}else{
				this.SetReturnCodeAbnormal("8996", ZoneNo2);	
				return false;
		}
		
		if(IBM3624Offset == null)
		{
			this.SetReturnCodeAbnormal("8996", IBM3624Offset);
			return false;
		}
		else
		{
			if(GF.verifyNumber(IBM3624Offset)
					&& IBM3624Offset.length() >= 4 && IBM3624Offset.length() <= 12){
			}else{
				this.SetReturnCodeAbnormal("8996", IBM3624Offset);
				return false;
			}
		}
	
		// The bean is built only after every field has passed, so no partial request is ever sent.
		IcbcAccnoBean requestBean=new IcbcAccnoBean();
		requestBean.setApiName("Icbc.Accno.Internation.Offset.Verify");
		requestBean.setPikFrom(pikFrom);
		requestBean.setPvkFrom(pvkFrom);
		requestBean.setZoneNo(trnaZoneNo);
		requestBean.setZoneNo2(ZoneNo2);
		requestBean.setFlag(flag);
		requestBean.setCardNo(cardNo);
		requestBean.setCardNo2(cardNo2);
		requestBean.setPinblock(pinblockObj);
		requestBean.setOffset(IBM3624Offset);
	
		//与后台进行交互
		responseBean=(IcbcAccnoBean)Communication.travel(requestBean);

		//判断返回
		if(responseBean==null){
			//与后台交互错误
			this.SetReturnCodeToBeanNullError("8999", requestBean.mapToString());
			return false;
		}else{
			// Same reply handling as verify: a normal code stores the backend's offset, any other
			// code is recorded with both dumps.
			String returnCode=responseBean.getReturnCode();
			boolean  flag1=isReturnCodeNormal(returnCode);
			if(flag1){
				//如果为正常返回码 则得到后台返回的偏移
				this.ICBCsmOffset=responseBean.getOffset2();
				return true;
			}else{
				//如果为不正常返回码
				this.SetReturnCodeAbnormal(returnCode, requestBean.mapToString(), responseBean.mapToString());
				return false;
			}
		}
	}

	/*******************************************************
	 * @function:生成随机新旧偏移。  
	 * 目前只返回长度为2的空数组。
	 * 
	 * @return
	 */
	public String[] generateRandom(Pinblock pinblock){
		// Both entries are null, so callers get no offsets from this array.
		String[] randomOffset=new String[2];
		return randomOffset;
	}
	
	/**********************************************************
	 * @function:换卡，由后台将原偏移转换为新卡号的偏移。
	 *
	 * @parameter:
	 *    @param newcardNo:新卡号 
	 *    
	 * @return:String
	 *    后台返回的偏移，失败时为null。
	 */
	public String changeCardButNotPass(String newcardNo){
		this.newCardNo = newcardNo;
		ChangeCardButPassInternationBean requestBean=new ChangeCardButPassInternationBean();
		
		String cardno=null;
		String cardType=null;
		String cardno2=null;
		String zoneno2=null;
		String pvkFrom=null;
		String offset=null;
		String original_offset=null;
		String flag=null;
		
		//字段合法性判断
		cardno = this.valdata;
		if(cardno != null){
			// Card number rule: digits only, 11 to 25 characters; for example a 19-digit number
			// passes, while a 10-digit one stops with 8996.
			if(GF.verifyNumber(cardno) && cardno.length()<=25 && cardno.length()>=11){	
			}else{
				SetReturnCodeAbnormal("8996", cardno);
				return null;
			}
		}else{
			SetReturnCodeAbnormal("8996", cardno);
			return null;			
		}
		
		// Card type comes from the constructor's derivation and is sent without a check.
		cardType = this.cardType;
		
		// The new card number must meet the same rule as the current one before the request is
		// built.
		cardno2 = newcardNo;
		if(cardno2 != null){
			if(GF.verifyNumber(cardno2) && cardno2.length()<=25 && cardno2.length()>=11){	
			}else{
				SetReturnCodeAbnormal("8996", cardno2);
				return null;
			}
		}else{
			SetReturnCodeAbnormal("8996", cardno2);
			return null;			
		}
		
		// The zone number goes through verifyNumber with 5, as in accountVerify.
		zoneno2 = this.cardzoneno;
		if(GF.verifyNumber(zoneno2, 5)){
		}else{
			SetReturnCodeAbnormal("8996", zoneno2);
			return null;
		}
		
		pvkFrom = this.pvkFrom;
		if(pvkFrom == null){
			SetReturnCodeAbnormal("8996", pvkFrom);
			return null;	
		}
		
		// Same offset rule as in verify; only a passing value becomes the original offset that is
		// sent.
		if(IBM3624Offset != null){
			if(GF.verifyNumber(IBM3624Offset) && IBM3624Offset.length() >= 4 && IBM3624Offset.length() <= 12){	
				original_offset = IBM3624Offset;
			}else{
				SetReturnCodeAbnormal("8996", IBM3624Offset);
				return null;
			}
		}else{
			SetReturnCodeAbnormal("8996", IBM3624Offset);
			return null;
		}
		
		flag=HSMConstants.DOMESTIC_FLAG;
		requestBean.setApiName("ChangeCardButPass.Internation");
		requestBean.setCardno(cardno);
		requestBean.setCardType(cardType);
		requestBean.setCardno2(cardno2);
		requestBean.setZoneno2(zoneno2);
		requestBean.setPvkFrom(pvkFrom);
		requestBean.setOffset(original_offset);
		requestBean.setFlag(flag);
		
		ChangeCardButPassInternationBean responseBean=null;
		// The request pairs the current card and offset with the new card number, so the backend
		// can return the offset that matches the new card.
		responseBean=(ChangeCardButPassInternationBean)Communication.travel(requestBean);
		if(responseBean==null){
		
			this.SetReturnCodeToBeanNullError("8999", requestBean.mapToString());
			return null;
		}else{
			String returnCode=responseBean.getReturnCode();
			boolean  flag1=isReturnCodeNormal(returnCode);
			if(flag1){
				//如果为有效返回码 则得到后台返回的偏移
				offset=responseBean.getOffset2();
				// Unlike verify, the converted offset is returned to the caller, not stored in a
				// field.
				return offset;
			}else{
				
				this.SetReturnCodeAbnormal(returnCode, requestBean.mapToString(), responseBean.mapToString());
				return null;
			}
		}
	}
	
	//获取IBM3624Offset
	public String getIBM3624Offset(){
		return this.IBM3624Offset;
	}
	
	//获取ICBCsm偏移
	public String getICBCsmOffset(){
		// Null until verify or accountVerify has received a normal return code.
		return this.ICBCsmOffset;
	}
	//获取 pvkFrom
	public String getpvkFrom(){
		return this.pvkFrom;
	}
	//获取 cardzoneno
	public String getcardzoneno(){
		return this.cardzoneno;
	}
	//获取valdata
	public String getvaldata(){
		return this.valdata;
	}


}
