/*
 * Background task that sleeps for a configured interval and then asks the resource tool to reload
 * audit resources when the server version has changed.
 */
package com.dorretia.mmbdf.service.auditlog.runnable;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.tool.AuditResourceDefaultTool;
import com.dorretia.mmbdf.service.auditlog.tool.api.IAuditResourceTool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时刷新资源信息
 * 
 *
 */
public class RefreshClientResourceOnTime implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(RefreshClientResourceOnTime.class);

	/**
	 * Interval in milliseconds, read once at class load from a value in seconds; for example, 30
	 * becomes 30000.
	 */
	private static final Long TIMEOUT = SecurityAPI.securityConfiguration().getIntProp(IAuditResourceTool.REFRESH_RESOURCE_FREQUENCY) * 1000L;


	@Override
	public void run() {
		while (true) {
			try {
				// Sleeps before each reload; an interrupt restores the flag and ends the loop.
				Thread.sleep(TIMEOUT);
				AuditResourceDefaultTool.reloadAuditResource();
			} catch (InterruptedException e) {
				LOGGER.warn("更新审计日志资源线程被中断", e);
				Thread.currentThread().interrupt();
				return;
			}
			// Logged after every pass, even when the reload returned early because the version was
			// empty or unchanged.
			LOGGER.warn("完成审计日志资源更新");
		}
	}


}
