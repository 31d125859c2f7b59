package com.gallaria.cisframework.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gallaria.cisframework.AndroidHost;
import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISNativeInterface;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the host: Robolectric starts the Application and the launcher activity as Android would,
 * and this plays the Unity side, sending each line of the JSON-lines file named by -Dmessages to
 * the dispatcher (a line with "Call": true as a synchronous call) and printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        AndroidHost.install();
        CISActivity.SetNativeProxy(new CISNativeInterface() {
            @Override
            public void OnMessage(String json) {
                System.out.println("to native: " + json);
            }
        });
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("started: " + Robolectric.buildActivity(CISActivity.class, launch).setup().get());

        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty())
                continue;
            JsonObject json = JsonParser.parseString(line).getAsJsonObject();
            System.out.println("from native: " + line);
            if (json.has("Call") && json.get("Call").getAsBoolean())
                System.out.println("reply: " + CISApiDispatcher.OnNativeMessageCall(line));
            else
                CISApiDispatcher.OnNativeMessage(line);
            shadowOf(Looper.getMainLooper()).idle();
        }
        awaitFirebase();
    }

    /**
     * Firebase logs on threads of its own ("ScionFrontendApi", "Measurement Worker"), and its
     * service connection is answered on the main looper: waits until its threads have had nothing
     * to do for half a second (10 s at most), so that the file's last event is logged too.
     */
    static void awaitFirebase() throws InterruptedException {
        for (int quiet = 0, i = 0; quiet < 5 && i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String name = thread.getName();
                busy |= (name.equals("ScionFrontendApi") || name.startsWith("Measurement Worker"))
                        && thread.getState() == Thread.State.RUNNABLE;
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }
}
