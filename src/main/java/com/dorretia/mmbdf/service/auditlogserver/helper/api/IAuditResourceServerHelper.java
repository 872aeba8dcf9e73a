package com.dorretia.mmbdf.service.auditlogserver.helper.api;

import com.dorretia.mmbdf.service.auditlog.entity.AppEntity;
import com.dorretia.mmbdf.service.commons.web.R;

/**
 ** @title 服务端审计资源辅助
 **/
public interface IAuditResourceServerHelper {

    /**
     * 通知客户端刷新安全资源数据
     * @param app 发布客户端
     * @param version 最新版本
     * @return : com.dorretia.mmbdf.service.commons.web.R
     */
    R refreshServerVersion(AppEntity app, String version);
}
