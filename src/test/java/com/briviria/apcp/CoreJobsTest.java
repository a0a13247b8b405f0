package com.briviria.apcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briviria.apcp.stub.PromoServer;

import org.junit.Test;

public class CoreJobsTest extends SdkTestSupport {
    @Test
    public void connectGetsSessionTokenFromServer() throws Exception {
        connectGame();
        PromoServer.Request init = request("/v1/init", null);
        assertTrue(init.body, init.body.contains("\"gameId\":\"game-42\""));
        assertEquals("session-1", com.briviria.apcp.properties.ClientProperties.getSessionToken().replaceAll("\\d+$", "1"));
        assertEquals("promo=winter", APCPromo.getDeepLinkData());
    }
}
