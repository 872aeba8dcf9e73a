/*
 * Holds upper-case HTTP method names, the Content-Type header name, the POST data modes
 * (urlencoded, json) and the URL matching modes (ant, equals, default). The private constructor
 * blocks instances.
 */
package com.dorretia.mmbdf.service.security.constant;

/**
 * request相关的常量
 *
 */
public class RequestConstant {
    private RequestConstant() {
    }

    /**
     * Upper case, unlike the lower-case method names in FilterConstant.
     */
    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_METHOD_POST = "POST";

    public static final String REQUEST_METHOD_OPTION = "OPTION";

    public static final String REQUEST_HEADER_CONTENT_TYPE = "Content-Type";

    //POST提交数据模式-普通表单提交(格式如aaa=12314&bbb=1231)
    public static final String SUBMIT_DATA_TYPE_URLENCODED = "urlencoded";

    //POST提交数据模式-JSON键值对形式
    public static final String SUBMIT_DATA_TYPE_JSON = "json";

    //url校验方式（ant表达式匹配）
    public static final String URL_TYPE_ANT = "ant";
    //url校验方式（全量匹配）
    public static final String URL_TYPE_EQUALS = "equals";
    //默认url校验方式
    public static final String URL_TYPE_DEFAULT = "default";
}
