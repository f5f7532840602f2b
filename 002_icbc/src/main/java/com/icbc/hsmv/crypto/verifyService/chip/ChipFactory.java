/*
 * Picks the Chip subclass for a card-scheme name, matched case-insensitively, and builds it with
 * the given key form, PSN, card number and zone number. An unrecognised name logs an error and
 * returns null, so callers must check the result. A null name throws NullPointerException at the
 * first comparison.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChipFactory {
	
	private static Logger logger = LoggerFactory.getLogger(ChipFactory.class);

	public static Chip getInstance(String algarithmType, String KeyForm, String psn, String cardNo, String zoneno) {
		
		Chip chip = null;

		if (algarithmType.equalsIgnoreCase("PBOC20")) {
			chip = new ChipPBOC20(KeyForm, psn, cardNo, zoneno);
		
		} else if (algarithmType.equalsIgnoreCase("PBOC30")) {
			// PBOC30 is built with a null zone number whatever zoneno was passed.
			chip = new ChipPBOC30(KeyForm, psn, cardNo, null);
		
		} else if (algarithmType.equalsIgnoreCase("VISA")) {
			chip = new ChipVISA(KeyForm, psn, cardNo, zoneno);
		
		} else if (algarithmType.equalsIgnoreCase("MASTER")) {
			chip = new ChipMASTER(KeyForm, psn, cardNo, zoneno);
		
		} else if (algarithmType.equalsIgnoreCase("NSICCS")) {
			chip = new ChipNSICCS(KeyForm, psn, cardNo, zoneno);
			
		} else if (algarithmType.equalsIgnoreCase("DCI")) {
			chip = new ChipDCI(KeyForm, psn, cardNo, zoneno);
			
		} else if (algarithmType.equalsIgnoreCase("CSC")) {
			chip = new ChipCSC(KeyForm, psn, cardNo, zoneno);
			
		} else {
			logger.error("parametre AlgarithmType [{}] is error,please check", algarithmType);
		}
		return chip;
	}
}
