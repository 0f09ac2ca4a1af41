/*
 * A one-method callback, typed by the result that a background query delivers.
 */
package unnamed;

/**
 * Receives the result of a query that ran in the background.
 */
public interface QueryCallback<T> {

    void onResult(T result);
}
