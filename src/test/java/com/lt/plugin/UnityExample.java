/*
 * Plays a Unity script against LTPlugin inside Robolectric. The apps property names packages to
 * register as taking image shares and market: links, and the calls property lists plugin methods
 * with String arguments. Each call is made by reflection, and then its result or exception, any
 * new toast and every activity it started are printed. Apps are registered before activity
 * checking is switched on and before the calls, since intents resolve only against what is
 * registered.
 */
package com.lt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Does a Unity script's part: gets the plug-in from the player activity and calls its methods by
 * name. Run with mvn -q test -Dtest=UnityExample -Dapps=... -Dcalls=... (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        // The package "android" takes bare chooser intents, so with activity checking on, the
        // chooser that Share starts can resolve.
        LTPluginTest.addApp(packages, "android", Intent.ACTION_CHOOSER, null, null);
        // An unset property splits to one empty string, which the next check skips;
        // -Dapps=com.qq,com.sina.weibo registers two apps.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (app.isEmpty()) continue;
            LTPluginTest.addApp(packages, app, Intent.ACTION_SEND, null, "image/*");
            LTPluginTest.addApp(packages, app, Intent.ACTION_VIEW, "market", null);
        }
        shadowOf(application).checkActivities(true);

        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        LTPlugin plugin = LTPlugin.GetInstance(player);
        for (String call : System.getProperty("calls", "").split(";")) {
            // For example, " CheckInstalled com.qq " gives the name CheckInstalled and the
            // arguments ["com.qq"], while a blank call yields an empty first word and is skipped.
            String[] words = call.trim().split(" +");
            if (words[0].isEmpty()) continue;
            System.out.println("> " + call.trim());
            Object[] args = Arrays.copyOfRange(words, 1, words.length);
            // Counted before the call, so a toast is reported only when this call showed a new
            // one.
            int toasts = ShadowToast.shownToastCount();
            try {
                Method method = find(words[0], args.length);
                Object result = method.invoke(plugin, args);
                if (method.getReturnType() != void.class) System.out.println("  returned: " + result);
            } catch (InvocationTargetException e) {
                // The plugin's own exception is unwrapped from the reflection wrapper.
                System.out.println("  threw: " + e.getCause());
            } catch (NoSuchMethodException e) {
                System.out.println("  threw: " + e);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent started;
            // Draining the queue limits each call's output to the activities that call started.
            while ((started = shadowOf(application).getNextStartedActivity()) != null) {
                System.out.println("  started: " + describe(started));
            }
        }
    }

    /**
     * Picks the first public method, inherited ones included, with this name and argument count;
     * among overloads with the same count, the pick follows getMethods order, which Java does not
     * fix.
     */
    private static Method find(String name, int arity) throws NoSuchMethodException {
        for (Method method : LTPlugin.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == arity) return method;
        }
        throw new NoSuchMethodException(name + " with " + arity + " arguments");
    }

    /** A chooser shows the apps it offers, unwrapped; any other intent its action and URI. */
    private static String describe(Intent intent) {
        if (!Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            return intent.getAction() + " " + intent.getDataString();
        }
        List<String> apps = new ArrayList<>();
        List<Parcelable> offered = new ArrayList<>();
        offered.add(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        Parcelable[] rest = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (rest != null) offered.addAll(Arrays.asList(rest));
        for (Parcelable inner : offered) {
            Intent target = (Intent) inner;
            // Nested choosers are described recursively, so Share's chooser wrapping a chooser
            // prints as "chooser of chooser of com.qq, com.sina.weibo".
            apps.add(Intent.ACTION_CHOOSER.equals(target.getAction())
                    ? describe(target) : target.getComponent().getPackageName());
        }
        return "chooser of " + String.join(", ", apps);
    }
}
