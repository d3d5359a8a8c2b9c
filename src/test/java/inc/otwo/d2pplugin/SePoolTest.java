/*
 * Checks SePool's sound-effect handling under Robolectric, with SoundPool replaced by
 * RecordingSoundPool, whose call list records the stop, pause, resume, unload and release calls
 * that reach the device, in order. Each test gets a fresh SePool of size 4 from setUp, pulls the
 * shadow out of SePool's private field pool_, and mostly prepares clips with loaded. Playbacks
 * recorded per path show how many plays started, with their loop values and volumes.
 */
package inc.otwo.d2pplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SePoolTest.RecordingSoundPool.class)
public class SePoolTest {

    /**
     * Robolectric's SoundPool shadow, which also records the calls that it drops. Its stream IDs
     * are all 1 and its sample IDs count from 1 in load order.
     */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Filled in call order; tests compare it with exact lists, so any extra device call from
         * SePool fails them.
         */
        final List<String> calls = new ArrayList<>();

        /** Like a device, this gives sample ID 0 for a path that cannot be opened. */
        @Implementation
        protected int load(String path, int priority) {
            // An empty path yields sample ID 0 without reaching the base shadow, so no load report
            // ever comes for it; the empty-path load in the first test expects IsLoaded to stay
            // true.
            return path.isEmpty() ? 0 : super.load(path, priority);
        }

        @Implementation
        protected void stop(int streamID) {
            calls.add("stop " + streamID);
        }

        @Implementation
        protected void pause(int streamID) {
            calls.add("pause " + streamID);
        }

        @Implementation
        protected void resume(int streamID) {
            calls.add("resume " + streamID);
        }

        @Implementation
        protected boolean unload(int sampleID) {
            calls.add("unload " + sampleID);
            // Reports every unload as successful.
            return true;
        }

