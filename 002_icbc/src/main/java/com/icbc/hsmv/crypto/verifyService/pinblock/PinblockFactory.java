/*
 * Builds Pinblock objects and converts a PIN block between its ISO form and its envelope forms,
 * sending one request bean through Communication.travel and reading the answer bean. The static
 * getInstance overloads only wrap their arguments. pinblockTranfer reads the fields of its two
 * Pinblock arguments by their runtime class, checks them for the chosen type code, fills the
 * request bean for that type and copies the answer fields into a result array. pinblockTranfer2
 * does the same for the SM2 envelope to SM4 key path. Both conversion methods report the failures
 * they detect through the inherited HSMResult setters and return null, so callers must test for
 * null before reading a result.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.DomesticPtrInternationBean;
import com.icbc.hsmv.json.api.DomesticPtrInternationZBean;
import com.icbc.hsmv.json.api.IcbcAccnoBean;
import com.icbc.hsmv.json.api.IsopEnvlPTRBean;
import com.icbc.hsmv.json.api.PinblockIso0Bean;
import com.icbc.hsmv.json.api.Sm2EnvelopeToSm4pikBean;
import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * Extends HSMResult so the instance conversion methods can record a return code and the failing
 * data on the object itself; the static getInstance methods do not touch that state.
 */
public class PinblockFactory extends HSMResult{

	/**
	 * 取得pinblock的实例
	 * @param pikFrom  密钥标识
	 * @param zoneNo   区域号
	 * @param pan      卡号
	 * @param pinblock pinblock
	 * @return
	 */
	public static Pinblock getInstance(String pikFrom,String zoneNo,String pan,String pinblock){
		// pinblockTranfer checks these values when this object is p1 for type 0 and when it is p2
		// for type 5; types 2 and 4 pass them on without local checks.
		return new ISOpinblock(pikFrom,zoneNo,pan,pinblock) ;
	}

	/**
	 * 取得pinblock的实例
	 * @param brno        行号
	 * @param zoneno      区域号
	 * @param workface    工作面号
	 * @param pinblock    pinblock
	 * @param workdate    工作日期          
	 * @return
	 */
	public static Pinblock getInstance(String brno, String zoneno,
			String workface, String pinblock, String workdate){
		// The constructor takes the values in a different order from this method's parameters,
		// pinblock first and brno last, with null in the second slot; workdate is set afterwards
		// rather than passed in.
		ISOpinblockAutomatic pb = new ISOpinblockAutomatic(pinblock, null, workface, zoneno, brno);
		pb.setWorkdate(workdate);
		return pb;
	}

	/**
	 * 取得pinblock信封的接口实例
	 * @param envelope
	 * @return
	 */
	public static Pinblock getInstance(String envelope){
		return new PinblockEnvelope(envelope) ;
	}

	/**
	 * pinblock的互相转换
	 * @param p1         pinblock
	 * @param p2         将pinblock转换为p2类型的pinblock
	 * @param type       用于的转换方式
	 * 				 0  ISOpinblock  ==> PinblockEnvelope
	 * 				 1  不支持
	 * 				 2  PinblockEnvelope  ==> ISOpinblock
	 * 				 3  PinblockEnvelope  ==>  ISOpinblockAutomatic
	 * 				 4  ISOpinblock  	==> ISOpinblock(不做卡号校验)
	 *               5  从内部信封产生外部信封, p1应该为PinblockEnvelope类型, p2应该为ISOpinblock类型
	 * @return  
	 * 			    type为0, 返回字符串数组, String[]{信封}
	 * 				type为1, 发生错误
	 * 				type为2, 返回字符串数组, String[]{转换为外部pinblock}
	 * 				type为3, 返回字符串数组, String[]{转换为pinblock, pinkey, workdate}
	 * 				type为4, 返回字符串数组, String[]{转换为pinblock}
	 * 				type为5, 返回字符串数组, String[]{转换为pinblock}
	 * 				type为其余, 发生错误
	 * 		
	 */
	
