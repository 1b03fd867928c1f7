/*
 * Prints warnings to standard error with the "SLF4J: " prefix. CallerSecurityManager makes
 * SecurityManager's protected getClassContext public, which exposes the classes on the current
 * call stack.
 */
package logging;

public final class Diagnostics {
	public static CallerSecurityManager securityManager;
	public static boolean initialized;

	public static final class CallerSecurityManager extends SecurityManager {
		@Override
		public final Class<?>[] getClassContext() {
			return super.getClassContext();
		}
	}

	public static final void printWarning(String message) {
		System.err.println("SLF4J: " + message);
	}
}
