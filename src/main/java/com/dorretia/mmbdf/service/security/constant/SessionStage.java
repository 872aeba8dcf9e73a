package com.dorretia.mmbdf.service.security.constant;

/**
 * session状态枚举<br>
 * Info(基本信息)<br>
 * Pinfo(个人信息)<br>
 * Confirm(安全校验信息)
 *
 */
public enum SessionStage {
    /**
     * 基本信息
     */
    Info,

    /**
     * 个人信息
     */
    Pinfo,

    /**
     * 安全校验信息
     */
    Confirm,

}