	public String[] pinblockTranfer(Pinblock p1 ,Pinblock p2 ,String type) {
		// Only the six codes 0 to 5 get past this gate; null or any other string falls to the
		// final else and is reported with 8996. Type 1 passes the gate only to be rejected further
		// down.
		if(type!=null && (type.equalsIgnoreCase("0") 
				|| type.equalsIgnoreCase("1")
				|| type.equalsIgnoreCase("2")
				|| type.equalsIgnoreCase("3")
				|| type.equalsIgnoreCase("4")
                || type.equalsIgnoreCase("5"))){
			// On success slot 0 holds the converted value; slots 1 and 2 are filled only by type
			// 3, with the pin key and the work date, and stay null for the other types.
			String[] result = new String[3];
			// brno和workface由p1、p2共用，p2为ISOpinblockAutomatic时覆盖p1的值
			String  pikFrom1  = null,
					zoneNo1   = null,
					pan1 	  = null,
					brno	  = null,
					workface  = null,
					pinblock1 = null,
			
					pikFrom2  = null,
					zoneNo2	  = null,
					pan2      = null,
					pinblock2 = null,
			
					envelope1 = null;
			
			// Values are taken according to the runtime class of p1; a p1 of another class, or a
			// null p1, leaves every p1 value null. Only a PinblockEnvelope supplies envelope1.
			if(p1 instanceof ISOpinblock){
				pikFrom1  = ((ISOpinblock)p1).getpikFrom();
				zoneNo1	  = ((ISOpinblock)p1).gettranzoneno();
				pan1      = ((ISOpinblock)p1).getpan();
				pinblock1 = ((ISOpinblock)p1).getPinblock();
			}
			else if(p1 instanceof ISOpinblockAutomatic){
				brno 	   = ((ISOpinblockAutomatic)p1).getBrno();
				zoneNo1	   = ((ISOpinblockAutomatic)p1).getZoneno();
				workface   = ((ISOpinblockAutomatic)p1).getWorkface();
				pinblock1  = ((ISOpinblockAutomatic)p1).getPinblock();
			}
			else if(p1 instanceof PinblockEnvelope){
				envelope1 = ((PinblockEnvelope)p1).getPinblock();
			}
			
			// Only the destination key id, zone and card number come from p2; its pinblock is
			// never read, so pinblock2 stays null.
			if(p2 instanceof ISOpinblock){
				pikFrom2  = ((ISOpinblock)p2).getpikFrom();
				zoneNo2	  = ((ISOpinblock)p2).gettranzoneno();
				pan2      = ((ISOpinblock)p2).getpan();
			}
			else if(p2 instanceof ISOpinblockAutomatic){
				brno 	   = ((ISOpinblockAutomatic)p2).getBrno();
				zoneNo2	   = ((ISOpinblockAutomatic)p2).getZoneno();
				workface   = ((ISOpinblockAutomatic)p2).getWorkface();
			}
			TranMessageBean in = null;
			TranMessageBean out = null;
			// Type 0 checks all four source values before building the request, and each check
			// reports the failing value with 8996. For the card number the length must be 12 to
			// 25, so a 16-digit number passes and an 11-digit one is rejected.
			if(type.equalsIgnoreCase("0")){
				if(pikFrom1==null){//判断密钥标识不为空（非空字符串）
					SetReturnCodeAbnormal("8996",pikFrom1);
					return null;
				}
				if(!GF.verifyNumber(zoneNo1,5)){
					SetReturnCodeAbnormal("8996",zoneNo1);
					return null;
				}
				if(!GF.verifyNumber(pan1)||pan1.length()>25||pan1.length()<12){
					SetReturnCodeAbnormal("8996",pan1);
					return null;
				}
				if(!GF.verifyHex(pinblock1,16)){//判断pinblock是否为16位十六进制
					SetReturnCodeAbnormal("8996",pinblock1);
					return null;
				}
				in = new IsopEnvlPTRBean();
				((IsopEnvlPTRBean)in).setApiName("IsopEnvlPTR");
				((IsopEnvlPTRBean)in).setFlag(HSMConstants.DOMESTIC_FLAG); //调用国产密钥强保护机
				((IsopEnvlPTRBean)in).setPikFrom(pikFrom1);
				((IsopEnvlPTRBean)in).setZoneNo(zoneNo1);
				((IsopEnvlPTRBean)in).setCardno(pan1);
				((IsopEnvlPTRBean)in).setCardType("0");
				((IsopEnvlPTRBean)in).setPinblock(pinblock1);
				out = (IsopEnvlPTRBean)Communication.travel(in);
				
			}
			// Type 1 has no conversion path; it is rejected with 8996 and the type code as data.
			if(type.equalsIgnoreCase("1")){
				SetReturnCodeAbnormal("8996",type);
				return null;
			}
			// Type 2 sends the envelope from p1 together with the destination key id and zone from
			// p2, with no local checks on any of the three.
			if(type.equalsIgnoreCase("2")){
				in = new DomesticPtrInternationBean();
				((DomesticPtrInternationBean)in).setApiName("DomesticPtrInternation.generate");
				((DomesticPtrInternationBean)in).setFlag(HSMConstants.DOMESTIC_FLAG); //调用国产密钥强保护机
				((DomesticPtrInternationBean)in).setPikFrom(pikFrom2);
				((DomesticPtrInternationBean)in).setZoneNo(zoneNo2);
				((DomesticPtrInternationBean)in).setEnvelope(envelope1);
				out = (DomesticPtrInternationBean)Communication.travel(in);
			}
			// Type 3 takes its zone only from p2, so a p2 that is neither an ISOpinblockAutomatic
			// nor an ISOpinblock sends a null zone.
			if(type.equalsIgnoreCase("3")){
				in = new DomesticPtrInternationZBean();
				((DomesticPtrInternationZBean)in).setApiName("DomesticPtrInternationZ.generate");
				((DomesticPtrInternationZBean)in).setBrno(brno);
				((DomesticPtrInternationZBean)in).setZoneno(zoneNo2);
				((DomesticPtrInternationZBean)in).setWorkface(workface);
				((DomesticPtrInternationZBean)in).setEnvelope(envelope1);
				((DomesticPtrInternationZBean)in).setFlag(HSMConstants.DOMESTIC_FLAG);
				out = (DomesticPtrInternationZBean)Communication.travel(in);
			}
			// Every value is mapped one to one onto the request; pinblockOut carries pinblock2,
			// which is null here, and the translated block is read back from the answer's
			// pinblockOut.
			if(type.equalsIgnoreCase("4")){
				in = new PinblockIso0Bean();
				((PinblockIso0Bean)in).setApiName("PinblockIso0Bean.DesTranslateIso0");
				((PinblockIso0Bean)in).setPikFrom1(pikFrom1);
				((PinblockIso0Bean)in).setPikFrom2(pikFrom2);
				((PinblockIso0Bean)in).setZoneNo(zoneNo1);
				((PinblockIso0Bean)in).setZoneNo2(zoneNo2);
				((PinblockIso0Bean)in).setCardNo1(pan1);
				((PinblockIso0Bean)in).setCardNo2(pan2);
				((PinblockIso0Bean)in).setPinblockIn(pinblock1);
				((PinblockIso0Bean)in).setPinblockOut(pinblock2);
				((PinblockIso0Bean)in).setFlag(HSMConstants.DOMESTIC_FLAG);
				out = (PinblockIso0Bean)Communication.travel(in);
			}
			//pinblock内部信封转换为外部信封
            if(type.equalsIgnoreCase("5")){
                // Type 5 checks, in order, the envelope, the destination key id, the card number
                // and the zone, and reports the first failing value with 8996.
                boolean flag = PinblockEnvelope.checkEnvelope(envelope1);
                if (null == envelope1 || !flag) {
                    SetReturnCodeAbnormal("8996", envelope1);
                    return null;
                }
                if(pikFrom2==null){//判断密钥标识不为空（非空字符串）
                    SetReturnCodeAbnormal("8996",pikFrom2);
                    return null;
                }
                // Unlike type 0, there is no explicit length range here; the card number only has
                // to pass GF.verifyNumber with 25.
                if(!GF.verifyNumber(pan2, 25)){
                    SetReturnCodeAbnormal("8996", pan2);
                    return null;
                }
                if(!GF.verifyNumber(zoneNo2, 5)){
                    SetReturnCodeAbnormal("8996", zoneNo2);
                    return null;
                }
                in = new IcbcAccnoBean();
                ((IcbcAccnoBean)in).setApiName("Icbc.Domestic.ZPtr.Accno");
                ((IcbcAccnoBean)in).setZoneNo(zoneNo2);
                ((IcbcAccnoBean)in).setPikFrom(pikFrom2);
                ((IcbcAccnoBean)in).setEnvelope(envelope1);
                ((IcbcAccnoBean)in).setCardNo(pan2);
                ((IcbcAccnoBean)in).setFlag(HSMConstants.DOMESTIC_FLAG);
                out = (IcbcAccnoBean)Communication.travel(in);
            }
			// When no answer bean comes back, the request map is attached to the 8999 error so the
			// fields that were sent can be traced.
			if(out==null){
				SetReturnCodeToBeanNullError("8999",in.mapToString());
				return null;
			}
			String inner_return_code = out.getReturnCode();
			// On a normal code the type selects which answer getters fill the result; each cast
			// matches the request class that was built above for the same type.
			if(isReturnCodeNormal(inner_return_code)){
				if(type.equalsIgnoreCase("0")){
					result[0] = ((IsopEnvlPTRBean)out).getEnvelope();
					result[1] = null;
					result[2] = null;
				}
				else if(type.equalsIgnoreCase("2")){
					result[0] = ((DomesticPtrInternationBean)out).getPinblock2();
					result[1] = null;
					result[2] = null;
				}
				else if(type.equalsIgnoreCase("3")){
					result[0] = ((DomesticPtrInternationZBean)out).getPinblock();
					result[1] = ((DomesticPtrInternationZBean)out).getPinkey();
					result[2] = ((DomesticPtrInternationZBean)out).getWorkdate();
				}
				else if(type.equalsIgnoreCase("4")){
					result[0] = ((PinblockIso0Bean)out).getPinblockOut();
					result[1] = null;
					result[2] = null;
				}
                else if(type.equalsIgnoreCase("5")){
                    result[0] = ((IcbcAccnoBean)out).getPinblock();
                    result[1] = null;
                    result[2] = null;
                }
				return result;
			}
			else{
				// A non-normal code from the answer is passed on unchanged, together with both the
				// request map and the answer map.
				SetReturnCodeAbnormal(inner_return_code,in.mapToString(),out.mapToString());
				return null;
			}
		}
		else{
			SetReturnCodeAbnormal("8996",type);
			return null;
		}
	}

