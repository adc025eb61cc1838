package annotations

import annotations.owner.AnnotationOwner
import descriptors.Annotations

/**
 * Defaults are kept, since skipDefaults takes its false default.
 */
fun LazyContext.createLazyAnnotations(annotationsOwner: AnnotationOwner): Annotations =
        LazyAnnotations(this, annotationsOwner)
