package imagemed.util;

/**
 * An alert about a task, printed by the task runner.
 */
public record DrWatson(String id, int severity, int flags, String message) {
}
