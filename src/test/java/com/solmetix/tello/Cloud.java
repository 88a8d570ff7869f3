package com.solmetix.tello;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: starts the stand-ins of stubs/cloud once per JVM, reads what they
 * kept, and delivers pushes and SMS to the app the way Android would.
 */
public final class Cloud {

    private static final String ADMIN = "http://127.0.0.1:4599";

    private Cloud() {
    }

    /** Starts stubs/cloud/start.sh unless this JVM already did, and waits for its READY line. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("tello.cloud.ready") != null) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder("bash", new File("stubs/cloud/start.sh").getAbsolutePath());
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        final Process process = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("READY")) {
                System.setProperty("tello.cloud.ready", line);
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                return;
            }
        }
        throw new IllegalStateException("stubs/cloud did not start");
    }

    /** Empties every store of the stand-ins. */
    public static void reset() throws Exception {
        request("POST", "/reset");
    }

    /** The items the admin API lists under path, e.g. "/sns/messages?arn=...". */
    public static JsonArray items(String path) throws Exception {
        return JsonParser.parseString(request("GET", path)).getAsJsonObject().getAsJsonArray("items");
    }

    /** The plain messages SNS delivered to an endpoint (or to all endpoints when arn is null). */
    public static List<String> pushes(String arn) throws Exception {
        List<String> messages = new ArrayList<String>();
        for (JsonElement item : items("/sns/messages" + (arn == null ? "" : "?arn=" + arn))) {
            messages.add(item.getAsJsonObject().get("message").getAsString());
        }
        return messages;
    }

    /** The SMS bodies the Twilio stand-in got for a number. */
    public static List<String> sms(String to) throws Exception {
        List<String> bodies = new ArrayList<String>();
        for (JsonElement item : items("/twilio/messages?to=" + java.net.URLEncoder.encode(to, "UTF-8"))) {
            JsonObject sms = item.getAsJsonObject();
            bodies.add(sms.get("body").getAsString());
        }
        return bodies;
    }

    /**
     * Delivers one packet as GCM does: the RECEIVE broadcast with extra "default" to the app's
     * receivers, then runs the service they start (GCMService) as Android would.
     */
    public static void push(Context context, String packet) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra("default", packet);
        context.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null) {
            if (GCMService.class.getName().equals(started.getComponent().getClassName())) {
                GCMService service = org.robolectric.Robolectric.buildIntentService(GCMService.class, started).create().get();
                service.onHandleIntent(started);
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Delivers every packet SNS kept for the endpoint after the first `after` ones; returns the new total. */
    public static int deliverPushes(Context context, String arn, int after) throws Exception {
        List<String> all = pushes(arn);
        for (int i = after; i < all.size(); i++) {
            push(context, all.get(i));
        }
        return all.size();
    }

    /** Delivers a text SMS as SMS_RECEIVED with a GSM PDU, as the radio would. */
    public static void receiveSms(Context context, String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("pdus", new Object[] {pdu(from, body)});
        intent.putExtra("format", "3gpp");
        context.sendOrderedBroadcast(intent, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replaceAll("[^\\d]", "");
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // GSM 7-bit
        byte[] time = {0x62, 0x21, 0x71, (byte) 0x81, 0x00, 0x00, 0x00};
        pdu.write(time, 0, time.length);
        pdu.write(body.length());
        int bits = 0, value = 0;
        for (int i = 0; i < body.length(); i++) {
            value |= (body.charAt(i) & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(value & 0xff);
                value >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(value & 0xff);
        }
        return pdu.toByteArray();
    }

    private static String request(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ADMIN + path).openConnection();
        connection.setRequestMethod(method);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            body.write(chunk, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
