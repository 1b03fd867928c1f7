/*
 * Component exception that signals a dependency cycle and carries only a message.
 */
package app.dependency;

public final class DependencyCycleException extends ComponentException {
    public DependencyCycleException(String message) {
        super(message);
    }
}
