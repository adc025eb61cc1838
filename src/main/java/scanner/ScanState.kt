/*
 * Three scan states, declared in the order BEGINNING, MIDDLE, AFTER_DOT.
 */
package scanner

internal enum class ScanState {
    BEGINNING,
    MIDDLE,
    AFTER_DOT,
}
