/*
 * Scans every class in the transform's inputs to fill a Hunter configuration, checks what was
 * found, and then rewrites only the classes that configuration names. transformPrefix sets the
 * invocation and two cache files under the build directory. It then hands each jar and directory
 * to scanJar or scanDirectory, which feed class bytes to snifferClass and then to processNotes.
 * processNotes compares the extension's text with the cached copy to tell whether a class changed
 * it, and when one did it saves the new text and appends a log entry. A false result during an
 * incremental run stops the scan; the piping overrides and weaveClass then pick and rewrite the
 * target classes.
 */
package com.sylemex.gradle.plugins.hunter

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInvocation
import com.sylemex.gradle.plugins.common.PaodingTransform
import com.sylemex.gradle.plugins.quiet
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Type
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.lang.reflect.Modifier
import java.util.jar.JarEntry
import java.util.jar.JarFile

/**
 * Holds three pieces of per-run state, all set at the start of transformPrefix, that every
 * scanning helper relies on.
 */
class HunterTransform(project: Project) : PaodingTransform<HunterEntity, HunterExtension>(project) {

    companion object{
        /**
         * Returned as tempDirName; the cache files live in the separate HUNTER_TEMP_BUILD_DIR
         * folder under the build directory.
         */
        private const val HUNTER_TEMP_DIR = "hunter"

        private const val HUNTER_TEMP_BUILD_DIR = "hunter_tmp"

        private const val HUNTER_JAR_PREFIX = "hunter_temp_"

        private const val HUNTER_ENTITIES_FILE = "hunter_ext.json"

        /**
         * Log file: each recorded change adds a block framed by SPLIT_LINE that names the class
         * and its location, followed by the full extension text.
         */
        private const val KNOT_FILE = "hunter_knot.txt"

        private const val SPLIT_LINE = "============================================================"
    }

    override val tempDirName: String get() = HUNTER_TEMP_DIR

    override val jarPrefix: String get() = HUNTER_JAR_PREFIX

    /**
     * The single entry is the serialized extension, so two runs give equal maps only when the
     * extension text is the same.
     */
    override fun getParameterInputs(): MutableMap<String, Any> {
        val map: LinkedHashMap<String, Any> = LinkedHashMap()
        map["extension"] = paodingExtension.toString()
        return map
    }

    /**
     * 判断本次是否为增量编译，invocation 未初始化时抛出异常
     */
    private fun integrationIncremental(): Boolean =
        if (::invocation.isInitialized) super.integrationIncremental(invocation)
        else throw ValidationException("TransformInvocation 未被初始化")

