package imagemed.taskd;

/**
 * Tasks of one class with equal duplicate IDs may be collapsed into one.
 */
public record TaskDuplicate(String key, int type) {
}
