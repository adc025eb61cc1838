/*
 * Holds shared fully qualified names, such as the deprecation annotation's.
 */
package names

import scanner.FqName

object StandardNames {
    object FqNames {
        val deprecated = FqName("kotlin.Deprecated")
    }
}
