/*
 * Opens web pages in a Custom Tab with the azul_corporativo toolbar, a share item and fade
 * animations, and can first check whether any installed app provides the Custom Tabs service. A
 * shared instance is reached through Companion.getInstance, which reads a lazy value. That value's
 * initializer returns the object built in SingletonHolder's static block, so the launcher is
 * created on first use. launch() and isAvailable() keep no per-call state, so one instance serves
 * any context.
 */
package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.DrawableKt;

import es.talrolor.mindalia_television.R;

import java.util.Collection;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CustomTabsLauncher {

    public static final Companion Companion = new Companion(null);

    /**
     * Kotlin's lazy() runs CustomTabsLauncherInitializer on the first getValue() and caches the
     * result. By default it is synchronised, so the initializer runs once.
     */
    private static final Lazy instanceLazy = LazyKt.lazy(CustomTabsLauncherInitializer.INSTANCE);
    private final String serviceAction;

    public static final Lazy getInstanceLazy() {
        return instanceLazy;
    }

    public CustomTabsLauncher() {
        this.serviceAction = "android.support.customtabs.action.CustomTabsService";
    }

    static final class SingletonHolder {

        public static final SingletonHolder INSTANCE = new SingletonHolder();
        private static final CustomTabsLauncher instance;

        private SingletonHolder() {
        }

        static {
            instance = new CustomTabsLauncher();
        }

        public final CustomTabsLauncher getInstance() {
            return instance;
        }
    }

    // Comprueba si hay algún servicio de Custom Tabs instalado
    public final boolean isAvailable(Context context) {
        // The intent carries the Custom Tabs service action, so the query lists the installed
        // services that handle it. isAvailable returns true when at least one matches.
        Intent intent = new Intent(serviceAction);

        Collection resolveInfos = context.getPackageManager().queryIntentServices(intent, 0);
        return !resolveInfos.isEmpty();
    }

    public final void launch(Context context, String str) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(context.getColor(R.color.azul_corporativo));
        builder.addDefaultShareMenuItem();
        builder.setStartAnimations(context, R.anim.fade_in, R.anim.fade_out);
        builder.setExitAnimations(context, R.anim.fade_in, R.anim.fade_out);
        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_back_24px);
        if (drawable != null) {
            // -1 is the ARGB int 0xFFFFFFFF, so the back arrow is tinted opaque white before it
            // becomes the close-button bitmap. If the drawable cannot be loaded, the tab keeps its
            // default close icon.
            DrawableCompat.setTint(drawable, -1);
            builder.setCloseButtonIcon(DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null));
        }
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(str));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * getInstanceLazy is built from CustomTabsLauncherInitializer, whose invoke() returns
         * SingletonHolder's instance. Every call therefore yields the same object.
         */
        public final CustomTabsLauncher getInstance() {
            return (CustomTabsLauncher) getInstanceLazy().getValue();
        }
    }
}
