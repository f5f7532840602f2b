package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * Request bean for Sm2Envelope.To.Sm4pik. It carries an envelope, an SM4 PIK, a card number and
 * the resulting pinblock2.
 */
public class Sm2EnvelopeToSm4pikBean extends TranMessageBean {
	public static final String	SM2ENVELOPETOSM4PIK	= "Sm2Envelope.To.Sm4pik";
	
	public Sm2EnvelopeToSm4pikBean() {
		
		// Registers all four keys as null so the key set is complete before any setter runs.
		map.put("envelope", null);
		map.put("sm4pik", null);
		map.put("cardno", null);
		map.put("pinblock2", null);
	}
	
	// 清除所有数据
	@Override
	public void clean() {
		// Resets the same four keys the constructor registers, after the base class reset.
		super.clean();
		
		map.put("envelope", null);
		map.put("sm4pik", null);
		map.put("cardno", null);
		map.put("pinblock2", null);
		
	}
	
	/**
	 * @return the envelope
	 */
	public String getEnvelope() {
		return map.get("envelope");
	}
	
	/**
	 * @param envelope
	 *        the envelope to set
	 */
	public void setEnvelope(String envelope) {
		map.put("envelope", envelope);
	}
	
	/**
	 * @return the sm4pik
	 */
	public String getSm4pik() {
		return map.get("sm4pik");
	}
	
	/**
	 * @param sm4pik
	 *        the sm4pik to set
	 */
	public void setSm4pik(String sm4pik) {
		map.put("sm4pik", sm4pik);
	}
	
	/**
	 * @return the cardno
	 */
	public String getCardno() {
		return map.get("cardno");
	}
	
	/**
	 * @param cardno
	 *        the cardno to set
	 */
	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}
	
	/**
	 * @return the pinblock2
	 */
	public String getPinblock2() {
		return map.get("pinblock2");
	}
	
	/**
	 * @param pinblock2
	 *        the pinblock2 to set
	 */
	public void setPinblock2(String pinblock2) {
		map.put("pinblock2", pinblock2);
	}
}
