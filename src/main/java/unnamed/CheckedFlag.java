/*
 * Holds one serializable checked state that callers can read, set or flip.
 */
package unnamed;

import java.io.Serializable;

public final class CheckedFlag implements Serializable {
	
	private boolean checked = false;

	public final boolean isChecked() {
		return checked;
	}
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
	public final void toggle() {
		checked = !checked;
	}
}
