/*
 * Declares the steps of an audit log's life: build an AuditLogEntity, optionally from a servlet
 * request and response, read it back, record the HTTP and response codes, then save it.
 */
package com.dorretia.mmbdf.service.auditlog.tool.api;

import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @title 审计日志服务
 * @description 1、初始化审计日志对象 2、获取应用编号 3、设置返回对象 4、保存审计日志
 */
public interface IAuditLogTool {

   /**
    * Property keys of this tool are built by appending a name to this prefix, as APP_NO does.
    */
   String PREFIX = "ESAPI.auditLogTool.";

   /**
    * 应用编号
    */
   String APP_NO = PREFIX + "appNo";

   AuditLogEntity initAuditLog();

   AuditLogEntity initAuditLog(HttpServletRequest request, HttpServletResponse response);

   /**
    * 获取应用编号
    * @return
    */
   String getAppNo();

   AuditLogEntity getAuditLog();

   void saveAuditLog();

   void setResponseCode(Integer httpCode, String responseCode);
}
