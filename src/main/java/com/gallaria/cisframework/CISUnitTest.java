/*
 * Records live in one static map keyed by protocol, category and action: InitAndAwakeAction sets a
 * record Pending, TriggerAction sets it Succeeded or Failed, and the GetRecords call returns them
 * all. Init empties the map and registers a fresh receiver, so records made before a later Init
 * are lost.
 */
package com.gallaria.cisframework;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines.CISNativeUnitTestStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Keeps the SDK self-check actions: pending once awoken, then done, or failed with its error.
 * Native reads them through the receiver that Init registers.
 */
public class CISUnitTest implements CISApiDispatcher.CISApiProtocol {
    public static final String PROTOCOL = "com.gallaria.cisframework.unittest";

    public static class ActionRecord {
        public String action;
        public String protocol;
        public String category;
        public CISNativeUnitTestStatus status;
        public APIError error;
    }

    /**
     * Insertion order is kept, so GetRecords lists records in the order each key was first seen;
     * awaking an action again keeps its place.
     */
    private static final LinkedHashMap<String, ActionRecord> s_records = new LinkedHashMap<>();

    public static void Init() {
        s_records.clear();
        CISApiDispatcher.RegistReceiver(PROTOCOL, new CISUnitTest());
    }

    private static ActionRecord record(String action, String protocol, String category) {
        // E.g. protocol "p", category "Social" and action "Share" give the key "p/Social/Share".
        String key = protocol + "/" + category + "/" + action;
        ActionRecord record = s_records.get(key);
        if (record == null) {
            record = new ActionRecord();
            record.action = action;
            record.protocol = protocol;
            record.category = category;
            s_records.put(key, record);
        }
        return record;
    }

    public static void InitAndAwakeAction(String action, String protocol, String category) {
        // Resets a record already triggered: its error is cleared and it is Pending again.
        ActionRecord record = record(action, protocol, category);
        record.status = CISNativeUnitTestStatus.Pending;
        record.error = null;
    }

    public static void TriggerAction(String action, String protocol, String category) {
        TriggerAction(action, protocol, category, null);
    }

    public static void TriggerAction(String action, String protocol, String category, APIError error) {
        // A trigger without a prior awake creates the record directly in its final state.
        ActionRecord record = record(action, protocol, category);
        record.status = error == null ? CISNativeUnitTestStatus.Succeeded : CISNativeUnitTestStatus.Failed;
        record.error = error;
    }

    @Override
    public void processMessage(String method, CISApiMessage msg) {
    }

    @Override
    public CISApiMessage processMessageCall(String method, CISApiMessage msg) {
        switch (method) {
            case "GetRecords":
                return CISApiMessage.create(PROTOCOL, "ret")
                        .putProperty("records", new ArrayList<ActionRecord>(s_records.values()));
        }
        return null;
    }
}