	/**
	 * 信封基于SM2,SM4WRK算法的转换pinblock用来转加密机
	 * @param envelopeFrom
	 * @param pikTo
	 * @param cardno
	 * @return
	 */
	public String pinblockTranfer2(PinblockEnvelope envelopeFrom,String pikTo, String cardno) {
		// envelopeFrom must not be null; its pinblock must be non-null and at most 500 characters
		// long, so a 501-character envelope is rejected with 8996.
		String envelopeData = envelopeFrom.getPinblock();
		if(envelopeData == null || envelopeData.length() > 500){
			SetReturnCodeAbnormal("8996",envelopeData);
			return null;
		}
		// The target key is rejected only when GF.verifyHex fails with both 56 and 72; passing
		// either one is enough.
		if(!GF.verifyHex(pikTo,56)&&!GF.verifyHex(pikTo, 72)){
			SetReturnCodeAbnormal("8996",pikTo);
			return null;
		}
		// The card bounds here are 11 to 19 characters, not the 12 to 25 used by type 0: 19 digits
		// pass and 20 are rejected.
		if(cardno == null || !GF.verifyNumber(cardno) ||
				cardno.length()>19 || cardno.length()<11){
			SetReturnCodeAbnormal("8996",cardno);
			return null;
		}

		// Unlike the pinblockTranfer requests, no flag is set on this request.
		TranMessageBean in = new Sm2EnvelopeToSm4pikBean();
		((Sm2EnvelopeToSm4pikBean)in).setApiName("Sm2Envelope.To.Sm4pik");
		((Sm2EnvelopeToSm4pikBean)in).setEnvelope(envelopeData);
		((Sm2EnvelopeToSm4pikBean)in).setSm4pik(pikTo);
		((Sm2EnvelopeToSm4pikBean)in).setCardno(cardno);
		TranMessageBean out = (Sm2EnvelopeToSm4pikBean)Communication.travel(in);

		if(out==null){
			SetReturnCodeToBeanNullError("8999",in.mapToString());
			return null;
		}
		String inner_return_code = out.getReturnCode();
		if(isReturnCodeNormal(inner_return_code)){
			// Only the converted pinblock is returned; every failure path above returns null
			// instead.
			return ((Sm2EnvelopeToSm4pikBean)out).getPinblock2();
		}
		else{
			SetReturnCodeAbnormal(inner_return_code,in.mapToString(),out.mapToString());
			return null;
		}
	}
}
