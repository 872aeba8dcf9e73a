/*
 * Decrypts a request's payload and writes the plain data back onto the request so later code reads
 * it normally. The client sends p1, the AES-encrypted data, and p2 and p3, the AES key and IV,
 * each RSA-encrypted, either as form or query parameters or as fields of a JSON body. doDecrypt
 * refuses multipart uploads and hands off to process, which chooses a parser by HTTP method and
 * Content-Type. Both parsers RSA-decrypt the key and IV through the shared encrypt tool,
 * AES-decrypt p1 with them, and store the result on the request, which must be a LocalRequest.
 */
package com.dorretia.mmbdf.service.security.tools;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.entity.LocalRequest;
import com.dorretia.mmbdf.service.security.tools.api.IDecryptorTool;
import com.dorretia.mmbdf.service.security.utils.JsonUtils;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解密工具
 */
public class DecryptorTool implements IDecryptorTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(DecryptorTool.class);

    /**
     * 配置前缀
     */
    public static final String PREFIX = "ESAPI.decryptorTool.";

    /**
     * 实例
     */
    private static volatile DecryptorTool singletonInstance;

    /**
     * 获取单例
     *
     * @return 参见 {@link DecryptorTool}
     */
    public static DecryptorTool getInstance() {
        // Double-checked locking: the volatile field lets threads that skip the lock on this first
        // null check still see a fully built instance.
        if (singletonInstance == null) {
            synchronized (DecryptorTool.class) {
                if (singletonInstance == null) {
                    singletonInstance = new DecryptorTool();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * 执行解密
     *
     * @param req      请求
     * @param response 回应
     * @param params   参数（未使用）
     */
    @Override
    public boolean doDecrypt(HttpServletRequest req, HttpServletResponse response, Object params) {
        // Multipart bodies are refused outright, so the request is reported as failed rather than
        // passed through undecrypted.
        if (ServletFileUpload.isMultipartContent(req)) {
            LOGGER.error("文件上传不支持加密！");
            return false;
        }
        return process(req);
    }

    /**
     * 处理数据
     *
     * @param req 请求
     */
    public boolean process(HttpServletRequest req) {
        // 如果是GET请求，不论content-type
        if ("GET".equalsIgnoreCase(req.getMethod())) {
            return parseUrlEncoded(req);
        }
        // Matching below is by substring, so "application/x-www-form-urlencoded; charset=UTF-8"
        // takes the form path and "application/json" the JSON path; any other type, such as
        // text/plain, returns false.
        String contentType = req.getHeader("Content-Type");
        LOGGER.info("content-type: {}", contentType);
        //  如果请求头中的content-type为空，认为是url-encoded方式
        if (Utils.isEmpty(contentType) || (contentType.contains("urlencoded"))) {
            return parseUrlEncoded(req);
        }
        if (contentType.contains("json")) {
            return parseJson(req);
        }
        LOGGER.warn("数据提交格式不正确");
        return false;
    }

    /**
     * 解析URL编码的方式提交的数据
     */
    @SuppressWarnings("unchecked")
    private boolean parseUrlEncoded(HttpServletRequest req) {

        /**
         * 参数p1：数据
         */
        String p1 = null;
        /**
         * 参数p2：密钥
         */
        String key = null;
        /**
         * 参数p3：向量
         */
        String iv = null;
        p1 = req.getParameter("p1");
        String p2 = req.getParameter("p2");
        String p3 = req.getParameter("p3");
        // All three values must be non-empty before any RSA work is attempted; if one is missing
        // the method returns false.
        if (Utils.isEmpty(p1) || (Utils.isEmpty(p2)) || (Utils.isEmpty(p3))) {
            LOGGER.error("请求异常，参数为空: 【{}】, key: 【{}】, iv: 【{}】", p1, p2, p3);
            return false;
        }
        try {
            // Both values are decrypted with the private key held by the session tool; a failure
            // on either one makes the whole request fail.
            key = SecurityAPI.encryptTool().decryptByRsa(p2);
            iv = SecurityAPI.encryptTool().decryptByRsa(p3);
        } catch (Exception e) {
            LOGGER.error("获取密码或向量失败", e);
            return false;
        }
        // Checked again because RSA decryption can succeed and still yield an empty key or IV.
        if (Utils.isEmpty(p1) || (Utils.isEmpty(key)) || (Utils.isEmpty(iv))) {
            LOGGER.error("请求异常，参数: 【{}】, key: 【{}】, iv: 【{}】", p1, Utils.isEmpty(key) ? key : "******", iv);
            return false;
        }
        try {
            String data = decrytData(p1, key, iv);
            LOGGER.info("解密后数据长度：{}", data == null ? 0 : data.length());
            // The cast sits inside the try, so a request that is not a LocalRequest, an AES error
            // or a bad percent-escape in the data all end as false instead of propagating.
            addParams(data, (LocalRequest) req);
        } catch (Exception e) {
            LOGGER.error("解密请求数据失败", e);
            return false;
        }
        return true;
    }

    /**
     * 解析JSON方式提交的数据
     *
     * @param req 请求
     */
    private boolean parseJson(HttpServletRequest req) {
        // The body is read before parsing; an empty or unreadable body returns false without
        // changing the request.
        String content = getContentFromBody(req);
        String p1 = null;
        String key = null;
        String iv = null;
        if (Utils.isEmpty(content)) {
            // body体为空时，忽略
            return false;
        }
        try {
            // Values must be JSON strings: a number or object under p1, p2 or p3 fails the cast
            // and, like malformed JSON, is caught below and yields false.
            Map<String, Object> params = JsonUtils.json2Obj(content, HashMap.class);

            p1 = (String) params.get("p1");
            String p2 = (String) params.get("p2");
            String p3 = (String) params.get("p3");
            if (Utils.isEmpty(p1) || (Utils.isEmpty(p2)) || (Utils.isEmpty(p3))) {
                LOGGER.error("请求异常，参数为空: 【{}】, key: 【{}】, iv: 【{}】", p1, key, iv);
                return false;
            }
            key = SecurityAPI.encryptTool().decryptByRsa(p2);
            iv = SecurityAPI.encryptTool().decryptByRsa(p3);

        } catch (Exception e) {
            LOGGER.error("解析数据失败");
            return false;
        }
        if (Utils.isEmpty(p1) || (Utils.isEmpty(key)) || (Utils.isEmpty(iv))) {
            LOGGER.error("请求异常，参数: 【{}】, key: 【{}】, iv: 【{}】", p1, Utils.isEmpty(key) ? key : "******", iv);
            return false;
        }
        try {
            String data = decrytData(p1, key, iv);
            LOGGER.info("解密后数据长度：{}", data == null ? 0 : data.length());
            // The decrypted text replaces the request body as UTF-8 bytes, so downstream readers
            // see plain JSON; an empty result leaves the body unchanged.
            addJson(data, (LocalRequest) req);
        } catch (Exception e) {
            LOGGER.error("解密请求数据失败", e);
            return false;
        }
        return true;
    }

    /**
     * 添加Params
     *
     * @param body    数据(parameters, 如：a=xxx&b=yyy)
     * @param request request
     */
    private void addParams(String body, LocalRequest request) {
        // Empty decrypted text returns before setParams, so the request's parameters stay as they
        // were.
        if (Utils.isEmpty(body)) {
            return;
        }
        Map<String, List<String>> parameterMap = new HashMap<>(Constant.MAP_INITIAL_SIZE);

        Vector<String> names = new Vector<String>();

        // Example: "a=1&b=&a=x%20y&c" yields a -> ["1", "x y"], b -> [""], c -> [""], with names
        // recorded as a, b, a, c; repeated keys collect their values in arrival order.
        String[] arr = body.split("&");

        for (int i = 0; i < arr.length; i++) {
            // The limit of 2 splits only on the first '=', so a value may itself contain '='; only
            // values are URL-decoded, and keys are kept exactly as sent.
            String[] array = arr[i].split("=", 2);
            if (array.length > 1) {
                String key = array[0];
                names.add(key);
                List<String> values = parameterMap.get(key);
                if (values == null) {
                    values = new ArrayList<String>();
                    parameterMap.put(key, values);
                }
                try {
                    values.add(URLDecoder.decode(array[1], "utf-8"));
                } catch (Exception e) {
                    LOGGER.error("不支持的编码格式", e);
                    // A decode error is rethrown unchecked, and parseUrlEncoded catches it and
                    // returns false.
                    throw new IllegalArgumentException("不支持的编码格式", e);
                }
            }

            // A segment without '=' counts as a key with an empty value; the empty segment in
            // "a&&b" becomes the key "".
            if (array.length == 1) {
                String key = array[0];
                names.add(key);
                List<String> values = parameterMap.get(key);
                if (values == null) {
                    values = new ArrayList<String>();
                    parameterMap.put(key, values);
                }
                values.add("");
            }
        }
        // Each list is converted to an array because setParams takes String[] values per name.
        Map<String, String[]> dataMap = new HashMap<>(Constant.MAP_INITIAL_SIZE);
        for (Map.Entry<String, List<String>> p : parameterMap.entrySet()) {
            dataMap.put(p.getKey(), p.getValue().toArray(new String[] {}));
        }
        request.setParams(names, dataMap);
    }

    /**
     * 添加JSON
     *
     * @param body    数据
     * @param request request
     * @throws UnsupportedEncodingException
     */
    private void addJson(String body, LocalRequest request) throws UnsupportedEncodingException {
        if (Utils.isEmpty(body)) {
            return;
        }
        request.setBody(body.getBytes("utf-8"));
    }

    /**
     * 解密数据
     *
     * @param data      数据
     * @param key       密码
     * @param iv        向量
     * @return 解密后的数据
     */
    public String decrytData(String data, String key, String iv) throws Exception {

        // Uses the caller's key and IV rather than any session key, through the encrypt tool's
        // three-argument decryptByAes.
        return SecurityAPI.encryptTool().decryptByAes(data, key, iv);
    }

    /**
     * 获取body中的数据
     *
     * @param request 请求
     */
    private String getContentFromBody(HttpServletRequest request) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            is = request.getInputStream();
            if (is == null) {
                LOGGER.warn("输入流为空");
                return null;
            }
            // The body is copied into memory 1024 bytes at a time until the stream ends.
            byte[] bt = new byte[1024];
            int len = -1;
            while ((len = is.read(bt)) != -1) {
                baos.write(bt, 0, len);
            }
        } catch (IOException e) {
            LOGGER.warn("读取输入流失败");
            return null;
        } finally {
            try {
                baos.flush();
                baos.close();
            } catch (IOException e) {
                LOGGER.warn("关闭流失败");
            }
            // This sits in the finally block, so a LocalRequest has reset called after reading
            // whether the read succeeded or failed.
            if (request instanceof LocalRequest) {
                LocalRequest r = (LocalRequest) request;
                r.reset();
            }
        }
        // Zero bytes read counts as no body, which parseJson treats as failure.
        if (baos.size() == 0) {
            LOGGER.warn("body体为空");
            return null;
        }
        String data = null;
        try {
            data = new String(baos.toByteArray(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn("不支持的编码格式");
            return null;
        }
        return data;
    }

    /**
     * 从request中获得密钥
     *
     * @param request 请求
     */
    public String getKey(HttpServletRequest request) throws Exception {
        // Reads p2 from the request and RSA-decrypts it with the session private key; a missing
        // parameter is passed on as null.
        return SecurityAPI.encryptTool().decryptByRsa(request.getParameter("p2"));
    }

    /**
     * 获得密钥
     *
     * @param p2      加密的密钥
     * @param request 请求
     */
    public String getKey(String p2, HttpServletRequest request) throws Exception {
        // The request argument is not used; only p2 is decrypted.
        return SecurityAPI.encryptTool().decryptByRsa(p2);
    }

    /**
     * 从request中获得向量
     *
     * @param request 请求
     */
    public String getIv(HttpServletRequest request) throws Exception {
        // Same as getKey, but for the p3 parameter.
        return SecurityAPI.encryptTool().decryptByRsa(request.getParameter("p3"));
    }

    /**
     * 获得向量
     *
     * @param p3      加密的向量
     * @param request 请求
     */
    public String getIv(String p3, HttpServletRequest request) throws Exception {
        return SecurityAPI.encryptTool().decryptByRsa(p3);
    }

}
