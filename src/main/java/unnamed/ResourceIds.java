/*
 * Holds one layout id constant, set in a static initializer.
 */
package unnamed;

public final class ResourceIds {

	public static final class LayoutIds {

		public static final int layoutId;
		static {
			layoutId = 2130903098;
		}
	}

}
