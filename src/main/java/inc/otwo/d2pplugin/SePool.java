/*
 * Maps caller-chosen integer ids to sounds in an Android SoundPool, and keeps a ClipInfo record
 * per id for load state, the looping stream and pause flags. Load starts an asynchronous load. The
 * pool's completion callback goes through LoadCompleteListener, which marks the matching clip
 * loaded, and IsLoaded polls that flag. Only looping plays keep a stream id, so Stop, Pause and
 * Resume affect only looping clips. Pauses by the caller and by the application are tracked apart.
 * Dispose leaves pool_ null, so Load must not follow it.
 */
package inc.otwo.d2pplugin;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SePool {
    private SoundPool pool_ = null;
    // SEのidとリソースID(リリース判定用)の対応表
    private ConcurrentHashMap<Integer, ClipInfo> clipMap_ = null;
    // プール全体の音量
    private float volume_ = 1.0f;

    /**
     * The listener is set before any Load so that no completion callback is missed.
     */
    public SePool(int maxStreams) {
        pool_ = CreateSoundPool(maxStreams);
        pool_.setOnLoadCompleteListener(new LoadCompleteListener(this));
        clipMap_ = new ConcurrentHashMap<Integer, ClipInfo>(maxStreams);
    }

    /**
     * The map is keyed by seID, not load id, so a linear search finds the clip. ConcurrentHashMap
     * iteration does not throw if Load adds a clip meanwhile.
     */
    void FinishLoadingCallback(int loadID, boolean success) {
        for (Map.Entry<Integer, ClipInfo> pair : clipMap_.entrySet()) {
            ClipInfo clip = pair.getValue();
            if (clip.LoadID == loadID) {
                clip.Loaded = true;
                clip.LoadSuccess = success;
                break;
            }
        }
    }

    /**
     * A repeated seID is ignored, even with a different path.
     */
    public void Load(int seID, String filepath) {
        if (clipMap_.containsKey(seID)) {
            return;
        }

        ClipInfo clip = new ClipInfo();
        clip.SeID = seID;
        // The clip is stored before loading starts, so IsLoaded counts it as pending until the
        // callback arrives.
        clipMap_.put(seID, clip);
        clip.LoadID = pool_.load(filepath, 1);
        if (clip.LoadID == 0) {
            // A path that cannot be opened gets no load callback.
            clip.Loaded = true;
        }
    }

    /**
     * Returns true for an empty pool. Failed loads also count as loaded, so success shows only in
     * LoadSuccess.
     */
    public boolean IsLoaded() {
        for (Map.Entry<Integer, ClipInfo> pair : clipMap_.entrySet()) {
            ClipInfo clip = pair.getValue();
            if (!clip.Loaded) {
                return false;
            }
        }
        return true;
    }

    public void Play(int seID) {
        if (!clipMap_.containsKey(seID)) {
            return;
        }
        ClipInfo clip = clipMap_.get(seID);
        if (clip.Released || clip.LoadID == 0) {
            return;
        }
        if (clip.StreamID != 0) {
            return;
        }

        // Loop count -1 repeats forever and rate 1 is normal speed. The volume is read here, so
        // SetVolume affects only later plays. A one-shot clip keeps StreamID 0, so it can be
        // replayed overlapping but cannot be stopped.
        int streamID = pool_.play(clip.LoadID, volume_, volume_, 0, clip.Loop ? -1 : 0, 1);
        if (streamID != 0 && clip.Loop) {
            clip.StreamID = streamID;
        }
    }

    public void Stop(int seID) {
        if (!clipMap_.containsKey(seID)) {
            return;
        }
        ClipInfo clip = clipMap_.get(seID);
        if (clip.Released || clip.StreamID == 0) {
            return;
        }

        // Clearing both pause flags lets a later Play start fresh.
        pool_.stop(clip.StreamID);
        clip.StreamID = 0;
        clip.Pause = false;
        clip.ApplicationPause = false;
    }

    public void Pause(int seID) {
        if (!clipMap_.containsKey(seID)) {
            return;
        }
        ClipInfo clip = clipMap_.get(seID);
        // A clip already paused by the application is left alone, so the two pause flags are never
        // both set.
        if (clip.Pause || clip.ApplicationPause || clip.Released || clip.StreamID == 0) {
            return;
        }

        pool_.pause(clip.StreamID);
        clip.Pause = true;
    }

    public void Resume(int seID) {
        if (!clipMap_.containsKey(seID)) {
            return;
        }
        ClipInfo clip = clipMap_.get(seID);
        // Only undoes a caller pause. A clip paused by the application waits for
        // OnApplicationPause(false).
        if (!clip.Pause || clip.Released || clip.StreamID == 0) {
            return;
        }

        pool_.resume(clip.StreamID);
        clip.Pause = false;
    }

    public void Release(int seID) {
        if (clipMap_.containsKey(seID)) {
            ClipInfo clip = clipMap_.get(seID);
            if (!clip.Released && clip.LoadID != 0) {
                Stop(seID);
                pool_.unload(clip.LoadID);
                clip.Released = true;
            }
            // The entry is removed even when its load failed, so the same seID can be loaded
            // again.
            clipMap_.remove(seID);
        }
    }

    public void Dispose() {
        if (pool_ != null) {
            // Each sample with a load id is unloaded before the pool itself is released.
            for (Map.Entry<Integer, ClipInfo> pair : clipMap_.entrySet()) {
                ClipInfo clip = pair.getValue();
                if (clip.LoadID != 0) {
                    pool_.unload(clip.LoadID);
                }
            }

            pool_.release();
            pool_ = null;
        }

        clipMap_.clear();
    }

    public void SetLoop(int seID, boolean flag) {
        if (!clipMap_.containsKey(seID)) {
            return;
        }
        ClipInfo clip = clipMap_.get(seID);
        clip.Loop = flag;
    }

    public void OnApplicationPause(boolean isPause) {
        if (isPause) {
            for (Map.Entry<Integer, ClipInfo> pair : clipMap_.entrySet()) {
                ClipInfo clip = pair.getValue();
                // Clips the caller paused are skipped, so resuming the app does not restart them.
                if (!clip.Released && !clip.Pause && clip.StreamID != 0) {
                    pool_.pause(clip.StreamID);
                    clip.ApplicationPause = true;
                }
            }
        } else {
            for (Map.Entry<Integer, ClipInfo> pair : clipMap_.entrySet()) {
                ClipInfo clip = pair.getValue();
                if (!clip.Released && clip.ApplicationPause && clip.StreamID != 0) {
                    pool_.resume(clip.StreamID);
                    clip.ApplicationPause = false;
                }
            }
        }
    }

    public void SetVolume(float vol) {
        volume_ = vol;
    }

    private SoundPool CreateSoundPool(int maxStreams) {
        SoundPool pool;
        // Older platforms use the stream-type constructor instead of the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 第3引数は今のところ無効、というか何を指定しても同じ挙動になる
            pool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        } else {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            pool = new SoundPool.Builder().setAudioAttributes(attr).setMaxStreams(maxStreams).build();
        }
        return pool;
    }

    class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {
        private WeakReference<SePool> parent_ = null;

        public LoadCompleteListener(SePool parent) {
            parent_ = new WeakReference<SePool>(parent);
        }

        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            SePool parent = parent_.get();
            if (parent != null) {
                // SoundPool reports status 0 for a successful load.
                parent.FinishLoadingCallback(sampleId, status == 0);
            }
        }
    }

    /**
     * LoadID 0 means no sample was created. StreamID 0 means no looping stream is being tracked.
     */
    class ClipInfo {
        public int SeID = -1;
        public int LoadID = 0;
        public boolean Loaded = false;
        public boolean LoadSuccess = false;
        public int StreamID = 0;
        public boolean Loop = false;
        public boolean Pause = false;
        public boolean ApplicationPause = false;
        public boolean Released = false;
    }
}
