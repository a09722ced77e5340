/*
 * Holds the plugin's Gradle configuration: a container of named HunterEntity entries plus a list
 * of effectJars. toString renders both as pretty-printed JSON, and reload parses such JSON back
 * onto entities that are already registered. Each reload first stores the current JSON in
 * extCache, and reset replays that stored text through reload. Reading JSON never creates
 * entities, so they must be declared before any reload.
 */
package com.sylemex.gradle.plugins.hunter

import com.sylemex.gradle.plugins.common.PaodingExtension
import com.sylemex.gradle.plugins.common.ParameterSniffer
import groovy.json.JsonOutput
import javax.inject.Inject
import org.gradle.api.NamedDomainObjectFactory
import org.gradle.api.model.ObjectFactory
import org.json.JSONArray
import org.json.JSONObject

open class HunterExtension
@Inject constructor(factory: ObjectFactory)
    : PaodingExtension<HunterEntity>() {

    // Cleared and refilled by reload, and rendered as the last key of toString's JSON.
    internal val effectJars: MutableList<String> by lazy {
        ArrayList<String>()
    }

    // JSON snapshot taken at the start of the latest reload; null until reload runs once, so reset
    // does nothing before then.
    private var extCache: String? = null

    init {
        cattle = factory.polymorphicDomainObjectContainer(HunterEntity::class.java)
        // Without this factory the polymorphic container cannot build HunterEntity by name;
        // newInstance lets Gradle inject the entity's dependencies.
        cattle.registerFactory(HunterEntity::class.java, object : NamedDomainObjectFactory<HunterEntity> {
            override fun create(name: String): HunterEntity {
                return factory.newInstance(HunterEntity::class.java, name)
            }
        })
    }

    override fun toString(): String {
        // The parent's JSON is assumed to end in a closing brace; it is cut there, effectJars is
        // appended, and the object is closed again, e.g. {"cattle":[]} becomes
        // {"cattle":[],"effectJars":[...]}.
        val buffer = StringBuffer(super.toString().substringBeforeLast("}"))
                .append(",")
                .append("\"effectJars\":" + PaodingExtension.stringList2Json(effectJars) + "}")
        return JsonOutput.prettyPrint(buffer.toString())
    }

    fun reset() {
        extCache?.let { reload(it) }
    }

    fun reload(content: String) {
        // The snapshot is stored before parsing, so a parse that throws partway still leaves the
        // pre-reload state for reset.
        extCache = this.toString()
        val root = JSONObject(content)
        effectJars.clear()
        val efs = root.getJSONArray("effectJars")
        val efc = efs.length()
        for (j in 0 until efc) {
            effectJars += efs.getString(j)
        }

        val cattle = root.getJSONArray("cattle")
        val len = cattle.length()
        for (i in 0 until len) {
            val chu = cattle.getJSONObject(i)
            // getByName throws for an unknown name, so every entry in the JSON must match a
            // declared entity.
            val ci = this.cattle.getByName(chu.getString("name"))
            //扫描配置
            val scan = chu.getJSONObject("scanConfiguration")
            ci.scanConfiguration.apply {
                service = scan.getString("service")
                val scs = scan.getJSONArray("superClasses")
                val scc = scs.length()
                // A new array of the recorded length, so no configured entry is left over and
                // none is written past the end.
                ci.scanConfiguration.superClasses = Array(scc) { "" }
                for (j in 0 until scc) {
                    ci.scanConfiguration.superClasses[j] = scs.getString(j)
                }
                val vcs = scan.getJSONArray("validateClasses")
                // Cleared first so repeated reloads replace the list instead of appending to it.
                ci.scanConfiguration.validateClasses.clear()
                val vcc = vcs.length()
                for (j in 0 until vcc) {
                    ci.scanConfiguration.validateClasses += vcs.getJSONObject(j).run {
                        HunterEntity.ClassDescription(getString("className"),
                                collectConstructors(getJSONArray("constructors")))
                    }
                }
            }
            //插桩配置
            val insert = chu.getJSONObject("codeInsert2Configuration")
            ci.codeInsert2Configuration.apply {
                className = insert.getString("className")
                methodName = insert.getString("methodName")
                // When the key is absent the existing methodDescription is kept unchanged.
                if (insert.has("methodDescription"))
                    methodDescription = insert.getJSONObject("methodDescription").run {
                        HunterEntity.MethodDescription(getString("methodName"),
                                getString("methodDes"), getInt("methodAcc"),
                                collectParams(getJSONArray("methodParams")))
                    }
                // valueOf throws for any text that is not an exact ValidateStatus constant name.
                validateStatus = HunterEntity.ValidateStatus.valueOf(insert.getString("validateStatus"))
            }
            //注册配置
            val register = chu.getJSONObject("registerConfiguration")
            ci.registerConfiguration.apply {
                className = register.getString("className")
                methodName = register.getString("methodName")
                methodAccess = register.getInt("methodAccess")
                methodDes = register.getString("methodDes")
                validateStatus = HunterEntity.ValidateStatus.valueOf(register.getString("validateStatus"))
            }

            //扫描范围
            val scope = chu.getJSONObject("scopeConfiguration")
            val include = scope.getJSONArray("include")
            val ic = include.length()
            // Like superClasses, include and exclude are made anew at the recorded length.
            ci.scopeConfiguration.include = Array(ic) { "" }
            for (j in 0 until ic) {
                ci.scopeConfiguration.include[j] = include.getString(j)
            }
            val exclude = scope.getJSONArray("exclude")
            val ec = exclude.length()
            ci.scopeConfiguration.exclude = Array(ec) { "" }
            for (j in 0 until ec) {
                ci.scopeConfiguration.exclude[j] = exclude.getString(j)
            }
        }

    }

    // Builds one MethodDescription per JSON object in order, each with its parameters parsed by
    // collectParams; an empty array gives an empty list.
    private fun collectConstructors(cons: JSONArray): MutableList<HunterEntity.MethodDescription> {
        val ls = mutableListOf<HunterEntity.MethodDescription>()
        val len = cons.length()
        for (i in 0 until len) {
            val con = cons.getJSONObject(i)
            ls += HunterEntity.MethodDescription(con.getString("methodName"),
                    con.getString("methodDes"), con.getInt("methodAcc"),
                    collectParams(con.getJSONArray("methodParams")))
        }
        return ls
    }

    // Turns each JSON object into a ParameterSniffer of name, descriptor and index; any missing
    // key makes the getter throw.
    private fun collectParams(paramDes: JSONArray): MutableList<ParameterSniffer> {
        val ls = mutableListOf<ParameterSniffer>()
        val len = paramDes.length()
        for (i in 0 until len) {
            val param = paramDes.getJSONObject(i)
            ls += ParameterSniffer(param.getString("paramName"),
                    param.getString("paramDescriptor"),
                    param.getInt("paramIndex"))
        }
        return ls
    }

}
