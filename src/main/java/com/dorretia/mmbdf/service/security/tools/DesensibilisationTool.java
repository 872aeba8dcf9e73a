/*
 * Masks personal data for display: each method keeps a fixed part of its input and replaces the
 * rest with '*'. chineseName, identityCard, socialSecurityNumber, bankCard and email return "" for
 * blank input. phoneNumber, postcode and desensitizedAddress return null or empty input unchanged.
 * One shared instance is created lazily under double-checked locking.
 */
package com.dorretia.mmbdf.service.security.tools;

import com.google.common.base.Strings;
import com.dorretia.mmbdf.service.security.tools.api.IDesensibilisationTool;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 脱敏工具
 */
public final class DesensibilisationTool implements IDesensibilisationTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesensibilisationTool.class);
    private static volatile IDesensibilisationTool singletonInstance;

    public static IDesensibilisationTool getInstance() {
        if (singletonInstance == null) {
            synchronized (DesensibilisationTool.class) {
                if (singletonInstance == null) {
                    singletonInstance = new DesensibilisationTool();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * 只显示中文姓名的第一个字，其余均显示为*，如“马**”。
     * 
     * @param name 中文姓名
     */
    @Override
    public String chineseName(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        // One character is kept and then padded with '*' back to the original length, so a
        // four-character name becomes its first character followed by three stars.
        String left = StringUtils.left(name, 1);
        return StringUtils.rightPad(left, StringUtils.length(name), "*");
    }

    @Override
    /**
     * 将身份证号码的后四位显示为*，其余原样显示。
     * 
     * @param idNumber 身份证号码
     */
    public String identityCard(String idNumber) {
        if (StringUtils.isBlank(idNumber)) {
            return "";
        }
        int length = idNumber.length();
        LOGGER.info("字符传的长度" + length);
        // Math.max keeps short input in range: "12345678" becomes "1234****", and input of four or
        // fewer characters is masked entirely.
        String idPrefix = idNumber.substring(0, Math.max(0, length - 4));
        String idSuffix = idNumber.substring(Math.max(0, length - 4), length);
        char[] chars = idSuffix.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = '*';
        }
        String s = String.valueOf(chars);
        return idPrefix + s;
    }

    @Override
    /**
     * 将社会保障号码的后四位显示为*，其余原样显示。
     * 
     * @param ssn 社会保障号码
     */
    public String socialSecurityNumber(String ssn) {
        if (StringUtils.isBlank(ssn)) {
            return "";
        }
        int length = ssn.length();
        // Same split as identityCard: the last four characters, or all of a shorter input, become
        // '*'.
        String ssnPrefix = ssn.substring(0, Math.max(0, length - 4));
        String ssnSuffix = ssn.substring(Math.max(0, length - 4), length);
        char[] ssnSuffixHandled = ssnSuffix.toCharArray();
        for (int i = 0; i < ssnSuffixHandled.length; i++) {
            ssnSuffixHandled[i] = '*';
        }
        return ssnPrefix + String.valueOf(ssnSuffixHandled);
    }

    @Override
    /**
     * 显示银行卡号码的前四位和后四位，中间显示为*。
     * 
     * @param cardNum 银行卡号码
     */
    public String bankCard( String cardNum ) {
        if (StringUtils.isBlank(cardNum)) {
            return "";
        }

        // Trace for a 19-digit card: the first 4 digits, then the last 4 left-padded to 19 with 15
        // stars, minus 6 leading stars, gives 4 digits + 9 stars + 4 digits, 17 characters in all.
        return StringUtils.left(cardNum, 4).concat(
                StringUtils.removeStart(
                        StringUtils.leftPad(StringUtils.right(cardNum, 4), StringUtils.length(cardNum), "*"), 
                        "******"));
    }

    @Override
    /**
     * 显示电子邮箱@字符之前的前三个字符，其余显示为*，@及之后保持不变。
     * 
     * @param email 邮箱
     */
    public String email( String email) {
        if (StringUtils.isBlank(email)) {
            return "";
        }
        int index = StringUtils.indexOf(email, "@");
        // An '@' at index 3 or earlier, or no '@' at all (index -1), returns the address unmasked.
        if (index <= 3) {
            return email;
        }
        return StringUtils.rightPad(StringUtils.left(email, 3), index, "*")
                .concat(StringUtils.mid(email, index, StringUtils.length(email)));
    }

    @Override
    /**
     * 显示手机号码的前七位，其余显示为****。
     * 
     * @param phoneNumber 手机号码
     */
    public String phoneNumber(String phoneNumber ) {
        if(StringUtils.isNotEmpty(phoneNumber)){
            // The regex keeps the first seven word characters and replaces the word characters
            // after them with a single "****", so "13812345678" becomes "1381234****"; the empty
            // second group adds nothing.
            phoneNumber = phoneNumber.replaceAll("(\\w{7})\\w*(\\w{0})","$1****$2");
        }
        return phoneNumber;
    }

    /**
     * 将邮政编码前两位显示，其余数字显示为*，如 “21****”。
     * 
     * @param mailNumber 邮政编码
     */
    @Override
    public String postcode(String mailNumber ) {
        if(StringUtils.isNotEmpty(mailNumber)){
            // The same pattern keeps only two characters, so "100080" becomes "10****".
            mailNumber = mailNumber.replaceAll("(\\w{2})\\w*(\\w{0})","$1****$2");
        }
        return mailNumber;
    }

    /**
     * 保留通讯地址的前四位及第二十位之后的字符，其余显示为*
     * 
     * @param address 地址
     */
    @Override
    public String desensitizedAddress(String address){
        if(!Strings.isNullOrEmpty(address)){
            // Trace for a 24-character address: the last 4 characters are left-padded with 20
            // stars, 3 stars are removed, and the first 4 are prefixed, giving 4 + 17 stars + 4,
            // 25 characters.
            return StringUtils.left(address, 4).concat(
                StringUtils.removeStart(
                        StringUtils.leftPad(StringUtils.right(address, (address.length() - 20)), StringUtils.length(address), "*"), 
                        "***"));
        }
        return address;
    }

}
