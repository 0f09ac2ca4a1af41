/*
 * Unchecked exception for setup errors, such as an Application that does not implement
 * GaldevioContext.
 */
package galdevio.app;

public final class GaldevioException extends RuntimeException {

	public GaldevioException() {
		super();
	}
	
	public GaldevioException(String message) {
		super(message);
	}
	
	public GaldevioException(String message, Throwable ex) {
		super(message, ex);
	}
}
