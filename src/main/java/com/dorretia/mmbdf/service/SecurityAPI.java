/*
 * Gathers the program's security services behind one set of static methods. The module accessors
 * each read an implementation class name from the ESAPI security configuration under an
 * "ESAPI."-prefixed key and pass it to ObjFactory, so configuration, not code, picks the concrete
 * class for each service. The OWASP accessors below the divider pass straight through to ESAPI.
 * Logging goes through a log factory built from the configured log implementation. Every accessor
 * reads the configuration again on each call, so no service object is held here, and a
 * configuration installed through override is seen by later calls.
 */
package com.dorretia.mmbdf.service;

import com.dorretia.mmbdf.service.auditlog.helper.api.IAuditLogHelper;
import com.dorretia.mmbdf.service.auditlog.helper.api.IAuditResourceClientHelper;
import com.dorretia.mmbdf.service.auditlog.tool.api.IAuditLogResultTool;
import com.dorretia.mmbdf.service.auditlog.tool.api.IAuditLogTool;
import com.dorretia.mmbdf.service.auditlog.tool.api.IAuditResourceTool;
import com.dorretia.mmbdf.service.auditlogserver.helper.api.IAuditPolicyHelper;
import com.dorretia.mmbdf.service.auditlogserver.helper.api.IAuditResourceServerHelper;
import com.dorretia.mmbdf.service.cache.tool.api.ICacheTool;
import com.dorretia.mmbdf.service.crypto.api.SecurityEncryptor;
import com.dorretia.mmbdf.service.handler.tool.api.IResponseTool;
import com.dorretia.mmbdf.service.illegalfilter.checker.api.IIllegalChecker;
import com.dorretia.mmbdf.service.illegalfilter.helper.api.IXssHelper;
import com.dorretia.mmbdf.service.illegalfilter.tool.api.IIllegalFilterTool;
import com.dorretia.mmbdf.service.security.checker.api.IIntegrityChecker;
import com.dorretia.mmbdf.service.security.checker.api.IReplayAttackChecker;
import com.dorretia.mmbdf.service.security.tools.api.IDecryptorTool;
import com.dorretia.mmbdf.service.security.tools.api.IDesensibilisationTool;
import com.dorretia.mmbdf.service.security.tools.api.IEncryptorTool;
import com.dorretia.mmbdf.service.security.tools.api.ILoginCountTool;
import com.dorretia.mmbdf.service.security.tools.api.IParseRequestTool;
import com.dorretia.mmbdf.service.security.utils.Utils;
import com.dorretia.mmbdf.service.session.tools.api.ILoginTemporaryTool;
import com.dorretia.mmbdf.service.session.tools.api.ISessionTool;
import com.dorretia.mmbdf.service.session.tools.api.IUserEntityTool;
import com.dorretia.mmbdf.service.uploadcheck.api.IUploadCheck;
import com.dorretia.mmbdf.service.verifycode.api.IVerifyCodeGenerator;
import com.dorretia.mmbdf.service.waterMark.api.IWaterMark;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.AccessController;
import org.owasp.esapi.Authenticator;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Executor;
import org.owasp.esapi.HTTPUtilities;
import org.owasp.esapi.IntrusionDetector;
import org.owasp.esapi.LogFactory;
import org.owasp.esapi.Logger;
import org.owasp.esapi.Randomizer;
import org.owasp.esapi.SecurityConfiguration;
import org.owasp.esapi.Validator;
import org.owasp.esapi.util.ObjFactory;
import org.springframework.context.ConfigurableApplicationContext;

public final class SecurityAPI {
    /**
     * Shared by every caller in the process and null until setSpringContext runs; nothing else in
     * this class reads it apart from the getter.
     */
    private static ConfigurableApplicationContext springContext;

    public static ConfigurableApplicationContext getSpringContext() {
        return springContext;
    }

    /**
     * Overwrites the single shared context, so a second call replaces the first for all callers.
     */
    public static void setSpringContext(ConfigurableApplicationContext springContext) {
        SecurityAPI.springContext = springContext;
    }

    /**
     * 空的构造函数，避免外部实例化
     *
     */
    private SecurityAPI() {
    }


