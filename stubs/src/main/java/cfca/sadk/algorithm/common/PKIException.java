/*
 * Stand-in for the cfca.sadk certificate SDK, which no reachable registry serves: only the members
 * the project calls, backed by BouncyCastle. Not the vendor's code.
 */
package cfca.sadk.algorithm.common;

/** A certificate could not be read, parsed or checked. */
public class PKIException extends Exception {

	private static final long serialVersionUID = 1L;

	public PKIException(String message) {
		super(message);
	}

	public PKIException(String message, Throwable cause) {
		super(message, cause);
	}
}
