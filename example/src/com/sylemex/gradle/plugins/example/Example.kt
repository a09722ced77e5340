package com.sylemex.gradle.plugins.example

import com.android.build.api.transform.Status
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.TransformTaskRunner
import com.sylemex.gradle.plugins.common.ComplexGeneralMatcher
import com.sylemex.gradle.plugins.hunter.HunterEntity
import com.sylemex.gradle.plugins.hunter.HunterExtension
import com.sylemex.gradle.plugins.stub.StubExtension
import com.sylemex.gradle.plugins.stub.adapters.ComplexStubAdapter
import com.sylemex.gradle.plugins.stub.adapters.SimpleStubAdapter
import java.io.File
import java.net.URLClassLoader
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does the host's part: Gradle applies the plugins to an Android application project, and each
 * registered transform runs as the Android plugin's transform task runs it, a full run and then an
 * incremental one. The woven example app is then loaded and run.
 */
fun main() {
    val work = File("target/example").absoluteFile.apply { deleteRecursively() }
    val project = androidProject(File(work, "app"))
    project.extensions.getByType(HunterExtension::class.java).assemble {
        create("services", HunterEntity::class.java) {
            scanConfiguration { service = "com/example/Service" }
            codeInsert2Configuration { className = "com/example/Registry"; methodName = "load" }
            registerConfiguration { methodName = "register" }
        }
    }
    project.extensions.getByType(StubExtension::class.java).assemble {
        create("calculator", SimpleStubAdapter::class.java) {
            tag = "simple"
            satisfyClass { className = "com.example.Calculator" }
            satisfyMethod { methodName = "add"; argTypes = arrayOf(Int::class.java, Int::class.java); returnType = Int::class.java }
        }
        create("greeter", ComplexStubAdapter::class.java) {
            tag = "complex"
            priority = 1
            satisfyClass { _, _, name, _, _, _ -> name?.endsWith("Greeter") == true }
            satisfyMethod { _, name, _, _, _ -> name == "greet" }
        }
    }
    (project as ProjectInternal).evaluate()

    val hook = compile(listOf(File("stubs")), File(work, "hook"))
    val compiled = compile(listOf(File("example/sources"), File("stubs")), File(work, "compiled"))
    val classes = File(work, "classes").also { compiled.copyRecursively(it) }
    val jar = jar(File(work, "libs/remote.jar"), classes, "com/example/RemoteService.class")
    File(classes, "com/sylemex").deleteRecursively()

    val runners = project.extensions.getByType(AppExtension::class.java).transforms.map {
        it to TransformTaskRunner(it, File(project.buildDir, "tmp/${it.name}"), File(project.buildDir, "intermediates/transforms/${it.name}"))
    }
    println("== full run: ${runners.joinToString { it.first.name }}")
    var output = runAll(runners, false, jar to Status.ADDED, classes, emptyMap())
    runApp(output, hook)

    val greeter = "com/example/Greeter.class"
    val changed = File("example/sources/com/example/Greeter.java").readText().replace("Hello", "Welcome")
    File(work, "changed/com/example/Greeter.java").apply { parentFile.mkdirs() }.writeText(changed)
    compile(listOf(File(work, "changed"), File("example/sources"), File("stubs")), File(work, "compiled2"))
    File(work, "compiled2/$greeter").copyTo(File(classes, greeter), true)
    println("== incremental run after $greeter changed")
    output = runAll(runners, true, jar to Status.NOTCHANGED, classes, mapOf(greeter to Status.CHANGED))
    runApp(output, hook)
    // The shared worker pool's threads would keep the JVM alive.
    exitProcess(0)
}

/** An Android application project with this project's plugins applied by id. */
fun androidProject(dir: File): Project = ProjectBuilder.builder().withProjectDir(dir).build().also { project ->
    project.pluginManager.apply("com.android.application")
    project.extensions.getByType(AppExtension::class.java).compileSdkVersion(29)
    listOf("com.sylemex.dependency", "com.sylemex.hunter", "com.sylemex.stub").forEach { project.pluginManager.apply(it) }
}

/**
 * Runs the transforms in a chain, each on the previous one's output, as the Android plugin does.
 * Returns the last output: its directory and its jar.
 */
fun runAll(
    runners: List<Pair<*, TransformTaskRunner>>, incremental: Boolean,
    jar: Pair<File, Status>, dir: File, changed: Map<String, Status>
): List<File> {
    var (jarFile, jarStatus) = jar
    var dirFile = dir
    runners.forEach { (_, runner) ->
        runner.run(incremental, mapOf(jarFile to jarStatus), mapOf(dirFile to changed.mapKeys { File(dirFile, it.key) }))
        jarFile = runner.output(jarFile)
        dirFile = runner.output(dirFile)
    }
    return listOf(dirFile, jarFile)
}

/** Loads the woven classes in a fresh class loader and runs com.example.App. */
fun runApp(classpath: List<File>, hook: File) =
    wovenLoader(classpath, hook).use {
        it.loadClass("com.example.App").getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
    }

/** A fresh class loader over woven classes and the hook stand-in; the parent holds the Kotlin runtime that woven stub code calls. */
fun wovenLoader(classpath: List<File>, hook: File) =
    URLClassLoader((classpath + hook).map { it.toURI().toURL() }.toTypedArray(), ComplexGeneralMatcher::class.java.classLoader)

/** Compiles every Java file under the roots with debug info (-g) for Java 8 class files. */
fun compile(roots: List<File>, out: File): File {
    val sources = roots.flatMap { root -> root.walk().filter { it.extension == "java" }.map { it.path }.toList() }
        .distinctBy { it.substringAfter("/com/") }
    out.mkdirs()
    val result = ToolProvider.getSystemJavaCompiler().run(null, null, null, *(listOf("-g", "--release", "8", "-d", out.path) + sources).toTypedArray())
    check(result == 0) { "javac failed on $roots" }
    return out
}

/** Moves the given class files out of the directory into a new jar. */
fun jar(jar: File, dir: File, vararg entries: String): File {
    jar.parentFile.mkdirs()
    JarOutputStream(jar.outputStream()).use { out ->
        entries.forEach {
            out.putNextEntry(JarEntry(it))
            File(dir, it).apply { out.write(readBytes()); delete() }
            out.closeEntry()
        }
    }
    return jar
}