    /**
     * 返回值工具
     */
    public static IResponseTool responseTool() {
        // Same pattern as each single-service accessor below: the property value must name a class
        // assignable to the return type, and the second argument is only a label ObjFactory uses
        // when it reports a failure. Lookup and creation happen on every call, so a caller that
        // uses a service repeatedly can keep the returned reference.
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.responseTool"),
                "responseTool");
    }

    /**
     * 登录时用户信息缓存
     */
    public static ILoginTemporaryTool loginTemporaryTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.loginTemporaryTool"),
                "loginTemporaryTool");
    }

    /**
     * session缓存
     */
    public static ISessionTool sessionTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.sessionTool"), "sessionTool");
    }

    /**
     * 通用的缓存
     */
    public static ICacheTool cacheTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.cacheTool"), "cacheTool");
    }

    /**
     * 登录次数统计
     */
    public static ILoginCountTool loginCountTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.loginCountTool"),
                "loginCountTool");
    }

    /**
     * 用户实体类
     */
    public static IUserEntityTool userEntityTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.userEntityTool"),
                "userEntityTool");

    }

    /**
     * 验证码
     */
    public static IVerifyCodeGenerator verifyCode() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.verifyCode"),
                "verifyCode");
    }

    /**
     * 脱敏
     */
    public static IDesensibilisationTool desensibilisationTool() {
        return ObjFactory.make(securityConfiguration()
                .getStringProp("ESAPI.desensibilisationTool"), "desensibilisationTool");
    }

    /**
     * 文件上传检查
     */
    public static IUploadCheck uploadChecker() {
        // The label and the key need not match, as here: only the "ESAPI.uploadCheck" property
        // decides which class is built.
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.uploadCheck"),
                "uploadChecker");
    }

    /**
     * 完整性检查
     */
    public static IIntegrityChecker integrityChecker() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.integrityChecker"),
                "integrityChecker");
    }

    /**
     * 重放攻击检查
     */
    public static IReplayAttackChecker replayAttackChecker() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.replayAttackChecker"),
                "replayAttackChecker");
    }

    /**
     * 安全加密器
     */
    public static SecurityEncryptor encryptor() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.securityEncryptor"),
                "securityEncryptor");
    }

    /**
     * 加密工具
     */
    public static IEncryptorTool encryptTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.encryptorTool"),
                "encryptorTool");
    }

    /**
     * 解密工具
     */
    public static IDecryptorTool decryptorTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.decryptorTool"),
                "decryptorTool");
    }

    /**
     * 非法内容过滤工具
     */
    public static IIllegalFilterTool illegalFilterTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.illegalFilterTool"),
                "illegalFilterTool");
    }

    /**
     * sql注入检查
     */
    public static IIllegalChecker sqlChecker() {
        // This and the three XSS and emoji accessors below all return IIllegalChecker, but each
        // reads its own key, so each check can be given a different class.
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.sqlChecker"),
                "sqlChecker");
    }

    /**
     * 普通文本的xss攻击检查
     */
    public static IIllegalChecker commonXssChecker() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.commonXssChecker"),
                "commonXssChecker");
    }

    /**
     * xss辅助工具
     */
    public static IXssHelper xssHelper() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.xssHelper"), "xssHelper");
    }

    /**
     * 应对富文本xss检查
     */
    public static IIllegalChecker richTextXssChecker() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.richTextXssChecker"),
                "richTextXssChecker");
    }

    /**
     * emoji表情检查
     */
    public static IIllegalChecker emojiCheckChecker() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.emojiCheckChecker"),
                "emojiCheckChecker");
    }

    /**
     * 水印打印
     */
    public static IWaterMark waterMark() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.waterMark"), "waterMark");
    }

    /**
     * 审计日志
     */
    public static IAuditLogTool auditLogTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.auditLogTool"), "auditLogTool");
    }

    /**
     * 审计日志接口声明
     */
    public static List<IAuditLogHelper> auditLogMapperHelper() {
        // Unlike the other accessors, this one reads a list of class names through
        // Utils.getConfigList. It builds one helper per entry, in configuration order.
        List<IAuditLogHelper> helpers = new ArrayList<>();
        List<String> list = Utils.getConfigList("ESAPI.auditLogMapperHelper");
        // The index keeps each label distinct: with two configured names the labels are
        // auditLogMapperHelper_0 and auditLogMapperHelper_1. An empty list yields an empty result,
        // not null.
        for (int i = 0; i < list.size(); i++) {
            helpers.add(ObjFactory.make(list.get(i), "auditLogMapperHelper_" + i));
        }
        // A new list is built on each call, so a caller can modify it without affecting other
        // callers.
        return helpers;
    }

    /**
     * 审计策略接口声明
     */
    public static IAuditPolicyHelper auditPolicyHelper() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.auditPolicyHelper"),
                "auditPolicyHelper");
    }

    /**
     * 审计客户端接口声明
     */
    public static IAuditResourceClientHelper auditResourceClientHelper() {
        return ObjFactory.make(securityConfiguration()
                .getStringProp("ESAPI.auditResourceClientHelper"), "auditResourceClientHelper");
    }

    /**
     * 审计服务端接口声明
     */
    public static IAuditResourceServerHelper auditResourceServerHelper() {
        return ObjFactory.make(securityConfiguration()
                .getStringProp("ESAPI.auditResourceServerHelper"), "auditResourceServerHelper");
    }

    /**
     * 审计资源
     */
    public static IAuditResourceTool auditResourceTool() {
        return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.auditResourceTool"),
                "auditResourceTool");
    }

	/**
	 * 审计日志结果
	 */
	public static IAuditLogResultTool auditLogResultTool() {
		return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.auditLogResultTool"), "auditLogResultTool");
	}

	/**
	 * 解析HttpServletRequest的工具
	 */
	public static IParseRequestTool parseRequestTool() {
		return ObjFactory.make(securityConfiguration().getStringProp("ESAPI.parseRequestTool"), "parseRequestTool");
	}


    //------------------------------------
    //下方代码为OWASP的核心类，这里统一收口。注意：不要和上述Module混起来
    public static void clearCurrent() {
        // Releases the user that the ESAPI authenticator binds to the calling thread, then the
        // request and response that HTTPUtilities binds to it. Call this when a request finishes
        // so that a pooled thread does not carry them into the next one.
        authenticator().clearCurrent();
        httpUtilities().clearCurrent();
    }

    /**
     * Returns whatever HTTPUtilities has bound to the calling thread. It reflects the current
     * request only after ESAPI has been handed it for this thread and before clearCurrent runs.
     */
    public static HttpServletRequest currentRequest() {
        return httpUtilities().getCurrentRequest();
    }

    public static HttpServletResponse currentResponse() {
        return httpUtilities().getCurrentResponse();
    }

    public static AccessController accessController() {
        return ESAPI.accessController();
    }

    public static Authenticator authenticator() {
        return ESAPI.authenticator();
    }

    public static Encoder encoder() {
        return ESAPI.encoder();
    }

    public static Executor executor() {
        return ESAPI.executor();
    }

    public static HTTPUtilities httpUtilities() {
        return ESAPI.httpUtilities();
    }

    public static IntrusionDetector intrusionDetector() {
        return ESAPI.intrusionDetector();
    }

    private static LogFactory logFactory() {
        // Unlike the ESAPI pass-throughs, the log factory is rebuilt from the configured log
        // implementation class name on every call to getLogger or log.
        return ObjFactory.make(securityConfiguration().getLogImplementation(), "LogFactory");
    }

    public static Logger getLogger(Class clazz) {
        return logFactory().getLogger(clazz);
    }

    public static Logger getLogger(String moduleName) {
        return logFactory().getLogger(moduleName);
    }

    public static Logger log() {
        // Every caller of log shares the single module name DefaultLogger, so its entries cannot
        // be told apart by module; use getLogger with a class or name when the source matters.
        return logFactory().getLogger("DefaultLogger");
    }

    public static Randomizer randomizer() {
        return ESAPI.randomizer();
    }

    public static SecurityConfiguration securityConfiguration() {
        // Every module accessor above goes through this method, so the configuration ESAPI returns
        // here decides which class each of them builds.
        return ESAPI.securityConfiguration();
    }

    public static Validator validator() {
        return ESAPI.validator();
    }

    public static String initialize(String impl) {
        // Passes the implementation name to ESAPI.initialize and returns its result unchanged.
        return ESAPI.initialize(impl);
    }

    public static void override(SecurityConfiguration config) {
        // Installs a configuration in ESAPI. Because the accessors here read properties on every
        // call, later calls build services from the new configuration's class names, while objects
        // already returned keep working as they were.
        ESAPI.override(config);
    }


}
