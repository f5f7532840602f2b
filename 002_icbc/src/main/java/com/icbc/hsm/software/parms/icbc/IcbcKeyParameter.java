package com.icbc.hsm.software.parms.icbc;

import com.icbc.hsm.software.basic.HsmKeyParameter;

/**
 * Base of the keys kept wrapped under a pass phrase: IcbcSymmetricKeyParameter and
 * IcbcAsymmetricKeyParameter.
 */
public abstract class IcbcKeyParameter extends HsmKeyParameter {
}