    /**
     * Hunter 注解采集流程：
     * 增量编译时校验缓存文件是否完整并从缓存中恢复配置，缓存缺失时切换到非增量模式；
     * 非增量编译时写入初始缓存文件。
     * 随后扫描所有 jar 与文件夹输入，若关键文件发生变动则重置配置并切换到非增量模式，
     * 扫描完成后对采集结果进行验证
     */
    override fun transformPrefix(transformInvocation: TransformInvocation): Boolean {
        // These three lateinit fields must be set before anything below; integrationIncremental
        // throws ValidationException until invocation is assigned.
        invocation = transformInvocation
        hunterExtFile = File(project.layout.buildDirectory.get().asFile, "/$HUNTER_TEMP_BUILD_DIR/$HUNTER_ENTITIES_FILE")
        knotFile = File(project.layout.buildDirectory.get().asFile, "/$HUNTER_TEMP_BUILD_DIR/$KNOT_FILE")
        integrationIncremental().let { incremental ->
            when (incremental) {
                // Full run: both cache files are rewritten from scratch with the extension's
                // current text, overwriting whatever an earlier run left.
                false -> {
                    val content = paodingExtension.toString()
                    hunterExtFile.apply {
                        if (!parentFile.exists()) {
                            FileUtils.forceMkdir(parentFile)
                        }
                        if (!exists()) {
                            createNewFile()
                        }
                        FileWriter(this).run {
                            write(content)
                            flush()
                            close()
                        }
                    }
                    knotFile.apply {
                        if (!parentFile.exists()) {
                            FileUtils.forceMkdir(parentFile)
                        }
                        if (!exists()) {
                            createNewFile()
                        }
                        // Without the append flag this truncates knotFile, so its log starts again
                        // with a single init status block; processNotes appends later blocks.
                        FileWriter(this).run {
                            write("${SPLIT_LINE}\r\n")
                            write("init status\r\n")
                            write("${SPLIT_LINE}\r\n")
                            write(content)
                            flush()
                            close()
                        }
                    }
                }
                // An incremental run needs both cache files present and non-empty; if any of the
                // four checks fails, the method returns false before reading or scanning anything.
                true -> {
                    if (!hunterExtFile.exists()) {
                        quiet(project, "缓存文件被删除，切换到非增量模式......")
                        return false
                    }
                    if (!knotFile.exists()) {
                        quiet(project, "缓存文件被删除，切换到非增量模式......")
                        return false
                    }
                    if (hunterExtFile.readText().isEmpty()) {
                        quiet(project, "缓存文件被删除，切换到非增量模式......")
                        return false
                    }
                    if (knotFile.readText().isEmpty()) {
                        quiet(project, "缓存文件被删除，切换到非增量模式......")
                        return false
                    }
                    // The extension is restored from the text the last run saved, so scans in this
                    // run compare against that baseline.
                    paodingExtension.reload(hunterExtFile.readText())
                }
            }
        }
        // The jars of each input are scanned before its directories, and the first false from
        // either ends the whole loop.
        transformInvocation.inputs.forEach { transformInput ->
            transformInput.run {
                jarInputs.run {
                    for (jarInput in this) {
                        if (!scanJar(jarInput)) {
                            // reset runs before returning so that the extension is not left
                            // half-filled by a scan that stopped midway.
                            paodingExtension.reset()
                            return false
                        }
                    }
                }
                directoryInputs.run {
                    for (directoryInput in this) {
                        if (!scanDirectory(directoryInput)) {
                            paodingExtension.reset()
                            return false
                        }
                    }
                }
            }
        }
        // Reached only when every input was scanned without a false result; any failed check
        // throws ValidationException and ends the build.
        validationHunter()
        return super.transformPrefix(transformInvocation)
    }

    /**
     * 对 Hunter 采集结果进行验证
     */
    private fun validationHunter() {
        // Entries are checked in turn, and the first broken rule throws, so later entries go
        // unchecked.
        paodingExtension.cattle.forEach {
            // codeInsert2Configuration 中的 className 对应的扫描结果必须找到
            val codeInsertConfiguration = it.codeInsert2Configuration
            if (codeInsertConfiguration.validateStatus == HunterEntity.ValidateStatus.NONE) {
                throw ValidationException("codeInsert2Configuration.className: ${codeInsertConfiguration.className} 未找到")
            }
            val registerConfiguration = it.registerConfiguration
            if (registerConfiguration.validateStatus == HunterEntity.ValidateStatus.NONE) {
                throw ValidationException("registerConfiguration.className: ${registerConfiguration.className} 未找到")
            }
            // 如果 codeInsert2Configuration 对应的方法设置为静态时，registerConfiguration 设置的方法必须为静态方法
            if (Modifier.isStatic(it.codeInsert2Configuration.methodDescription.methodAcc) && !Modifier.isStatic(it.registerConfiguration.methodAccess)) {
                throw ValidationException("codeInsert2Configuration.method : ${it.codeInsert2Configuration.methodName}为静态方法，"
                    + "registerConfiguration.method : ${it.registerConfiguration.methodName}为非静态方法，修饰符不一致")
            }
            // registerConfiguration 的 className可以和 codeInsert2Configuration 的 className 不一致，但是此时 registerConfiguration 设置的方法必须为静态方法
            if (it.codeInsert2Configuration.className != it.registerConfiguration.className && !Modifier.isStatic(it.registerConfiguration.methodAccess)) {
                throw ValidationException("registerConfiguration.className 与 codeInsert2Configuration.className 不为同一个类时，"
                    + "registerConfiguration.method : ${it.registerConfiguration.methodName}必须为静态方法")
            }
            // registerConfiguration 的 method对应的扫描结果中必须保证方法参数类型只有一个且和 scanConfiguration 的 service 对应
            Type.getArgumentTypes(it.registerConfiguration.methodDes).run {
                // For example, the descriptor (Lcom/x/Service;)V gives one argument whose
                // internalName com/x/Service must equal scanConfiguration.service; ()V gives an
                // empty array and throws here.
                if (this.isNullOrEmpty()) throw ValidationException("registerConfiguration.method ${it.registerConfiguration.methodName} 参数为空")
                if (this.size > 1) {
                    throw ValidationException("registerConfiguration.method ${it.registerConfiguration.methodName} 只能有一个入参，类型为:${it.scanConfiguration.service}")
                }
                this[0].run {
                    if (this.internalName != it.scanConfiguration.service) {
                        throw ValidationException("registerConfiguration.method ${it.registerConfiguration.methodName} 参数类型${this.internalName}与 scanConfiguration.service ${it.scanConfiguration.service} 类型不一致")
                    }
                }
            }
            // codeInsert2Configuration 的 method 必须在 service 中找到对应扫描信息的构造方法，且方法一致
            it.scanConfiguration.validateClasses.forEach { cls ->
                var validate = false
                // Every scanned service class needs a constructor whose argument types equal the
                // insertion method's; the return types differ where the method returns a value.
                // The first class without one stops the build.
                cls.constructors.forEach methodForEach@{ constructor ->
                    if (Type.getArgumentTypes(constructor.methodDes)
                            .contentEquals(Type.getArgumentTypes(it.codeInsert2Configuration.methodDescription.methodDes))) {
                        validate = true
                        // return@methodForEach only leaves this lambda call, so later constructors
                        // are still visited; that cannot reset validate once it is true.
                        return@methodForEach
                    }
                }
                if (!validate) {
                    // The message lists every argument type the missing constructor would need,
                    // one per line.
                    var exc = "在 ${cls.className} 类中未找到与codeInsert2Configuration.method : ${it.codeInsert2Configuration.methodName} 方法参数相匹配的构造方法。"
                    exc += "方法描述符为：${it.codeInsert2Configuration.methodDescription.methodDes},需要的构造方法参数如下："
                    Type.getArgumentTypes(it.codeInsert2Configuration.methodDescription.methodDes).forEach { t ->
                        exc += "\r\n${t.className}"
                    }
                    throw ValidationException(exc)
                }
            }
        }
    }

