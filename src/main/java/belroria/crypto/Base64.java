package belroria.crypto;

/**
 * Base64 encoding of raw bytes, handed to the JDK's java.util.Base64.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Encodes the bytes as Base64 text (standard alphabet, padded, no line breaks).
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
