/*
 * MyBatis mapper that reads audit resource definitions, either matching an example entity or by a
 * list of application numbers.
 */
package com.dorretia.mmbdf.service.auditlog.mapper;

import com.dorretia.mmbdf.service.auditlog.entity.AuditResourceEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AuditResourceHelperDefaultMapper {
	List<AuditResourceEntity> getResourceList(AuditResourceEntity args);

	List<AuditResourceEntity> getResourceListByAppNos(@Param("appNoList") List<String> appNoList);

}
