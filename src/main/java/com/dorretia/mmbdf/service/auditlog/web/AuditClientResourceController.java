/*
 * Exposes one HTTP endpoint that takes the latest server resource version as the raw request body
 * and stores it through the static AuditResourceServerVersion setter. An empty or absent body,
 * which arrives as null because the body is optional, is logged and answered with failure code
 * 100401 instead.
 */
package com.dorretia.mmbdf.service.auditlog.web;

import com.dorretia.mmbdf.service.auditlog.entity.AuditResourceServerVersion;
import com.dorretia.mmbdf.service.commons.web.R;
import com.dorretia.mmbdf.service.security.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 审计客户端资源 Controller
 *
 */
@RestController
@RequestMapping("/audit-client-resource")
public class AuditClientResourceController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditClientResourceController.class);

    /**
     * 校正服务器资源最新版本数据
     *
     * @param version
     * @return
     */
    @RequestMapping("/version")
    public R serverVersion(@RequestBody(required = false) String version) {
        // 判断属性是否为空
        if (Utils.isEmpty(version)) {
            LOGGER.error("版本信息为空");
            return R.failed(100401, "版本信息为空");
        }

        // 设置当前服务器最新版本数据
        AuditResourceServerVersion.setServerVersion(version);

        // Success carries no data; the stored version is not echoed back.
        return R.ok();
    }
}
