package com.dorretia.mmbdf.service.session.tools.api;

/**
 * 登录用户相关的工具
 */
public interface IUserEntityTool {
    /**
     * Prefix for this tool's config keys. SingleUserEntityTool keeps one session id per user id.
     */
    String PREFIX = "ESAPI.userEntityTool.";

    /**
     * 赋值给单一Session的标识
     */
    public void setSessionUser();

    /**
     * 检查单一session的user
     *
     * @return true 表示检查通过，无冲突
     */
    public boolean checkSessionUser();

    /**
     * 删除单一session的user
     *
     * @return 返回 sessionId
     */
    public String deleteSessionUser();

    /**
     * 删除单一session的user
     *
     * @param userId
     * @return 返回 sessionId
     */
    public String deleteSessionUser(String userId);

}
