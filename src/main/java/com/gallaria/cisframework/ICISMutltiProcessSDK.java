package com.gallaria.cisframework;

/**
 * Marks an SDK class that is created in every process, not only the main one.
 */
public interface ICISMutltiProcessSDK {
}
