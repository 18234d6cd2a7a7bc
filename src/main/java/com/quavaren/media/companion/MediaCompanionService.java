package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.MediaService;

/**
 * A service of the app that MediaService binds when the app's Application is a
 * MediaCompanionApplication; it hears when it is bound to the MediaService and when that service
 * is destroyed.
 */
public abstract class MediaCompanionService extends Service {
    /**
     * The bound side takes this service object straight from the binder, which works only within
     * the same process.
     */
    public class MediaCompanionBinder extends Binder {
        public MediaCompanionService getCompanionService() {
            return MediaCompanionService.this;
        }
    }

    private final MediaCompanionBinder _binder = new MediaCompanionBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public abstract void onBoundToMediaService(MediaService mediaService);

    public abstract void onMediaServiceDestroyed(MediaService mediaService);
}
