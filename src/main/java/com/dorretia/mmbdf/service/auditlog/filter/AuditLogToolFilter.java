/*
 * Servlet filter that builds one audit record per request that is neither static nor excluded,
 * runs the rest of the chain, then fills in the outcome and saves the record. init loads the
 * static extension list and the exclusion list, and may start a background resource-refresh
 * thread. doFilter then runs initAuditLog, setResource, setUserInfo, the chain, an optional second
 * setUserInfo, result extraction and saveAuditLog, in that order. The record lives behind
 * SecurityAPI.auditLogTool(), and the helpers reach it there rather than through a parameter, so
 * initAuditLog must run before them.
 */
package com.dorretia.mmbdf.service.auditlog.filter;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;
import com.dorretia.mmbdf.service.auditlog.runnable.RefreshClientResourceOnTime;
import com.dorretia.mmbdf.service.auditlog.tool.api.IAuditResourceTool;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.constant.FilterConstant;
import com.dorretia.mmbdf.service.security.entity.LocalResponse;
import com.dorretia.mmbdf.service.security.utils.Utils;
import com.dorretia.mmbdf.service.session.entity.SessionUserEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>文件名称: AuditLogToolFilter.java</p>
 * <p>文件描述: 审计信息生成与记录过滤器</p>
 */
public class AuditLogToolFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogToolFilter.class);

    public static final String PREFIX = "ESAPI.auditLogToolFilter.";

    /*静态资源类型集合*/
    private static List<String> staticList = new ArrayList<String>();
    /*指定需要排除的URL */
    private List<String> excludeUrlList = new ArrayList<String>();
    /*是否需要刷新资源项*/
    private boolean isRefreshResource=true;
    /**
     * The static list is replaced on every init call, so with several instances the last one
     * initialised sets the extensions for all of them; the exclusions and the refresh flag are
     * kept per instance.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        //加载配置的静态资源类型
        staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
        //加载过滤器初始化参数excludeUrlList
        String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
        if (!Utils.isEmpty(exUrl)) {
            // Each instance of this filter keeps its own exclusions.
            excludeUrlList.addAll(Utils.toList(exUrl));
        }
        //加载是否需要刷新资源项，需要时开启线程定时刷新资源
        isRefreshResource = SecurityAPI.securityConfiguration()
                .getBooleanProp(IAuditResourceTool.IS_REFRESH_RESOURCE);
        // When the refresh property is true, each init call starts a new
        // RefreshClientResourceOnTime thread, and the filter keeps no reference to it.
        if(isRefreshResource){
            Thread t = new Thread(new RefreshClientResourceOnTime());
            t.start();
        }
        LOGGER.info("AuditLogToolFilter 过滤器已加载");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        String url=Utils.getUrl(req.getRequestURI());
        //过滤静态资源   过滤器url
        if(Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)){
            //直接放过
            chain.doFilter(req, response);
            // Static or excluded requests return here without any audit record being created or
            // saved.
            return;
        }
        //初始化审计信息对象
         AuditLogEntity auditLog=SecurityAPI.auditLogTool().initAuditLog(req,resp);
        //处理查找处理审计资源对象
        setResource(url);
        //设置用户信息
        boolean f=setUserInfo(req);
        //processChain
        try {
            chain.doFilter(req, resp);
        } catch (IOException | ServletException | RuntimeException e) {
            //请求处理异常时记录失败结果并保存审计对象，再抛出异常
            auditLog.setResponseCode(500);
            // On failure the record is marked 500 and failed, given its end time and saved before
            // the same exception is rethrown, so the second user-info pass and result extraction
            // are skipped.
            auditLog.setRequestResult(Constant.RESULT_FAIL);
            auditLog.setErrorInfo(e.getMessage());
            auditLog.setEndTime(new Date());
            SecurityAPI.auditLogTool().saveAuditLog();
            throw e;
        }
        //请求前未能设置用户信息时，请求结束后再设置一次
        if(f){
            //设置用户信息
            setUserInfo(req);
        }
        //提取审计结果
        try {
            // The cast requires the response in the chain to be a LocalResponse; if it is not, the
            // ClassCastException is caught below, only a warning is logged, and the record is
            // still saved.
            SecurityAPI.auditLogResultTool().doHandle(url,auditLog,(LocalResponse)resp);
        }catch (Exception e){
            LOGGER.warn("提取审计结果失败",e);
        }
        //记录结束时间并保存审计对象
        auditLog.setEndTime(new Date());

        // An exception thrown downstream is saved above as a failed request.
        SecurityAPI.auditLogTool().saveAuditLog();
    }

    /**
     * Asks the resource tool to match the URL to an audit resource; a false result stamps code 477
     * on the current record, and any exception is only logged, so the request still proceeds.
     */
    private void setResource(String url){
        try {
            boolean  f= SecurityAPI.auditResourceTool().handleResource(url);
            if(!f){
                SecurityAPI.auditLogTool().setResponseCode(477,"请求没有对应的审计资源");
                LOGGER.info("该请求没有对应的审计资源：url:【{}】", url);
            }
        }catch (Exception e){
            LOGGER.error("填充审计资源失败",e);
        }
    }

    /**
     * Copies the session user's ids, names, login name, roles and organisations onto the current
     * record. Returns true when that did not happen (no record, no session user, or an exception)
     * and false on success; doFilter uses the result to retry after the chain, when the session
     * may hold a user it lacked before.
     */
    private boolean setUserInfo(HttpServletRequest request){
        try {
            AuditLogEntity ae = SecurityAPI.auditLogTool().getAuditLog();
            if(ae==null){
                return true;
            }
            SessionUserEntity sue = SecurityAPI.sessionTool().getSessionUserEntity();
            if (sue == null) {
                return true;
            }
            ae.setUserId(sue.getUserId());
            ae.setUserName(sue.getUserName());
            ae.setRoleIdList(sue.getRoleIds());
            ae.setRoleNameList(sue.getRoleNames());
            ae.setOrgIdList(sue.getOrganIds());
            ae.setOrgNameList(sue.getOrganNames());
            ae.setUserLoginName(sue.getAccountName());
        }catch (Exception e){
            LOGGER.warn("记录用户信息失败",e);
            return true;
        }
        return false;
    }
}
