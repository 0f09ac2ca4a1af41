/*
 * Serves only as the outer type of the ProgressState enum.
 */
package unnamed;

/**
 * A task on a resource; ResourceHandler reports its progress as a ProgressState.
 */
public final class ResourceTask {

    public enum ProgressState {
    }
}
