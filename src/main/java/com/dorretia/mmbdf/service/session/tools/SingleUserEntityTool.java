/*
 * Binds each user id to a single session id in its own cache scope, so a user has only one active
 * session. setSessionUser records the current session for the logged-in user, and a later login by
 * that user overwrites the entry. checkSessionUser compares the current session with the recorded
 * one. deleteSessionUser removes the binding and returns the session id it held.
 */
package com.dorretia.mmbdf.service.session.tools;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.session.entity.SessionUserEntity;
import com.dorretia.mmbdf.service.session.tools.api.IUserEntityTool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录的账号UserId对应的sessionId为单一模式
 */
public class SingleUserEntityTool implements IUserEntityTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleUserEntityTool.class);

    private static volatile IUserEntityTool singletonInstance;

    /**
     * 缓存 单一用户对象 的域
     */
    private static final String SINGLE_USER_ENTITY_TOOL_SCOPE = "single_User_Entity_Tool";

    private SingleUserEntityTool() {
        // The scope is registered with 0 and false, once, when the singleton is first built.
        SecurityAPI.cacheTool().addScope(SINGLE_USER_ENTITY_TOOL_SCOPE, 0, false);
    }

    public static IUserEntityTool getInstance() {
        if (singletonInstance == null) {
            synchronized (SingleUserEntityTool.class) {
                if (singletonInstance == null) {
                    singletonInstance = new SingleUserEntityTool();
                }
            }
        }
        return singletonInstance;
    }

    @Override
    public void setSessionUser() {
        SessionUserEntity sue = SecurityAPI.sessionTool().getSessionUserEntity();
        // Needs a session user to be set first, since sue is dereferenced without a check; this
        // overwrites any earlier session id for the same user.
        SecurityAPI.cacheTool().setValue(SINGLE_USER_ENTITY_TOOL_SCOPE, sue.getUserId(), SecurityAPI.sessionTool().getSessionId());
    }

    @Override
    public boolean checkSessionUser() {
        SessionUserEntity sue = SecurityAPI.sessionTool().getSessionUserEntity();
        // A request with no logged-in user passes the check.
        if (sue == null) {
            return true;
        }

        String sId = SecurityAPI.cacheTool().getValue(SINGLE_USER_ENTITY_TOOL_SCOPE, sue.getUserId());
        // A user with no recorded session fails, for example after deleteSessionUser.
        if (sId == null) {
            return false;
        }

        String sessionId = SecurityAPI.sessionTool().getSessionId();
        // Example: user u1 logs in on session A, then on session B. The entry now holds B, so
        // requests on A return false and requests on B return true.
        if (sId.equals(sessionId)) {
            return true;
        }
        return false;
    }

    @Override
    public String deleteSessionUser() {
        SessionUserEntity sue = SecurityAPI.sessionTool().getSessionUserEntity();
        if (sue == null) {
            throw new RuntimeException("请先设置SessionUserEntity");
        }
        return deleteSessionUser(sue.getUserId());
    }

    @Override
    public String deleteSessionUser(String userId) {
        // The value is read before the delete so it can be returned; it is null if the user had no
        // entry.
        String sId = SecurityAPI.cacheTool().getValue(SINGLE_USER_ENTITY_TOOL_SCOPE, userId);
        SecurityAPI.cacheTool().deleteValue(SINGLE_USER_ENTITY_TOOL_SCOPE, userId);
        return sId;
    }
}
