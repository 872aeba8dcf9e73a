/*
 * MyBatis mapper for writing audit log rows, with or without an app id, and their detail records,
 * and for reading logs by a filter map or an id list.
 */
package com.dorretia.mmbdf.service.auditlog.mapper;

import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AuditLogMapper {
    void add(AuditLogEntity auditLog);

    void addWithNoAppId(AuditLogEntity auditLog);

    List<AuditLogEntity> getList(Map<String, Object> args);
    List<Map<String, Object>> getByIds(@Param("ids") List<Long> ids);


    void addDetail(AuditLogEntity auditLog);


}
