// Stand-in for a camera library's provider of lifecycle cameras: its runtime, the futures of its
// start and shutdown, and its cameras. In Java because its runtime is read both as nullable and not.
package provider;

import android.content.Context;
import com.google.common.util.concurrent.ListenableFuture;
import imaging.CameraRuntime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LifecycleCameraSource {
    public final Object lock = new Object();
    public CameraRuntime cameraX;
    public ListenableFuture<Void> initFuture;
    public ListenableFuture<Void> shutdownFuture;
    public final Set<Object> cameras = new HashSet<>();
    public final Map<Object, Object> cameraInfos = new HashMap<>();

    public void configure(CameraRuntime cameraX, Context context) {
        this.cameraX = cameraX;
    }
}
