package com.dorretia.mmbdf.service.commons.web;

import java.io.Serializable;

/**
 * 统一的接口返回对象<br>
 * code：0 表示成功，其他值表示失败<br>
 * msg：提示信息<br>
 * data：返回的数据
 */
public class R implements Serializable {

    private static final long serialVersionUID = 4460468530374233658L;

    /** 成功的返回码 */
    public static final int SUCCESS = 0;

    /** 未指定返回码时的失败返回码 */
    public static final int FAILED = 1;

    /** 返回码 */
    private int code;

    /** 提示信息 */
    private String msg;

    /** 返回的数据 */
    private Object data;

    public R() {
    }

    public R(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 成功，没有数据
     */
    public static R ok() {
        return new R(SUCCESS, "success", null);
    }

    /**
     * 成功，带返回数据
     */
    public static R ok(Object data) {
        return new R(SUCCESS, "success", data);
    }

    /**
     * 失败，返回码为 {@link #FAILED}
     */
    public static R failed(String msg) {
        return new R(FAILED, msg, null);
    }

    /**
     * 失败，指定返回码
     */
    public static R failed(int code, String msg) {
        return new R(code, msg, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
