/*
 * Reads this app's own PackageInfo through the activity's PackageManager and returns its
 * versionName or its versionCode as text, chosen by an int code.
 */
package es.talrolor.mindalia_television.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/*
 * Obtiene de la propia aplicación el nombre (0) o el código (1) de su versión.
 */
public class VersionInfo {
    private Activity activity;

    public VersionInfo(Activity activity) {
        this.activity = activity;
    }

    public String getVersion(int versionATener) {
        String version = null;
        PackageInfo packageInfo = null;

        try {
            packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 0 gives versionName, for example "1.2"; 1 gives versionCode as a string, so 12 becomes
        // "12"; any other value returns null.
        switch (versionATener) {
            case 0:
                version = packageInfo.versionName;
                break;
            case 1:
                version = String.valueOf(packageInfo.versionCode);
                break;
        }

        return version;
    }
}
