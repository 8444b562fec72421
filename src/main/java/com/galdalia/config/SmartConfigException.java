/*
 * Defines a fixed family of checked exceptions for configuration failures, each one carrying a
 * fixed errorCode alongside its message. The base constructor is private, so the four nested
 * subclasses are the only possible kinds. Each subclass's no-argument constructor uses its code as
 * the message as well.
 */
package com.galdalia.config;

import org.jetbrains.annotations.NotNull;

/**
 * 配网异常类
 */
public abstract class SmartConfigException extends Exception {
    @NotNull
    private final String errorCode;
    
    /**
     * Private, so only classes nested in this file can extend it, and errorCode is set only
     * through the subclass constructors.
     */
    private SmartConfigException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
    
    @NotNull
    public final String getErrorCode() {
        return errorCode;
    }
    
    /**
     * 配网失败
     */
    public static final class ConfigFailedException extends SmartConfigException {
        
        public ConfigFailedException(@NotNull String message) {
            super("CONFIG_FAILED", message);
        }
        
        public ConfigFailedException() {
            // For example, new ConfigFailedException() yields a message and errorCode both equal
            // to "CONFIG_FAILED".
            this("CONFIG_FAILED");
        }
    }
    
    /**
     * 配网超时
     */
    public static final class TimeoutException extends SmartConfigException {
        
        /**
         * A custom message changes only getMessage(); getErrorCode() still returns "TIMEOUT".
         */
        public TimeoutException(@NotNull String message) {
            super("TIMEOUT", message);
        }
        
        public TimeoutException() {
            this("TIMEOUT");
        }
    }
    
    /**
     * 用户取消
     */
    public static final class CancelledException extends SmartConfigException {
        
        public CancelledException(@NotNull String message) {
            super("CANCELLED", message);
        }
        
        public CancelledException() {
            this("CANCELLED");
        }
    }
    
    /**
     * Carries errorCode "INVALID_PARAMETERS", and the no-argument form uses that same string as
     * its message.
     */
    public static final class InvalidParametersException extends SmartConfigException {
        
        public InvalidParametersException(@NotNull String message) {
            super("INVALID_PARAMETERS", message);
        }
        
        public InvalidParametersException() {
            this("INVALID_PARAMETERS");
        }
    }
}
