package annotations

import descriptors.ModuleDescriptor
import storage.StorageManager

/**
 * The shared parts that every LazyContext of a module resolves with.
 */
class DeclarationComponents(val storageManager: StorageManager, val moduleDescriptor: ModuleDescriptor)

/**
 * Resolves the type parameters visible in a declaration.
 */
interface TypeParameterResolver
