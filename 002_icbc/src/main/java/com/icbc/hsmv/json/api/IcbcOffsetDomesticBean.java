/*
 * Holds the fields of the domestic and international offset commands, the card-change command and
 * the two key-fetch commands, all as nullable strings in the inherited map. The constants name
 * these commands. Most setters guard their input and return a boolean. setEnvelope relies on
 * PinblockEnvelope.checkEnvelope, setPinblock on GF.verifyHex, the zone and card setters on
 * GF.verifyNumber, and the pikFrom and pvkFrom setters reject only null. When a check fails the
 * setter returns false without writing, so the key keeps its earlier value. flag, cardType, offset
 * and offset2 are stored unchecked. The constructor and clean() register and null the same eleven
 * keys.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcOffsetDomesticBean extends TranMessageBean {

	public final static String OffsetGenerateDomestic = "IcbcOffsetDomestic.OffsetGenerateDomestic";// 偏移量生成
	public final static String OffsetVerifyDomestic = "IcbcOffsetDomestic.OffsetVerifyDomestic";// 偏移量校验
	public final static String OffsetGenerateInternation = "IcbcOffsetDomestic.OffsetGenerateInternation";// 国际卡偏移量生成
	public final static String OffsetVerifyInternation = "IcbcOffsetDomestic.OffsetVerifyInternation";// 国际卡偏移量校验
	public final static String IcbcOffsetVerifyDomestic = "IcbcOffsetDomestic.IcbcOffsetVerifyDomestic";// ICBC新格式校验
	public final static String IcbcOffsetVerifyInternation = "IcbcOffsetDomestic.IcbcOffsetVerifyInternation";// ICBC新格式校验

	public final static String ChangeCardButPassDomestic = "IcbcOffsetDomestic.ChangeCardButPassDomestic";// 换卡换密码专用
	public final static String GetBthapkey = "IcbcOffsetDomestic.GetBthapkey";// 工作密码BTHAPKEY
	public final static String GetBthwkaps = "IcbcOffsetDomestic.GetBthwkaps";// 文件转移密钥BTHWKAPS

	public IcbcOffsetDomesticBean() {
		super();
		// This bean uses the camel-case keys zoneNo and zoneNo2, while other beans use zoneno; map
		// lookups match the exact string.
		map.put("envelope", null);
		map.put("pikFrom", null);
		map.put("zoneNo", null);
		map.put("pvkFrom", null);
		map.put("zoneNo2", null);

		map.put("flag", null);

		map.put("cardno", null);

		map.put("cardno2", null);

		map.put("cardType", null);

		map.put("pinblock", null);
		map.put("offset", null);

		map.put("offset2", null);

	}

	@Override
	public void clean() {
		super.clean();
		map.put("envelope", null);
		map.put("pikFrom", null);
		map.put("zoneNo", null);
		map.put("pvkFrom", null);
		map.put("zoneNo2", null);

		map.put("flag", null);

		map.put("cardno", null);

		map.put("cardno2", null);

		map.put("cardType", null);

		map.put("pinblock", null);
		map.put("offset", null);

		map.put("offset2", null);
	}

	// get/set
	public String getEnvelope() {
		return map.get("envelope");
	}

	/**
	 * The envelope is stored only when PinblockEnvelope.checkEnvelope accepts it; otherwise the
	 * method returns false and leaves the map unchanged.
	 */
	public boolean setEnvelope(String envelope) {
		if (!PinblockEnvelope.checkEnvelope(envelope))
			return false;
		map.put("envelope", envelope);
		return true;
	}

	public String getPikFrom() {
		return map.get("pikFrom");
	}

	/**
	 * Rejects only null; any other string is stored as it is.
	 */
	public boolean setPikFrom(String pikFrom) {
		if (pikFrom == null)
			return false;
		map.put("pikFrom", pikFrom);
		return true;
	}

	public String getZoneNo() {
		return map.get("zoneNo");
	}

	/**
	 * Stores the value only if GF.verifyNumber(zoneNo, 5) accepts it.
	 */
	public boolean setZoneNo(String zoneNo) {
		if (!GF.verifyNumber(zoneNo, 5))
			return false;
		map.put("zoneNo", zoneNo);
		return true;
	}

	public String getPvkFrom() {
		return map.get("pvkFrom");
	}

	/**
	 * Writes the pvkFrom key, which is the key that getPvkFrom reads. Like setPikFrom, it rejects
	 * only null.
	 */
	public boolean setPvkForm(String pvkFrom) {
		if (pvkFrom == null)
			return false;
		map.put("pvkFrom", pvkFrom);
		return true;
	}

	public String getZoneNo2() {
		return map.get("zoneNo2");
	}

	/**
	 * Applies the same 5-argument check as setZoneNo, but writes the separate zoneNo2 key.
	 */
	public boolean setZoneNo2(String zoneNo2) {
		if (!GF.verifyNumber(zoneNo2, 5))
			return false;
		map.put("zoneNo2", zoneNo2);
		return true;
	}

	public String getFlag() {
		return map.get("flag");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public String getCardno() {
		return map.get("cardno");
	}

	/**
	 * Uses the one-argument GF.verifyNumber, so no length is passed for the card number.
	 */
	public boolean setCardno(String cardno) {
		if (!GF.verifyNumber(cardno))
			return false;
		map.put("cardno", cardno);
		return true;
	}

	/**
	 * Applies the same check as setCardno, but to cardno2, an independent key.
	 */
	public boolean setCardno2(String cardno2) {
		if (!GF.verifyNumber(cardno2))
			return false;
		map.put("cardno2", cardno2);
		return true;
	}

	public String getCardno2() {
		return map.get("cardno2");
	}

	public String getCardType() {
		return map.get("cardType");
	}

	public void setCardType(String cardType) {
		map.put("cardType", cardType);
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	/**
	 * Stores the value only if GF.verifyHex(pinblock, 16) accepts it.
	 */
	public boolean setPinblock(String pinblock) {
		if (!GF.verifyHex(pinblock, 16))
			return false;
		map.put("pinblock", pinblock);
		return true;
	}

	public String getOffset() {
		return map.get("offset");
	}

	/**
	 * Unlike most setters in this bean, offset and offset2 are stored without any check.
	 */
	public void setOffset(String offset) {
		map.put("offset", offset);
	}

	public String getOffset2() {
		return map.get("offset2");
	}

	public void setOffset2(String offset2) {
		map.put("offset2", offset2);
	}
}
