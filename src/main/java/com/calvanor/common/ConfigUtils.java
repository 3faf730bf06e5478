/*
 * Holds the single package-wide constant REQUEST_EVENT_LINE_CODE, 16.
 */
package com.calvanor.common;

/**
 * 配置工具类
 */
public final class ConfigUtils {
    public static final int REQUEST_EVENT_LINE_CODE = 16;

}
