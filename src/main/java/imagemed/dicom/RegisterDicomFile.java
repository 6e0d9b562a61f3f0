/*
 * Holds a shared logger that writes "<level> message" lines to standard error.
 */
package imagemed.dicom;

public class RegisterDicomFile {

	public static final Logger m_genLogger = new Logger();

	public static class Logger {
		public void syslog(int level, String message) {
			System.err.println("<" + level + "> " + message);
		}
	}
}
