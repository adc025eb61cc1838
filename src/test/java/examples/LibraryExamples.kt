/*
 * Runs one small example per library type from a main method and prints what each computed, so the
 * results are read from standard output. The examples run in order and do not depend on one
 * another. Only the temporary folder and the captured thread name carry state within a step.
 */
package examples

import annotations.*
import annotations.owner.Annotation
import annotations.owner.AnnotationOwner
import app.ads.payload.*
import app.files.NameFileFilter
import app.items.ItemList
import app.market.StoreLauncher
import app.tasks.ResourceJsonReader
import app.threads.NamedRunnable
import com.google.gson.GsonBuilder
import descriptors.ModuleDescriptor
import java.io.IOException
import kotlin.io.path.createTempDirectory
import names.StandardNames.FqNames.deprecated
import net.jalvovia.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import qualifiers.TypeQualifiers
import scanner.FqName
import storage.StorageManager

/** One short example of each library piece; each prints what it computed from its input. */
object LibraryExamples {
    @JvmStatic
    fun main(args: Array<String>) {
        // A declaration annotated @java.lang.Deprecated, @org.example.Cached and one that did not resolve
        val memoizing = object : StorageManager {
            // A memoizing storage manager backed by a HashMap. It checks containsKey rather than
            // looking for null, so null results are cached too, and each key is computed at most
            // once.
            override fun <K, V> createMemoizedFunction(compute: (K) -> V): (K) -> V = HashMap<K, V>().let { values ->
                { key -> if (values.containsKey(key)) values.getValue(key) else compute(key).also { values[key] = it } }
            }
        }
        val owner = object : AnnotationOwner {
            // The third entry is null, so the example includes an annotation whose fqName is null.
            override val annotations = listOf("java.lang.Deprecated", "org.example.Cached", null)
                    .map { object : Annotation { override val fqName = it?.let(::FqName) } }
            override val isDeprecatedInJavaDoc = false
            // Searches the list above for exact FqName equality and returns the first match, or
            // null if none matches.
            override fun findAnnotation(fqName: FqName) = annotations.find { it.fqName == fqName }
        }
        // The lazy annotations are built over this owner, with a stub descriptor and resolvers
        // that override nothing.
        val annotations = LazyContext(DeclarationComponents(memoizing, object : ModuleDescriptor {}),
                object : TypeParameterResolver {}, lazy { object : TypeQualifiers {} }).createLazyAnnotations(owner)
        println("annotations: ${annotations.map { it.fqName.asString }} isEmpty=${annotations.isEmpty()}" +
                " findAnnotation(kotlin.Deprecated)=${annotations.findAnnotation(deprecated)?.fqName?.asString}")

        // With this setting Gson writes only fields marked @Expose, so the printed JSON shows
        // which payload fields are exposed.
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        println("payload: " + gson.toJson(PrivacyRegulations(StatusInfo("opted_out"),
                ResponseStatus("opted_in", "publisher", "1", 123L), CoppaInfo(true))))

        // The body is built with OkHttp's extension functions and read into a JSON object whose
        // members are looked up by key.
        val json = ResourceJsonReader().apply("""{"status":"ok","n":3}""".toResponseBody("application/json".toMediaType()))
        println("response: status=${json["status"].asString} n=${json["n"].asInt}")

        // Two items, then an unknown field 3
        val bytes = "0A000A031096011807".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val list = ItemList.parser.parseFrom(bytes)
        // Merging the list into a builder made from the same list shows how its contents combine
        // when it is merged twice.
        val merged = ItemList.newBuilder(list).mergeFrom(list).build()
        // sameBytes reports whether serializing the parsed list gives back the input bytes
        // exactly.
        println("items: count=${list.itemsCount} sameBytes=${list.toByteArray().contentEquals(bytes)}" +
                " merged=${merged.itemsCount} ${merged.toByteArray().joinToString("") { "%02X".format(it) }}")

        // Opening a page needs an Activity (StoreLauncherTest); building its links does not
        val amazon = object : StoreLauncher() {
            override val store = Store.AMZ
            override val publisherName = "Pub"
        }
        println("store: ${amazon.buildMarketUrl("org.example.app")} ${amazon.buildPublisherWebUrl("Pub")}")

        var during = ""
        // The format string and its two arguments give the thread's name while execute runs. run
        // is called directly on the current thread, and the after value shows that thread's name
        // once run returns.
        object : NamedRunnable("ftp-worker %d (%s)", 7, "pool") {
            override fun execute() { during = Thread.currentThread().name }
        }.run()
        println("thread: during=\"$during\" after=\"${Thread.currentThread().name}\"")

        // The temporary folder holds one file named README.txt, whose case differs from the
        // filter's name, so the counts of the two filters can be compared.
        val dir = createTempDirectory().toFile().also { it.resolve("README.txt").createNewFile() }
        println("files in a folder holding README.txt: exact=${dir.listFiles(NameFileFilter("readme.txt", false))!!.size}" +
                " ignoreCase=${dir.listFiles(NameFileFilter("readme.txt", true))!!.size}")
        // Removes the folder so the example leaves no files behind.
        dir.deleteRecursively()
        val response = HttpResponse("ok", "UTF-8", "text/plain", "OK", 200, false, true)
        println("http: ${HttpException(503, "busy", IOException("reset"))} response ${response.statusCode} url=${response.url}")
    }
}
