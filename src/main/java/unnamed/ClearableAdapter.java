package unnamed;

/**
 * A list adapter that loads its rows itself: told when they have all come.
 */
public interface ClearableAdapter {

    default void onLoadFinished() {
    }

    default void onLoaded() {
    }
}
