/*
 * Declares a matcher contract that decides, from ASM class and method header values, whether a
 * class or method matches.
 */
package com.sylemex.gradle.plugins.common

interface ComplexGeneralMatcher {
    fun matchClass(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<out String>?): Boolean
    /**
     * 以下参数均为 ASM 术语，简而言之，就是：方法修饰符/方法名称/方法描述符/方法签名/方法抛出的异常类型
     * */
    fun matchMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<out String>?): Boolean
}
