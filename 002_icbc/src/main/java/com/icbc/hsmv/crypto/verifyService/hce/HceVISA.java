/*
 * Builds and sends HceBean requests to the crypto backend for one card, identified by the key
 * form, card number and sequence number fixed in the constructor: MAC generation, MAC
 * verification, ARQC verification and LUK generation. Each operation copies its arguments into the
 * instance fields, then checks key form, PAN and PAN sequence, then a 7-character key index and
 * the operation's own inputs, stopping at the first bad value with reason code 8996. The request
 * is marked domestic and sent with Communication.travel. A null reply gives 8999, and a reply
 * whose return code is not normal goes to SetReturnCodeAbnormal with both beans' string forms.
 * Every failure returns null or false, so callers read the return code to tell the failures apart.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.HceBean;

public class HceVISA extends Hce{
	/* keyindex, 密钥索引 */	
	private String keyindex;
	/* unflag, luc/uamdc标识 */
	private String unflag;
	/* data, 数据 */
	private String data;
	/* mac, mac摘要数据 */
	private String mac;
	/** arqc信息 */
	private String arqc;	
	
	

	/**
	 * 构造函数，对象初始化
	 * 
	 * @param keyForm
	 *            密钥类别
	 * @param psn
	 *            卡片序列号
	 * @param cardNo
	 *            卡号
	 */
	public HceVISA(String keyForm, String psn, String cardNo) {
		// Card identity is kept in the inherited keyForm, PSN and CardNo fields, and every request
		// method reads it from there rather than taking it as arguments, so one instance serves
		// one card.
		super();

		this.keyForm = keyForm;// 设置密钥类别

		PSN = psn;

		CardNo = cardNo;
	}


	/**
	 * mac计算
	 * 
	 * @param keyindex
	 *            密钥索引
	 * @param data
	 *            数据
	 * 
	 * @return mac摘要数据，出现错误返回null
	 */
	public String generateMac(String keyindex,String data){
		//赋值		
		this.keyindex = keyindex;
		// These fields only record the latest inputs for the getters; the request bean below is
		// filled from the parameters, which shadow the fields.
		this.data = data;		
		//默认值
		unflag = "1";
		
		String returns = null;

		//构造Mac信息对象
		HceBean bean = new HceBean();
		
		/* 设置加密服务码，必须是Hce.Mac.Gen */
		bean.setApiName("Hce.Mac.Gen");
		// Key form, PAN and PAN sequence are checked in this order through the bean's setters; a
		// false result stops the call with 8996 and the rejected value, and nothing is sent.
		if (!bean.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal("8996", this.keyForm);
			return returns;
		}

		if (!bean.setPan(this.CardNo)) {
			SetReturnCodeAbnormal("8996", this.CardNo);
			return returns;
		}

		if (!bean.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal("8996", this.PSN);
			return returns;
		}

		// A null key index is rejected in the else branch. Otherwise the index must be exactly 7
		// characters: a 6-character index stops here with 8996 before unflag or data are looked
		// at.
		if (keyindex != null) {
			if(keyindex.length()!= 7){
				SetReturnCodeAbnormal("8996", keyindex);
				return returns;
			}
			bean.setKeyindex(keyindex);
			
			// unflag was forced to 1 a few lines above, so this one-digit check sees that value
			// whatever setUnflag stored earlier.
			if (!GF.verifyNumber(unflag, 1)) {
				SetReturnCodeAbnormal("8996", unflag);
				return returns;
			}
			bean.setUnflag(unflag);
			
			if (!bean.setData(data)) {
				SetReturnCodeAbnormal("8996", data);
				return returns;
			}
			
		}
		else{
			SetReturnCodeAbnormal("8996", keyindex);
			return returns;
		}

		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		HceBean resultbean = (HceBean) Communication.travel(bean);

		/* 通信返回码检查 */
		if (resultbean == null) {
			// A null result from Communication.travel is reported as 8999 together with the
			// request's string form, and the method returns null.
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return returns;
		}
		
		String s = resultbean.getReturnCode();
		// Only a normal return code yields the MAC. Any other code is recorded with both the
		// request and reply strings, and null is returned.
		if (isReturnCodeNormal(s)) {
			returns = resultbean.getMac();
			return returns;
		} else {
			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
			return null;
		}			
	}
	
	/**
	 * mac校验
	 * 
	 * @param keyindex
	 *            密钥索引
	 * @param data
	 *            数据
	 * @param mac
	 *            mac摘要数据
	 * 
	 * @return 校验通过返回true，不通过返回false
	 */
	public boolean verifyMac(String keyindex,String data,String mac){
		//赋值
		this.keyindex = keyindex;
		// Follows the same flow as generateMac, except that the MAC to check is also validated and
		// sent. The outcome is decided only by the backend's return code; nothing is compared
		// locally.
		unflag = "1";
		this.data = data;
		this.mac = mac;
		
		boolean returns = false;
		
		//构造Mac校验对象
		HceBean bean = new HceBean();
		
		/* 设置要调用的服务名 */
		bean.setApiName("Hce.Mac.Verify");
		if (!bean.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal("8996", this.keyForm);
			return false;
		}

		if (!bean.setPan(this.CardNo)) {
			SetReturnCodeAbnormal("8996", this.CardNo);
			return false;
		}

		if (!bean.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal("8996", this.PSN);
			return false;
		}

		if (keyindex != null) {
			if(keyindex.length()!= 7){
				SetReturnCodeAbnormal("8996", keyindex);
				return false;
			}
			bean.setKeyindex(keyindex);
			
			if (!GF.verifyNumber(unflag, 1)) {
				SetReturnCodeAbnormal("8996", keyindex);
				return false;
			}
			bean.setUnflag(unflag);
			
			if (!bean.setData(data)) {
				SetReturnCodeAbnormal("8996", data);
				return false;
			}
			
			if (!bean.setMac(mac)) {
				SetReturnCodeAbnormal("8996", mac);
				return false;
			}
			
		}
		else{
			SetReturnCodeAbnormal("8996", keyindex);
			return false;
		}

		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		HceBean resultbean = (HceBean) Communication.travel(bean);

		/* 通信返回码检查 */
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return returns;
		}
		
		String s = resultbean.getReturnCode();
		// Any non-normal code, whatever its cause, is recorded and gives false. False alone
		// therefore does not tell a failed check from a request error; the return code does.
		if (isReturnCodeNormal(s)) {
			returns = true;
			return returns;
		} else {
			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
			return returns;
		}
	}
	
	/**
	 * arqc校验
	 * 
	 * @param keyindex,
	 *            密钥索引
	 * @param arqc,
	 *            arqc信息
	 * @param data,
	 *            生成arqc的原始数据
	 * 
	 * @return 校验成功或失败 ,成功返回true，校验错误或者出现错误 返回false
	 */		
	public boolean verifyArqc(String keyindex,String arqc,String data){

		//赋值
		this.keyindex = keyindex;
		// Unlike the MAC methods, this method neither sets nor sends unflag. The request carries
		// the key index, the ARQC and the source data.
		this.arqc = arqc;
		this.data = data;
		
		boolean returns =false;
		//构造检验对象
		HceBean bean = new HceBean();
		
		/* 设置要调用的服务名 */
		bean.setApiName("Hce.VisaMaster.Arqc.Verify");
		if (!bean.setKeyForm(this.keyForm)) {	
			SetReturnCodeAbnormal("8996", this.keyForm);	
			return returns;
		}
		
		if (!bean.setPan(this.CardNo)) {
			SetReturnCodeAbnormal("8996", this.CardNo);
			return returns;
		}

		if (!bean.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal("8996", this.PSN);
			return returns;
		}
		
		//keyindex判断
		if (keyindex != null) {
			if(keyindex.length()!= 7){
				SetReturnCodeAbnormal("8996", keyindex);
				return returns;
			}
			bean.setKeyindex(keyindex);
			
			if (!bean.setArqc(arqc)) {
				SetReturnCodeAbnormal("8996", arqc);
				return returns;
			}
			
			if (!bean.setData(data)) {
				SetReturnCodeAbnormal("8996", data);
				return returns;
			}
		}
		else{
			SetReturnCodeAbnormal("8996", keyindex);
			return returns;
		}
		
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		HceBean resultbean = (HceBean) Communication.travel(bean);

		/* 通信返回码检查 */
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return returns;
		}

		String s = resultbean.getReturnCode();
		if (isReturnCodeNormal(s)) {
			returns = true;
			return returns;
		} else {			
			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
		    return returns;
		}
	}	
	
	/**
	 * LUK生成
	 * 
	 * @param keyindex,
	 *            密钥索引
	 *            
	 * @return  luk，出现错误返回null
	 */
	public String generateluk(String keyindex){
		//赋值
		this.keyindex = keyindex;		
		//默认值
		unflag = "1";

		// Only identity, key index and unflag go into this request, with no data input; the LUK is
		// read from the reply bean.
		String returns =null;
		//构造对象
		HceBean bean = new HceBean();
		
		/* 设置要调用的服务名 */
		bean.setApiName("Hce.Lun.Gen");
		if (!bean.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal("8996", this.keyForm);
			return returns;
		}

		if (!bean.setPan(this.CardNo)) {
			SetReturnCodeAbnormal("8996", this.CardNo);
			return returns;
		}

		if (!bean.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal("8996", this.PSN);
			return returns;
		}
		
		//keyindex判断
		if (keyindex != null) {
			if(keyindex.length()!= 7){
				SetReturnCodeAbnormal("8996", keyindex);
				return returns;
			}
			bean.setKeyindex(keyindex);
			
			if (!GF.verifyNumber(unflag, 1)) {
				SetReturnCodeAbnormal("8996", unflag);
				return returns;
			}
			bean.setUnflag(unflag);
		}
		else{
			SetReturnCodeAbnormal("8996", keyindex);
			return returns;
		}
	
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		HceBean resultbean = (HceBean) Communication.travel(bean);

		/* 通信返回码检查 */
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return returns;
		}

		String s = resultbean.getReturnCode();
		if (isReturnCodeNormal(s)) {		
		    returns = resultbean.getLuk();
			return returns;
		} else {
			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
			return returns;
		
		}		
	}
	
	/**
	 * 设置keyindex
	 * 
	 * @param keyindex
	 *            密钥索引
	 */
	public void setKeyindex(String keyindex) {
		// The setters and getters only touch these fields. The operation methods build requests
		// from their own arguments, so values stored through these setters are never put into a
		// request.
		this.keyindex = keyindex;
	}

	/**
	 * 获取keyindex
	 * 
	 * @return 密钥索引，没有赋值则为null
	 */
	public String getKeyindex() {
		return keyindex;
	}
	
	/**
	 * 设置unflag
	 * 
	 * @param unflag
	 *            luc/uamdc标识
	 */
	public void setUnflag(String unflag){
		// Any value stored here is replaced by 1 at the start of generateMac, verifyMac and
		// generateluk.
		this.unflag = unflag;
	}
	
	/**
	 * 获取unflag
	 * 
	 * @return luc/uamdc标识
	 */
	public String getUnflag(){
		return unflag;
	}
	
	/**
	 * 设置data
	 * 
	 * @param data
	 *            数据
	 */
	public void setData(String data){
		this.data = data;
	}
	
	/**
	 * 获取data
	 * 
	 * @return 数据
	 */ 
	public String getData(){
		return data;
	}
	
	/**
	 * 设置mac摘要数据
	 * 
	 * @param mac
	 *            mac摘要数据
	 */
	public void setMac(String mac){
		this.mac = mac;
	}
	
	/**
	 * 获取mac摘要数据
	 * 
	 * @return mac摘要数据
	 */ 
	public String getMac(){
		return mac;
	}

	/**
	 * 设置arqc信息
	 * 
	 * @param arqc
	 *            arqc信息
	 */
	public void setArqc(String arqc){
		this.arqc =arqc;
	}
	
	/**
	 * 获取arqc信息
	 * 
	 * @return arqc信息
	 */ 
	public String getArqc(){
		return arqc;
	}	  
}
