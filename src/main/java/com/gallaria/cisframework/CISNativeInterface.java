package com.gallaria.cisframework;

/**
 * Implemented by the Unity side and set with CISActivity.SetNativeProxy: receives the JSON of each
 * message Java sends to native.
 */
public interface CISNativeInterface {
    void OnMessage(String json);
}
