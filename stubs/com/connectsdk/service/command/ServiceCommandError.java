// Stand-in for Connect SDK written from the app's calls: an error from a device; its message is never null.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    final int code;

    public ServiceCommandError(int code, String message) {
        super(message != null ? message : "Unknown error (code " + code + ")");
        this.code = code;
    }

    public int getCode() { return code; }

    public static ServiceCommandError getError(int code) {
        return new ServiceCommandError(code, null);
    }
}
