package inc.otwo.d2pplugin;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the Unity script that drives SePool, since Unity can't run here. Robolectric's
 * SoundPool shadow stands in for the audio device: it decodes nothing, so this example reports each
 * load itself, a success when the file exists. Started by
 * {@code mvn -q test -Dtest=SePoolExample -Dse.files=PATH[,PATH...]}.
 */
@RunWith(RobolectricTestRunner.class)
public class SePoolExample {

    @Test
    public void run() {
        String files = System.getProperty("se.files");
        if (files == null || files.isEmpty()) {
            System.out.println("Give the sound files with -Dse.files=PATH[,PATH...]");
            return;
        }
        String[] paths = files.split(",");

        SePool sePool = new SePool(paths.length);
        ShadowSoundPool device = Shadow.extract(ReflectionHelpers.getField(sePool, "pool_"));
        for (int i = 0; i < paths.length; i++) {
            sePool.Load(i + 1, paths[i]);
        }
        System.out.println("IsLoaded before the loads report: " + sePool.IsLoaded());
        for (String path : paths) {
            device.notifyPathLoaded(path, new File(path).isFile());
        }
        System.out.println("IsLoaded after the loads report: " + sePool.IsLoaded());

        sePool.SetLoop(1, true);
        for (int i = 0; i < paths.length; i++) {
            sePool.Play(i + 1);
        }
        sePool.OnApplicationPause(true);
        sePool.OnApplicationPause(false);

        for (String path : paths) {
            System.out.println(path + (new File(path).isFile() ? ": loaded" : ": load failed, no such file"));
            for (Playback playback : device.getPathPlaybacks(path)) {
                System.out.println("    played at volume " + playback.leftVolume + "/" + playback.rightVolume
                        + ", loop " + playback.loop);
            }
        }

        for (int i = 0; i < paths.length; i++) {
            sePool.Stop(i + 1);
            sePool.Release(i + 1);
        }
        sePool.Dispose();
    }
}
