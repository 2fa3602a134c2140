/*
 * Wraps Android calls for a host activity behind one shared instance: sharing an image through a
 * filtered app chooser, analytics SDK setup, short toasts, opening this app's store page, and
 * checking whether a package is installed. The first GetInstance call fixes the context and
 * activity that every later call uses. The constructor also resets the VM StrictMode policy before
 * any sharing happens.
 */
package com.lt.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.umeng.commonsdk.UMU3DCommonSDK;

import java.util.ArrayList;
import java.util.List;

public class LTPlugin {
    /**
     * Set once by GetInstance and never cleared, so it holds the first activity for the life of
     * the process.
     */
    private static LTPlugin _instance = null;
    private static final String TAG = "LTPlugin";

    private Context _context;
    private Activity _activity;

    /**
     * Creates the instance lazily; the activity argument only matters on the first call and is
     * ignored afterwards.
     */
    public static LTPlugin GetInstance(Activity activity) {
        if (_instance == null) {
            _instance = new LTPlugin(activity);
        }
        return _instance;
    }

    private LTPlugin(Activity activity) {
        _context = activity.getBaseContext();
        _activity = activity;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    public void Share(String imgPath) {
        Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
        targetShareIntent.setType("image/*");
        Uri fileUri = Uri.parse(imgPath);
        targetShareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Lists every activity that accepts an image ACTION_SEND; each one kept below gets its own
        // explicit intent.
        List<ResolveInfo> resInfos = _context.getPackageManager().queryIntentActivities(targetShareIntent, 0);

        List<Intent> shareIntents = new ArrayList<Intent>();
        for(ResolveInfo resInfo : resInfos){
            // Lowercased so the blacklist below matches regardless of case.
            String packageName = resInfo.activityInfo.packageName.toLowerCase();

            // Skips any handler whose package name contains one of these fragments. For example,
            // com.taobao.taobao is dropped, and so is any name that merely contains map.
            if(packageName.contains("map")
            || packageName.contains("wps")
            || packageName.contains("huawei")
            || packageName.contains("jingdong")
            || packageName.contains("taobao")
            || packageName.contains("termux")
            || packageName.contains("example")
            || packageName.contains("translator")
            || packageName.contains("alipay")
            || packageName.contains("bluetooth")) {
                continue;
            }
            Log.d("LTTest", "in:" + packageName);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            Uri uri = Uri.parse(imgPath);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Pins the intent to this exact activity, so the chooser offers only the handlers kept
            // above.
            intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
            shareIntents.add(intent);
        }

        // Nothing is opened if every handler was filtered out. Otherwise the first remaining
        // intent becomes the chooser target and the rest are passed as EXTRA_INITIAL_INTENTS.
        if (shareIntents.isEmpty()) {
            return;
        }
        Intent chooserIntent = Intent.createChooser(shareIntents.remove(0), "Share To");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[]{}));
        Intent outIntent = Intent.createChooser(chooserIntent, "Share To");
        // NEW_TASK is required because the launch goes through the base context rather than the
        // activity.
        outIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(outIntent);
    }

    public void InitUM(String appkey, String channel)
    {
        UMU3DCommonSDK.init(_context,appkey,channel,1,"null");
        Log.i(TAG, "InitUM success");
    }

    public void ShowToast(String msg)
    {
        Toast.makeText(_context, msg, Toast.LENGTH_SHORT).show();
    }

    public void GoToMarket()
    {
        try {
            Uri uri = Uri.parse("market://details?id=" + _context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(intent);
        }
        catch (Exception e){
            Toast.makeText(_context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public boolean CheckInstalled(String packageName)
    {
        PackageManager pm = _context.getPackageManager();
        boolean installed =false;
        try {
            // Throws NameNotFoundException for unknown packages. With GET_UNINSTALLED_PACKAGES,
            // packages that were removed but kept their data also count as installed.
            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            installed =true;
        } catch(PackageManager.NameNotFoundException e) {
            installed =false;
        }
        return installed;
    }
}
