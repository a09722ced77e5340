/*
 * Runs a bytecode-weaving pass over the jar and class-directory inputs that the Android build
 * hands to a transform, and leaves the rewrite of each class to weaveClass in a subclass.
 * transform checks the extension and wipes old outputs on a full run. It may restart itself as a
 * full run when transformPrefix returns false, and then sends each jar to transformJar and each
 * directory to transformDirectory. Those pick work by file status and call weaveJar or
 * weaveSingleFile, either directly or through asyncWorker when isConcurrent is set. With isCache
 * on, each result is written first under the temporary directory and then copied to its output
 * location.
 */
package com.sylemex.gradle.plugins.common

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import com.sylemex.gradle.plugins.asyncWorker
import com.sylemex.gradle.plugins.quiet
import com.sylemex.gradle.plugins.waitAllWorkers
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.gradle.api.Project
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * A Transform that abstracts bytecode-weaving java plugin
 *
 * The realization of some common process are offered
 * including directory and jar traversal, pre-filter,
 * cache utilization, concurrent execution, incremental compilation
 *
 * @param T Java plugin extension type
 * @param V Java plugin extension value type
 * @property project Current gradle project
 */
abstract class PaodingTransform<V, T : PaodingExtension<V>>(
    internal val project: Project
) : Transform() {

    /**
     * Must be assigned before the build uses this transform: transform throws TransformException
     * when it is unset, and isIncremental reads it directly, which would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var paodingExtension: T

    /**
     * The registered name is the runtime subclass's simple name, so each concrete transform shows
     * up under its own name.
     */
    override fun getName() = javaClass.simpleName

    /**
     * Consumes compiled class content from the whole project scope, which includes subprojects and
     * external libraries, so library jars pass through weaving too.
     */
    override fun getInputTypes() = TransformManager.CONTENT_CLASS

    override fun getScopes() = TransformManager.SCOPE_FULL_PROJECT

    /**
     * This only tells the build whether it may offer incremental inputs; integrationIncremental
     * decides the mode actually used in a run.
     */
    override fun isIncremental() = paodingExtension.isIncremental

    /**
     * Set to false when transformPrefix asks for a reset. While it is false, every run is treated
     * as full, whatever the build offers, and nothing in this class sets it back to true.
     */
    private var secondaryIncremental = true

    /**
     * A run is incremental only when both flags are true; for example, the build offering true
     * with secondaryIncremental false gives false, so every output is rebuilt.
     */
    internal fun integrationIncremental(transformInvocation: TransformInvocation): Boolean {
        return transformInvocation.isIncremental && secondaryIncremental
    }

    /**
     * Hook called after the full-run cleanup and before any input is read. Returning false makes
     * transform clear secondaryIncremental and start over as a full run, and the default never
     * asks for that.
     */
    open fun transformPrefix(transformInvocation: TransformInvocation): Boolean = true

    @Throws(TransformException::class, InterruptedException::class, IOException::class)
    override fun transform(transformInvocation: TransformInvocation) {
        super.transform(transformInvocation)

        // The isInitialized check reads the lateinit field without throwing, so a missing
        // extension surfaces as a TransformException instead.
        if (!::paodingExtension.isInitialized) {
            throw TransformException("extension 对象未被初始化")
        }

        quiet(
            project,
            "================== ${javaClass.simpleName} transform =================="
        )

        quiet(project, "本次transform处理指定参数如下============>")
        // Logs the configured flag next to the effective mode, so the log shows which of the two
        // conditions forced a full run.
        quiet(
            project,
            "指定 isIncremental (是否支持增量编译) 值为 : ${isIncremental}，" +
                    "本次处理实际为 : ${integrationIncremental(transformInvocation)}," +
                    "其中 transformInvocation.isIncremental = ${transformInvocation.isIncremental} ," +
                    "secondaryIncremental = $secondaryIncremental"
        )
        quiet(
            project,
            "isConcurrent(是否支持并行编译) : ${paodingExtension.isConcurrent}"
        )
        quiet(
            project,
            "isCache(是否启用缓存) : ${paodingExtension.isCache}"
        )

        // Start of the timing logged at the end; with isConcurrent, it also covers the time spent
        // waiting for workers.
        val startTime = System.currentTimeMillis()

        // On a full run, cached copies and every earlier output are removed first, so files from
        // inputs that no longer exist cannot linger in the result.
        if (!integrationIncremental(transformInvocation)) {
            quiet(
                project,
                "非增量编译模式，删除所有缓存文件及目标文件"
            )
            FileUtils.deleteDirectory(transformInvocation.context.temporaryDir)
            transformInvocation.outputProvider.deleteAll()
        }

        // The restart runs with secondaryIncremental false, so it repeats the full-run cleanup and
        // calls transformPrefix again before any input is woven.
        if (!transformPrefix(transformInvocation)) {
            quiet(
                project,
                "接收到流程重置信息，本次处理流程中断，即将进行非增量（全量）编译......"
            )
            secondaryIncremental = false
            transform(transformInvocation)
            return
        }

        // For each input, its jars are dispatched before its directories; with isConcurrent, these
        // calls only hand work to asyncWorker.
        transformInvocation.inputs.forEach { input ->
            input.jarInputs.forEach { jarInput ->
                transformJar(transformInvocation, jarInput)
            }
            input.directoryInputs.forEach { directoryInput ->
                transformDirectory(transformInvocation, directoryInput)
            }
        }

        // Weaves are handed to asyncWorker only when isConcurrent is set, so only then is
        // waitAllWorkers called before the elapsed time is taken.
        if (paodingExtension.isConcurrent) {
            waitAllWorkers()
        }

        val cost = System.currentTimeMillis() - startTime

        quiet(
            project,
            "==============本次处理耗时 ： $cost ms"
        )

    }


    /**
     * Resolves the output jar for this input and its cache path, then acts on status: in an
     * incremental run, ADDED and CHANGED jars are woven, REMOVED ones lose their cache and output
     * copies, and NOTCHANGED ones are left alone.
     */
    private fun transformJar(transformInvocation: TransformInvocation, inputJar: JarInput) {

        quiet(
            project,
            "================== ${javaClass.simpleName} transformJar =================="
        )

        quiet(
            project,
            "当前处理文件 name : ${inputJar.name}," +
                    "file : ${inputJar.file.path}"
        )

        // Asking for Format.JAR with the input's path as the key gives each jar input its own
        // output jar.
        val outputJar = transformInvocation.outputProvider.getContentLocation(
            inputJar.file.path,
            inputJar.contentTypes,
            inputJar.scopes,
            Format.JAR
        )

        // The cached jar is temporaryDir/tempDirName/jarPrefix+output jar name, so it is keyed per
        // input as the output is: with jarPrefix "w_", the jar written to 3.jar is cached as w_3.jar,
        // and two inputs that are both classes.jar get a copy each.
        val tempJar = if (paodingExtension.isCache) {
            File(
                transformInvocation.context.temporaryDir,
                "$tempDirName/$jarPrefix${outputJar.name}"
            )
        } else {
            null
        }

        if (integrationIncremental(transformInvocation)) {
            quiet(project, "当前处理文件状态 status : ${inputJar.status.name}")
            when (inputJar.status) {
                Status.ADDED, Status.CHANGED -> {
                    quiet(project, "开始解析JAR文件......")
                    weaveJarInTypes(inputJar, tempJar, outputJar)
                }
                // The delete results are only logged; a false result does not stop the run.
                Status.REMOVED -> {
                    if (tempJar != null && tempJar.exists()) {
                        quiet(
                            project,
                            "删除已有缓存文件,删除结果：${tempJar.delete()}"
                        )
                    }
                    if (outputJar.exists()) {
                        quiet(
                            project,
                            "删除已有目标文件,删除结果： ${outputJar.delete()}"
                        )
                    }
                }
                Status.NOTCHANGED -> {
                    quiet(project, "文件未发生变更，不做处理")
                }
            }
        } else if (inputJar.status != Status.REMOVED) {
            // A fallback run keeps the incremental inputs; a removed jar is no longer there to weave.
            quiet(project, "开始解析JAR文件......")
            weaveJarInTypes(inputJar, tempJar, outputJar)
        }

    }

    /**
     * Picks between weaving now on the calling thread or inside an asyncWorker task, based on
     * isConcurrent.
     */
    private fun weaveJarInTypes(inputJar: JarInput, tempJar: File?, outputJar: File) {
        if (paodingExtension.isConcurrent) {
            asyncWorker {
                weaveJar(inputJar, tempJar, outputJar)
            }
        } else {
            weaveJar(inputJar, tempJar, outputJar)
        }
    }

    /**
     * Subclass hooks. jarInputPiping decides whether a jar is opened at all, while jarEntryPiping
     * and classFilePiping decide per entry or per file whether the bytes go through weaveClass. By
     * default, every jar is opened and only names ending in .class are woven.
     */
    internal open fun jarInputPiping(inputJar: JarInput): Boolean = true
    internal open fun jarEntryPiping(jarEntry: JarEntry): Boolean = jarEntry.name.endsWith(".class")
    internal open fun classFilePiping(fullFileName: String): Boolean {
        return fullFileName.endsWith(".class")
    }

    private fun weaveJar(inputJar: JarInput, tempJar: File?, outputJar: File) {

        // The output jar's folder is created even with the cache on, because the cached jar is
        // copied there at the end.
        FileUtils.forceMkdir(outputJar.parentFile)

        if (jarInputPiping(inputJar)) {
            quiet(project, "${inputJar.name} 通过JAR管道过滤条件,开始解析其中的JarEntry......")

            // With the cache on, the jar is built at tempJar and copied later; without it, the jar
            // is written straight to outputJar.
            val tempJarOutputStream = if (tempJar != null) {
                FileUtils.forceMkdir(tempJar.parentFile)
                JarOutputStream(FileOutputStream(tempJar))
            } else {
                JarOutputStream(FileOutputStream(outputJar))
            }

            // use closes both on every way out, an entry whose read or weave throws too.
            tempJarOutputStream.use { JarFile(inputJar.file).use { originJarFile ->

                val jarEntries = originJarFile.entries()
                // Every entry is written back under its own name, woven or not, in the order the
                // jar lists them. Only the name goes into the new JarEntry, so other entry fields
                // such as times are not carried over.
                while (jarEntries.hasMoreElements()) {

                    val jarEntry = jarEntries.nextElement()

                    if (jarEntryPiping(jarEntry)) {

                        quiet(
                            project,
                            "${jarEntry.name}  通过jarEntry管道过滤条件，开始进行代码织入......"
                        )

                        // The whole entry is read into memory, since weaveClass takes and returns
                        // complete class files.
                        val classBytes = IOUtils.toByteArray(originJarFile.getInputStream(jarEntry))

                        val resultBytes = weaveClass(classBytes)

                        tempJarOutputStream.putNextEntry(JarEntry(jarEntry.name))
                        tempJarOutputStream.write(resultBytes)
                        tempJarOutputStream.closeEntry()

                    } else {

                        quiet(
                            project,
                            "${jarEntry.name}  未通过 JarEntry 管道过滤条件，拷贝原 JarEntry 文件到目标处......"
                        )

                        val resultBytes = IOUtils.toByteArray(originJarFile.getInputStream(jarEntry))

                        tempJarOutputStream.putNextEntry(JarEntry(jarEntry.name))
                        tempJarOutputStream.write(resultBytes)
                        tempJarOutputStream.closeEntry()
                    }
                }
            } }
        } else {
            // A jar rejected by jarInputPiping is copied byte for byte, to the cache path when
            // caching is on and otherwise to the output.
            quiet(project, "${inputJar.name} 未通过JAR管道过滤条件，拷贝原JAR文件到目标处......")
            if (tempJar != null) {
                FileUtils.copyFile(inputJar.file, tempJar)
            } else {
                FileUtils.copyFile(inputJar.file, outputJar)
            }
        }

        // The cached jar stays in place after the copy; the REMOVED branch and the full-run
        // cleanup are what delete it later.
        if (tempJar != null) {
            quiet(
                project,
                "拷贝缓存文件到目标文件===>\r\n" +
                        "缓存文件 : ${tempJar.path}\r\n" +
                        "目标文件 : ${outputJar.path}"
            )
            FileUtils.copyFile(tempJar, outputJar)
        }

    }

    /**
     * Handles one class directory: an incremental run visits only changedFiles, a full run visits
     * every file below it, and an input that is not an existing directory is skipped.
     */
    private fun transformDirectory(transformInvocation: TransformInvocation, inputDir: DirectoryInput) {
        if (inputDir.file.isDirectory && inputDir.file.exists()) {

            quiet(
                project,
                "================== ${javaClass.simpleName} transformDirectory =================="
            )

            quiet(
                project,
                "当前处理文件夹 name : ${inputDir.name}," +
                        "file : ${inputDir.file.path}"
            )

            // All directory inputs share one cache folder, temporaryDir/tempDirName, and each file
            // keeps its relative path under it.
            val tempDir = if (paodingExtension.isCache) {
                File(
                    "${transformInvocation.context.temporaryDir.path}${File.separator}$tempDirName"
                ).also {
                    FileUtils.forceMkdir(it)
                }
            } else {
                null
            }

            val outputDir = transformInvocation.outputProvider.getContentLocation(
                inputDir.file.path,
                inputDir.contentTypes,
                inputDir.scopes,
                Format.DIRECTORY
            ).also {
                FileUtils.forceMkdir(it)
            }

            if (integrationIncremental(transformInvocation)) {
                inputDir.changedFiles.forEach { (inputFile, fileStatus) ->

                    quiet(
                        project,
                        "文件 ${inputFile.path} 的文件状态 status : $fileStatus "
                    )

                    when (fileStatus) {

                        Status.CHANGED, Status.ADDED -> {
                            quiet(project, "开始解析该文件......")
                            weaveSingleFileInTypes(inputFile, inputDir, tempDir, outputDir)
                        }

                        Status.REMOVED -> {
                            // Removing the directory's path leaves a relative path with a leading
                            // separator; for example, /in/classes/a/B.class under /in/classes
                            // becomes /a/B.class, which File(parent, child) places under the cache
                            // and output folders.
                            val fullFilename = inputFile.absolutePath.replace(
                                inputDir.file.absolutePath, ""
                            )
                            if (tempDir != null) {
                                val tempFile = File(tempDir, fullFilename)
                                if (tempFile.exists()) {
                                    quiet(
                                        project,
                                        "删除已有缓存文件 ：${tempFile.path}," +
                                                "删除结果：${tempFile.delete()}"
                                    )
                                }
                            }
                            val outputFile = File(outputDir, fullFilename)
                            if (outputFile.exists()) {
                                quiet(
                                    project,
                                    "删除已有目标文件 ： ${outputFile.path}，删除结果： ${outputFile.delete()}"
                                )
                            }
                        }

                        Status.NOTCHANGED -> {
                            quiet(project, "文件未发生变更，不做处理")
                        }

                    }
                }
            } else {
                quiet(project, "开始解析该文件夹中的文件......")
                // A null extension list matches every file, and true recurses into subfolders, so
                // resources are copied along with classes.
                FileUtils.listFiles(inputDir.file, null, true).forEach { inputFile: File ->
                    weaveSingleFileInTypes(inputFile, inputDir, tempDir, outputDir)
                }
            }
        }
    }

    private fun weaveSingleFileInTypes(
        inputFile: File,
        inputDir: DirectoryInput,
        tempDir: File?,
        outputDir: File
    ) {
        if (paodingExtension.isConcurrent) {
            asyncWorker {
                weaveSingleFile(inputFile, inputDir, tempDir, outputDir)
            }
        } else {
            weaveSingleFile(inputFile, inputDir, tempDir, outputDir)
        }
    }

    /**
     * Writes one woven or copied file to the cache, or straight to the output when caching is off,
     * and then copies a cached file on to the output.
     */
    private fun weaveSingleFile(
        inputFile: File,
        inputDir: DirectoryInput,
        tempDir: File?,
        outputDir: File
    ) {
        quiet(
            project,
            "当前处理文件 name : ${inputFile.name}," +
                    "file : ${inputFile.path}"
        )

        // Strips the directory plus one separator and turns separators into '/'; for example,
        // C:\in\a\B.class under C:\in gives a/B.class. This relative path is what classFilePiping
        // sees and what places the file under both target folders.
        val fullFileName =
            inputFile.absolutePath.replace(
                "${inputDir.file.absolutePath}${File.separatorChar}",
                ""
            ).replace(
                File.separatorChar,
                '/'
            )

        val tempFile =
            if (tempDir != null)
                File(tempDir, fullFileName)
            else
                File(outputDir, fullFileName)

        // The package folders are created first, because FileOutputStream does not create missing
        // parents.
        FileUtils.forceMkdir(tempFile.parentFile)

        // use closes the stream on every way out, a weave or read that throws too.
        FileOutputStream(tempFile).use { tempFileOutputStream ->

            if (classFilePiping(fullFileName)) {

                quiet(
                    project,
                    "${fullFileName}  通过 classFile 管道过滤条件，开始进行代码织入......"
                )

                val resultBytes = weaveClass(inputFile.readBytes())
                tempFileOutputStream.write(resultBytes)
            } else {

                quiet(
                    project,
                    "${fullFileName}  未通过 classFile 管道过滤条件，拷贝源文件到目标处......"
                )

                val resultBytes = inputFile.readBytes()
                tempFileOutputStream.write(resultBytes)
            }
            tempFileOutputStream.flush()
        }

        // A second copy is made only with the cache on; without it, tempFile already is the output
        // file.
        if (tempDir != null) {
            val outputFile = File(outputDir, fullFileName)
            FileUtils.forceMkdir(outputFile.parentFile)
            quiet(
                project,
                "拷贝缓存文件到目标文件===>\r\n" +
                        "缓存文件 : ${tempFile.path}\r\n" +
                        "目标文件 : ${outputFile.path}"
            )
            FileUtils.copyFile(tempFile, outputFile)
        }
    }

    /**
     * Takes the complete bytes of one class file and returns the bytes written in its place. With
     * isConcurrent, it runs inside asyncWorker tasks.
     */
    abstract fun weaveClass(classBytes: ByteArray): ByteArray

    /**
     * Names the folder under the build's temporary directory that holds cached jars and class
     * files.
     */
    abstract val tempDirName: String

    /**
     * Prepended to each cached jar's file name.
     */
    abstract val jarPrefix: String

}