    /**
     * 首先读取 jar 包中的所有文件，判断该文件是否是关键 class，步骤是先通过 asm 框架对 class 文件进行解析，获取到所有注释信息，然后将注释信息进行分离，如果
     * 没有扫描到注解直接跳过，如果扫描到注解，进行存储
     *
     * @param inputJar 原始 class 文件信息
     */
    private fun scanJar(inputJar: JarInput): Boolean {
        quiet(project,"================== ${HunterTransform::class.java.simpleName} scanJar ==================")
        quiet(project,"当前扫描文件 name : ${inputJar.name},file : ${inputJar.file.path}")
        // Incremental runs act on the jar's own status. The effectJars check uses only the file
        // name, so a jar recorded as holding key classes ends the incremental scan when it changes
        // or disappears.
        if (integrationIncremental()) {
            quiet(project,"当前处理文件状态 status : ${inputJar.status.name}")
            when (inputJar.status) {
                // A new jar is scanned, and if any class in it changes the extension, processNotes
                // returns false because the run is incremental.
                Status.ADDED -> {
                    quiet(project,"开始扫描代码......")
                    if(!snifferJar(inputJar)) {
                        return false
                    }
                }
                Status.CHANGED -> {
                    if (paodingExtension.effectJars.contains(inputJar.file.name)) {
                        quiet(project,"关键文件被更改，切换到非增量模式......")
                        return false
                    }
                    quiet(project,"开始扫描代码......")
                    if(!snifferJar(inputJar)) {
                        return false
                    }
                }
                Status.REMOVED -> {
                    if (paodingExtension.effectJars.contains(inputJar.file.name)) {
                        quiet(project,"关键文件被删除，切换到非增量模式......")
                        return false
                    }
                }
                Status.NOTCHANGED -> {
                    quiet(project,"文件未发生变更，不做处理")
                }
            }
        } else if (inputJar.status != Status.REMOVED) {
            // A fallback run keeps the incremental inputs; a removed jar is no longer there to scan.
            quiet(project,"开始扫描代码......")
            // The result is ignored here: processNotes only returns false in an incremental run,
            // so outside one snifferJar always ends with true.
            snifferJar(inputJar)
        }
        return true
    }

