/*
 * Turns any object into a fixed-length hex key by hashing its string form.
 */
package jp.ralravex.smaad.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	/**
	 * Returns the SHA-1 of the object's text in hex, fit for a file name.
	 */
	public static String hash(Object object) {
		try {
			// String.valueOf maps null to the text "null", so a null object and the string "null"
			// give the same hash.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					String.valueOf(object).getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the 20 digest bytes as unsigned, and %040x pads to 40 hex digits so
			// leading zero bytes survive.
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
