// Part of the stand-in host: starts it (mixins first) before JUnit discovers, and so verifies, any test class that names a mixin target or a mod registry entry.
package standin.mixin;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public class MixinLauncherSessionListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        standin.Host.start();
    }
}
