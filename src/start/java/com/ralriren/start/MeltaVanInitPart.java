package com.ralriren.start;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.meltavan.sdk.MeltaVan;
import io.meltavan.sdk.listeners.MeltaVanInitListener;
import io.meltavan.sdk.models.MeltaVanError;
import io.meltavan.sdk.models.MeltaVanInitRequest;
import io.meltavan.stub.AdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.EventCode;

import static org.robolectric.Shadows.shadowOf;

/**
 * MeltaVan's part of the start: the app developer inits the SDK, first against an ad server that fails, then
 * against a good one. Starts the stand-in ad server, points the SDK at it and keeps it in {@link #server} for the
 * later MeltaVan parts. Prints each callback and what the server received.
 */
final class MeltaVanInitPart {

    static final String APP_KEY = "msm3-meltavan-key";

    /** The stand-in ad server the SDK is pointed at (open for the later parts). */
    static AdServer server;

    private MeltaVanInitPart() {
    }

    static void run(Application app) throws Exception {
        server = AdServer.start();
        System.setProperty("io.meltavan.sdk.GATEWAY_URL", server.baseUrl());
        System.setProperty("io.meltavan.sdk.COLLECTOR_URL", server.baseUrl());
        System.out.println("[meltavan] stand-in ad server at " + server.baseUrl()
                + " (io.meltavan.sdk.GATEWAY_URL and COLLECTOR_URL point at it)");

        server.initStatus = 503;
        server.initBody = "down for maintenance";
        System.out.println("[meltavan] initSDK(" + APP_KEY + ") while the server answers init with HTTP 503");
        init(app);
        awaitEvent(EventCode.INIT_CALLBACK_FAILED);
        System.out.println("[meltavan]   isInitialized = " + MeltaVan.INSTANCE.isInitialized());

        server.initStatus = null;
        server.config.put("historyMaxLength", 10);
        System.out.println("[meltavan] setConsent(true), setUserId(\"player-1\"), then initSDK(" + APP_KEY + ") again");
        MeltaVan.INSTANCE.setConsent(true);
        MeltaVan.INSTANCE.setUserId("player-1");
        init(app);
        awaitEvent(EventCode.INIT_CALLBACK_SUCCESS);
        System.out.println("[meltavan]   isInitialized = " + MeltaVan.INSTANCE.isInitialized()
                + ", sdkVersion = " + MeltaVan.INSTANCE.getSdkVersion());

        System.out.println("[meltavan] the server received:");
        for (AdServer.Received r : server.received) {
            System.out.println("[meltavan]   " + describe(r));
        }
    }

    private static void init(Application app) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        MeltaVan.INSTANCE.initSDK(app, new MeltaVanInitRequest.Builder(APP_KEY).build(), new MeltaVanInitListener() {
            @Override
            public void onInitSuccess() {
                calls.add("onInitSuccess()");
            }

            @Override
            public void onInitFailure(MeltaVanError error) {
                calls.add("onInitFailure(" + error + ")");
            }
        });
        idleUntil(() -> !calls.isEmpty());
        for (String call : calls) System.out.println("[meltavan]   " + call);
    }

    private static void awaitEvent(EventCode code) throws InterruptedException {
        idleUntil(() -> server.events().stream().anyMatch(e -> e.get("event_code").getAsInt() == code.getCode()));
    }

    /** Runs the main looper, with short sleeps for the SDK's IO threads, until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One request in a line: the init's app key and user, an event's name and its fields that matter here. */
    private static String describe(AdServer.Received r) {
        if (r.path.equals("/mobile/init")) {
            JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
            JsonObject token = JsonParser.parseString(body.getAsJsonObject("metadata").getAsJsonObject("mobileMetadata")
                    .get("deviceToken").getAsString()).getAsJsonObject();
            return r.method + " " + r.path + " appKey=" + body.get("appKey").getAsString()
                    + " publisherUserId=" + body.get("publisherUserId") + " consent=" + token.get("consent");
        }
        if (r.path.equals("/events")) {
            JsonObject data = JsonParser.parseString(r.body).getAsJsonObject().getAsJsonObject("data");
            int code = data.get("event_code").getAsInt();
            String name = String.valueOf(code);
            for (EventCode c : EventCode.values()) if (c.getCode() == code) name = c.name();
            StringBuilder line = new StringBuilder(r.method + " " + r.path + " " + name);
            for (String key : new String[] {"error_code", "error_message", "duration", "publisher_user_id"}) {
                if (data.has(key) && !data.get(key).isJsonNull()) line.append(' ').append(key).append('=').append(data.get(key));
            }
            return line.toString();
        }
        return r.method + " " + r.path;
    }
}
