package annotations.java

import annotations.LazyContext
import annotations.owner.Annotation
import annotations.owner.AnnotationOwner
import descriptors.AnnotationDescriptor
import names.StandardNames
import scanner.FqName

/**
 * Maps Java annotations to descriptors. java.lang.Deprecated is not mapped one to one: it is
 * reported as kotlin.Deprecated by findMappedJavaAnnotation.
 */
object JavaAnnotationMapper {
    /**
     * Matched by equality against each annotation's resolved name.
     */
    private val javaDeprecated = FqName("java.lang.Deprecated")

    /**
     * Null for an annotation that did not resolve and for java.lang.Deprecated; skipDefaults has
     * nothing to skip, since a descriptor carries no arguments.
     */
    fun mapOrResolveJavaAnnotation(annotation: Annotation, context: LazyContext, skipDefaults: Boolean): AnnotationDescriptor? =
            annotation.fqName?.takeIf { it != javaDeprecated }?.let { AnnotationDescriptor(it) }

    /**
     * kotlin.Deprecated when the owner has java.lang.Deprecated or a JavaDoc deprecation; null for
     * every other name.
     */
    fun findMappedJavaAnnotation(fqName: FqName, owner: AnnotationOwner, context: LazyContext): AnnotationDescriptor? =
            if (fqName == StandardNames.FqNames.deprecated &&
                    (owner.findAnnotation(javaDeprecated) != null || owner.isDeprecatedInJavaDoc))
                /**
                 * The descriptor takes the requested kotlin.Deprecated name. A Java declaration
                 * marked only with java.lang.Deprecated or a JavaDoc tag therefore answers a
                 * lookup for kotlin.Deprecated.
                 */
                AnnotationDescriptor(fqName) else null
}
