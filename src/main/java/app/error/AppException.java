package app.error;

/**
 * An Exception that the app may throw by checking certain conditions.
 *
 */
public final class AppException extends Exception {
	/** Unknown exception message */
	public AppException() {
		// Carries no message, so getMessage returns null.
		super();
	}
	/** Exception with specific message */
	public AppException(String text) {
		super(text);
	}
}
