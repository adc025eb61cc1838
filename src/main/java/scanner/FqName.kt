package scanner

/**
 * A fully qualified name such as "kotlin.Deprecated"; two names are equal when their text is.
 */
data class FqName(val asString: String)
