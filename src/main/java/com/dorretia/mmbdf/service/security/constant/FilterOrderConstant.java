/*
 * Computes each security filter's order as a fixed base plus one offset read from configuration,
 * so the whole chain can shift while its relative order stays. The fields are static finals set
 * when the class initialises by calling SecurityAPI.securityConfiguration(), so configuration must
 * be loadable at that point, and a later change to the offset has no effect on them.
 */
package com.dorretia.mmbdf.service.security.constant;

import com.dorretia.mmbdf.service.SecurityAPI;

/**
 * 过滤链中的顺序使用说明<br>
 * 在配置文件中可使用该类进行各个filter的排序<br>
 * 如果存在需要调整filter的顺序偏移量(非相对顺序)，可在配置文件中添加相应配置<br>
 * 整体偏移量：ESAPI.params.filterOrderConstantOffset
 *
 */
public class FilterOrderConstant {

    /**
     * Configuration key for the offset. With an offset of 100, REFERER_FILTER becomes 106,
     * TOKEN_FILTER 110 and EMOJI_CHECK_FILTER 126; with 0 the bases from 6 to 26 apply unchanged.
     */
    private static final String OFFSET = "ESAPI.params.filterOrderConstantOffset";

    /**
     * 防盗链<br>
     * order:6+offset
     */
    public static final int REFERER_FILTER = 6 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);

    /**
     * 登陆token校验<br>
     * <br>
     * order:10+offset
     */
    public static final int TOKEN_FILTER = 10 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);

    /**
     * session state校验<br>
     * <br>
     * order:12+offset
     */
    public static final int SESSION_FILTER = 12 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);

    /**
     * 重放攻击检测<br>
     * order:14+offset
     */
    public static final int REPLAY_ATTACK_FILTER = 14 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);

    /**
     * 完整性校验<br>
     * order:16+offset
     */
    public static final int INTEGRITY_FILTER = 16 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);

    /**
     * 加密解密<br>
     * order:18+offset
     */
    public static final int DECRYPTOR_FILTER = 18 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);

    /**
     * 富文本Xss检测<br>
     * order:20+offset
     */
    public static final int RICH_XSS_CHECK_FILTER = 20 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);

    /**
     * 注入sql检测<br>
     * order:22+offset
     */
    public static final int SQL_CHECK_FILTER = 22 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);

    /**
     * 注入Xss脚本检测<br>
     * order:24+offset
     */
    public static final int COMMON_XSS_CHECK_FILTER = 24 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);

    /**
     * emoji检测<br>
     * order:26+offset
     */
    public static final int EMOJI_CHECK_FILTER = 26 + SecurityAPI.securityConfiguration().getIntProp(OFFSET);
}
