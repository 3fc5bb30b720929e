package com.tordarel.ecare;

import com.google.firebase.messaging.RemoteMessage;
import com.tordarel.ecare.services.EcareFirebaseMessagingService;
import com.tordarel.ecare.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start: runs the app from its launcher activity against the backend replacement and follows
 * the command file given as -Dscript=FILE (default stubs/start.txt), one command a line:
 * show | click ID-or-TEXT | type ID TEXT | back | wait | shot FILE.png |
 * push KEY=VALUE... (a push message) | tap (the newest notification).
 * After each command it prints the current activity, its shown fragments and the shown texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("script", "stubs/start.txt"));
        Device device = new Device();
        System.out.println("backend at " + Device.backend().url());
        device.launch(SplashActivity.class, null);
        print("start", device);
        for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 3);
            switch (w[0]) {
                case "show":
                case "wait":
                    device.settle();
                    break;
                case "click":
                    device.click(line.substring(6).trim());
                    break;
                case "type":
                    device.type(w[1], w.length > 2 ? w[2] : "");
                    break;
                case "back":
                    device.back();
                    break;
                case "shot":
                    device.shot(new File(w[1]));
                    break;
                case "push":
                    RemoteMessage.Builder message = new RemoteMessage.Builder("ecare@fcm.googleapis.com");
                    for (String pair : line.substring(5).trim().split("\\s+")) {
                        message.addData(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                    Robolectric.buildService(EcareFirebaseMessagingService.class).create().get()
                            .onMessageReceived(message.build());
                    device.settle();
                    break;
                case "tap":
                    device.tapNotification();
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
            print(line, device);
        }
    }

    private static void print(String command, Device device) {
        System.out.println("> " + command);
        System.out.println(device.describe());
        System.out.print(device.texts());
    }
}
