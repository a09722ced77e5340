// The Android Gradle Plugin's transform-task part, for the example and the tests: a TransformInvocation
// built from that plugin's own pipeline classes, whose constructors are package-private, hence this package.
package com.android.build.gradle.internal.pipeline

import com.android.build.api.transform.Context
import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import java.io.File

class TransformTaskRunner(private val transform: Transform, private val tempDir: File, outputDir: File) {

    private val folderUtils = IntermediateFolderUtils(outputDir, transform.inputTypes, transform.scopes, false)

    private val context = object : Context {
        override fun getLogging() = null
        override fun getTemporaryDir() = tempDir
        override fun getPath() = ":app:transformClassesWith${transform.name}ForDebug"
        override fun getProjectName() = "app"
        override fun getVariantName() = "debug"
        override fun getWorkerExecutor() = null
    }

    /**
     * One run of the task: jars with their status, directories with their changed files (empty for a
     * full run).
     */
    fun run(incremental: Boolean, jars: Map<File, Status>, directories: Map<File, Map<File, Status>>) {
        val input = ImmutableTransformInput(
            jars.map { (jar, status) -> ImmutableJarInput(jar.name, jar, status, transform.inputTypes, transform.scopes) },
            directories.map { (dir, changed) -> ImmutableDirectoryInput(dir.name, dir, transform.inputTypes, transform.scopes, changed) },
            null
        )
        transform.transform(
            TransformInvocationBuilder(context).addInputs(listOf(input))
                .addOutputProvider(TransformOutputProviderImpl(folderUtils))
                .setIncrementalMode(incremental).build()
        )
        folderUtils.save()
    }

    /** Where the transform wrote the given input. */
    fun output(input: File): File = folderUtils.getContentLocation(
        input.path, transform.inputTypes, transform.scopes, if (input.isDirectory) Format.DIRECTORY else Format.JAR
    )
}
