package annotations.scope

import annotations.LazyContext
import annotations.TypeParameterResolver

/**
 * The type parameters in scope for a context, resolved through its resolver.
 */
class LazyTypeParameterScope(val context: LazyContext, val typeParameterResolver: TypeParameterResolver)
