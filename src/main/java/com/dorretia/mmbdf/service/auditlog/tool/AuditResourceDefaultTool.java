package com.dorretia.mmbdf.service.auditlog.tool;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;
import com.dorretia.mmbdf.service.auditlog.entity.AuditResourceContainer;
import com.dorretia.mmbdf.service.auditlog.entity.AuditResourceEntity;
import com.dorretia.mmbdf.service.auditlog.tool.api.IAuditResourceTool;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

/**
 * 这是拦截器中用来解析IAuditResourceTool接口中方法的实现类
 * 在该类的方法中会设置AuditLogEntity的属性值
 * 
 *
 */
public class AuditResourceDefaultTool implements IAuditResourceTool {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuditResourceDefaultTool.class);

	private static volatile IAuditResourceTool singletonInstance;
	/**
	 * Null until the first load, and swapped in whole by parseAuditReource only after it is fully
	 * built; the getters and reloadAuditResource rely on getInstance having run first.
	 */
	private static volatile AuditResourceContainer container = null;

	/**
	 * 私有化构造方法，保证单例
	 */
	private AuditResourceDefaultTool() {
		initConfig();
		init();
	}

	private void initConfig() {

	}

	public static IAuditResourceTool getInstance() {
		if (singletonInstance == null) {
			synchronized (AuditResourceDefaultTool.class) {
				if (singletonInstance == null) {
					// Construction performs the initial resource load, so the first call carries
					// that cost and any exception it throws.
					singletonInstance = new AuditResourceDefaultTool();
				}
			}
		}
		return singletonInstance;
	}

	private void init() {
		initAuditResource();

	}

	/**
	 * <p>
	 *       加载审计日志资源配置
	 * </p>
	 */
	public void initAuditResource() {
		// 若服务端版本为空，则调用initResourceList 方法进行数据的初始化
		String serverVersion = SecurityAPI.auditResourceClientHelper().getServerVersion();
		// With no server version, a random UUID becomes the version. Once the server reports any
		// version, reloadAuditResource sees it differ and reloads.
		if (Utils.isEmpty(serverVersion)) {
			List<AuditResourceEntity> resourceList = SecurityAPI.auditResourceClientHelper().initResourceList();
			parseAuditReource(UUID.randomUUID().toString(), resourceList);
		} else {
			List<AuditResourceEntity> resourceList = SecurityAPI.auditResourceClientHelper().getResourceList();
			parseAuditReource(serverVersion, resourceList);
		}
	}

	/**
	 * <p>
	 *       服务端版本变化时重新加载审计日志资源配置
	 * </p>
	 */
	public static void reloadAuditResource() {
		String serverVersion = SecurityAPI.auditResourceClientHelper().getServerVersion();
		// Reloads only when the server reports a non-empty version different from the loaded one.
		// An empty version keeps the current resources.
		if (Utils.isEmpty(serverVersion) || serverVersion.equals(container.getVersion())) {
			return;
		}
		List<AuditResourceEntity> resourceList = SecurityAPI.auditResourceClientHelper().getResourceList();
		parseAuditReource(serverVersion, resourceList);
		LOGGER.info("完成审计日志资源刷新");

	}

	/**
	 * <p>
	 * 解析审计日志资源，按路径类型分类，并将与配置的appNo相同的第一个资源的应用信息加入到container中
	 * </p>
	 *
	 * @param versionId 资源版本
	 * @param resourceList 审计资源配置信息
	 */
	public static void parseAuditReource(String versionId, List<AuditResourceEntity> resourceList) {
		// Everything is built on a fresh container and published at the end, so a failure partway
		// leaves the previous resources in use.
		AuditResourceContainer tempContainer = AuditResourceContainer.newInstance();
		List<AuditResourceEntity> equalsResourceList = new ArrayList<>();
		List<AuditResourceEntity> antResourceList = new ArrayList<>();
		List<AuditResourceEntity> startWithResourceList = new ArrayList<>();

		tempContainer.setResourceList(resourceList);
		tempContainer.setAntResourceList(antResourceList);
		tempContainer.setStartWithResourceList(startWithResourceList);
		tempContainer.setEqualsResourceList(equalsResourceList);

		// 获取配置文件中配置的appNo的信息
		String appNo = SecurityAPI.auditLogTool().getAppNo();
		boolean first = true;

		for (AuditResourceEntity re : resourceList) {
			// Only the first resource whose appNo matches supplies the app info. With no match,
			// the container's app fields stay as newInstance left them.
			if (first && appNo.equals(re.getAppNo())) {

				tempContainer.setAppId(re.getAppId());
				tempContainer.setAppName(re.getAppName());
				tempContainer.setAppNo(appNo);
				first = false;
			}

			// A null pathType throws NullPointerException here. Unknown types go into no matching
			// list but stay in resourceList.
			switch (re.getPathType()) {
			// ant类型
			case "ant":
				antResourceList.add(re);
				break;
			case "equals":
				equalsResourceList.add(re);
				break;
			case "startWith":
				startWithResourceList.add(re);
				break;
			}
		}
		tempContainer.setVersion(versionId);

		container = tempContainer;
	}

	/**
	 * <p>
	 * AuditResourceHandle
	 * Servlet中进行URL资源的处理
	 * 由于有3中路径匹配的方式
	 * 1. equals
	 *    path类型的resource的进行直接比较 (此匹配方式的优先级比后者高)
	 * 2. startWith
	 *    path类型的resource进行比较前缀
	 * 3. ant
	 *    path类型进行，用spring的AntPathMatcher进行比较
	 * 用于判断 url 是否需要解析资源的地址
	 * 解析如果是，则不会解析其他资源
	 * 未找到资源时，使用container中的应用信息
	 *
	 * @param url 请求 url
	 * @return 如果找到了资源，就返回true
	 * </p>
	 */
	public boolean handleResource(String url) {
		// Short-circuit order sets priority: equals, then startWith, then ant; within each kind,
		// the first match in list order wins. Needs an audit log on this thread, because
		// getAuditLog returns null otherwise.
		boolean find = handleEqualsResource(url) || handleStartWithResource(url) || handleAntResource(url);
		if (!find) {
			AuditLogEntity auditLog = SecurityAPI.auditLogTool().getAuditLog();
			auditLog.setAppId(container.getAppId());
			auditLog.setAppName(container.getAppName());
			auditLog.setAppNo(container.getAppNo());
		}
		return find;
	}

	/**
	 * <p>
	 * AuditResourceHandle
	 * 对于是ant path pattern (/*.do) 的资源进行解析，
	 * 具体由 spring 中的 AntPathMatcher 工具类获取到
	 *
	 * @param url 请求 url
	 * @return 如果找到了资源，就返回true
	 * </p>
	 */
	public boolean handleAntResource(String url) {
		AntPathMatcher matcher = new AntPathMatcher();
		for (AuditResourceEntity resource : getAntResourceList()) {
			if (matcher.match(resource.getResourcePath(), url)) {
				// 记录应用、资源信息
				setResource(resource);
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>
	 * AuditResourceHandle
	 * 对于是 equals 类型的 resource 进行解析
	 * 即请求路径完全相同
	 *
	 * @param url 请求 url
	 * @return 如果找到了资源，就返回true
	 * </p>
	 */
	public boolean handleEqualsResource(String url) {
		for (AuditResourceEntity resource : getEqualsResourceList()) {
			if (url.equals(resource.getResourcePath())) {
				// 记录应用、资源信息
				setResource(resource);
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>
	 * AuditResourceHandle
	 * 对于是 startWith 类型的进行解析
	 * 即请求地址以 resource 中的 path 为前缀
	 *
	 * @param url 请求 url
	 * @return 如果找到了资源，就返回true
	 * </p>
	 */
	public boolean handleStartWithResource(String url) {
		for (AuditResourceEntity resource : getStartWithResourceList()) {
			// A plain prefix test, so a path of /api also matches /apix.
			if (url.startsWith(resource.getResourcePath())) {
				// 记录应用、资源信息
				setResource(resource);
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>
	 * AuditResourceHandle
	 * 设置审计日志的资源信息等相关的字段
	 * 资源信息包括 : id , 资源名称，以及对应的应用的信息
	 * 事件信息包括 : 事件id, 事件名称，以及事件类型
	 *
	 * @param resource 解析的资源
	 * </p>
	 */
	public void setResource(AuditResourceEntity resource) {
		AuditLogEntity auditLog = SecurityAPI.auditLogTool().getAuditLog();

		// 记录应用、资源信息
		auditLog.setAppId(resource.getAppId());
		auditLog.setAppName(resource.getAppName());

		auditLog.setAppNo(resource.getAppNo());
		auditLog.setResourceId(resource.getId());
		auditLog.setResourceName(resource.getResourceName());

		// 记录事件信息
		auditLog.setEventId(resource.getEventId());
		auditLog.setEventName(resource.getEventName());
		auditLog.setEventType(resource.getEventType());

		auditLog.setAppId(resource.getAppId());
		auditLog.setAppName(resource.getAppName());
	}

/**
	 * <p>
	 * AuditResourceHandle
	 * 获取全部资源
	 *
	 * @return container 中的 resourceList
	 * </p>
	 */
	public List<AuditResourceEntity> getResourceList() {
		return container.getResourceList();
	}

/**
	 * <p>
	 * AuditResourceHandle
	 * 获取 equals 的 pathType 的资源
	 *
	 * @return container 中的 equalsResourceList
	 * </p>
	 */
	public List<AuditResourceEntity> getEqualsResourceList() {
		return container.getEqualsResourceList();
	}

/**
	 * <p>
	 * AuditResourceHandle
	 * 获取 ant 的 pathType 的资源
	 *
	 * @return container 中的 antResourceList
	 * </p>
	 */
	public List<AuditResourceEntity> getAntResourceList() {
		return container.getAntResourceList();
	}

/**
	 * <p>
	 * AuditResourceHandle
	 * 获取 startWith 的 pathType 的资源
	 *
	 * @return container 中的 startWithResourceList
	 * </p>
	 */
	public List<AuditResourceEntity> getStartWithResourceList() {
		return container.getStartWithResourceList();
	}

}
