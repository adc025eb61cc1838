package descriptors

import scanner.FqName

/**
 * A resolved annotation, known by its fully qualified name.
 */
data class AnnotationDescriptor(val fqName: FqName)

/**
 * The resolved annotations of one declaration.
 */
interface Annotations : Iterable<AnnotationDescriptor> {
    fun isEmpty(): Boolean

    /**
     * Returns null when the declaration has no annotation with that name.
     */
    fun findAnnotation(fqName: FqName): AnnotationDescriptor?
}

/**
 * The module whose declarations are resolved.
 */
interface ModuleDescriptor
