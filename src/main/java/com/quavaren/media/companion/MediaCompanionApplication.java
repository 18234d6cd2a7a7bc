package com.quavaren.media.companion;

import android.content.Intent;

/**
 * Implemented by the Application of an app whose MediaService is to bind a companion service.
 */
public interface MediaCompanionApplication {
    /**
     * @return the intent that binds the app's MediaCompanionService
     */
    Intent getMediaCompanionIntent();
}
