package annotations.owner

import scanner.FqName

/**
 * An annotation as written in Java source; fqName is null when its class could not be resolved.
 */
interface Annotation {
    val fqName: FqName?
}

/**
 * A Java declaration that carries annotations.
 */
interface AnnotationOwner {
    val annotations: Collection<Annotation>

    /**
     * Counts as deprecation in findMappedJavaAnnotation even when java.lang.Deprecated is absent.
     */
    val isDeprecatedInJavaDoc: Boolean

    fun findAnnotation(fqName: FqName): Annotation?
}
