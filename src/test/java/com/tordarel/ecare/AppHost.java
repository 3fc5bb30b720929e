package com.tordarel.ecare;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;
import com.tordarel.ecare.services.EcareFirebaseMessagingService;
import com.tordarel.ecare.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs the app from its launcher activity against the backend replacement and follows
 * the command file given as -Dscript=FILE (default stubs/start.txt), one command a line:
 * show | click ID-or-TEXT (ID#N: the N-th shown view with that id) | type ID TEXT (ID "focused": the
 * focused field; a RatingBar's stars or a SeekBar's value) | allow | deny (the waiting permission request) |
 * network wifi|mobile | back | wait |
 * shot FILE.png | push KEY=VALUE... (a push message; KEY="A VALUE" with spaces) | tap (the newest notification) |
 * refresh ID (pull to refresh) | leave (leave the app and return) | launch (the launcher icon) |
 * finger ok|fail | sms (the newest SMS the backend sent arrives) | marker TITLE (a finger on a map marker) |
 * location LAT,LNG (a location fix) | end.
 * With -Dfollow=true it waits for more lines until "end". After each command it prints the current
 * activity, its shown fragments, the shown texts, a shown map's camera and markers, the pages the WebView
 * loaded, and the toasts and intents to other apps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private int toasts;
    private int outside;
    private int web;

    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("script", "stubs/start.txt"));
        boolean follow = Boolean.getBoolean("follow");
        Device device = new Device();
        System.out.println("backend at " + Device.backend().url());
        device.launch(SplashActivity.class, null);
        print("start", device);
        try (InputStream in = new BufferedInputStream(new FileInputStream(script))) {
            for (String line = nextLine(in, follow); line != null; line = nextLine(in, follow)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.equals("end")) {
                    break;
                }
                try {
                    run(line, device);
                } catch (AssertionError | RuntimeException e) {
                    System.out.println("! " + e.getMessage());
                }
                print(line, device);
            }
        }
    }

    private static void run(String line, Device device) throws Exception {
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
                Matcher pair = Pattern.compile("([^\\s=]+)=(\"([^\"]*)\"|\\S*)").matcher(line.substring(5)); // KEY=VALUE or KEY="A VALUE"
                while (pair.find()) {
                    message.addData(pair.group(1), pair.group(3) != null ? pair.group(3) : pair.group(2));
                }
                Robolectric.buildService(EcareFirebaseMessagingService.class).create().get()
                        .onMessageReceived(message.build());
                device.settle();
                break;
            case "tap":
                device.tapNotification();
                break;
            case "refresh":
                device.refresh(w[1]);
                break;
            case "leave":
                device.leaveAndReturn();
                break;
            case "launch":
                device.launchFromIcon();
                break;
            case "finger":
                device.finger("ok".equals(w.length > 1 ? w[1] : ""));
                break;
            case "sms":
                device.sms();
                break;
            case "marker":
                device.marker(line.substring(7).trim());
                break;
            case "allow":
            case "deny":
                device.answerPermissions(w[0].equals("allow"));
                break;
            case "location":
                device.location(w.length > 1 ? w[1] : "");
                break;
            case "network":
                device.network(w.length > 1 ? w[1] : "");
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** The next whole line of the file; with follow, waits at its end for more. */
    private static String nextLine(InputStream in, boolean follow) throws IOException, InterruptedException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c >= 0) {
                line.write(c);
            } else if (follow) {
                Thread.sleep(200);
            } else {
                return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void print(String command, Device device) {
        System.out.println("> " + command);
        System.out.println(device.describe());
        System.out.print(device.texts());
        System.out.print(Maps.describe(device.current()));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        for (; web < Device.Browser.pages.size(); web++) {
            System.out.println("  [web] " + Device.Browser.pages.get(web));
        }
        for (; outside < device.outside.size(); outside++) {
            Intent intent = device.outside.get(outside);
            String[] asks = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES); // a permission request
            System.out.println("  [outside] " + intent.getAction() + " " + (intent.getData() != null ? intent.getData()
                    : asks != null ? Arrays.toString(asks) : intent.getExtras() != null ? new ArrayList<>(intent.getExtras().keySet()) : ""));
        }
        System.out.flush();
    }
}
