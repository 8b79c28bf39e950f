package es.talrolor.mindalia_television.utils;

final class CustomTabsLauncherInitializer extends f.l.b.d_2 implements f.l.a.a_2<CustomTabsLauncher> {
    public static final CustomTabsLauncherInitializer INSTANCE = new CustomTabsLauncherInitializer();

    CustomTabsLauncherInitializer() {
        super(0);
    }

    @Override
    public final CustomTabsLauncher a() {
        return CustomTabsLauncher.SingletonHolder.INSTANCE.getInstance();
    }
}
