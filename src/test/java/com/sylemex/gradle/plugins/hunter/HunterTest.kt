/*
 * Tests the HunterTransform, which finds the implementations or subclasses of a configured service
 * type and weaves into a target method code that constructs each one and passes it to a register
 * method. The sources of package t are compiled once for the class. Each test copies them into a
 * classes directory, a lib.jar holding LibImpl and a plain.jar holding Plain, runs the transform
 * through TransformTaskRunner, and loads the woven output in a fresh class loader to see what gets
 * registered. Other tests cover the validation message for each faulty configuration, reloading a
 * recorded configuration, and when a second build may stay incremental or must fall back to a full
 * run from its state files.
 */
package com.sylemex.gradle.plugins.hunter

import com.android.build.api.transform.Status
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.TransformTaskRunner
import com.sylemex.gradle.plugins.compileSources
import com.sylemex.gradle.plugins.example.androidProject
import com.sylemex.gradle.plugins.example.jar
import com.sylemex.gradle.plugins.stub.StubExtension
import com.sylemex.gradle.plugins.stub.adapters.SimpleStubAdapter
import com.sylemex.gradle.plugins.wovenLoader
import java.io.File
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HunterTest {
    companion object {
        /**
         * Each generated class implements Service and has three constructors: none, which sets s
         * to "-"; a String; and a String plus a long appended to it. id() therefore shows which
         * constructor the woven code called: for Impl, "x" gives "Impl:x" and ("x", 2L) gives
         * "Impl:x2".
         */
        private fun impl(name: String, extra: String = "") =
            "package t; public class $name $extra implements Service { final String s; public $name() { this(\"-\"); } " +
                    "public $name(String s) { this.s = s; } public $name(String s, long n) { this(s + n); } public String id() { return \"$name:\" + s; } }"

        /**
         * Registry supplies the targets and register methods: load and echo take arguments for the
         * constructors, boot is static, none, two and wrong have faulty parameters, and run takes
         * an int that no constructor accepts. Special extends Impl and has no no-argument
         * constructor. Holder has static register methods for other targets, Base, Child and Boot
         * serve the static-initializer test, and Plain is not a Service.
         */
        private val SOURCES = mapOf(
            "t/Service.java" to "package t; public interface Service { String id(); }",
            "t/Impl.java" to impl("Impl"),
            "t/Skipped.java" to impl("Skipped"),
            "t/LibImpl.java" to impl("LibImpl"),
            "t/Special.java" to "package t; public class Special extends Impl implements Service { public Special(String s) { super(s); } public Special(String s, long n) { super(s, n); } " +
                    "public String id() { return \"Special:\" + s; } }",
            "t/Registry.java" to "package t; public class Registry { public final java.util.List<Service> list = new java.util.ArrayList<>(); " +
                    "public void load(String s) {} public String echo(String s, long n) { return s; } public void register(Service x) { list.add(x); } public static void boot() {} " +
                    "public void none() {} public void two(Service a, Service b) {} public void wrong(String s) {} public void run(int i) {} }",
            "t/Base.java" to "package t; public abstract class Base {}",
            "t/Child.java" to "package t; public class Child extends Base {}",
            "t/Boot.java" to "package t; public class Boot {}",
            "t/Holder.java" to "package t; public class Holder { public static final java.util.List<Object> BASES = new java.util.ArrayList<>(); " +
                    "public static void base(Base b) { BASES.add(b); } public static void early(Service s) { BASES.add(s); } public void add(Service s) {} }",
            "t/Plain.java" to "package t; public class Plain {}"
        )

        /**
         * A class rule: the folder lasts for all tests, so the sources are compiled only once, in
         * compileInputs.
         */
        @ClassRule
        @JvmField
        val shared = TemporaryFolder()
        private lateinit var compiled: File

        @BeforeClass
        @JvmStatic
        fun compileInputs() {
            compiled = compileSources(shared.newFolder(), SOURCES)
            File(compiled, "com").deleteRecursively()
        }
    }

    @get:Rule
    val temp = TemporaryFolder()

    private class Inputs(val dir: File, val lib: File, val plain: File)

    /** A copy of the inputs: the classes directory, lib.jar with the key class LibImpl, plain.jar with none. */
    private fun inputs(): Inputs {
        val root = temp.newFolder()
        // jar() moves each class out of the copied directory, so LibImpl and Plain exist only in
        // their jars, and each test changes its own copy.
        val dir = File(root, "classes").also { compiled.copyRecursively(it) }
        return Inputs(dir, jar(File(root, "lib.jar"), dir, "t/LibImpl.class"), jar(File(root, "plain.jar"), dir, "t/Plain.class"))
    }

    /** A new build of the project in projectDir: a HunterTransform with a fresh extension, and its task. */
    private fun hunter(projectDir: File = temp.newFolder(), configure: HunterEntity.() -> Unit = {}): Pair<HunterTransform, TransformTaskRunner> {
        // Each call builds a new project, so passing the same projectDir twice makes a second
        // build that finds the first build's state under buildDir.
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        val extension = project.objects.newInstance(HunterExtension::class.java)
        extension.assemble {
            create("services", HunterEntity::class.java) {
                scanConfiguration.service = "t/Service"
                // Target and register are set as whole objects before configure() runs, so a test
                // can change one field or replace either one.
                codeInsert2Configuration = HunterEntity.CodeInsert2Configuration("t/Registry", "load")
                registerConfiguration = HunterEntity.RegisterConfiguration("t/Registry", "register")
                configure()
            }
        }
        // The extension is set on the transform directly, and the returned runner plays its
        // transform task.
        val transform = HunterTransform(project).apply { paodingExtension = extension }
        return transform to TransformTaskRunner(transform, File(project.buildDir, "tmp"), File(project.buildDir, "transforms"))
    }

    /**
     * A full run with both jars ADDED and an empty change map for the directory.
     */
    private fun TransformTaskRunner.full(inputs: Inputs) =
        run(false, mapOf(inputs.lib to Status.ADDED, inputs.plain to Status.ADDED), mapOf(inputs.dir to emptyMap()))

    /** What the woven Registry registers in load("x"), or in another target method called with args. */
    private fun TransformTaskRunner.registered(inputs: Inputs, target: String = "load", args: Array<Any> = arrayOf("x")): Set<String> =
        wovenLoader(temp.root, output(inputs.dir), output(inputs.lib), output(inputs.plain)).use { loader ->
            val registry = loader.loadClass("t.Registry").getConstructor().newInstance()
            // Calls the first public method of that name on a new Registry, then reads the public
            // list and maps each registered object to its id().
            registry.javaClass.methods.first { it.name == target }.invoke(registry, *args)
            (registry.javaClass.getField("list").get(registry) as List<*>).map { it!!.javaClass.getMethod("id").invoke(it) as String }.toSet()
        }

    @Test
    fun aFullRunThroughThePluginRegistersEveryServiceAtTheEndOfTheTargetMethod() {
        val project = androidProject(temp.newFolder())
        project.extensions.getByType(HunterExtension::class.java).assemble {
            create("services", HunterEntity::class.java) {
                scanConfiguration { service = "t/Service" }
                codeInsert2Configuration { className = "t/Registry"; methodName = "load" }
                registerConfiguration { methodName = "register" }
                // Skipped is scoped out here, so the expected set lacks it, while tests without
                // this exclude also register "Skipped:x".
                scopeConfiguration { exclude = arrayOf("t/Skip.*") }
            }
        }
        // The stub extension gets an entity too, because an empty extension fails evaluation.
        project.extensions.getByType(StubExtension::class.java).assemble { create("none", SimpleStubAdapter::class.java) }
        (project as ProjectInternal).evaluate()
        val transform = project.extensions.getByType(AppExtension::class.java).transforms.first { it is HunterTransform }
        val runner = TransformTaskRunner(transform, File(project.buildDir, "tmp"), File(project.buildDir, "transforms"))
        val inputs = inputs()
        runner.full(inputs)

        // LibImpl from the jar and Impl and Special from the directory, each constructed with
        // load's argument "x".
        assertEquals(setOf("LibImpl:x", "Impl:x", "Special:x"), runner.registered(inputs))
        // a jar without a key class is copied whole
        assertArrayEquals(inputs.plain.readBytes(), runner.output(inputs.plain).readBytes())
        // The run keeps its state under buildDir/hunter_tmp: the extension JSON with the jars
        // holding found classes and the classes found, and a knot file recording where each class
        // was found.
        val state = File(project.buildDir, "hunter_tmp/hunter_ext.json").readText()
        assertTrue(state, "\"effectJars\": [\n        \"lib.jar\"\n    ]" in state && "t/Special" in state)
        assertTrue(File(project.buildDir, "hunter_tmp/hunter_knot.txt").readText().contains("t/Special.class in classes"))
    }

    @Test
    fun aTargetThatReturnsAValueHandsItsArgumentsLongOnesTooToConstructorsThatReturnVoid() {
        // The target becomes echo(String, long), a method that returns a value.
        val (_, runner) = hunter(temp.newFolder()) { codeInsert2Configuration.methodName = "echo" }
        val inputs = inputs()
        // echo("x", 2L) builds each service through its (String, long) constructor, giving ids
        // such as "Impl:x2"; Skipped is included because nothing is excluded.
        runner.full(inputs)
        // the last argument, a long, takes two stack slots
        assertEquals(setOf("LibImpl:x2", "Impl:x2", "Special:x2", "Skipped:x2"), runner.registered(inputs, "echo", arrayOf("x", 2L)))
    }

    @Test
    fun aReloadTakesTheRecordedArraysWhateverTheLengthOfTheConfiguredOnes() {
        // The first build records a two-entry superClasses and a one-entry include.
        val (recorded, _) = hunter(temp.newFolder()) {
            scanConfiguration.superClasses = arrayOf("t/Impl", "t/Base")
            scopeConfiguration.include = arrayOf("t/.*")
        }
        // The second build sets only exclude, with two entries, so each of its arrays differs in
        // length from the recorded one.
        val (transform, _) = hunter(temp.newFolder()) { scopeConfiguration.exclude = arrayOf("t/Lib.*", "t/Skip.*") }
        // reload takes the JSON text of the first build's extension, the form that toString
        // prints.
        transform.paodingExtension.reload(recorded.paodingExtension.toString())
        val entity = transform.paodingExtension.cattle.single()
        // Every array comes from the record, including exclude, which the recorded empty array
        // replaces despite the two entries configured.
        assertArrayEquals(arrayOf("t/Impl", "t/Base"), entity.scanConfiguration.superClasses)
        assertArrayEquals(arrayOf("t/.*"), entity.scopeConfiguration.include)
        assertArrayEquals(arrayOf<String>(), entity.scopeConfiguration.exclude)
    }

    @Test
    fun aTargetWithoutAStaticBlockGetsOneThatRegistersTheSubclassesOfTheService() {
        // Base is abstract, so only Child is expected; Boot declares no static block, yet the
        // target is <clinit>, and registering goes to a static method of another class.
        val (_, runner) = hunter(temp.newFolder()) {
            scanConfiguration.service = "t/Base"
            codeInsert2Configuration = HunterEntity.CodeInsert2Configuration("t/Boot", "<clinit>")
            registerConfiguration = HunterEntity.RegisterConfiguration("t/Holder", "base")
        }
        val inputs = inputs()
        runner.full(inputs)
        wovenLoader(temp.root, runner.output(inputs.dir)).use {
            // Class.forName with initialize set to true runs the woven static block.
            Class.forName("t.Boot", true, it)
            assertEquals(listOf("t.Child"), (it.loadClass("t.Holder").getField("BASES").get(null) as List<*>).map { b -> b!!.javaClass.name })
        }
    }

    @Test
    fun twoEntitiesWithOneServiceEachGetTheConstructorsOfTheClassesFound() {
        val (transform, runner) = hunter(temp.newFolder())
        // A second entity on the same service targets Boot's argument-less static initializer and
        // registers through Holder.early; Special, which has no no-argument constructor, is scoped
        // out.
        transform.paodingExtension.cattle.create("early", HunterEntity::class.java) {
            scanConfiguration.service = "t/Service"
            codeInsert2Configuration = HunterEntity.CodeInsert2Configuration("t/Boot", "<clinit>")
            registerConfiguration = HunterEntity.RegisterConfiguration("t/Holder", "early")
            scopeConfiguration.exclude = arrayOf("t/Special")
        }
        val inputs = inputs()
        runner.full(inputs)
        // The first entity still registers all four with "x".
        assertEquals(setOf("LibImpl:x", "Impl:x", "Special:x", "Skipped:x"), runner.registered(inputs))
        wovenLoader(temp.root, runner.output(inputs.dir), runner.output(inputs.lib)).use {
            Class.forName("t.Boot", true, it)
            val early = it.loadClass("t.Holder").getField("BASES").get(null) as List<*>
            // The static initializer passes no arguments, so each service comes from its
            // no-argument constructor and has an id ending in "-".
            assertEquals(setOf("LibImpl:-", "Impl:-", "Skipped:-"), early.map { s -> s!!.javaClass.getMethod("id").invoke(s) }.toSet())
        }
    }

    @Test
    fun scanScopeAndSuperClassesNarrowTheServicesFound() {
        // Of the Service classes only Special extends Impl, and the scope keeps it.
        val (transform, runner) = hunter(temp.newFolder()) {
            scanConfiguration.superClasses = arrayOf("t/Impl")
            scopeConfiguration.include = arrayOf("t/.*")
            scopeConfiguration.exclude = arrayOf("t/Lib.*")
        }
        runner.full(inputs())
        // validateClasses holds what the scan kept after superClasses and scope were applied.
        assertEquals(listOf("t/Special"), transform.paodingExtension.cattle.single().scanConfiguration.validateClasses.map { it.className })
    }

    @Test
    fun eachConfigurationFaultRaisesItsValidationException() {
        // Pairs a change to the entity with the message it must raise; each case runs a fresh
        // build with that one fault.
        fun case(message: String, fault: HunterEntity.() -> Unit) = fault to message
        // boot is static while register is not, add on Holder is an instance method of another
        // class, and run(int) has descriptor (I)V, which no constructor takes.
        val cases = listOf(
            case("codeInsert2Configuration.className 为空") { codeInsert2Configuration.className = "" },
            case("registerConfiguration.className 为空") { registerConfiguration.className = "" },
            case("codeInsert2Configuration.methodName 为空") { codeInsert2Configuration.methodName = "" },
            case("registerConfiguration.methodName 为空") { registerConfiguration.methodName = "" },
            case("codeInsert2Configuration.className: t/Missing 未找到") { codeInsert2Configuration.className = "t/Missing" },
            case("registerConfiguration.className: t/Missing 未找到") { registerConfiguration.className = "t/Missing" },
            case("codeInsert2Configuration.method: absent 未找到") { codeInsert2Configuration.methodName = "absent" },
            case("registerConfiguration.method: absent 未找到") { registerConfiguration.methodName = "absent" },
            case("codeInsert2Configuration.method : boot为静态方法，registerConfiguration.method : register为非静态方法，修饰符不一致") { codeInsert2Configuration.methodName = "boot" },
            case("registerConfiguration.className 与 codeInsert2Configuration.className 不为同一个类时，registerConfiguration.method : add必须为静态方法") { registerConfiguration = HunterEntity.RegisterConfiguration("t/Holder", "add") },
            case("registerConfiguration.method none 参数为空") { registerConfiguration.methodName = "none" },
            case("registerConfiguration.method two 只能有一个入参，类型为:t/Service") { registerConfiguration.methodName = "two" },
            case("registerConfiguration.method wrong 参数类型java/lang/String与 scanConfiguration.service t/Service 类型不一致") { registerConfiguration.methodName = "wrong" },
            case("类中未找到与codeInsert2Configuration.method : run 方法参数相匹配的构造方法。方法描述符为：(I)V") { codeInsert2Configuration.methodName = "run" }
        )
        // The expected message only has to be contained in the exception's; a run that raises no
        // ValidationException fails with it, and any other exception ends the test.
        cases.forEach { (fault, message) ->
            try {
                hunter(temp.newFolder(), fault).second.full(inputs())
                fail(message)
            } catch (e: ValidationException) {
                assertTrue("${e.message} <> $message", e.message!!.contains(message))
            }
        }
    }

    @Test
    fun anIncrementalRunWithNoKeyClassChangedProcessesOnlyTheChangedInputs() {
        val projectDir = temp.newFolder()
        val inputs = inputs()
        // The first build fills the outputs and the state files, and the second build in the same
        // project directory runs incrementally with no key class changed.
        hunter(projectDir).second.full(inputs)
        val (_, runner) = hunter(projectDir)
        val registry = File(runner.output(inputs.dir), "t/Registry.class")
        val wovenRegistry = registry.readBytes()
        // Registry is deleted by hand and must stay missing, showing that the incremental run left
        // an unchanged file alone, while the CHANGED Base is written again.
        registry.delete()
        File(runner.output(inputs.dir), "t/Base.class").delete()
        runner.run(
            true, mapOf(inputs.lib to Status.NOTCHANGED, inputs.plain to Status.CHANGED),
            mapOf(inputs.dir to mapOf(File(inputs.dir, "t/Base.class") to Status.CHANGED))
        )
        assertFalse(registry.exists())
        assertTrue(File(runner.output(inputs.dir), "t/Base.class").exists())
        // With the woven Registry from the full run restored, all four services are still
        // registered.
        registry.writeBytes(wovenRegistry)
        assertEquals(setOf("LibImpl:x", "Impl:x", "Special:x", "Skipped:x"), runner.registered(inputs))
    }

    @Test
    fun aKeyChangeOrALostCacheFallsBackToAFullRun() {
        val all = setOf("LibImpl:x", "Impl:x", "Special:x", "Skipped:x")
        // Each scenario changes the inputs or the state files after a full build and returns the
        // jar and file statuses; the expected set is what a full run over the changed inputs
        // registers.
        val scenarios = listOf<Triple<String, (Inputs, File) -> Pair<Map<File, Status>, Map<File, Status>>, Set<String>>>(
            Triple("changed key class", { i, _ -> mapOf(i.lib to Status.NOTCHANGED) to mapOf(File(i.dir, "t/Impl.class") to Status.CHANGED) }, all),
            Triple("removed key class", { i, _ ->
                File(i.dir, "t/Special.class").delete()
                // A removed key class or key jar is deleted before the run, so its service drops
                // out of the expected set.
                mapOf(i.lib to Status.NOTCHANGED) to mapOf(File(i.dir, "t/Special.class") to Status.REMOVED)
            }, all - "Special:x"),
            Triple("changed key jar", { i, _ -> mapOf(i.lib to Status.CHANGED) to emptyMap() }, all),
            Triple("removed key jar", { i, _ ->
                i.lib.delete()
                mapOf(i.lib to Status.REMOVED) to emptyMap()
            }, all - "LibImpl:x"),
            Triple("new class of the service", { i, _ ->
                File(i.dir, "t/Skipped.class").writeBytes(File(compiled, "t/Skipped.class").readBytes())
                mapOf(i.lib to Status.NOTCHANGED) to mapOf(File(i.dir, "t/Skipped.class") to Status.ADDED)
            }, all),
            Triple("missing cache file", { i, build ->
                File(build, "hunter_tmp/hunter_ext.json").delete()
                // Losing the extension state file, or emptying the knot file, also forces a full
                // run.
                mapOf(i.lib to Status.NOTCHANGED) to emptyMap()
            }, all),
            Triple("empty knot file", { i, build ->
                File(build, "hunter_tmp/hunter_knot.txt").writeText("")
                mapOf(i.lib to Status.NOTCHANGED) to emptyMap()
            }, all)
        )
        scenarios.forEach { (name, change, expected) ->
            val projectDir = temp.newFolder()
            val inputs = inputs()
            // In the added-class case Skipped must be absent from the first build, so it is
            // deleted before that build and written back by the scenario.
            if (name == "new class of the service") File(inputs.dir, "t/Skipped.class").delete()
            hunter(projectDir).second.full(inputs)
            val (transform, runner) = hunter(projectDir)
            // Registry's output is deleted, so its return proves that a full run happened; the
            // previous test shows an incremental run leaves it missing.
            val registry = File(runner.output(inputs.dir), "t/Registry.class").apply { delete() }
            val (jars, files) = change(inputs, transform.project.buildDir)
            // plain.jar, holding no key class, is NOTCHANGED in every scenario.
            runner.run(true, jars + (inputs.plain to Status.NOTCHANGED), mapOf(inputs.dir to files))
            assertTrue(name, registry.exists())
            assertEquals(name, expected, runner.registered(inputs))
        }
    }
}
