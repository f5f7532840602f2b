package com.icbc.hsmv.crypto.verifyService.pay;

import com.icbc.hsmv.crypto.commands.HSMResult;

/**
 * Base of the wallet-pay classes made by PayFactory; results are reported through HSMResult.
 */
public abstract class Pay extends HSMResult {
}
