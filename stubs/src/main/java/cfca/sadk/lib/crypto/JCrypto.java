/*
 * Stand-in for the cfca.sadk certificate SDK: the project only checks that this class loads
 * (Sm2Certs.checkFunctions). Not the vendor's code.
 */
package cfca.sadk.lib.crypto;

public class JCrypto {
}
