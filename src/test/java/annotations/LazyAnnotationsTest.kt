/*
 * Tests the annotation list that LazyContext.createLazyAnnotations builds from an AnnotationOwner
 * fake. The tests check that java.lang.Deprecated comes out under the deprecated name and goes to
 * the end of the list. They also check that a null-named annotation is left out, that a JavaDoc
 * deprecation alone yields a deprecated annotation, and, through the counting StorageManager, how
 * many values are computed.
 */
package annotations

import annotations.owner.Annotation
import annotations.owner.AnnotationOwner
import descriptors.ModuleDescriptor
import names.StandardNames.FqNames.deprecated
import org.junit.Assert.*
import org.junit.Test
import qualifiers.TypeQualifiers
import scanner.FqName
import storage.StorageManager

class LazyAnnotationsTest {
    /**
     * JUnit makes a new instance for each test, so this count starts at zero in both tests.
     */
    private var computed = 0
    private val memoizing = object : StorageManager {
        // containsKey, rather than a null check on the value, lets a computed null also be cached
        // and not recomputed.
        override fun <K, V> createMemoizedFunction(compute: (K) -> V): (K) -> V = HashMap<K, V>().let { values ->
            { key -> if (values.containsKey(key)) values.getValue(key) else compute(key).also { computed++; values[key] = it } }
        }
    }
    private val context = LazyContext(DeclarationComponents(memoizing, object : ModuleDescriptor {}),
            object : TypeParameterResolver {}, lazy { object : TypeQualifiers {} })

    private fun annotationsOf(deprecatedInJavaDoc: Boolean, vararg names: String?) = context.createLazyAnnotations(object : AnnotationOwner {
        // A null name gives an annotation whose fqName is null.
        override val annotations = names.map { object : Annotation { override val fqName = it?.let(::FqName) } }
        override val isDeprecatedInJavaDoc = deprecatedInJavaDoc
        override fun findAnnotation(fqName: FqName) = annotations.find { it.fqName == fqName }
    })

    @Test
    fun javaDeprecatedIsReportedAsKotlinDeprecatedLast() {
        val annotations = annotationsOf(false, "java.lang.Deprecated", "org.example.Cached", null)
        // Cached keeps its place, deprecated moves to the end, and the null-named annotation is
        // absent.
        assertEquals(listOf(FqName("org.example.Cached"), deprecated), annotations.map { it.fqName })
        assertEquals(deprecated, annotations.findAnnotation(deprecated)?.fqName)
        assertEquals(FqName("org.example.Cached"), annotations.findAnnotation(FqName("org.example.Cached"))?.fqName)
        assertFalse(annotations.isEmpty())
    }

    @Test
    fun eachAnnotationResolvesOnceAndJavaDocDeprecationCounts() {
        val annotations = annotationsOf(false, "java.lang.Deprecated", "org.example.Cached", null)
        // The result is discarded. The list is walked twice only so that any repeated computation
        // would raise the count.
        annotations.toList() + annotations.toList()
        // The Java name finds nothing, since that annotation is reported only under the mapped
        // name.
        assertNull(annotations.findAnnotation(FqName("java.lang.Deprecated")))
        assertNull(annotations.findAnnotation(FqName("org.example.Missing")))
        // Three computations, although the list was walked twice and two lookups found nothing.
        assertEquals(3, computed)

        val javaDocOnly = annotationsOf(true)
        assertFalse(javaDocOnly.isEmpty())
        assertEquals(listOf(deprecated), javaDocOnly.map { it.fqName })
        // Without the JavaDoc flag, an owner with no annotations gives an empty list.
        assertTrue(annotationsOf(false).isEmpty())
    }
}
