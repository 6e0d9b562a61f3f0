/*
 * Prints INFO and DEBUG lines to standard error and joins words with single spaces.
 */
package imagemed.util;

public class Helper {

	public static void INFOLOG(String message) {
		System.err.println("INFO " + message);
	}

	public static void DEBUG(String message) {
		System.err.println("DEBUG " + message);
	}

	public static String toString(String[] words) {
		return String.join(" ", words);
	}
}
