package com.icbc.hsm.utils.encoders;

/**
 * Standard Base64 of the library: BouncyCastle's encoder under the library's name.
 */
public class Base64 extends com.icbc.bcprov.org.bouncycastle.util.encoders.Base64 {
}