        @Implementation
        protected void release() {
            calls.add("release");
        }
    }

    private SePool sePool;
    private RecordingSoundPool device;

    @Before
    public void setUp() {
        sePool = new SePool(4);
        // The field is found by name through reflection, so renaming pool_ in SePool breaks every
        // test here.
        device = Shadow.extract(ReflectionHelpers.getField(sePool, "pool_"));
    }

    /**
     * Reports the load as a success whatever the path, so the clip counts as loaded without a real
     * file.
     */
    private void loaded(int seID, String path, boolean loop) {
        sePool.Load(seID, path);
        device.notifyPathLoaded(path, true);
        sePool.SetLoop(seID, loop);
    }

    @Test
    public void loadReportsLoadedOnceEveryLoadHasReported() {
        assertTrue(sePool.IsLoaded());
        sePool.Load(1, "a.ogg");
        sePool.Load(2, "b.ogg");
        assertFalse(sePool.IsLoaded());
        device.notifyPathLoaded("a.ogg", true);
        assertFalse(sePool.IsLoaded());
        // A failed report still ends the wait: IsLoaded turns true once each outstanding load has
        // reported, success or not.
        device.notifyPathLoaded("b.ogg", false);
        assertTrue(sePool.IsLoaded());

        // Reloading ID 1 with a new path is expected to leave IsLoaded true even though no report
        // follows.
        sePool.Load(1, "c.ogg");
        assertTrue(sePool.IsLoaded());
        sePool.Load(3, "");
        assertTrue(sePool.IsLoaded());
    }

    @Test
    public void playRepeatsOneShotsAndHoldsOneLoopingStream() {
        loaded(1, "shot.ogg", false);
        loaded(2, "loop.ogg", true);
        // Two plays of a one-shot give two playbacks with loop 0; two plays of a looping clip give
        // one playback with loop -1; Play(3) on an ID never loaded records nothing.
        sePool.Play(1);
        sePool.Play(1);
        sePool.Play(2);
        sePool.Play(2);
        sePool.Play(3);

        List<Playback> shots = device.getPathPlaybacks("shot.ogg");
        assertEquals(2, shots.size());
        assertEquals(0, shots.get(1).loop);
        List<Playback> loops = device.getPathPlaybacks("loop.ogg");
        assertEquals(1, loops.size());
        assertEquals(-1, loops.get(0).loop);
    }

    @Test
    public void setVolumeAppliesToLaterPlays() {
        loaded(1, "a.ogg", false);
        sePool.Play(1);
        sePool.SetVolume(0.5f);
        sePool.Play(1);

        List<Playback> plays = device.getPathPlaybacks("a.ogg");
        // The first play uses volume 1.0; SetVolume(0.5) changes only later plays, on both
        // channels.
        assertEquals(1.0f, plays.get(0).leftVolume, 0f);
        assertEquals(0.5f, plays.get(1).leftVolume, 0f);
        assertEquals(0.5f, plays.get(1).rightVolume, 0f);
    }

    @Test
    public void stopEndsTheLoopingStreamOnly() {
        loaded(1, "shot.ogg", false);
        loaded(2, "loop.ogg", true);
        sePool.Play(1);
        sePool.Play(2);
        // Stop on the one-shot sends nothing; the first Stop(2) sends "stop 1", since all stream
        // IDs are 1, and the repeat sends nothing.
        sePool.Stop(1);
        sePool.Stop(2);
        sePool.Stop(2);
        assertEquals(List.of("stop 1"), device.calls);

        sePool.Play(2);
        assertEquals(2, device.getPathPlaybacks("loop.ogg").size());
    }

    @Test
    public void pauseAndResumeReachTheStreamOnce() {
        loaded(1, "loop.ogg", true);
        sePool.Play(1);
        // Resume before any Pause, the second Pause and the second Resume are all dropped.
        sePool.Resume(1);
        sePool.Pause(1);
        sePool.Pause(1);
        sePool.Resume(1);
        sePool.Resume(1);
        assertEquals(List.of("pause 1", "resume 1"), device.calls);

        sePool.Pause(1);
        // After a stop, a fresh Play lets Pause reach the device again.
        sePool.Stop(1);
        sePool.Play(1);
        sePool.Pause(1);
        assertEquals(List.of("pause 1", "resume 1", "pause 1", "stop 1", "pause 1"), device.calls);
    }

    @Test
    public void applicationPauseLeavesCallerPausedLoopsAlone() {
        loaded(1, "a.ogg", true);
        loaded(2, "b.ogg", true);
        sePool.Play(1);
        sePool.Play(2);
        sePool.Pause(1);
        device.calls.clear();

        // Only the loop the caller did not pause is paused by the application pause.
        sePool.OnApplicationPause(true);
        assertEquals(List.of("pause 1"), device.calls);
        sePool.Pause(2);
        sePool.OnApplicationPause(false);
        assertEquals(List.of("pause 1", "resume 1"), device.calls);
        // A second OnApplicationPause(false) adds nothing, while the caller's Resume(1) still
        // reaches the device.
        sePool.OnApplicationPause(false);
        sePool.Resume(1);
        assertEquals(List.of("pause 1", "resume 1", "resume 1"), device.calls);

        device.calls.clear();
        sePool.Stop(1);
        sePool.OnApplicationPause(true);
        // A loop stopped during the application pause gets no resume afterwards.
        sePool.Stop(2);
        sePool.OnApplicationPause(false);
        sePool.Play(2);
        sePool.Pause(2);
        assertEquals(List.of("stop 1", "pause 1", "stop 1", "pause 1"), device.calls);
    }

    @Test
    public void releaseStopsUnloadsAndForgetsTheClip() {
        loaded(10, "a.ogg", true);
        loaded(20, "b.ogg", false);
        sePool.Play(10);
        // Release stops the playing loop, then unloads its sample; afterwards Play(10) adds no
        // playback, and loading ID 10 again waits for a new report.
        sePool.Release(10);
        assertEquals(List.of("stop 1", "unload 1"), device.calls);

        sePool.Play(10);
        assertEquals(1, device.getPathPlaybacks("a.ogg").size());
        sePool.Load(10, "a.ogg");
        assertFalse(sePool.IsLoaded());
    }

    @Test
    public void disposeUnloadsEverySampleThenReleasesThePool() {
        loaded(1, "a.ogg", false);
        loaded(2, "b.ogg", false);
        sePool.Dispose();

        // The order of the unloads is not fixed, so the first two calls are compared as a set,
        // while release must come last.
        assertEquals(3, device.calls.size());
        assertEquals(Set.of("unload 1", "unload 2"), new HashSet<>(device.calls.subList(0, 2)));
        assertEquals("release", device.calls.get(2));
    }
}
