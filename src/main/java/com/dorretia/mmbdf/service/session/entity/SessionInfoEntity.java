/*
 * Holds the current request's session record: the id that keys it in the cache, the stage the
 * handshake has reached, and the cache scope where its attributes are kept. BaseSessionTool stores
 * it as a cache value and keeps it in a thread-local. The factory methods either create an empty
 * record or fill all three fields at once.
 */
package com.dorretia.mmbdf.service.session.entity;

import com.dorretia.mmbdf.service.security.constant.SessionStage;

import java.io.Serializable;

/**
 * 会话信息
 */
public class SessionInfoEntity implements Serializable {

    private static final long serialVersionUID = 3127853416129734215L;

    // 会话id
    private String sessionId;

    // 会话阶段
    private SessionStage sessionStage;

    // 会话域
    private String sessionScope;

    public static SessionInfoEntity newInstance() {
        return new SessionInfoEntity();
    }

    /**
     * Fills all three fields in one call. BaseSessionTool uses it to build a Confirm-stage record
     * in the session-user scope when the cache holds none for a request's id.
     */
    public static SessionInfoEntity newInstance(String id, SessionStage stage, String scope) {
        SessionInfoEntity se = new SessionInfoEntity();
        se.setSessionId(id);
        se.setSessionScope(scope);
        se.setSessionStage(stage);

        return se;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public SessionStage getSessionStage() {
        return sessionStage;
    }

    public void setSessionStage(SessionStage sessionStage) {
        this.sessionStage = sessionStage;
    }

    public String getSessionScope() {
        return sessionScope;
    }

    public void setSessionScope(String sessionScope) {
        this.sessionScope = sessionScope;
    }
}
