package picker;

/**
 * What a picker returns: files or directories.
 */
public enum PickerType {
    FILE,
    DIR
}
