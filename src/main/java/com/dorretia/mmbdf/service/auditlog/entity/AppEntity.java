/*
 * Declares no fields of its own, only its serialization identity.
 */
package com.dorretia.mmbdf.service.auditlog.entity;

import java.io.Serializable;

/**
 * 发布审计资源的客户端应用，由审计服务端的 IAuditResourceServerHelper 使用
 */
public class AppEntity implements Serializable {

    private static final long serialVersionUID = 1802853412385361720L;
}
