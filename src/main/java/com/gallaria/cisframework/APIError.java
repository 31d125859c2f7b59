package com.gallaria.cisframework;

/**
 * An error as it travels to the Unity side: a code, a message and an SDK's own sub code.
 */
public class APIError {
    public long code;
    public String msg;
    public long subCode;

    public static APIError create(long code, String msg, long subCode) {
        APIError error = new APIError();
        error.code = code;
        error.msg = msg;
        error.subCode = subCode;
        return error;
    }
}
