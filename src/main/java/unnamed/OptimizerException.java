/*
 * Checked exception with an optional message and no added state.
 */
package unnamed;

public final class OptimizerException extends Exception {

	public OptimizerException() {
	}

	public OptimizerException(String str) {
		super(str);
	}
}
