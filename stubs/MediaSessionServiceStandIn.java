/*
 * Stand-in, not the real thing: the part of Android's media session service that Robolectric
 * lacks. It joins every controller of this process to the session of its token: metadata and
 * playback state with their controller callbacks, the session's end, and the transport controls
 * that the app sends (pause, stop, next, previous, play from media id, custom action), delivered
 * to the session's callback. Enabled for all tests in src/test/resources/robolectric.properties.
 */
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaSessionManager.class)
public class MediaSessionServiceStandIn extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        return new SessionRecord(callback).session;
    }

    /** Replaces Robolectric's MediaController shadow, so that the framework's own code runs. */
    @Implements(MediaController.class)
    public static class FrameworkMediaController {
    }

    private interface Calls {
        Object call(String method, Object[] args) throws Exception;
    }

    private static final class SessionRecord {
        private final ISessionCallback callback;
        private final List<ISessionControllerCallback> controllerCallbacks = new CopyOnWriteArrayList<>();
        private final ISessionController controller = proxy(ISessionController.class, this::onController);
        private final ISession session = proxy(ISession.class, this::onSession);
        private MediaMetadata metadata;
        private PlaybackState playbackState;

        SessionRecord(ISessionCallback callback) {
            this.callback = callback;
        }

        private Object onSession(String method, Object[] args) throws Exception {
            // Only these four session calls do anything here; others, such as setActive or
            // setFlags, are dropped and answer null or zero, whereas Android's service applies
            // them.
            switch (method) {
                case "getController":
                    return controller;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback cb : controllerCallbacks) cb.onMetadataChanged(metadata);
                    break;
                case "setPlaybackState":
                    playbackState = (PlaybackState) args[0];
                    for (ISessionControllerCallback cb : controllerCallbacks) cb.onPlaybackStateChanged(playbackState);
                    break;
                case "destroySession":
                    for (ISessionControllerCallback cb : controllerCallbacks) cb.onSessionDestroyed();
                    controllerCallbacks.clear();
                    break;
            }
            return null;
        }

        private Object onController(String method, Object[] args) throws Exception {
            int pid = Process.myPid();
            int uid = Process.myUid();
            // Controller calls outside this list, such as play or seekTo, do nothing here, while
            // Android forwards each to the session's callback.
            switch (method) {
                case "registerCallback":
                    controllerCallbacks.add((ISessionControllerCallback) args[1]);
                    break;
                case "unregisterCallback":
                    controllerCallbacks.remove(args[0]);
                    break;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return playbackState;
                case "pause":
                    callback.onPause((String) args[0], pid, uid);
                    break;
                case "stop":
                    callback.onStop((String) args[0], pid, uid);
                    break;
                case "next":
                    callback.onNext((String) args[0], pid, uid);
                    break;
                case "previous":
                    callback.onPrevious((String) args[0], pid, uid);
                    break;
                case "playFromMediaId":
                    callback.onPlayFromMediaId((String) args[0], pid, uid, (String) args[1], (Bundle) args[2]);
                    break;
                case "sendCustomAction":
                    callback.onCustomAction((String) args[0], pid, uid, (String) args[1], (Bundle) args[2]);
                    break;
            }
            return null;
        }
    }

    private static <T> T proxy(Class<T> type, Calls calls) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + " stand-in";
            }
            Object result = calls.call(method.getName(), args);
            Class<?> returns = method.getReturnType();
            // A primitive return can't be null: answer its default value.
            return result == null && returns.isPrimitive() && returns != void.class
                    ? Array.get(Array.newInstance(returns, 1), 0) : result;
        }));
    }
}
