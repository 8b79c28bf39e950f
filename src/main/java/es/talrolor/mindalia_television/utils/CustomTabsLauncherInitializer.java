/*
 * Supplies the lazy initializer for CustomTabsLauncher: invoking it returns the instance built in
 * CustomTabsLauncher.SingletonHolder.
 */
package es.talrolor.mindalia_television.utils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CustomTabsLauncherInitializer extends Lambda<CustomTabsLauncher> implements Function0<CustomTabsLauncher> {
    public static final CustomTabsLauncherInitializer INSTANCE = new CustomTabsLauncherInitializer();

    CustomTabsLauncherInitializer() {
        // 0 is the arity passed to Kotlin's Lambda base, matching Function0's no-argument
        // invoke().
        super(0);
    }

    @Override
    public final CustomTabsLauncher invoke() {
        return CustomTabsLauncher.SingletonHolder.INSTANCE.getInstance();
    }
}
