/*
 * Two endpoints set up an encrypted exchange for the current session. A GET to info builds an
 * InfoEntity and returns an optional base64 JPEG image plus a timestamp, public key and session
 * type. A POST to pinfo is accepted only while the session stage is Info and a temporary public
 * key exists. It decrypts the client's RSA-encrypted fields, then, in simple or normal mode as
 * configured, returns the new pinfo uid, AES key and IV encrypted for the client. Response map
 * keys are either the plain letters or digests of letter plus t.
 */
package com.dorretia.mmbdf.service.security.web;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.commons.web.R;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.constant.SessionStage;
import com.dorretia.mmbdf.service.security.utils.Utils;
import com.dorretia.mmbdf.service.session.entity.InfoEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FastByteArrayOutputStream;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/","/security-api"})
public class InfoController {
	private static final Logger LOGGER = LoggerFactory.getLogger(InfoController.class);
	
	private static final String ENCRYPT_TYPE_SIMPLE = "simple";
	private static final String ENCRYPT_TYPE_NORMAL = "normal";
	
		
	@RequestMapping(value = {"/info", "/security-info", "/ginfo"}, method = RequestMethod.GET)
	public R info(HttpServletRequest req) throws Exception{
		// A session already in the Confirm stage is refused with code 4700, before any new info is
		// created.
		if(SessionStage.Confirm.equals(SecurityAPI.sessionTool().getSessionStage())) {
			return R.failed(4700, "无效请求");
		}
		InfoEntity ie = SecurityAPI.sessionTool().createInfo(req);
		Map<String, Object> params = new HashMap<>(Constant.MAP_INITIAL_SIZE);
		if(ie.getBufferedImage() != null) {
			FastByteArrayOutputStream os = new FastByteArrayOutputStream();
			try {
				ImageIO.write(ie.getBufferedImage(),"jpg", os);
			}catch(IOException e) {
				LOGGER.error("写出验证码失败");
				return  R.failed(476, "系统错误，请联系管理员");
			}
			// The image is encoded as JPEG into memory and sent as base64 under "c"; when there is
			// no image, "c" is left out.
			params.put("c", SecurityAPI.encoder().encodeForBase64(os.toByteArray(), false));
		}
		params.put("t", System.currentTimeMillis());
		params.put("k",ie.getPublicKey());
		params.put("s",ie.getSessionType());
		return R.ok(params);
	}
	
	/**
	 * 加密模式
	 * simple: 简单模式
	 * 
	 * 如果公钥是由服务器生成，只需要获取前三个参数
	 * @param r
	 * @param s
	 * @param t
	 * @param u
	 * @param req
	 * @return
	 */
	@SuppressWarnings("deprecation")
	@RequestMapping(value = {"/pinfo", "/security-pinfo", "/gpinfo"}, method = RequestMethod.POST)
	public R pinfo(String r, String s, String t, String[] u,  HttpServletRequest req) {
		String sessionId = SecurityAPI.sessionTool().getSessionId();
		if(Utils.isEmpty(sessionId)) {
			LOGGER.info("sessionId为空，会话不存在");
			return R.failed(4701,"非法请求");
		}
		
		if(SessionStage.Confirm.equals(SecurityAPI.sessionTool().getSessionStage())) {
			return R.failed(4700, "无效请求");
		}
		// Confirm is tested first so it keeps its own 4700 code; every other stage except Info
		// gets 4701.
		if(!SessionStage.Info.equals(SecurityAPI.sessionTool().getSessionStage())) {
			return R.failed(4701,"非法请求");
		}
		
		String pubKey = SecurityAPI.loginTemporaryTool().getPublicKey();
		if(Utils.isEmpty(pubKey)) {
			return R.failed(4701, "非法请求");
		}
		if(Utils.isEmpty(r)) {
			LOGGER.error("参数：r为空");
			return R.failed("请求异常");
		}
		if(Utils.isEmpty(s)) {
			LOGGER.error("参数：s为空");
			return R.failed("请求异常");
		}
		if(Utils.isEmpty(t)) {
			LOGGER.error("参数：t为空");
			return R.failed("请求异常");
		}
		String uu = null;
		// Each element of u is RSA-decrypted on its own and the results are joined in order, so
		// the client can send a value longer than one RSA block in pieces. Any failed piece
		// rejects the whole request.
		if(u != null && u.length > 0) {
			StringBuffer sb = new StringBuffer();
			try {
				for(String item: u) {
					sb.append(SecurityAPI.loginTemporaryTool().decryptByRsa(item));
				}
			}catch(Exception e) {
				LOGGER.error("解密参数u失败", e);
				return R.failed("请求异常");
			}
			uu = sb.toString();
		}
				
		//传输模式，simple uid aes密钥加密传输
		String requestUidMode = SecurityAPI.securityConfiguration().getStringProp("ESAPI.params.requestUidMode");
		
		
		try {
			if(ENCRYPT_TYPE_SIMPLE.equals(requestUidMode)) {
				return simple(r,s,t, uu);
			}
			if(ENCRYPT_TYPE_NORMAL.equals(requestUidMode)) {
				return normal(r,s,t, uu);
			}
			
			LOGGER.error("配置参数：ESAPI.params.requestUidMode出错！");
			return R.failed("系统出错请联系管理员");
		}catch(Exception e) {
			LOGGER.error("生成pinfo信息失败", e);
			return R.failed("系统出错请联系管理员");
		}
	}
	
	
	
