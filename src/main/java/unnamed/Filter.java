/*
 * Predicate over one value; PackageLister drops the packages it returns true for.
 */
package unnamed;

public interface Filter<T> {
	
	boolean test(T data);
}
