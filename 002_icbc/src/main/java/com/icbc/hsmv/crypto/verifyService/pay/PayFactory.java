/*
 * Picks a Pay implementation from a type name matched case-insensitively ("ApplePay" or
 * "SamsungPay"); any other name is logged as an error and yields null, and a null name throws
 * NullPointerException.
 */
package com.icbc.hsmv.crypto.verifyService.pay;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayFactory extends HSMResult {
    private static Logger logger = LoggerFactory.getLogger(PayFactory.class);
    public static Pay getInstance(String AlgarithmType){
        Pay pay = null;        
        if(AlgarithmType.equalsIgnoreCase("ApplePay")) {
            pay = new ApplePay();
        }else if(AlgarithmType.equalsIgnoreCase("SamsungPay")) {
            pay = new SamsungPay();
        }else {
            logger.error("parametre AlgarithmType [{}] is error,please check",AlgarithmType);
        }
        return pay ;
    }
}
