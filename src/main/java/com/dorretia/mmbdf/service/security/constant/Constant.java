/*
 * Holds shared constants for the security layer: map sizing, charset and digest names, result
 * strings, bean-loading modes, session scope names and the token cycle types that tell a temporary
 * token (1) from a formal one (2). The private constructor keeps the class from being
 * instantiated.
 */
package com.dorretia.mmbdf.service.security.constant;

/**
 * 系统常量
 *
 */
public class Constant {
    /** 工具类不能实例化保护 */
    private Constant() {

    }

    /** map初始容量 */
    public static final int MAP_INITIAL_SIZE = 16;

    public static final String DEFAULT = "default";

    /**
     * Charset that LocalRequest.getReader falls back to when the request declares no character
     * encoding.
     */
    public static final String CHARACT_UTF8 = "UTF-8";

    // 摘要算法
    public static final String DIGEST_MD5 = "MD5";

    /** 结果常量 **/
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_FAIL = "fail";

    // load从配置文件获取bean配置类型
    public static final String LOAD_BEAN_TYPE_NAME = "name";
    public static final String LOAD_BEAN_TYPE_CLASS = "class";

    //request的session存储时统一常量scope
    public static final String SCOPE_SESSION_NOUNCE = "session_nounce";
    public static final String SCOPE_SESSION_USER = "session_user";
    public static final String SCOPE_LOGIN_TEMPORARY = "login_temporary";
    public static final String SCOPE_REFRESH_TOKEN_USER = "refresh_token_user";
    public static final String SCOPE_AUDITLOG = "auditlog";
    public static final String SCOPE_LOGIN_COUNT = "login_count";

    //web标准session临时varname
    public static final String SESSION_TEMPORARY_PREFIX = "temporary_";


    /*****************在token中用来区分是临时token还是正式token*********************/
    public static final String TOKEN_CYCLE_TYPE = "token_cycle_type";
    //临时token
    public static final int TOKEN_CYCLE_TYPE_TEMPORARY = 1;
    //正式token
    public static final int TOKEN_CYCLE_TYPE_FORMAL = 2;

}
