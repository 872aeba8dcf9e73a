package com.dorretia.mmbdf.service.security.tools.api;

/**
 * 登录次数锁定策略的API
 *
 * note: 用以处理系统登录密码输入多次错误之后进行账号锁定，直至管理员进行解锁
 *
 */
public interface ILoginCountTool {

    /**
     * key前缀
     */
    String PREFIX = "ESAPI.loginCountTool.";

    /**
     * 获取登录失败次数
     *
     * @param v key
     * @return int类型登录次数
     */
    Integer getCount(String v);

    /**
     * 获取剩余登录次数
     *
     * @param v key
     * @return int类型剩余登录次数
     */
    Integer getRestCount(String v);

    /**
     * 判断是否登录账号是否锁定
     *
     * @param v key
     * @return
     */
    Boolean checkCount(String v);

    /**
     * 增加登录失败次数
     *
     * @param v key
     * @return int类型登录次数
     */
    Integer addCount(String v);

    /**
     * 删除登录失败次数
     *
     * @param v key
     */
    void deleteCount(final String v);

    /**
     * 比对密码明文与HTML传入的密钥进行比对。，密钥：vi和ki：sessid + RandomStr:
     * SHA256+密钥加密计算，获得两组密码与传入密码进行比对
     *
     * @param String v 登录用户的密钥
     * @param String sessid 当前
     * @param String n 密文密码
     */
    boolean  testifyPassword(String v, String sessid, String n) throws Exception;
}
