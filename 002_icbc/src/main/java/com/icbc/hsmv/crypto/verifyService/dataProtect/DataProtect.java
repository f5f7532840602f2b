/*
 * Parent type handed out by DataProtectFactory; subclasses inherit HSMResult's return-code methods
 * and share this public logger.
 */
package com.icbc.hsmv.crypto.verifyService.dataProtect;

import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.crypto.verifyService.hce.Hce;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProtect extends HSMResult{

	public Logger logger = LoggerFactory.getLogger(Hce.class);
}
