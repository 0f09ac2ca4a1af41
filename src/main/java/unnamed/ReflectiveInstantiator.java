/*
 * Keeps a class name and builds a new object of that class on each newInstance call; failures in
 * the class lookup or the constructor surface as ReflectiveOperationException.
 */
package unnamed;

/**
 * Creates an object of a class given by name, through its public no-argument constructor.
 */
public final class ReflectiveInstantiator {

    private final String className;

    public ReflectiveInstantiator(String className) {
        this.className = className;
    }

    public final Object newInstance() throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
