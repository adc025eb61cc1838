package storage

/**
 * Creates caches; a memoized function computes each key once and then returns the stored value.
 */
interface StorageManager {
    fun <K, V> createMemoizedFunction(compute: (K) -> V): (K) -> V
}
