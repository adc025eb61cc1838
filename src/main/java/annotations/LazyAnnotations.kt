/*
 * Exposes an AnnotationOwner's annotations as resolved AnnotationDescriptors, mapping each one on
 * demand through JavaAnnotationMapper and caching the result in a memoized function from the
 * context's storage manager. Name lookups try the owner's own annotation first and fall back to a
 * mapped annotation. Iteration yields the resolved annotations plus any mapped deprecated
 * annotation, with nulls dropped.
 */
package annotations

import annotations.java.JavaAnnotationMapper
import annotations.owner.Annotation
import annotations.owner.AnnotationOwner
import descriptors.AnnotationDescriptor
import descriptors.Annotations
import names.StandardNames
import scanner.FqName

internal class LazyAnnotations(
        private val context: LazyContext,
        private val annotationOwner: AnnotationOwner,
        private val skipDefaults: Boolean = false
) : Annotations {
    /**
     * Repeat lookups of the same Annotation reuse the cached mapping; a null result means the
     * annotation could not be mapped or resolved.
     */
    private val cache = context.components.storageManager.createMemoizedFunction<Annotation, AnnotationDescriptor?> { annotation ->
        JavaAnnotationMapper.mapOrResolveJavaAnnotation(
                annotation, context, skipDefaults)
    }

    override fun findAnnotation(fqName: FqName): AnnotationDescriptor? {
        val foundAnnotation = annotationOwner.findAnnotation(fqName)
        if (foundAnnotation != null) {
            // A found annotation that cannot be resolved falls back to the mapped one
            cache(foundAnnotation)?.let { return it }
        }

        return JavaAnnotationMapper.findMappedJavaAnnotation(fqName, annotationOwner, context)
    }

    /**
     * A javadoc deprecation alone keeps this non-empty, because iterator() still adds a mapped
     * deprecated annotation in that case.
     */
    override fun isEmpty() = !annotationOwner.annotations.any() && (!annotationOwner.isDeprecatedInJavaDoc)

    override fun iterator(): Iterator<AnnotationDescriptor> {
        val annotationWithNulls = annotationOwner.annotations
                                          .asSequence()
                                          .map { cache(it) }

        val deprecatedAnnotation = JavaAnnotationMapper.findMappedJavaAnnotation(StandardNames.FqNames.deprecated, annotationOwner, context)

        // Nulls come from unresolvable annotations or from a missing deprecated mapping, and are
        // filtered out here.
        return (annotationWithNulls + deprecatedAnnotation).filterNotNull().iterator()
    }
}

fun LazyContext.createLazyAnnotations(annotationsOwner: AnnotationOwner): Annotations =
        LazyAnnotations(this, annotationsOwner)
