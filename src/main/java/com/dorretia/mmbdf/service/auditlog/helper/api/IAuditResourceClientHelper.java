/*
 * Contract for getting audit resources from a server: a server version string, plus an initial or
 * a current resource list.
 */
package com.dorretia.mmbdf.service.auditlog.helper.api;

import com.dorretia.mmbdf.service.auditlog.entity.AuditResourceEntity;

import java.util.List;

/**
 * 从服务端获取资源的帮助类
 * 
 *
 */
public interface IAuditResourceClientHelper {

	String getServerVersion();

	List<AuditResourceEntity> initResourceList();

	List<AuditResourceEntity> getResourceList();



	
	
}
