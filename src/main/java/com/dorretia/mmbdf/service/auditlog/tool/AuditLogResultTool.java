/*
 * Fills in the response code, success or failure result and error text of an audit log entry from
 * a finished response. JSON bodies are searched for configured code and message fields, and the
 * code is checked against the configured success codes. Other content types, an empty body, a
 * parse failure, or a body with none of the code fields fall back to the HTTP status. The
 * configuration is read once, when getInstance first builds the shared instance.
 */
package com.dorretia.mmbdf.service.auditlog.tool;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;
import com.dorretia.mmbdf.service.auditlog.tool.api.IAuditLogResultTool;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.entity.LocalResponse;
import com.dorretia.mmbdf.service.security.utils.JsonUtils;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AuditLogResultTool 日志结果解析工具类
 */
public class AuditLogResultTool implements IAuditLogResultTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogResultTool.class);
    /**
     * Property keys: a comma-separated list of success codes, and lists of JSON field names that
     * may carry the code or the message.
     */
    public static final String FIELD_SUCCESS_CODE = "ESAPI.auditLogResultTool.success_code";
    public static final String FIELD_CODE = "ESAPI.auditLogResultTool.code";
    public static final String FIELD_MSG = "ESAPI.auditLogResultTool.msg";
    private static volatile IAuditLogResultTool singletonInstance;

    /**
     * Filled only in the constructor and only read afterwards. HashSet order is unspecified, so
     * when a body holds several configured code fields, which one is used is not fixed.
     */
    Set<Integer> successCodeSet = new HashSet<Integer>();
    Set<String> codeField = new HashSet<String>();
    Set<String> msgField = new HashSet<String>();

    
    /**
     * Each comma-separated entry goes to Integer.parseInt without trimming, so "0,200" gives {0,
     * 200} while "0, 200" throws NumberFormatException. A missing or empty value throws
     * RuntimeException, and no instance is created.
     */
    private AuditLogResultTool() {
        String codes = Utils.getConfig(FIELD_SUCCESS_CODE);
        if (Utils.isEmpty(codes)) {
            throw new RuntimeException("成功响应码");
        } else {
            String[] cArray = codes.split(",");
            for (String code : cArray) {
                successCodeSet.add(Integer.parseInt(code));
            }
        }

        List<String> codeList = Utils.getConfigList(FIELD_CODE);
        codeField.addAll(codeList);

        List<String> msgList = Utils.getConfigList(FIELD_MSG);
        msgField.addAll(msgList);
    }

    /**
     * Double-checked locking on the volatile field builds the instance once. If the constructor
     * throws, the field stays null, so the next call tries again.
     */
    public static IAuditLogResultTool getInstance() {
        if(singletonInstance == null) {
            synchronized (AuditLogResultTool.class) {
            	if(singletonInstance == null) {
            		singletonInstance = new AuditLogResultTool();
           		}
            }
        }
        return singletonInstance;
    }

    /**
     * <p>
     *     返回结果处理
     * </p>
     *
     * @param uri           response uri
     * @param auditLog      审计日志实体
     * @param localResponse 请求返回包装类
     */
    public void doHandle(String uri, AuditLogEntity auditLog, LocalResponse localResponse){
        // Only JSON bodies are parsed. A parse failure is logged and the default fill is used.
        if(localResponse.getContentType()!=null&&localResponse.getContentType().contains("json")){
            try{
                handleJsonResult(uri, auditLog, localResponse);
            } catch (Exception e) {
                LOGGER.warn("提取审计结果失败", e);
                fillDefaultInfo(auditLog, localResponse);
            }
        } else {
            doCommonHandle(uri, auditLog, localResponse);
        }
    }

    public void doCommonHandle(String uri, AuditLogEntity auditLog, LocalResponse localResponse){
        fillDefaultInfo(auditLog, localResponse);
    }

    /**
     * <p>
     *      JSON结果处理
     * </p>
     *
     * @param uri           response uri
     * @param auditLog      审计日志实体
     * @param localResponse 请求返回包装类
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public void handleJsonResult(String uri,AuditLogEntity auditLog, LocalResponse localResponse) throws JsonParseException, JsonMappingException, UnsupportedEncodingException, IOException {
        byte[] b = localResponse.getData();
        if(b == null || b.length ==0) {
            //若为空，则取默认值
            fillDefaultInfo(auditLog, localResponse);
        } else {
            // Decodes the body as UTF-8 and reads it as a map from top-level field names to
            // values.
            Map<String, Object> map = JsonUtils.json2Obj(new String(b, "utf-8"), HashMap.class);
            boolean needDefault = true;
            for(String code: codeField) {
                if(map.containsKey(code)) {
                    // The value must be a JSON integer; a string or decimal throws here and ends
                    // in the catch in doHandle, which falls back to the default fill.
                    int responseCode = (Integer)map.get(code);
                    auditLog.setResponseCode(responseCode);
                    if(successCodeSet.contains(responseCode)) {
                        auditLog.setRequestResult(Constant.RESULT_SUCCESS);
                    } else {
                        auditLog.setRequestResult(Constant.RESULT_FAIL);
                    }
                    needDefault = false;
                    break;
                }
            }

            // The message is looked up on its own, apart from the code. A message value that is
            // not a string throws, which ends in the fallback in doHandle.
            for(String msg : msgField) {
                if(map.containsKey(msg)) {
                    auditLog.setErrorInfo((String)map.get(msg));
                    break;
                }
            }

            //若在配置文件中，没有找到响应码和响应消息的字段值
            if(needDefault) {
                // The default fill also overwrites any error text set above with "无", so a body
                // that has a message but no code keeps only the default text.
                fillDefaultInfo(auditLog, localResponse);
            }
        }
    }



    /**
     * Uses the status of the response itself. Exactly 200 counts as success, so 201 or 204 is
     * recorded as failure, and the error text is always "无".
     */
    private void fillDefaultInfo(AuditLogEntity auditLog, HttpServletResponse resp) {
        auditLog.setResponseCode(resp.getStatus());
        auditLog.setRequestResult(resp.getStatus() == 200 ? Constant.RESULT_SUCCESS : Constant.RESULT_FAIL);
        auditLog.setErrorInfo("无");
    }
}
