/*
 * Plays the client side of the protocol against the running app through TestRestTemplate. State
 * builds up in order: info sets publicKey, and in Token mode also token; pinfo sets uid, key and
 * iv; login swaps in the returned token. signed, headers and answer all read that state. send
 * records each request for replay and keeps the latest cookie. The fields are package-private so
 * tests can change token, referer or origin between calls.
 */
package com.dorretia.mmbdf.example;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 测试用客户端，按 README 的步骤：info 取公钥，pinfo 换取 uid、密钥、向量，登录，
 * 之后的请求带重放头（t、u、a）、完整性摘要（b）和会话标志，参数可加密（p1、p2、p3）；应答先验签再解密。
 * 加解密只用 JDK：AES/CBC/PKCS5Padding（密钥32个字符，向量取前16个字符），RSA/ECB/PKCS1Padding，MD5。
 */
public class SecureClient {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final ObjectMapper JSON = new ObjectMapper();

    private final TestRestTemplate rest;

    /**
     * Base64 X.509 RSA key from info, used for every RSA encryption.
     */
    String publicKey;
    /**
     * Sent as x-token when set. It stays null in HttpSession mode.
     */
    String token;
    /**
     * The name=value part of the last Set-Cookie, sent back as the Cookie header.
     */
    String cookie;
    /**
     * Secret prefix of every MD5 signature, on requests and on answers.
     */
    String uid;
    /**
     * Session AES key and iv from pinfo. aesCipher uses their first 32 and 16 characters.
     */
    String key;
    String iv;
    String referer = "http://localhost/app";
    /**
     * A null origin means no Origin header is sent.
     */
    String origin;

    /**
     * Overwritten by each send, so replay repeats only the latest request.
     */
    private String lastPath;
    private HttpEntity<?> lastEntity;

    public SecureClient(TestRestTemplate rest) {
        this.rest = rest;
    }

    /** GET /info：记下公钥；Token 模式的会话标志是公钥的 MD5 */
    public Map<String, Object> info(String path) throws Exception {
        ResponseEntity<String> resp = send(HttpMethod.GET, path, new HttpEntity<>(headers()));
        Map<String, Object> answer = answer(resp);
        Map<?, ?> data = (Map<?, ?>) answer.get("data");
        if (data != null) {
            publicKey = (String) data.get("k");
            if ("Token".equals(data.get("s"))) {
                // In Token mode the session id is the MD5 of the public key. In HttpSession mode
                // token stays null and the cookie identifies the session.
                token = md5(publicKey);
            }
        }
        return answer;
    }

    /** 验证码图片上的文字（测试从服务端缓存读取，使用者读图片） */
    public String captcha() {
        return SecurityAPI.cacheTool().getHashValue("login_temporary", sessionId(), "session_verify_code");
    }

    public String sessionId() {
        // Needs either a token or a cookie. A cookie looks like "JSESSIONID=abc", which yields
        // "abc".
        return token != null ? token : cookie.substring("JSESSIONID=".length());
    }

    /** POST /pinfo（simple 模式）：用自己的 AES 密钥、向量换取 uid、密钥、向量 */
    public Map<String, Object> pinfo() throws Exception {
        // hex(16) gives 32 hex characters and hex(8) gives 16, exactly the key and iv lengths
        // aesCipher uses.
        String clientKey = hex(16);
        String clientIv = hex(8);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("r", rsa(publicKey, clientKey));
        form.add("s", rsa(publicKey, clientIv));
        form.add("t", String.valueOf(System.currentTimeMillis()));
        HttpHeaders headers = headers();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        Map<String, Object> answer = answer(send(HttpMethod.POST, "/pinfo", new HttpEntity<>(form, headers)));
        Map<?, ?> data = (Map<?, ?>) answer.get("data");
        // The values are decrypted with the client's own key only when u is present. Otherwise
        // uid, key and iv keep their earlier values.
        if (data != null && data.get("u") != null) {
            uid = aesDecrypt(clientKey, clientIv, (String) data.get("u"));
            key = aesDecrypt(clientKey, clientIv, (String) data.get("y"));
            iv = aesDecrypt(clientKey, clientIv, (String) data.get("v"));
        }
        return answer;
    }

    /** 握手并登录，成功后改用新的会话标志 */
    public Map<String, Object> login(String account, String password) throws Exception {
        info("/info");
        pinfo();
        return login(account, password, captcha());
    }

    public Map<String, Object> login(String account, String password, String code) throws Exception {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("account", account);
        form.add("password", aes(key, iv, password));
        form.add("code", code);
        Map<String, Object> answer = answer(form("/login", form));
        // Only Token mode switches tokens. In HttpSession mode the new session id arrives as
        // Set-Cookie and send picks it up.
        if (Integer.valueOf(0).equals(answer.get("code")) && token != null) {
            token = (String) answer.get("data");
        }
        return answer;
    }

    /** 签名的表单请求 */
    public ResponseEntity<String> form(String path, MultiValueMap<String, String> params) throws Exception {
        // The digest content is built by the same ordering rule the server applies to form
        // parameters.
        HttpHeaders headers = signed(path, content(params));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return send(HttpMethod.POST, path, new HttpEntity<>(params, headers));
    }

