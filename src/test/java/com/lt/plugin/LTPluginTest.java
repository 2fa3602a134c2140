/*
 * Robolectric tests for LTPlugin, each checking one plugin method through the shadows it touches:
 * the log, the toast record, the shadow package manager and the application's queue of started
 * activities. Tests that need other apps register them with addApp before calling the plugin,
 * because its queries and startActivity resolve only against what the shadow package manager
 * holds.
 */
package com.lt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LTPluginTest {
    private Application application;
    private ShadowPackageManager packages;
    private LTPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // GetInstance keeps its first instance, so without nulling the static _instance each later
        // test would get a plugin built on an earlier test's activity; the receiver is null
        // because the field is static.
        Field instance = LTPlugin.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        application = RuntimeEnvironment.getApplication();
        packages = shadowOf(application.getPackageManager());
        plugin = LTPlugin.GetInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Installs an app whose activity takes the action, also used by UnityExample. */
    static void addApp(ShadowPackageManager packages, String packageName, String action, String scheme, String type)
            throws Exception {
        // The activity class is the package name plus ".Main", e.g. "com.qq" gives "com.qq.Main",
        // which is what the share test expects.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // Android only delivers implicit intents to activities whose filter has the default
        // category, so without it startActivity would not find the app.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme or type leaves that part out of the filter; UnityExample passes both as
        // null to take bare chooser intents.
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        packages.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void getInstanceKeepsTheFirstInstance() {
        assertSame(plugin, LTPlugin.GetInstance(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void initUMHandsKeyAndChannelToTheSdk() {
        plugin.InitUM("key", "channel");
        // The stub logs under this tag, and the exact message shows that InitUM passes deviceType
        // 1 and a null pushSecret along with the key and channel.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UMU3DCommonSDK");
        assertEquals(1, logs.size());
        assertEquals("init appkey=key channel=channel deviceType=1 pushSecret=null", logs.get(0).msg);
    }

    @Test
    public void showToastShowsTheMessage() {
        plugin.ShowToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToMarketOpensTheAppsPageInANewTask() throws Exception {
        addApp(packages, "com.market", Intent.ACTION_VIEW, "market", null);
        // With this set, startActivity fails for intents that no registered activity takes, so the
        // market intent starts only because com.market takes market: URIs.
        shadowOf(application).checkActivities(true);
        plugin.GoToMarket();
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + application.getPackageName(), started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void goToMarketWithoutMarketShowsAToast() {
        shadowOf(application).checkActivities(true);
        plugin.GoToMarket();
        // No app takes market: URIs here, so the plugin shows this fixed message instead of
        // starting anything.
        assertEquals("您的手机没有安装Android应用市场", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkInstalledTellsInstalledFromMissing() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        packages.installPackage(info);
        assertTrue(plugin.CheckInstalled("com.tencent.mm"));
        assertFalse(plugin.CheckInstalled("com.sina.weibo"));
    }

    @Test
    public void shareOffersTheKeptAppsInAChooser() throws Exception {
        for (String app : new String[] {"com.tencent.mm", "com.Taobao.shop", "com.sina.weibo", "com.qq"}) {
            addApp(packages, app, Intent.ACTION_SEND, null, "image/*");
        }
        plugin.Share("file:///sdcard/shot.png");
        Intent outer = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, outer.getAction());
        // The started chooser wraps a second chooser, which carries the first kept app in
        // EXTRA_INTENT and the rest in EXTRA_INITIAL_INTENTS.
        Intent chooser = outer.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> offered = new ArrayList<>();
        offered.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable rest : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            offered.add((Intent) rest);
        }
        List<String> classes = new ArrayList<>();
        for (Intent share : offered) {
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("image/*", share.getType());
            assertEquals("file:///sdcard/shot.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
            classes.add(share.getComponent().getClassName());
        }
        // Sorted because the test does not fix which kept app comes first.
        Collections.sort(classes);
        assertEquals(Arrays.asList("com.qq.Main", "com.sina.weibo.Main", "com.tencent.mm.Main"), classes);
    }

    @Test
    public void shareWithOnlyFilteredAppsOpensNothing() throws Exception {
        addApp(packages, "com.taobao.taobao", Intent.ACTION_SEND, null, "image/*");
        plugin.Share("file:///sdcard/shot.png");
        // The only sharing app is one the plugin filters out, so Share starts nothing and the
        // queue stays empty.
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
