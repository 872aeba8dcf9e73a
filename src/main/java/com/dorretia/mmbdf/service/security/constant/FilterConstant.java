/*
 * Collects names shared by the request filters: lower-case method and content-type strings, a hex
 * alphabet, session attribute keys, and configuration keys. The configuration keys cover excluded
 * static resources, the context path, URL lists and the illegal-character checkers, which are
 * selected by name.
 */
package com.dorretia.mmbdf.service.security.constant;

import org.owasp.esapi.EncoderConstants;
import org.owasp.esapi.StringUtilities;

/**
 * filter相关的常量
 *
 */
public class FilterConstant {

    /**
     * Method names here are lower case, unlike the upper-case ones in RequestConstant, so the two
     * sets do not compare equal unless case is ignored.
     */
    public static final String REQUEST_METHOD_GET = "get";
    public static final String REQUEST_METHOD_POST = "post";
    public static final String CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Merges ESAPI's decimal digits with lower-case a to f, giving the sixteen lower-case hex
     * characters; upper-case A to F are not included.
     */
    public static final char[] CHAR_HEX = StringUtilities.union(EncoderConstants.CHAR_DIGITS,
        new char[] { 'a', 'b', 'c', 'd', 'e', 'f' });
    /**
     * Session attribute keys under which a per-session RSA public key and private key are kept.
     */
    public static final String SESSION_RSA_PUB_KEY = "session_rsa_pub_key";
    public static final String SESSION_RSA_PRI_KEY = "session_rsa_pri_key";

    public static final String SESSION_VERIFY_CODE = "session_verify_code";

    public static final String SESSION_UID = "session_uid";

    public static final String SESSION_DATA_ENCRYPT_KEY = "session_data_encrypt_key";

    public static final String SESSION_DATA_ENCRYPT_IV = "session_data_encrypt_iv";
    public static final String SESSION_DELETE_FLAG = "session_delete_flag";
    public static final String USER_ENTITY = "user_entity";
    
    public static final String SESSION_WEAK_PASSWORD_FLAG = "session_weak_password_flag";


    /**
     * 配置文件中配置需要排除的静态资源拓展名
     */
    public static final String STATIC_RESOURCE_EXT = "ESAPI.params.excludeStaticResourceExt";

    /**
     * 前端配置的contextPath
     */
    public static final String CONTEXTPATH = "ESAPI.params.contextPath";

    /**
     * filter需要排除的url
     */
    public static final String FILTER_EXCLUDE_URL_LIST = "excludeUrlList";

    /**
     * filter的referer url列表
     */
    public static final String FILTER_REFERER_URL_LIST = "refererUrlList";

    /**
     * 非法字符校验器
     */
    public static final String ILLEGAL_CHECKERS = "illegalCheckers";

    /**
     * 非法字符校验器的名称（sql检测）
     */
    public static final String ILLEGAL_CHECKER_SQL = "sqlChecker";

    /**
     * 非法字符校验器的名称（注入脚本检测）
     */
    public static final String ILLEGAL_CHECKER_COMMON = "commonXssChecker";

    /**
     * 非法字符校验器的名称（富文本注入脚本检测）
     */
    public static final String ILLEGAL_CHECKER_RICH_TEXT = "richTextXssChecker";

    /**
     * 非法字符校验器的名称（emoji表情检测）
     */
    public static final String ILLEGAL_CHECKER_EMOJI = "emojiCheckChecker";
}
