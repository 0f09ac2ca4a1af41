/*
 * All four callbacks default to doing nothing, and overriding onScanReset also changes what
 * refresh does.
 */
package unnamed;

/**
 * A list adapter that loads its rows itself: told when they have all come.
 */
public interface ClearableAdapter {

    default void onLoadFinished() {
    }

    default void onLoaded() {
    }

    default void onScanReset() {
    }

    /** The scan's end under the name some adapters call it by. */
    default void refresh() {
        onScanReset();
    }
}
