/*
 * Tests the stub plugin end to end and its matchers on their own. The first test builds an Android
 * project, declares adapters through StubExtension, evaluates the project, runs StubTransform over
 * one compiled Java class, loads the woven output, and checks both the return values and the enter
 * and exit events printed to standard output. The second test checks how specialInputFiles becomes
 * the transform's secondary file. The last two tests call SimpleMatcher and ComplexMatcher
 * directly with JVM internal class names and method descriptors.
 */
package com.sylemex.gradle.plugins.stub

import com.android.build.api.transform.Status
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.TransformTaskRunner
import com.sylemex.gradle.plugins.captureOut
import com.sylemex.gradle.plugins.common.ComplexGeneralMatcher
import com.sylemex.gradle.plugins.common.mathers.ComplexMatcher
import com.sylemex.gradle.plugins.common.mathers.SimpleMatcher
import com.sylemex.gradle.plugins.compileSources
import com.sylemex.gradle.plugins.example.androidProject
import com.sylemex.gradle.plugins.hunter.HunterEntity
import com.sylemex.gradle.plugins.hunter.HunterExtension
import com.sylemex.gradle.plugins.stub.adapters.ComplexStubAdapter
import com.sylemex.gradle.plugins.stub.adapters.SimpleStubAdapter
import com.sylemex.gradle.plugins.wovenLoader
import java.io.File
import org.gradle.api.internal.project.ProjectInternal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StubTest {
    /**
     * JUnit reads rules from a getter, so the annotation targets the Kotlin property's getter;
     * each test gets fresh folders that are deleted afterwards.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Each method covers one weaving case: all uses every primitive type, a String and an array;
     * nothing is void and annotated; twice matches two adapters; covered is annotated and matches
     * the cover adapter; annotated is annotated and matches only low; untagged matches only a
     * tagless adapter.
     */
    private val kinds = """
        package s;
        import com.sylemex.hook.api.TrackMethod;
        public class Kinds {
            public static String all(boolean z, char c, byte b, short s, int i, float f, long j, double d, String o, int[] a) {
                return "" + z + c + b + s + i + f + j + d + o + a.length;
            }
            @TrackMethod(tag = "note") public void nothing() {}
            public long twice(long v) { return v * 2; }
            @TrackMethod(tag = "note") public int covered(int x) { return x + 1; }
            @TrackMethod(tag = "note") public int annotated(int x) { if (x > 0) { return x; } return -x; }
            public int untagged(int x) { return x; }
        }
    """.trimIndent()

    @Test
    fun adaptersFromTheBuildScriptWeaveEnterAndExitEvents() {
        val project = androidProject(temp.newFolder())
        project.extensions.getByType(HunterExtension::class.java).assemble { create("unused", HunterEntity::class.java) }
        val stub = project.extensions.getByType(StubExtension::class.java)
        stub.assemble {
            // Boolean::class.java and the other Kotlin class literals are the primitive classes,
            // so this list stands for the descriptor
            // (ZCBSIFJDLjava/lang/String;[I)Ljava/lang/String;.
            create("all", SimpleStubAdapter::class.java) {
                tag = "simple"
                satisfyClass { className = "s.Kinds" }
                satisfyMethod {
                    methodName = "all"
                    argTypes = arrayOf(Boolean::class.java, Char::class.java, Byte::class.java, Short::class.java, Int::class.java,
                        Float::class.java, Long::class.java, Double::class.java, String::class.java, IntArray::class.java)
                    returnType = String::class.java
                }
            }
            // No expected event carries the low tag: twice goes to high, covered goes to cover,
            // and annotated keeps its own note tag.
            create("low", SimpleStubAdapter::class.java) {
                tag = "low"
                priority = 1
                satisfyClass { classNameRegular = "s\\..*" }
                satisfyMethod { methodNameRegular = "twice|covered|annotated"; isMatchArgs = false }
            }
            create("high", ComplexStubAdapter::class.java) {
                tag = "high"
                priority = 5
                // The lambdas receive internal names, so the class is written with slashes here,
                // unlike the dotted names in SimpleStubAdapter.
                satisfyClass { _, _, name, _, _, _ -> name == "s/Kinds" }
                satisfyMethod { _, name, _, _, _ -> name == "twice" }
            }
            create("cover", SimpleStubAdapter::class.java) {
                tag = "cover"
                priority = 9
                // covered carries @TrackMethod(tag = "note"), yet its expected events are tagged
                // cover, because this flag lets the adapter take over the annotation.
                isCoverAnnotation = true
                satisfyClass { className = "s.Kinds" }
                satisfyMethod { methodName = "covered"; argTypes = arrayOf(Int::class.java); returnType = Int::class.java }
            }
            // This adapter has no tag, so the listing shows null and the default priority 0, and
            // untagged produces no output lines.
            create("untagged", SimpleStubAdapter::class.java) {
                satisfyClass { className = "s.Kinds" }
                satisfyMethod { methodName = "untagged"; isMatchArgs = false }
            }
        }
        (project as ProjectInternal).evaluate()
        // cattle is listed in name order, not creation order. The _Decorated suffix is removed
        // because Gradle may create generated subclasses of the adapter types.
        assertEquals(
            listOf("all SimpleStubAdapter simple 0 false", "cover SimpleStubAdapter cover 9 true", "high ComplexStubAdapter high 5 false",
                "low SimpleStubAdapter low 1 false", "untagged SimpleStubAdapter null 0 false"),
            stub.cattle.map { "${it.name} ${it.javaClass.simpleName.removeSuffix("_Decorated")} ${it.tag} ${it.priority} ${it.isCoverAnnotation}" }
        )

        val classes = compileSources(temp.newFolder(), mapOf("s/Kinds.java" to kinds))
        // StubTransform is found among the transforms registered on the Android extension.
        val transform = project.extensions.getByType(AppExtension::class.java).transforms.first { it is StubTransform }
        val runner = TransformTaskRunner(transform, File(project.buildDir, "tmp"), File(project.buildDir, "transforms"))
        // The compiled directory is the only input, with an empty map of changed-file statuses.
        runner.run(false, emptyMap(), mapOf(classes to emptyMap<File, Status>()))

        // use closes the loader once the woven class has been checked.
        wovenLoader(temp.root, runner.output(classes)).use { loader ->
            val type = loader.loadClass("s.Kinds")
            val kinds = type.getConstructor().newInstance()
            val returned = mutableListOf<Any?>()
            val out = captureOut {
                // all is static, so invoke gets null as the receiver; finding it by name avoids
                // listing ten parameter classes.
                returned += type.methods.first { it.name == "all" }.invoke(null, true, 'c', 1.toByte(), 2.toShort(), 3, 4.5f, 6L, 7.5, "o", intArrayOf(8, 9))
                returned += type.getMethod("nothing").invoke(kinds)
                returned += type.getMethod("twice", Long::class.java).invoke(kinds, 21L)
                returned += type.getMethod("covered", Int::class.java).invoke(kinds, 1)
                returned += type.getMethod("annotated", Int::class.java).invoke(kinds, -3)
                returned += type.getMethod("untagged", Int::class.java).invoke(kinds, 4)
            }
            // all concatenates true, c, 1, 2, 3, 4.5, 6, 7.5, o and the array length 2 into
            // truec1234.567.5o2; twice gives 21 * 2 = 42; annotated(-3) takes the negative branch
            // and returns 3.
            assertEquals(listOf("truec1234.567.5o2", null, 42L, 2, 3, 4), returned)
            // Each line is a MethodEventManager print: the tag in brackets, then enter with the
            // ParamSeeker list as name: type = value, or exit with one result. nothing has no
            // parameters, so its list prints as null. Empty lines are filtered out.
            assertEquals(
                listOf(
                    "[simple] enter all [z: boolean = true, c: char = c, b: byte = 1, s: short = 2, i: int = 3, f: float = 4.5, " +
                            "j: long = 6, d: double = 7.5, o: java.lang.String = o, a: int[] = [8, 9]]",
                    "[simple] exit all result: java.lang.String = truec1234.567.5o2",
                    "[note] enter nothing null",
                    "[note] exit nothing result: void = null",
                    "[high] enter twice [v: long = 21]",
                    "[high] exit twice result: long = 42",
                    "[cover] enter covered [x: int = 1]",
                    "[cover] exit covered result: int = 2",
                    "[note] enter annotated [x: int = -3]",
                    "[note] exit annotated result: int = 3"
                ), out.lines().filter { it.isNotEmpty() }
            )
        }
    }

    @Test
    fun specialInputFilesBecomeOneNonIncrementalSecondaryFile() {
        val project = androidProject(temp.newFolder())
        // The cast gives access to paodingExtension and secondaryFiles.
        val transform = project.extensions.getByType(AppExtension::class.java).transforms.first { it is StubTransform } as StubTransform
        // The transform reads specialInputFiles through paodingExtension, so the extension is
        // assigned before secondaryFiles is queried.
        transform.paodingExtension = project.extensions.getByType(StubExtension::class.java)
        assertTrue(transform.secondaryFiles.isEmpty())
        // rules.txt is never created, because Gradle's files() does not require the path to exist.
        val files = project.files("rules.txt")
        transform.paodingExtension.specialInputFiles = files
        // single() fails unless setting the collection produced exactly one secondary file.
        val secondary = transform.secondaryFiles.single()
        assertFalse(secondary.supportsIncrementalBuild())
        assertEquals(files.files, secondary.getFileCollection(project).files)
    }

    @Test
    fun simpleMatcherRules() {
        val matcher = SimpleMatcher("m")
        // A matcher with no criteria rejects every class and method.
        assertFalse(matcher.matchClass(0, 0, "a/b/C", null, null, null))
        assertFalse(matcher.matchMethod(0, "run", "()V", null, null))
        // The dotted class name is compared with the slash-separated internal name.
        matcher.satisfyClass { className = "a.b.C" }
        assertTrue(matcher.matchClass(0, 0, "a/b/C", null, null, null))
        assertFalse(matcher.matchClass(0, 0, "a/b/D", null, null, null))
        matcher.satisfyClass { classNameRegular = "a\\.b\\.[D-F]" }
        assertTrue(matcher.matchClass(0, 0, "a/b/D", null, null, null))
        // The pattern must match the whole name, so DD fails even though it starts with D.
        assertFalse(matcher.matchClass(0, 0, "a/b/DD", null, null, null))

        matcher.satisfyMethod { methodName = "run" }
        assertTrue(matcher.matchMethod(0, "run", "()V", null, null))
        // Only the name is set, yet (I)V fails, so the arguments are still compared against an
        // empty list.
        assertFalse(matcher.matchMethod(0, "run", "(I)V", null, null))
        matcher.satisfyMethod { argTypes = arrayOf(String::class.java, Int::class.java); returnType = Long::class.java }
        assertTrue(matcher.matchMethod(0, "run", "(Ljava/lang/String;I)J", null, null))
        matcher.satisfyMethod { methodNameRegular = "go.*"; isMatchArgs = false }
        // With isMatchArgs false, (Z)V is accepted; only the go.* pattern decides, so stop fails.
        assertTrue(matcher.matchMethod(0, "gone", "(Z)V", null, null))
        assertFalse(matcher.matchMethod(0, "stop", "(Ljava/lang/String;I)J", null, null))
    }

    @Test
    fun complexMatcherAsksTheGeneralMatcherBeforeTheLambdas() {
        val matcher = ComplexMatcher("m")
        assertFalse(matcher.matchClass(0, 0, "A", null, null, null))
        assertFalse(matcher.matchMethod(0, "run", "()V", null, null))
        matcher.satisfyClass { _, _, name, _, _, _ -> name == "A" }
        matcher.satisfyMethod { _, name, _, _, _ -> name == "run" }
        assertTrue(matcher.matchClass(0, 0, "A", null, null, null))
        assertTrue(matcher.matchMethod(0, "run", "()V", null, null))
        matcher.satisfy(object : ComplexGeneralMatcher {
            override fun matchClass(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<out String>?) = name == "B"
            override fun matchMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<out String>?) = name == "walk"
        })
        // Once a general matcher is set, its answers decide: A fails even though the class lambda
        // accepts it.
        assertFalse(matcher.matchClass(0, 0, "A", null, null, null))
        assertTrue(matcher.matchClass(0, 0, "B", null, null, null))
        assertFalse(matcher.matchMethod(0, "run", "()V", null, null))
        assertTrue(matcher.matchMethod(0, "walk", "()V", null, null))
    }
}
