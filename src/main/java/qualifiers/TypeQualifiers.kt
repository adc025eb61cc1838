package qualifiers

/**
 * Default nullability and mutability qualifiers of types in a scope.
 */
interface TypeQualifiers
