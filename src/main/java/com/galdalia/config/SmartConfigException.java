package com.galdalia.config;

/**
 * 配网异常类
 */
public abstract class SmartConfigException extends java.lang.Exception {
    /**
     * Fixed for each subclass. The no-argument constructors also use it as the message.
     */
    @org.jetbrains.annotations.NotNull()
    private final java.lang.String errorCode;
    
    /**
     * Private, so only the nested classes can extend this, which limits the codes to these four.
     */
    private SmartConfigException(java.lang.String errorCode, java.lang.String message) {
        super(message);
        this.errorCode = errorCode;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getErrorCode() {
        return errorCode;
    }
    
    /**
     * 配网失败
     */
    public static final class ConfigFailedException extends com.galdalia.config.SmartConfigException {
        
        public ConfigFailedException(@org.jetbrains.annotations.NotNull()
        java.lang.String message) {
            super("CONFIG_FAILED", message);
        }
        
        /**
         * new ConfigFailedException() has code "CONFIG_FAILED" and message "CONFIG_FAILED".
         */
        public ConfigFailedException() {
            this("CONFIG_FAILED");
        }
    }
    
    /**
     * 配网超时
     */
    public static final class TimeoutException extends com.galdalia.config.SmartConfigException {
        
        public TimeoutException(@org.jetbrains.annotations.NotNull()
        java.lang.String message) {
            super("TIMEOUT", message);
        }
        
        public TimeoutException() {
            this("TIMEOUT");
        }
    }
    
    /**
     * 用户取消
     */
    public static final class CancelledException extends com.galdalia.config.SmartConfigException {
        
        public CancelledException(@org.jetbrains.annotations.NotNull()
        java.lang.String message) {
            super("CANCELLED", message);
        }
        
        public CancelledException() {
            this("CANCELLED");
        }
    }
    
    /**
     * Code is "INVALID_PARAMETERS"; the no-argument form uses it as the message too.
     */
    public static final class InvalidParametersException extends com.galdalia.config.SmartConfigException {
        
        public InvalidParametersException(@org.jetbrains.annotations.NotNull()
        java.lang.String message) {
            super("INVALID_PARAMETERS", message);
        }
        
        public InvalidParametersException() {
            this("INVALID_PARAMETERS");
        }
    }
}
