/*
 * Rejects replayed requests by checking the timestamp header t against a time window, a signature
 * header a over the session uid, timestamp and nonce, and the nonce header u for reuse. doCheck
 * wraps check, turning any exception into a rejection; the header parsing step feeds the window,
 * signature and nonce steps, which run in that order and stop at the first failure. One lazily
 * built instance reads the timeout and nonce storage time from configuration and registers a cache
 * scope at construction.
 */
package com.dorretia.mmbdf.service.security.checker;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.checker.api.IReplayAttackChecker;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 防止重放攻击
 */
public class ReplayAttackChecker implements IReplayAttackChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReplayAttackChecker.class);

	private static final String HEADER_SIGN = "a";
	private static final String HEADER_TIME = "t"; //时间
	private static final String HEADER_UUID = "u"; //唯一标识符

	/**
	 * Allowed clock skew in ms: a request may be stamped up to just under 5 s ahead of the server
	 * clock.
	 */
	private static final int SCALE = -5000; //时间调整:减少服务器时间的不一致，如：服务端比请求快设定时间
	private static final String SESSION_NOUNCE_SCOPE = "session_nounce"; //保存nonce缓存的scope

	private static volatile IReplayAttackChecker singletonInstance = null;

	/**
	 * The configured timeout is in seconds and is converted to ms here; a value of 60 gives 60000.
	 */
	private long timeout = Long.parseLong(Utils.getConfig("ESAPI.replayAttackChecker.timeout")) * 1000;
	private int nonceSaveTime = SecurityAPI.securityConfiguration().getIntProp(NONCE_SAVE_TIME);

	private ReplayAttackChecker() {
		// Registers the nonce cache scope with the configured save time once, when the singleton
		// is first built.
		SecurityAPI.cacheTool().addScope(SESSION_NOUNCE_SCOPE, nonceSaveTime, false);
	}

	public static IReplayAttackChecker getInstance() {
		if (singletonInstance == null) {
			synchronized (ReplayAttackChecker.class) {
				if (singletonInstance == null) {
					singletonInstance = new ReplayAttackChecker();
				}
			}
		}
		return singletonInstance;
	}

	@Override
	public boolean doCheck(HttpServletRequest request, HttpServletResponse response, Object handler) {
		long t = System.currentTimeMillis();
		LOGGER.info("重放校验开始：时间：【{}】, path: 【{}】", new Date(t), request.getRequestURI());

		boolean flag = false;
		// 检查是否重放
		try {
			flag = check(request);
		} catch (Exception e) {
			LOGGER.error("重放校验失败", e);
		}

		LOGGER.info("重放校验结束：结果：{}, 耗时：{} 毫秒", flag, System.currentTimeMillis() - t);
		return flag;
	}

	private boolean check(HttpServletRequest request) {

		// The timestamp must be a decimal count of milliseconds; anything Long.parseLong rejects
		// fails the check.
		String t = request.getHeader(HEADER_TIME);
		if(Utils.isEmpty(t)){
			LOGGER.warn("时间戳为空");
			return false;
		}
		Long time = 0L;
		try {
			time = Long.parseLong(t);
		} catch (Exception e) {
			LOGGER.warn("时间戳解析异常");
			return false;
		}

		String uuid = request.getHeader(HEADER_UUID);
		if(Utils.isEmpty(uuid)){
			LOGGER.warn("nonce为空");
			return false;
		}
		String sign = request.getHeader(HEADER_SIGN);
		if(Utils.isEmpty(sign)){
			LOGGER.warn("sign为空");
			return false;
		}

		// The signature is bound to the current session's uid, so a missing uid fails the check.
		String uid = SecurityAPI.sessionTool().getUid();
		if(Utils.isEmpty(uid)){
			LOGGER.warn("uid为空");
			return false;
		}

		return check(time, uuid, sign, uid);
	}

	/**
	 * 重放校验
	 *
	 * @param time  请求时间（单位：ms）
	 * @param uuid
	 * @param sign
	 * @return
	 */
	private boolean check(Long time, String uuid, String sign, String uid) {
		Long serverTime = System.currentTimeMillis();
		// d is positive for requests stamped in the past.
		Long d = serverTime - time;

		// With timeout 60000: d=-3000 passes, d=-5000 fails as too far ahead, d=60000 passes and
		// d=60001 fails as too old.
		if (d <= SCALE || d > timeout) {
			LOGGER.info("重放校验--超时，请求时间：【{}】，服务器时间：【{}】", time, serverTime);
			return false;
		}

		//校验签名
		if (!checkSign(uid + time + uuid, sign)) {
			LOGGER.info("重放校验--校验sign不通过", time, serverTime);
			return false;
		}

		//nonce是否使用
		boolean flag = checkUuid(uuid);
		if (!flag) {
			LOGGER.info("重放校验--校验uuid不通过", time, serverTime);
			return false;
		}

		return flag;
	}

	/**
	 * 检查uuid是否重复
	 *
	 * @param uuid
	 * @return
	 */
	private boolean checkUuid(String uuid) {
		return SecurityAPI.sessionTool().checkUuid(uuid);
	}

	/**
	 * 校验签名
	 *
	 * @param data 参与签名的数据
	 * @param sign 签名后数据
	 * @return true：校验通过   false：校验不通过
	 */
	private boolean checkSign(String data, String sign) {
		try {
			LOGGER.info("校验签名：data：【{}】, sign: 【{}】", data, sign);
			return SecurityAPI.encryptTool().checkDegist(data, sign);
		} catch (Exception e) {
			LOGGER.error("校验签名：data：【{}】, sign: 【{}】", data, sign);
			LOGGER.error("校验签名出错：", e);
		}
		return false;
	}
}
