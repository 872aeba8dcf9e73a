/*
 * Holds the settings of one cache scope: its name, a timeout in seconds, and whether reading an
 * entry renews its lifetime. newInstance and the three-argument constructor set all fields at
 * once, while the no-argument constructor leaves name null, timeout 0 and renewFlag false.
 */
package com.dorretia.mmbdf.service.cache.entity;

public class CacheScopEntity {
	
	/**
	 * scope名称
	 */
	private String name;
	
	/**
	 * 超时时间，单位为秒
	 */
	private int timeout;
	
	/**
	 * 超时后已读方式是否刷新
	 */
	private boolean renewFlag;
	
	public static CacheScopEntity newInstance(String name, int timeout, boolean renewFlag) {
		return new CacheScopEntity(name, timeout, renewFlag);
	}
	
	public CacheScopEntity() {
		super();
	}
	
	public CacheScopEntity(String name, int timeout, boolean renewFlag) {
		this.name = name;
		this.timeout = timeout;
		this.renewFlag = renewFlag;
	}

	public boolean isRenewFlag() {
		return renewFlag;
	}

	public void setRenewFlag(boolean renewFlag) {
		this.renewFlag = renewFlag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
}
