/*
 * Replies to GetRegisteredProtocols with the names CISApiDispatcher.GetProtocols holds for the
 * requested category code; one-way messages and other calls get nothing.
 */
package com.gallaria.cisframework;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines.ProtocolCategory;

/**
 * Answers native's call asking which protocols are registered under a category.
 */
public class CISProtocolVerify implements CISApiDispatcher.CISApiProtocol {
    public static final String PROTOCOL = "com.gallaria.cisframework.verify";

    @Override
    public void processMessage(String method, CISApiMessage msg) {
    }

    @Override
    public CISApiMessage processMessageCall(String method, CISApiMessage msg) {
        switch (method) {
            case "GetRegisteredProtocols": {
                // A missing category reads as 0 and so asks for IAP; an unlisted code gives a null
                // category.
                ProtocolCategory category = ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                return CISApiMessage.create(PROTOCOL, "ret")
                        .putProperty("protocols", CISApiDispatcher.GetProtocols(category));
            }
        }
        return null;
    }
}
