/*
 * Builds one audit log entry per request, keeps it in thread-local storage while the request runs,
 * and then hands it to every registered log helper on a shared thread pool. initAuditLog creates
 * and stores the entry. Code on the same thread reads or updates it through getAuditLog and
 * setResponseCode, and saveAuditLog removes it and queues the save. The pool and the thread-local
 * are created once, in the constructor that getInstance runs.
 */
package com.dorretia.mmbdf.service.auditlog.tool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;
import com.dorretia.mmbdf.service.auditlog.helper.api.IAuditLogHelper;
import com.dorretia.mmbdf.service.auditlog.tool.api.IAuditLogTool;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 审计日志工具类
 * 主要封装了日志的获取,初始化,设置及保存
 * 
 *
 */
public class AuditLogTool implements IAuditLogTool {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogTool.class);

	private static volatile IAuditLogTool singletonInstance;
	// 线程池队列
	private static ExecutorService executorService = null;

	/**
	 * Holds one entry per request thread; each initAuditLog call replaces whatever entry that
	 * thread held.
	 */
	private ThreadLocal<AuditLogEntity> threadLocal = null;

	private AuditLogTool() {
		threadLocal = new ThreadLocal<AuditLogEntity>();

		// Five is used when the property cannot be read. Five is also the core size, so extra
		// threads up to the maximum start only once the 1024-slot queue is full.
		Integer threadPoolSize = 5;
		try {
			threadPoolSize = SecurityAPI.securityConfiguration()
					.getIntProp("ESAPI.auditLogTool.threadPoolSize");
		} catch (Exception e) {
			LOGGER.info("ESAPI.auditLogTool.threadPoolSize参数没有被正确设置", e);
			threadPoolSize = 5;
		}

		
		ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("demo-pool-%d").build();
		// When the queue is full and every thread is busy, AbortPolicy makes execute throw
		// RejectedExecutionException back to the caller of saveAuditLog.
		executorService = new ThreadPoolExecutor(5, threadPoolSize, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(1024), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
	}

	public static IAuditLogTool getInstance() {
		if (singletonInstance == null) {
			synchronized (AuditLogTool.class) {
				if (singletonInstance == null) {
					singletonInstance = new AuditLogTool();
				}
			}
		}
		return singletonInstance;
	}

	/**
	 * <p>
	 * 初始化审计日志
	 * </p>
	 *
	 * @return 审计日志
	 */
	public AuditLogEntity initAuditLog() {
		AuditLogEntity auditLog = new AuditLogEntity();
		threadLocal.set(auditLog);
		return auditLog;
	}

	@Override
	public AuditLogEntity initAuditLog(HttpServletRequest req, HttpServletResponse resp) {
		AuditLogEntity auditLog = new AuditLogEntity();
		threadLocal.set(auditLog);

		String url = Utils.getUrl(req.getRequestURI());

		// 基本信息
		auditLog.setProcessId(req.getHeader("u"));
		auditLog.setStartTime(new Date());
		auditLog.setContentType(req.getContentType() == null ? req.getHeader("Content-Type") : req.getContentType());

		// 请求信息
		auditLog.setRequestMethod(req.getMethod());
		auditLog.setRequestUrl(url);
		auditLog.setClientIp(Utils.getClinetIp(req));
		auditLog.setUrlParameter(req.getQueryString());

		// Bodies are read here only for non-multipart POST requests; the interceptor fills in
		// multipart data later. If reading fails, the body is left unset.
		if ("post".equals(req.getMethod().toLowerCase().trim())) {
			// 保存post body参数
			if (!ServletFileUpload.isMultipartContent(req)) {
				try {
					auditLog.setBodyParameter(SecurityAPI.parseRequestTool().getCommonBody(req, resp, null));
				} catch (Exception e) {
					LOGGER.error("获取body体参数报错", e);
				}
			}
		}
		return auditLog;
	}

	@Override
	public AuditLogEntity getAuditLog() {
		AuditLogEntity log = threadLocal.get();
		if (log == null) {
			LOGGER.warn("审计日志未被初始化");
		}
		return log;
	}

/**
 * <p>
 *     获取审计日志
 * </p>
 *
 * @param remove 为true时从线程变量中移除审计日志
 * @return 审计日志
 */
	public AuditLogEntity getAuditLog(boolean remove) {
		AuditLogEntity log = threadLocal.get();
		if (log == null) {
			LOGGER.warn("审计日志未被初始化");
		}
		// Removing the entry clears it for this thread, so a later request served by the same
		// pooled thread does not see it.
		if (remove) {
			threadLocal.remove();
		}
		return log;
	}

/**
 * <p>
 *      设置响应码和错误信息
 * </p>
 *
 * @param errorInfo 错误信息
 * @param code      错误码
 */
	public void setResponseCode(Integer code, String errorInfo) {
		AuditLogEntity log = threadLocal.get();
		if (log == null) {
			LOGGER.warn("审计日志未被初始化");
			return;
		}
		log.setResponseCode(code);
		log.setErrorInfo(errorInfo);
	}

	/**
	 * <p>
	 * 获取配置文件ESAPI.properties中的ESAPI.auditLogTool.appNo属性
	 * </p>
	 *
	 * @return appNo
	 */
	public String getAppNo() {
		// Throws when the APP_NO property is missing or empty, so resource parsing cannot go on
		// without it.
		String appNo = Utils.getConfig(APP_NO);
		if (Utils.isEmpty(appNo)) {
			throw new RuntimeException("请在配置文件ESAPI.properties中配置：ESAPI.auditLogTool.appNo属性");
		}
		return appNo;
	}

	/**
	 * <p>
	 * 具体日志判断由向下,列表中的具体实现的方法自己判断
	 * </p>
	 *
	 */
	public void saveAuditLog() {
		// 取出日志对象
		AuditLogEntity log = getAuditLog(true);
		// The entry is taken off the thread first, so the pool task keeps its own reference and
		// the request thread is left clear.
		if (log == null) {
			LOGGER.warn("审计日志未被初始化");
			return;
		}

		// 将一条日志记录发送到多个地方
		executorService.execute(new Runnable() {
			public void run() {
				// The helpers are fetched when the task runs. Each failure is caught and logged
				// per helper, so one failing store does not stop the others.
				for (IAuditLogHelper helper : SecurityAPI.auditLogMapperHelper()) {
					try {
						helper.saveAuditLog(log);
					} catch (Exception e) {
						LOGGER.error("{} 记录日志失败", helper.getClass(), e);
					}
				}
			}
		});
	}
}
