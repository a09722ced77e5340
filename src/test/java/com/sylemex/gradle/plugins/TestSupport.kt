package com.sylemex.gradle.plugins

import com.sylemex.gradle.plugins.example.compile
import com.sylemex.gradle.plugins.example.wovenLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Writes the Java sources (path to text) under dir/src and compiles them, with the hook stand-in, into dir/classes. */
fun compileSources(dir: File, sources: Map<String, String>): File {
    val src = File(dir, "src")
    sources.forEach { (path, text) -> File(src, path).apply { parentFile.mkdirs() }.writeText(text) }
    return compile(listOf(src, File("stubs")), File(dir, "classes"))
}

/** A fresh class loader over woven output, with the hook stand-in compiled beside it. */
fun wovenLoader(dir: File, vararg files: File): java.net.URLClassLoader {
    val hook = File(dir, "hook").takeIf { it.isDirectory } ?: compile(listOf(File("stubs")), File(dir, "hook"))
    return wovenLoader(files.toList(), hook)
}

/** What the block printed to System.out. */
fun captureOut(block: () -> Unit): String {
    val original = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        System.setOut(original)
    }
    return buffer.toString()
}
