/*
 * Serves the example login and a business endpoint that echoes back what the filters let through.
 * Users and their password hashes live in two in-memory maps keyed by account, and the constructor
 * fills both. Login checks the captcha, decrypts the password, and checks it against the stored
 * hash. It then confirms a session id and stores the user and a weak-password flag through the
 * session tool.
 */
package com.dorretia.mmbdf.example;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.commons.web.R;
import com.dorretia.mmbdf.service.security.constant.SessionType;
import com.dorretia.mmbdf.service.session.entity.SessionUserEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例的登录与业务接口
 */
@RestController
public class ExampleController {

    /** 密码短于此长度的用户登录后只能修改密码（WeakPasswordCheckFilter） */
    private static final int STRONG_PASSWORD_LENGTH = 8;

    /**
     * Keyed by account name. addUser is the only writer, and it always fills this map together
     * with passwordHashes, so a found hash means a found user.
     */
    private final Map<String, SessionUserEntity> users = new HashMap<>();

    private final Map<String, String> passwordHashes = new HashMap<>();

    public ExampleController() throws Exception {
        addUser("u1", "admin", "管理员", "Admin@123");
        addUser("u2", "guest", "访客", "guest12");
    }

    private void addUser(String userId, String account, String name, String password) throws Exception {
        SessionUserEntity user = new SessionUserEntity();
        user.setUserId(userId);
        user.setAccountName(account);
        user.setUserName(name);
        users.put(account, user);
        // Only the hash of the password is kept. login compares against it through
        // testifyPassword.
        passwordHashes.put(account, SecurityAPI.encryptor().hashPassword(password));
    }

    /**
     * 登录：password 为用 pinfo 得到的密钥AES加密的密码；成功时返回新的会话标志
     */
    @PostMapping("/login")
    public R login(String account, String password, String code, HttpServletRequest req) throws Exception {
        // The captcha is checked first, so a wrong code returns 4002 before the password is
        // decrypted or counted.
        if (!SecurityAPI.loginTemporaryTool().checkVerifyCode(code, false)) {
            return R.failed(4002, "验证码错误");
        }
        String plain = SecurityAPI.loginTemporaryTool().decryptByAes(password);
        String hash = passwordHashes.get(account);
        // When the account is unknown, testifyPassword is never called. Both cases return the same
        // 4003.
        if (hash == null || !SecurityAPI.loginCountTool().testifyPassword(account, plain, hash)) {
            return R.failed(4003, "账号或密码错误");
        }
        // HttpSession 模式下客户端之后带的是新的 HttpSession id
        String sessionId = SessionType.HttpSession.equals(SecurityAPI.sessionTool().getSessionType())
                ? req.changeSessionId() : UUID.randomUUID().toString();
        SecurityAPI.sessionTool().confirm(sessionId);
        SecurityAPI.sessionTool().setSessionUserEntity(users.get(account));
        // guest12 has 7 characters, so guest is flagged weak. Admin@123 has 9 characters, so admin
        // is not.
        SecurityAPI.sessionTool().setWeakPassword(plain.length() < STRONG_PASSWORD_LENGTH);
        // The new id is the data of the answer. SecureClient switches to it in Token mode.
        return R.ok(sessionId);
    }

    /**
     * 业务接口（JSON）：返回解密、过滤后的参数
     */
    @RequestMapping(value = "/api/business", consumes = MediaType.APPLICATION_JSON_VALUE)
    public R business(@RequestBody Map<String, Object> body) {
        return R.ok(body);
    }

    /**
     * 业务接口（表单、查询参数、multipart）：返回解密、过滤后的参数
     */
    @RequestMapping("/api/business")
    public R business(HttpServletRequest req) {
        // getParameterMap maps each name to an array, so tests expect lists such as ["合同"].
        return R.ok(req.getParameterMap());
    }
}
