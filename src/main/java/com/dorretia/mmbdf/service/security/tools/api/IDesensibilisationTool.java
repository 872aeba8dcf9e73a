package com.dorretia.mmbdf.service.security.tools.api;

/**
 * 字符串脱敏工具，默认采用中间使用`*`替代。
 * API继承实现
 *
 */
public interface IDesensibilisationTool {

    /**
     * 用户名脱敏
     *
     * @param uName 用户名
     * @return 脱敏后的用户名
     */
    String chineseName(String uName);

    /**
     * 身份证脱敏
     *
     * @param id 身份证
     * @return 脱敏后的身份证
     */
    String identityCard(String id);

    /**
     * 社保ID脱敏
     *
     * @param sSID 社保ID
     * @return 脱敏后的社保ID
     */
    String socialSecurityNumber(String sSID);

    /**
     * 银行卡脱敏
     *
     * @param cardNumber 银行卡号
     * @return 脱敏后的银行卡号
     */
    String bankCard(String cardNumber);

    /**
     * 邮箱脱敏
     *
     * @param value 邮箱
     * @return 脱敏后的邮箱
     */
    String email(String value);

    /**
     * 手机脱敏
     *
     * @param phoneNumber 手机号
     * @return 脱敏后的手机号
     */
    String phoneNumber(String phoneNumber);

    /**
     * 邮政编码脱敏
     *
     * @param postcode 邮政编码
     * @return 脱敏后的邮政编码
     */
    String postcode(String postcode);

    /**
     * 私有地址脱敏
     *
     * @param address 地址
     * @return 脱敏后的地址
     */
    String desensitizedAddress(String address);

}
