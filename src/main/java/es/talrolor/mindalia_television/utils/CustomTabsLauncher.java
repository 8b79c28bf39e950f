package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import es.talrolor.mindalia_television.R;

import java.util.Collection;

public final class CustomTabsLauncher {

    public static final Companion Companion = new Companion(null);

    private static final f.c_2 instanceLazy = f.d_2.a(CustomTabsLauncherInitializer.INSTANCE);
    private final String serviceAction;

    public static final f.c_2 getInstanceLazy() {
        return instanceLazy;
    }

    public CustomTabsLauncher() {
        // The action that isAvailable queries to find installed Custom Tabs services.
        this.serviceAction = "android.support.customtabs.action.CustomTabsService";
    }

    /**
     * Holds the single instance built in its static initializer, so the instance is created on
     * first use of this holder.
     */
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
        Intent intent = new Intent(serviceAction);

        Collection resolveInfos = context.getPackageManager().queryIntentServices(intent, 0);
        // True when at least one installed service answers the action.
        return !resolveInfos.isEmpty();
    }

    /**
     * The builder is configured before the intent is built and launched. The back-arrow icon is
     * only added when its drawable loads.
     */
    public final void launch(Context context, String str) {
        b.c.b.b_2.a_2 builder = new b.c.b.b_2.a_2();
        builder.g(context.getColor(R.color.azul_corporativo));
        builder.b();
        builder.f(context, R.anim.fade_in, R.anim.fade_out);
        builder.d(context, R.anim.fade_in, R.anim.fade_out);
        Drawable drawable = b.a.k.a.a_2.d(context, R.drawable.ic_arrow_back_24px);
        if (drawable != null) {
            androidx.core.graphics.drawable.a_2.n(drawable, -1);
            builder.c(androidx.core.graphics.drawable.b_2.b(drawable, 0, 0, null, 7, null));
        }
        b.c.b.b_2 customTabsIntent = builder.a();
        customTabsIntent.a(context, Uri.parse(str));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(f.l.b.a_2 marker) {
            this();
        }

        /**
         * getInstanceLazy is built from CustomTabsLauncherInitializer, whose a() returns
         * SingletonHolder's instance. Every call therefore yields the same object.
         */
        public final CustomTabsLauncher getInstance() {
            return (CustomTabsLauncher) getInstanceLazy().getValue();
        }
    }
}
