/*
 * Tags data as raw binary, plain text, Base64 or hex encoded.
 */
package com.dorretia.mmbdf.service.security.constant;

/**
 * 数据类型枚举，用于识别数据的类型
 */
public enum DataType {
    binary,
    plain,
    base64,
    hex;
}