	/**
	       * 简单模式
	 * @param r
	 * @param s
	 * @param t
	 * @return
	 * @throws Exception 
	 */
	private R simple(String r, String s, String t, String uu) throws Exception{
		String clientKey = SecurityAPI.loginTemporaryTool().decryptByRsa(r);
		String clientIv = SecurityAPI.loginTemporaryTool().decryptByRsa(s);
		Map<String, Object> params = new HashMap<>(Constant.MAP_INITIAL_SIZE);
		InfoEntity ie = SecurityAPI.sessionTool().createPinfo();
		//返回加密后的数据
		String uid = SecurityAPI.encryptTool().encryptByAes(ie.getUid(), clientKey, clientIv);
		String key = SecurityAPI.encryptTool().encryptByAes(ie.getAesKey(), clientKey, clientIv);
		String iv = SecurityAPI.encryptTool().encryptByAes(ie.getIv(), clientKey, clientIv);
		if(isHashKey()) {
			params.put(this.createMapKey("u", t), uid);
			params.put(this.createMapKey("y", t), key);
			params.put(this.createMapKey("v", t), iv);
		}else {		
			params.put("u", uid);
			params.put("y", key);
			params.put("v", iv);
		}
		return R.ok(params);
	}
	
	// A missing or unreadable setting counts as false, so the plain letter keys are used.
	private boolean isHashKey() {
		try {			
			return SecurityAPI.securityConfiguration().getBooleanProp("ESAPI.params.infoEnableHashKey");
		}catch (Exception e) {
			//若没有这个配置，就按默认的false处理
			LOGGER.info(e.getMessage());
		}
		return false;
	}
	
	/**
	           普通模式
	 * @param r
	 * @param s
	 * @param t
	 * @param uu
	 * @return
	 * @throws Exception 
	 */
	private R normal(String r, String s, String t, String uu) throws Exception{
		// r, s and t are reassigned to their RSA-decrypted values and joined in that order, plus
		// uu when present, to form the client's public key. The three secrets are RSA-encrypted
		// with it. The map keys below therefore hash the decrypted t, whereas simple hashes the
		// raw t.
		StringBuffer clientKey = new StringBuffer();
		//先解密
		r = SecurityAPI.loginTemporaryTool().decryptByRsa(r);
		s = SecurityAPI.loginTemporaryTool().decryptByRsa(s);
		t = SecurityAPI.loginTemporaryTool().decryptByRsa(t);
		clientKey.append(r).append(s).append(t);
		if(!StringUtils.isEmpty(uu)) {
			clientKey.append(uu);
		}
		LOGGER.info("客户端公钥clientKey: 【{}】", clientKey.toString());
		Map<String, Object> params = new HashMap<>(Constant.MAP_INITIAL_SIZE);
		InfoEntity ie = SecurityAPI.sessionTool().createPinfo();
		String key = SecurityAPI.encryptTool().encryptByRsa(clientKey.toString(), ie.getAesKey());
		String iv = SecurityAPI.encryptTool().encryptByRsa(clientKey.toString(), ie.getIv());
		String uid = SecurityAPI.encryptTool().encryptByRsa(clientKey.toString(), ie.getUid());
		if(isHashKey()) {
			params.put(this.createMapKey("u", t), uid);
			params.put(this.createMapKey("y", t), key);
			params.put(this.createMapKey("v", t), iv);
		}else {		
			params.put("u", uid);
			params.put("y", key);
			params.put("v", iv);
		}
		return R.ok(params);
	}
	
	// Joins the non-empty parts and digests the result. For example, ("u", t) digests "u" followed
	// by t, so the client can build the same key from its own t.
	private String createMapKey(String... parts) throws Exception{
		if(parts == null || parts.length == 0) {
			throw new RuntimeException("参数为空");
		}
		StringBuffer sb = new StringBuffer("");
		for(String s :parts){
			if(!Utils.isEmpty(s)){
				sb.append(s);
			}
		}
		return SecurityAPI.encryptTool().degist(sb.toString());
	}
}