    /** 参数用一次性密钥AES加密放入p1，密钥、向量用服务端公钥加密放入p2、p3 */
    public MultiValueMap<String, String> encrypted(String plainQuery) throws Exception {
        String requestKey = hex(16);
        String requestIv = hex(8);
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // p1 holds the query under a one-time key. p2 and p3 carry that key and iv under the
        // server's public key.
        params.add("p1", aes(requestKey, requestIv, plainQuery));
        params.add("p2", rsa(publicKey, requestKey));
        params.add("p3", rsa(publicKey, requestIv));
        return params;
    }

    /** 签名的JSON请求，摘要覆盖原始body */
    public ResponseEntity<String> json(String path, Object body) throws Exception {
        // The body is serialized once, and that same text is both signed and sent, so the digest
        // covers exactly the bytes on the wire.
        String text = JSON.writeValueAsString(body);
        HttpHeaders headers = signed(path, text);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return send(HttpMethod.POST, path, new HttpEntity<>(text, headers));
    }

    /** 签名的 multipart 请求：头d覆盖文件名与大小，头b覆盖普通参数 */
    public ResponseEntity<String> multipart(String path, String field, String fileName, byte[] file,
            MultiValueMap<String, String> params, String dOverride) throws Exception {
        HttpHeaders headers = signed(path, content(params));
        headers.set("d", dOverride != null ? dOverride
                : md5(uid + headers.getFirst("t") + headers.getFirst("u") + path + fileName + "," + file.length));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        params.forEach((name, values) -> values.forEach(value -> parts.add(name, value)));
        // Overriding getFilename makes the part go out as a file with that name.
        parts.add(field, new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        return send(HttpMethod.POST, path, new HttpEntity<>(parts, headers));
    }

    /** 重放上一个请求 */
    public ResponseEntity<String> replay() {
        // Resends lastEntity unchanged, with the same t, u, a and b, always as POST.
        return rest.exchange(lastPath, HttpMethod.POST, lastEntity, String.class);
    }

    /** 重放头、完整性头和会话标志：a = MD5(uid+t+u)，b = MD5(uid+t+u+path+content) */
    public HttpHeaders signed(String path, String content) throws Exception {
        HttpHeaders headers = headers();
        // t is the current time in milliseconds and u is 32 random hex characters. Both go into a
        // and b.
        String t = String.valueOf(System.currentTimeMillis());
        String u = hex(16);
        headers.set("t", t);
        headers.set("u", u);
        headers.set("a", md5(uid + t + u));
        headers.set("b", md5(uid + t + u + path + content));
        return headers;
    }

    public HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.set("x-token", token);
        }
        if (cookie != null) {
            headers.set(HttpHeaders.COOKIE, cookie);
        }
        if (referer != null) {
            headers.set(HttpHeaders.REFERER, referer);
        }
        if (origin != null) {
            headers.setOrigin(origin);
        }
        return headers;
    }

    public ResponseEntity<String> send(HttpMethod method, String path, HttpEntity<?> entity) {
        lastPath = path;
        lastEntity = entity;
        ResponseEntity<String> resp = rest.exchange(path, method, entity, String.class);
        String setCookie = resp.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        if (setCookie != null) {
            // Keeps only what comes before the first ';', dropping attributes such as Path.
            cookie = setCookie.split(";")[0];
        }
        return resp;
    }

    /** 应答：有签名（头b、t）时先验签 MD5(uid+t+body)，再用会话密钥解密 */
    public Map<String, Object> answer(ResponseEntity<String> resp) throws Exception {
        String body = resp.getBody();
        String sign = resp.getHeaders().getFirst("b");
        // Unsigned answers, such as handshake answers and refusals, are parsed as they are.
        if (sign != null) {
            // The signature covers uid, the answer's own t header and the raw encrypted body, in
            // that order.
            String expected = md5(uid + resp.getHeaders().getFirst("t") + body);
            if (!expected.equals(sign)) {
                throw new AssertionError("bad response signature");
            }
            body = aesDecrypt(key, iv, body);
        }
        return JSON.readValue(body, Map.class);
    }

    /** 表单参数按名称倒序，值用逗号连接（IntegrityChecker 的规则） */
    public static String content(MultiValueMap<String, String> params) {
        List<String> names = new ArrayList<>(params.keySet());
        // Sorts names in descending order. For name=a and q=b, q comes first, giving "b,a". All
        // values of a name are kept in their given order.
        names.sort((a, b) -> b.compareTo(a));
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.addAll(params.get(name));
        }
        return String.join(",", values);
    }

    public static String query(String... nameValues) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            // Only the values are URL-encoded, and the names are used as given. The arguments must
            // come in name, value pairs.
            sb.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    public static String md5(String data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits, giving 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    public static String rsa(String publicKeyBase64, String data) throws Exception {
        PublicKey pub = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pub);
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String aes(String key, String iv, String data) throws Exception {
        return Base64.getEncoder().encodeToString(aesCipher(Cipher.ENCRYPT_MODE, key, iv)
                .doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String aesDecrypt(String key, String iv, String data) throws Exception {
        return new String(aesCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(data)),
                StandardCharsets.UTF_8);
    }

    private static Cipher aesCipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key and iv must have at least 32 and 16 characters. With hex or other ASCII text, 32
        // characters give a 256-bit key.
        cipher.init(mode, new SecretKeySpec(key.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
