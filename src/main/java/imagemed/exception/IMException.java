/*
 * Checked exception that wraps a lower-level cause under its own message.
 */
package imagemed.exception;

public class IMException extends Exception {

	public IMException(String message, Throwable cause) {
		super(message, cause);
	}
}
