/*
 * Tests the StubTransform through TransformTaskRunner: its output with the cache and concurrency
 * options, its handling of incremental statuses, and how the stub and hunter extensions print as
 * JSON. The stub helper compiles four classes of package o, puts Calc, Other and a text file in a
 * classes directory and Lib in a jar with a data entry, and returns a runner with its temporary
 * directory. New stays among the compiled classes until a test adds it as an input. A class counts
 * as woven when its bytes name the hook's MethodEventManager.
 */
package com.sylemex.gradle.plugins.common

import com.android.build.api.transform.Status
import com.android.build.gradle.internal.pipeline.TransformTaskRunner
import com.sylemex.gradle.plugins.compileSources
import com.sylemex.gradle.plugins.hunter.HunterEntity
import com.sylemex.gradle.plugins.hunter.HunterExtension
import com.sylemex.gradle.plugins.stub.StubExtension
import com.sylemex.gradle.plugins.stub.StubTransform
import com.sylemex.gradle.plugins.stub.adapters.SimpleStubAdapter
import groovy.json.JsonSlurper
import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TransformOptionsTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val project = ProjectBuilder.builder().build()

    /**
     * Set by stub(): the directory input, every compiled class, and the library jar.
     */
    private lateinit var classes: File
    private lateinit var compiled: File
    private lateinit var lib: File

    /** A StubTransform with its task; inputs: o/Calc, o/Other and o/readme.txt in classes, o/Lib in lib.jar. */
    private fun stub(cache: Boolean, concurrent: Boolean): Pair<File, TransformTaskRunner> {
        // Each call builds a new extension, so the flags of one run in a loop do not carry into
        // the next.
        val extension = project.objects.newInstance(StubExtension::class.java)
        extension.isCache = cache
        extension.isConcurrent = concurrent
        extension.assemble {
            create("calc", SimpleStubAdapter::class.java) {
                tag = "calc"
                // The pattern "o\..*" matches the dotted name of each class in package o, in the
                // directory and in any jar.
                satisfyClass { classNameRegular = "o\\..*" }
                satisfyMethod { methodName = "add"; argTypes = arrayOf(Int::class.java, Int::class.java); returnType = Int::class.java }
            }
        }
        val transform = StubTransform(project).apply { paodingExtension = extension }
        val root = temp.newFolder()
        // All four sources are the same one-method class under different names, so each declares
        // the add(int, int) returning int that the adapter asks for.
        val sources = listOf("Calc", "Other", "Lib", "New").associate {
            "o/$it.java" to "package o; public class $it { public int add(int a, int b) { return a + b; } }"
        }
        compiled = compileSources(root, sources)
        classes = File(root, "in")
        // Only Calc and Other go into the directory input; Lib goes into the jar, and New is left
        // for the incremental test to add.
        listOf("Calc", "Other").forEach { File(compiled, "o/$it.class").copyTo(File(classes, "o/$it.class")) }
        File(classes, "o/readme.txt").writeText("not a class")
        lib = libJar(File(root, "lib.jar"), "o/Lib.class")
        val tmp = File(root, "tmp")
        // The temporary directory is returned too, so tests can look for cache files under
        // tmp/stub.
        return tmp to TransformTaskRunner(transform, tmp, File(root, "out"))
    }

    /** A jar with the compiled class and a data entry. */
    private fun libJar(jar: File, entry: String): File {
        // Besides the class, each jar gets a data entry that is not a class.
        JarOutputStream(jar.outputStream()).use {
            it.putNextEntry(JarEntry(entry)); it.write(File(compiled, entry).readBytes()); it.closeEntry()
            it.putNextEntry(JarEntry("o/data.txt")); it.write("data".toByteArray()); it.closeEntry()
        }
        return jar
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the hook class's internal name can be found as a
     * substring of the class file's constant pool.
     */
    private fun woven(bytes: ByteArray) = String(bytes, Charsets.ISO_8859_1).contains("com/sylemex/hook/api/MethodEventManager")

    private fun jarEntry(jar: File, name: String) = JarFile(jar).use { it.getInputStream(it.getJarEntry(name)).readBytes() }

    @Test
    fun cacheAndConcurrencyGiveACompleteOutput() {
        // Two runs: cache on with serial processing, then cache off with concurrent processing,
        // each on a new stub() with its own folders.
        listOf(true to false, false to true).forEach { (cache, concurrent) ->
            val (tmp, runner) = stub(cache, concurrent)
            // a second jar of the same file name, as Android libraries all bring a classes.jar
            val twin = libJar(File(temp.newFolder(), "lib.jar"), "o/Other.class")
            // A full run: both jars are NOTCHANGED, and the directory's empty change map is how
            // the runner expresses a full run.
            runner.run(false, mapOf(lib to Status.NOTCHANGED, twin to Status.NOTCHANGED), mapOf(classes to emptyMap()))
            val out = runner.output(classes)
            assertTrue(woven(File(out, "o/Calc.class").readBytes()))
            assertTrue(woven(jarEntry(runner.output(lib), "o/Lib.class")))
            // Each same-named jar gets its own output, whose file name also names its cache file
            // below.
            assertTrue(woven(jarEntry(runner.output(twin), "o/Other.class")))
            // entries and files that are not classes are copied unchanged
            assertArrayEquals("data".toByteArray(), jarEntry(runner.output(lib), "o/data.txt"))
            assertEquals("not a class", File(out, "o/readme.txt").readText())
            // With the cache on, a woven directory class is kept under tmp/stub at its relative
            // path; with it off, it is not.
            assertEquals(cache, File(tmp, "stub/o/Calc.class").isFile)
            listOf(lib, twin).forEach {
                // A jar's cache file is stub_temp_ plus its output file name, and when caching it
                // holds the same bytes as the output jar.
                val cached = File(tmp, "stub/stub_temp_${runner.output(it).name}")
                assertEquals(cache, cached.isFile)
                if (cache) assertArrayEquals(cached.readBytes(), runner.output(it).readBytes())
            }
        }
    }

    @Test
    fun incrementalStatusesOfJarsAndFiles() {
        // Both options are on, so the first run leaves cache files for the removals below to
        // clear.
        val (tmp, runner) = stub(cache = true, concurrent = true)
        // The first run is full and fills the outputs and the cache.
        runner.run(false, mapOf(lib to Status.ADDED), mapOf(classes to emptyMap()))
        val out = runner.output(classes)
        val libOut = runner.output(lib)
        val libCache = File(tmp, "stub/stub_temp_${libOut.name}").apply { assertTrue(isFile) }
        // Deleting these outputs by hand shows which files the incremental run writes again: Calc
        // is CHANGED and comes back, while Other is NOTCHANGED and stays gone.
        File(out, "o/Calc.class").delete()
        File(out, "o/Other.class").delete()
        // A new jar holding Other, passed as ADDED.
        val added = libJar(File(temp.newFolder(), "added.jar"), "o/Other.class")
        File(compiled, "o/New.class").copyTo(File(classes, "o/New.class"))
        // REMOVED inputs no longer exist on disk when the run processes them.
        lib.delete()
        File(classes, "o/readme.txt").delete()

        runner.run(
            true, mapOf(lib to Status.REMOVED, added to Status.ADDED),
            mapOf(
                classes to mapOf(
                    File(classes, "o/Calc.class") to Status.CHANGED, File(classes, "o/New.class") to Status.ADDED,
                    File(classes, "o/Other.class") to Status.NOTCHANGED, File(classes, "o/readme.txt") to Status.REMOVED
                )
            )
        )
        // A REMOVED jar loses both its output and its cache file.
        assertFalse(libOut.exists())
        assertFalse(libCache.exists())
        assertTrue(woven(jarEntry(runner.output(added), "o/Other.class")))
        assertTrue(woven(File(out, "o/Calc.class").readBytes()))
        assertTrue(woven(File(out, "o/New.class").readBytes()))
        assertFalse(File(out, "o/Other.class").exists())
        // A REMOVED non-class file is deleted from the output, and no cache copy of it remains.
        assertFalse(File(out, "o/readme.txt").exists())
        assertFalse(File(tmp, "stub/o/readme.txt").exists())

        // a full run starts again from nothing
        File(tmp, "stray").writeText("x")
        // One stray file in tmp and one beside the directory's output, neither of them an input.
        val stray = File(out.parentFile, "stray").apply { writeText("x") }
        runner.run(false, mapOf(added to Status.NOTCHANGED), mapOf(classes to emptyMap()))
        assertFalse(File(tmp, "stray").exists())
        assertFalse(stray.exists())
        // The directory is passed with no changes, yet Other, deleted from the output earlier, is
        // written again because a full run processes every file.
        assertTrue(File(runner.output(classes), "o/Other.class").exists())
    }

    @Test
    fun extensionsPrintAsPrettyJson() {
        // The JSON is pretty-printed with four-space indents, and isConcurrent, never set here,
        // prints as true.
        val stub = project.objects.newInstance(StubExtension::class.java)
        stub.assemble {
            // A double quote in the adapter name checks that it is escaped in the JSON and read
            // back unchanged.
            create("quote\"d", SimpleStubAdapter::class.java) {
                tag = "t"; priority = 2
                satisfyClass { className = "o.Calc" }
                satisfyMethod { methodName = "add"; argTypes = arrayOf(Int::class.java, String::class.java) }
            }
        }
        val stubText = stub.toString()
        assertTrue(stubText, stubText.contains("\n    \"isConcurrent\": true"))
        // The transform's parameter input "extension" is exactly this text, so any change in the
        // printed rules changes the task's inputs.
        assertEquals(stubText, StubTransform(project).apply { paodingExtension = stub }.parameterInputs["extension"])
        val stubJson = JsonSlurper().parseText(stubText) as Map<*, *>
        // returnType was not set and prints as null, isMatchArgs is true though only argTypes was
        // set, and argTypes print as class names, "int" and "java.lang.String".
        assertEquals(
            listOf(mapOf("name" to "quote\"d", "tag" to "t", "isCoverAnnotation" to false, "priority" to 2, "className" to "o.Calc",
                "classNameRegular" to null, "methodName" to "add", "methodNameRegular" to null, "isMatchArgs" to true,
                "argTypes" to listOf("int", "java.lang.String"), "returnType" to null)),
            stubJson["cattle"]
        )

        val hunter = project.objects.newInstance(HunterExtension::class.java)
        hunter.assemble {
            create("h", HunterEntity::class.java) {
                scanConfiguration { service = "a/S"; superClasses = arrayOf("a/B") }
                scopeConfiguration { include = arrayOf("a\\..*") }
            }
        }
        // effectJars is a collection on the extension and prints under its own key.
        hunter.effectJars += "lib.jar"
        val hunterJson = JsonSlurper().parseText(hunter.toString()) as Map<*, *>
        assertEquals(listOf("lib.jar"), hunterJson["effectJars"])
        val entity = (hunterJson["cattle"] as List<*>).single() as Map<*, *>
        // Arrays in the entity's configurations print as JSON lists.
        assertEquals(listOf("a/B"), (entity["scanConfiguration"] as Map<*, *>)["superClasses"])
        assertEquals(listOf("a\\..*"), (entity["scopeConfiguration"] as Map<*, *>)["include"])
    }
}
