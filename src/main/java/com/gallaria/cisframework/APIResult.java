/*
 * Builds request outcomes for messages: the Success factories set success with optional data, and
 * every Error factory funnels into Error(APIError) with success false.
 */
package com.gallaria.cisframework;

/**
 * The result of a request: success with its data, or an error.
 */
public class APIResult<T> {
    public boolean success;
    public T data;
    public APIError error;

    /**
     * Leaves data null, which the dispatcher's Gson omits, so this serializes as {"success":true}.
     */
    public static <T> APIResult<T> Success() {
        return Success(null);
    }

    public static <T> APIResult<T> Success(T data) {
        APIResult<T> result = new APIResult<T>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> APIResult<T> Error(long code, String msg) {
        // A sub code of 0 stands for none.
        return Error(code, msg, 0);
    }

    public static <T> APIResult<T> Error(long code, String msg, long subCode) {
        return Error(APIError.create(code, msg, subCode));
    }

    public static <T> APIResult<T> Error(APIError error) {
        APIResult<T> result = new APIResult<T>();
        result.success = false;
        result.error = error;
        return result;
    }
}
