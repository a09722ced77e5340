package com.sylemex.gradle.plugins.stub

import com.android.build.api.transform.SecondaryFile
import com.sylemex.gradle.plugins.common.PaodingTransform
import com.sylemex.gradle.plugins.stub.adapters.StubAdapter
import com.sylemex.gradle.plugins.stub.sniffer.SnifferClassVisitor
import com.sylemex.gradle.plugins.stub.visitors.StubClassVisitor
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

@Suppress("UnstableApiUsage")
class StubTransform(project: Project) : PaodingTransform<StubAdapter, StubExtension>(project) {


    override val tempDirName: String get() = "stub"

    override val jarPrefix: String get() = "stub_temp_"

    /**
     * Any change in this collection counts as non-incremental, so the transform reruns fully
     * instead of processing only changed inputs.
     */
    override fun getSecondaryFiles(): MutableCollection<SecondaryFile> = paodingExtension.specialInputFiles?.run {
        mutableListOf<SecondaryFile>().also { it.add(SecondaryFile.nonIncremental(this)) }
    } ?: super.getSecondaryFiles()

    /**
     * As in HunterTransform, the extension's text is the parameter input, so a changed configuration
     * reruns the transform.
     */
    override fun getParameterInputs(): MutableMap<String, Any> = linkedMapOf("extension" to paodingExtension.toString())

    override fun weaveClass(classBytes: ByteArray): ByteArray {
        //收集信息
        val classReader = ClassReader(classBytes)
        val snifferWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
        val snifferVisitor = SnifferClassVisitor(snifferWriter, paodingExtension.cattle)
        // The first pass only collects the parameters of every method into paramsMap; the bytes
        // written by snifferWriter are never used.
        classReader.accept(snifferVisitor, ClassReader.EXPAND_FRAMES)
        //替换方法
        val stubWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
        // Must run after sniffing, because it reads paramsMap; both passes read the same original
        // classBytes.
        val stubVisitor = StubClassVisitor(stubWriter, paodingExtension.cattle, snifferVisitor.paramsMap)
        classReader.accept(stubVisitor, ClassReader.EXPAND_FRAMES)
        return stubWriter.toByteArray()
    }

}