    /**
     * Returns false as soon as one class's scan changes the extension during an incremental run;
     * otherwise every entry is scanned.
     */
    private fun snifferJar(inputJar: JarInput): Boolean {
        // use closes the jar on every way out, a class that fails its scan too.
        JarFile(inputJar.file).use { originJarFile ->
            val enumeration = originJarFile.entries()
            while (enumeration.hasMoreElements()) {
                val zipEntry = enumeration.nextElement()
                val entryName = zipEntry.name
                // Only entries ending in .class are parsed; other entries are skipped.
                if (entryName.endsWith(".class")) {
                    val inputStream = originJarFile.getInputStream(zipEntry)
                    val byteCode = IOUtils.toByteArray(inputStream)
                    snifferClass(byteCode)
                    // processNotes gets the jar's file name as the location and the entry path,
                    // e.g. com/a/Foo.class, for the log.
                    if (!processNotes(inputJar.file.name, zipEntry.name)) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * 处理每个 class 文件的注释信息
     *
     * @param location class 的 jar 包/file 文件位置
     * @throws Exception
     */
    private fun processNotes(location: String, scanClassFile: String): Boolean {
        // hunterExtFile holds the extension text as of the last recorded change, so a match means
        // this class left the extension as it was.
        val extReader = FileReader(hunterExtFile)
        val extContent = extReader.readText()
        extReader.close()
        paodingExtension.run {
            if (toString() == extContent) {
                return true
            } else {
                quiet(project, "本次扫描匹配到关键文件 $scanClassFile in $location")
                // In an incremental run, a class that changes the extension ends the scan with
                // false, and neither cache file is written.
                if (integrationIncremental()) {
                    quiet(project, "该关键文件为新增文件，切换到非增量模式......")
                    return false
                }
                // Only locations ending in .jar are recorded, each once, and directory inputs pass
                // their input name here. For example, lib.jar is added the first time one of its
                // classes changes the extension.
                if (location.endsWith(".jar") && !effectJars.contains(location)) {
                    effectJars.add(location)
                }
                val content = toString()
                // 更新 上一次修改标记文件
                FileWriter(hunterExtFile).run {
                    write(content)
                    flush()
                    close()
                }
                // 更新缓存日志文件
                FileWriter(knotFile, true).run {
                    write("\r\n${SPLIT_LINE}\r\n")
                    write("$scanClassFile in $location\r\n")
                    write("${SPLIT_LINE}\r\n")
                    write(content)
                    flush()
                    close()
                }
            }
        }
        return true
    }

    /**
     * 字节码扫描
     */
    private fun snifferClass(classBytes: ByteArray) {
        val cr = ClassReader(classBytes)
        // The written bytes are never read: the visitor is given paodingExtension, and
        // processNotes afterwards judges the scan by that extension's text.
        val classWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
        val cv = ValidationClassVisitor(classWriter, paodingExtension)
        cr.accept(cv, ClassReader.SKIP_FRAMES)
    }

    /**
     * 扫描文件夹
     *
     * @param inputDir 文件信息
     */
    private fun scanDirectory(inputDir: DirectoryInput): Boolean {
        // Inputs whose file is not an existing directory are skipped and count as success.
        if (inputDir.file.isDirectory && inputDir.file.exists()) {
            quiet(project,"================== ${HunterTransform::class.java.simpleName} scanDirectory ==================")
            quiet(project,"当前扫描文件夹 name : ${inputDir.name},file : ${inputDir.file.path}")
            if (integrationIncremental()) {
                // Only the files the invocation reports as changed for this directory are visited,
                // each handled by its status.
                for (changeFile in inputDir.changedFiles) {
                    val inputFile = changeFile.key
                    val fileStatus = changeFile.value
                    quiet(project,"文件 ${inputFile.path} 的文件状态 status : $fileStatus ")
                    when (fileStatus) {
                        Status.ADDED -> {
                            quiet(project,"开始扫描代码......")
                            if (!scanSingleFile(inputDir, inputFile)) {
                                return false
                            }
                        }
                        Status.CHANGED -> {
                            // matchKey is the class path relative to the directory, without its
                            // extension and with '/' separators: /b/classes/com/a/Foo.class in
                            // /b/classes gives com/a/Foo. It is searched for as plain text in the
                            // saved extension, so any occurrence, including a longer name that
                            // starts with it, counts.
                            val matchKey = inputFile.absolutePath.substringBeforeLast(".")
                                .replace("${inputDir.file.absolutePath}${File.separatorChar}", "")
                                .replace(File.separatorChar, '/')
                            if (hunterExtFile.readText().contains(matchKey)) {
                                quiet(project,"关键文件被变更，切换到非增量模式......")
                                return false
                            }
                            quiet(project,"开始扫描代码......")
                            if (!scanSingleFile(inputDir, inputFile)) {
                                return false
                            }
                        }
                        Status.NOTCHANGED -> {
                            quiet(project,"文件未发生变更，不做处理")
                        }
                        Status.REMOVED -> {
                            // Same key as for a changed file; a removed class is never scanned,
                            // only checked against the saved extension text.
                            val matchKey = inputFile.absolutePath.substringBeforeLast(".")
                                .replace("${inputDir.file.absolutePath}${File.separatorChar}", "")
                                .replace(File.separatorChar, '/')
                            // 如果更改文件 在关键文件中，切换成非增量模式
                            if (hunterExtFile.readText().contains(matchKey)) {
                                quiet(project,"关键文件被删除，切换到非增量模式......")
                                return false
                            }
                        }
                    }
                }
            } else {
                // A full run lists every file under the directory recursively with no extension
                // filter, and scanSingleFile skips anything not ending in .class. Its result is
                // ignored, since processNotes cannot return false outside an incremental run.
                FileUtils.listFiles(inputDir.file,null,true).forEach { file ->
                    quiet(project,"开始扫描代码......")
                    scanSingleFile(inputDir, file)
                }
            }
        }
        return true
    }

    /**
     * 字节码扫描
     *
     * @param inputFile 文件信息
     */
    private fun scanSingleFile(inputDir: DirectoryInput, inputFile: File): Boolean {
        // Non-class files count as success so the directory scan carries on.
        if (!inputFile.name.endsWith(".class")){
            return true
        }
        quiet(project,"当前扫描文件 name : ${inputFile.name},file : ${inputFile.path}")
        snifferClass(inputFile.readBytes())
        // The location is the input's name, and the class is its '/'-separated path relative to
        // the directory, .class included.
        if (!processNotes(inputDir.name, inputFile.absolutePath.replace("${inputDir.file.absolutePath}${File.separatorChar}", "").replace(File.separatorChar, '/'))) {
            return false
        }
        return true
    }

    /**
     * @param inputJar jar 文件信息
     */
    override fun jarInputPiping(inputJar: JarInput): Boolean =
        paodingExtension.effectJars.contains(inputJar.file.name)

    /**
     * Accepts an entry only when the base check passes and its name without extension equals a
     * configured insertion class, e.g. com/a/App.class matches className com/a/App.
     */
    override fun jarEntryPiping(jarEntry: JarEntry): Boolean =
        super.jarEntryPiping(jarEntry) && paodingExtension.cattle.any {
            it.codeInsert2Configuration.className == jarEntry.name.substringBeforeLast(".")
        }

    /**
     * Same match as jarEntryPiping, applied to the given file name; substringBeforeLast drops only
     * the final extension.
     */
    override fun classFilePiping(fullFileName: String): Boolean =
        super.classFilePiping(fullFileName) && paodingExtension.cattle.any {
            it.codeInsert2Configuration.className == fullFileName.substringBeforeLast(".")
        }


    /**
     * Set at the start of transformPrefix; integrationIncremental checks isInitialized before
     * reading it.
     */
    private lateinit var invocation: TransformInvocation

    /**
     * Cached copy of the extension text, rewritten on a full run and whenever a scanned class
     * changes the extension.
     */
    private lateinit var hunterExtFile: File

    private lateinit var knotFile: File

    override fun weaveClass(classBytes: ByteArray): ByteArray {
        val cr = ClassReader(classBytes)
        // Unlike snifferClass, the rewritten bytes are returned here; ClassWriter(0) computes
        // neither maximum stack sizes nor frames itself.
        val classWriter = ClassWriter(0)
        val cv = HunterClassVisitor(classWriter, paodingExtension)
        cr.accept(cv, ClassReader.SKIP_FRAMES)
        return classWriter.toByteArray()
    }

}
