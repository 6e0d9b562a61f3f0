/*
 * Checked exception for registration failures; it carries a message but no cause.
 */
package imagemed.dicom;

public class RegisterException extends Exception {

	public RegisterException(String message) {
		super(message);
	}
}
