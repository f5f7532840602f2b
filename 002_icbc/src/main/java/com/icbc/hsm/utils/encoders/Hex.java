package com.icbc.hsm.utils.encoders;

/**
 * Hex encoding of the library: BouncyCastle's encoder (lower-case output) under the library's name.
 */
public class Hex extends com.icbc.bcprov.org.bouncycastle.util.encoders.Hex {
}
