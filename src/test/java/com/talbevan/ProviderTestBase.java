package com.talbevan;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.ProviderServer;

/** The mod pointed at the provider stand-in, on a free loopback port, with a key. */
public abstract class ProviderTestBase extends ModTestBase {
    protected static HttpServer provider;

    @BeforeAll
    static void startProvider() throws Exception {
        provider = ProviderServer.start(0);
    }

    @AfterAll
    static void stopProvider() {
        provider.stop(0);
    }

    @BeforeEach
    void pointAtProvider() {
        console("/talbevan url http://127.0.0.1:" + provider.getAddress().getPort() + "/v1", "/talbevan api any-key");
    }
}
