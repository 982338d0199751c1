package com.obsatix.camera;

import androidx.core.content.FileProvider;

/**
 * Serves the camera's cache files (res/xml/nativecamera_paths.xml) to the camera and crop apps.
 */
public class NativeCameraContentProvider extends FileProvider {
}
