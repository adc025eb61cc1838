package picker;

/**
 * Whether a picker returns one entry or several.
 */
public enum SelectionMode {
    SINGLE,
    MULTIPLE
}
