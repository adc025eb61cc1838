/*
 * Bundles the declaration components, the type-parameter resolver and lazily computed default type
 * qualifiers for lazy resolution, exposing the module descriptor and storage manager as shortcuts.
 */
package annotations

import annotations.scope.LazyTypeParameterScope
import descriptors.ModuleDescriptor
import qualifiers.TypeQualifiers
import storage.StorageManager

class LazyContext(val components: DeclarationComponents, val typeParameterResolver: TypeParameterResolver, val delegateForDefaultTypeQualifiers: Lazy<TypeQualifiers>) {
    val moduleDescriptor: ModuleDescriptor
        get() = components.moduleDescriptor

    val caches: StorageManager
        get() = components.storageManager

    /**
     * The delegate is evaluated only on first read.
     */
    val defaultTypeQualifiers by delegateForDefaultTypeQualifiers

    val typeParameterScope = LazyTypeParameterScope(this,
                                                    typeParameterResolver)
}
