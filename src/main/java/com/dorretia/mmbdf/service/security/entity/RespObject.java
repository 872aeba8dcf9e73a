/*
 * Carries a uniform result made of a success flag, a hint, a numeric code and an optional value.
 * Every field is in the Result JSON view, so Jackson writes them when serialising with that view.
 * The static factories fix the code (0 for of, 1 for toHint, 2 for toLogin, and 1001 to 1003 for
 * toInfo, toWarn and toError) while the caller picks the success flag. The public constructors and
 * setters allow any other combination.
 */
package com.dorretia.mmbdf.service.security.entity;

import com.fasterxml.jackson.annotation.JsonView;

/**
 * 统一的respData<br>
 * resultCode<br>
 * 0：成功<br>
 * 1：提示信息<br>
 * 2：标识需要转至登陆页面<br>
 * 1001：信息<br>
 * 1002：警告<br>
 * 1003：错误<br>
 * 
 *
 */
public class RespObject {
    /**是否成功*/
    @JsonView({Result.class})
    private boolean successful;

    /**结果消息*/
    @JsonView({Result.class})
    private String resultHint;

    /**结果代码*/
    @JsonView({Result.class})
    private Integer resultCode;

    /**结果的值*/
    @JsonView({Result.class})
    private Object resultValue;

    public static RespObject of() {
        // Success with hint OK and code 0; this form leaves resultValue null.
        return new RespObject(true, "OK", 0, null);
    }
    
    public static RespObject of(Object resultValue) {
        return new RespObject(true, "OK", 0, resultValue);
    }
    
    /**
     * 显示提示信息
     * 
     * @param successful
     * @param resultHint
     * @return
     */
    public static RespObject toHint(boolean successful, String resultHint) {
        // successful does not follow from the code: toHint(false, msg) gives successful false with
        // code 1 and a null value.
        return new RespObject(successful, resultHint, 1, null);
    }
    
    /**
     * 显示提示信息
     * 
     * @param successful
     * @param resultHint
     * @return
     */
    public static RespObject toHint(boolean successful, String resultHint, Object resultValue) {
        return new RespObject(successful, resultHint, 1, resultValue);
    }
    
    /**
     * 跳转至登陆窗口
     * 
     * @param successful
     * @param resultHint
     * @return
     */
    public static RespObject toLogin(boolean successful, String resultHint) {
        return new RespObject(successful, resultHint, 2, null);
    }
    
    /**
     * 信息级别的resultHint
     * 
     * @param successful
     * @param resultHint
     * @return
     */
    public static RespObject toInfo(boolean successful, String resultHint) {
        // The three level factories differ only in code and never carry a value.
        return new RespObject(successful, resultHint, 1001, null);
    }

    /**
     * 警告级别的resultHint
     * 
     * @param successful
     * @param resultHint
     * @return
     */
    public static RespObject toWarn(boolean successful, String resultHint) {
        return new RespObject(successful, resultHint, 1002, null);
    }

    /**
     * 错误级别的resultHint
     * 
     * @param successful
     * @param resultHint
     * @return
     */
    public static RespObject toError(boolean successful, String resultHint) {
        return new RespObject(successful, resultHint, 1003, null);
    }
    

    /**
     * Leaves successful false and the other fields null by Java defaults; Jackson's default
     * deserialisation needs such a constructor.
     */
    public RespObject() {
    }

    /**
     * Takes resultCode as an Integer, so a null code is accepted here, unlike in the factories.
     */
    public RespObject(boolean successful, String resultHint, Integer resultCode, Object resultValue) {
        this.successful = successful;
        this.resultHint = resultHint;
        this.resultCode = resultCode;
        this.resultValue = resultValue;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getResultHint() {
        return resultHint;
    }

    public void setResultHint(String resultHint) {
        this.resultHint = resultHint;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public Object getResultValue() {
        return resultValue;
    }

    public void setResultValue(Object resultValue) {
        this.resultValue = resultValue;
    }

    /**
     *  jsonview的标识
     */
    public interface Result {
        //jsonview的标识接口
    }
}
