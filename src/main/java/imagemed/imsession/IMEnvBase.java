/*
 * Reads settings from process environment variables; a name that is not set gives null.
 */
package imagemed.imsession;

public class IMEnvBase {

	public static String getEnv(String name) {
		return System.getenv(name);
	}
}
