/*
 * Receives video from the native engine through a callback proxy and draws it on a YUV GL renderer
 * driven by a dedicated preview thread with its own looper. The proxy turns prepare, start, pause
 * and stop callbacks into the ready, started and paused flags plus plugin events, and passes each
 * frame or packet notice to enqueueFrame, which posts it to MessageHandler on the preview thread.
 * A watchdog thread, started by the first frame, measures the time since the last frame and posts
 * message 11 (poor connection) or message 1 (clear and report media off). startPreview must run
 * before anything is drawn, because preview and handler are only set once the preview thread has
 * started its looper.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.InviteEventArgs;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.PluginEventType;
import com.zalrebex.zangi.core.events.ZangiMediaPluginEventArgs;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.media.video.YuvFrame;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ProxyVideoConsumerCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.ref.WeakReference;

/**
 * Video consumer
 */
public class VideoConsumer extends MediaConsumer {
    /**
     *  Debug tag
     */
    private static final String TAG = VideoConsumer.class.getCanonicalName();
    /**
     *  Message handler
     */
    private MessageHandler handler;
    /**
     *  Renderer
     */
    private NativeGL20RendererYUV renderer;
    /**
     *  Preview view
     */
    private GLSurfaceView preview;
    /**
     *  Preview thread message loop
     */
    private Looper looper;
    /**
     *  Watchdog thread
     */
    private Thread watchDogThread = null;
    /**
     *  lastFrameTime
     */
    private long lastFrameTime;
    /**
     * Set when a POOR_CONNECTION "true" event is posted; only message 33 clears it and posts the
     * matching "false" event.
     */
    private boolean poorConnectionReported = false;
    /**
     *  Our C++ callback
     */
    private final CallbackProxy callback;

    /**
     * Installs the proxy on the wrapper, so the native layer's lifecycle calls reach this object
     * through it.
     */
    public VideoConsumer(com.zalrebex.zangi.core.wrapper.VideoConsumer wrapper) {
        super(wrapper);
        this.callback = new CallbackProxy(this);
        wrapper.setCallback(this.callback);
    }

    private int startVideo() {
        Logger.debug(TAG, "startCallback");
        this.started = true;
        return 0;
    }

    /**
     * Synchronized on the same monitor as stopVideo, so a clear never runs halfway through
     * stopVideo nulling preview.
     */
    private synchronized void clearFrame() {
        if (this.renderer != null && this.preview != null) {
            this.renderer.clearFrame();
        }
    }

    /**
     * Returns -1 until prepareVideo has set ready, and 0 afterwards; the proxy's consume returns
     * this value.
     */
    private int checkState() {
        if (!this.ready) {
            Logger.error(TAG, "Invalid state1");
            return -1;
        } else if (this.preview == null) {
        }
        return 0;
    }

    private int pauseVideo() {
        Logger.debug(TAG, "pauseCallback");
        this.paused = true;
        return 0;
    }

    /**
     * Resets the received flag so that the next frame posts MEDIA_UPDATED "true" again. Message 1
     * then clears the picture and posts MEDIA_UPDATED "false".
     */
    public void release() {
        this.callback.resetReceived();
        final Handler h = this.handler;
        if (h != null) {
            h.sendEmptyMessage(1);
            final Thread watchDog = this.watchDogThread;
            // Waking the watchdog makes it recompute the elapsed time at once rather than finish
            // its current wait.
            if (watchDog != null) {
                synchronized (watchDog) {
                    watchDog.notify();
                }
            }
        }
    }

    /**
     * Quitting the looper ends Looper.loop in PreviewThread, which then nulls handler; with
     * preview null, enqueueFrame and drawFrame drop frames until startPreview runs again.
     */
    public synchronized int stopVideo() {
        Logger.debug(TAG, "stopCallback");
        this.started = false;
        // Quit previous thread looper
        if (this.looper != null) {
            this.looper.quit();
            this.looper = null;
        }
        this.preview = null;
        return 0;
    }

    private synchronized void drawFrame(final YuvFrame frame) {
        if (this.renderer != null && this.preview != null) {
            this.renderer.drawFrame(frame);
        }
    }

    public boolean isVideoReceived(){
        return this.callback.hasReceivedVideo();
    }

    /**
     * Ignored while a preview is active. The new thread sets preview and handler itself, so the
     * log line at the end may still show null.
     */
    public final void startPreview(final Context context, final NativeGL20RendererYUV preview) {
        if (this.preview == null) {
            // Quit previous thread looper
            if (this.looper != null) {
                this.looper.quit();
                this.looper = null;
            }


            final PreviewThread previewThread = new PreviewThread(this, context, preview);
            previewThread.setPriority(Thread.MAX_PRIORITY);
            // Holding the thread's monitor while starting it keeps run's synchronized block from
            // assigning renderer and preview until start has returned.
            synchronized (previewThread) {
                previewThread.start();
            }

        } else {
            Logger.error(TAG, "Invalid state2");
        }
        Logger.error(TAG, "mPreview = " + this.preview);
    }

    private int prepareVideo(final int width, final int height, final int fps) {
        Logger.debug(TAG, "prepareCallback(" + width + "," + height + "," + fps + ")");
        this.ready = true;
        return 0;
    }

    /**
     * A null frame means a packet arrived without decoded pixels. It is posted as message 33,
     * while a real frame goes in a message whose what is 0 and so reaches the handler's default
     * draw branch.
     */
    private void enqueueFrame(final YuvFrame frame) {

        synchronized (this) {
            this.lastFrameTime = System.currentTimeMillis();
        }
        // The watchdog is created lazily and nulls this field itself when it exits, so the first
        // frame after a long gap starts a new one.
        if (this.watchDogThread == null) {
            this.watchDogThread = new WatchDogThread(this);
            this.watchDogThread.start();
        }

        // These checks come after the timestamp update, so frames arriving before prepare or
        // startPreview still keep the watchdog from reporting a stall.
        if (!this.ready) {
            Logger.error(TAG, "Invalid state");
            return;
        }
        if (this.preview == null) {
            return;
        }
        final Handler h = this.handler;
        if (h != null) {
            if (frame == null) {
                h.sendEmptyMessage(33);
            } else {
                final Message msg = h.obtainMessage();
                msg.obj = frame;
                // Uses the local h rather than the field. The field can become null once the
                // preview looper exits.
                h.sendMessage(msg);
            }
        }
    }

    private void postInviteEvent(InviteEventArgs inviteEventArgs){
       // Every event from this class goes through the presence service's signaling manager.
       ZangiEngine.getInstance().getPresenceService().getSignalingManager().actionInviteEvent(inviteEventArgs,0);
    }

    /**
     * Registers the same proxy with ZangiWrapper as the process-wide video handler.
     */
    public void registerHandler() {
        ZangiWrapper.setVideoHandler(this.callback);
    }

    private static final class WatchDogThread extends Thread {

        /**
         * Held weakly so the thread does not keep the consumer alive; run returns at once if it
         * has been collected.
         */
        private WeakReference<VideoConsumer> owner;


        WatchDogThread(final VideoConsumer owner) {
            super("VideoConsumer VideoWatchDogThread");
            this.owner = new WeakReference<VideoConsumer>(owner);
        }

        @Override
        public void run() {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return;
            }

            try {
                synchronized (this) {
                    // Initial grace period of 11 seconds before the first check.
                    wait(11000);
                }
                long diff;
                while (true) {

                    synchronized (this) {
                        // Example: if the last frame came 7000 ms ago, diff is 7000, message 11 is
                        // posted, and the thread waits 7001 ms. If no frame arrives in that time,
                        // diff exceeds 11000 on the next pass, so the loop exits and message 1 is
                        // sent.
                        diff = System.currentTimeMillis() - consumer.lastFrameTime;
                        if (diff > 11000) {
                            // Clearing the field before exiting lets enqueueFrame start a fresh
                            // watchdog.
                            consumer.watchDogThread = null;
                            break;
                        }
                        if (diff < 0) {
                            // A clock that moved backwards gives a negative diff. It is treated as
                            // 11000, which skips the report below and waits 11001 ms.
                            diff = 11000;
                        }
                    }
                    // No frame for a while: report poor connection
                    if (diff < 11000 && diff > 6000) {
                        if (consumer.handler != null) {
                            consumer.handler.sendEmptyMessage(11);
                        }
                    }

                    synchronized (this) {
                        // Waking just past diff means a frame that arrived meanwhile shows up as a
                        // smaller diff on the next pass; notify from release cuts the wait short.
                        wait(diff + 1);
                    }
                }

                if (consumer.handler != null) {
                    consumer.handler.sendEmptyMessage(1);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static final class PreviewThread extends Thread {

        private WeakReference<VideoConsumer> owner;
        private WeakReference<Context> context;
        private WeakReference<NativeGL20RendererYUV> renderer;

        PreviewThread(final VideoConsumer owner, final Context context, final NativeGL20RendererYUV renderer) {
            super("VideoConsumer PreviewThread");

            this.owner = new WeakReference<>(owner);
            this.context = new WeakReference<>(context);
            this.renderer = new WeakReference<>(renderer);
        }

        @Override
        public void run() {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return;
            }
            final Context ctx = this.context.get();
            if (ctx == null) {
                return;
            }
            // The looper is prepared on this thread, and the no-argument Handler created below
            // binds to it, so every message is handled here.
            Looper.prepare();
            consumer.looper = Looper.myLooper();
            synchronized (this) {
                consumer.renderer = this.renderer.get();
                // Renderer and preview point to the same object; drawFrame and clearFrame require
                // both to be non-null.
                consumer.preview = consumer.renderer;

                this.notify();
            }
            consumer.handler = new MessageHandler(consumer);
            Looper.loop();
            // Runs only after stopVideo or startPreview has quit the looper; enqueueFrame copies
            // handler locally because of this.
            consumer.handler = null;
            Logger.debug(TAG, "VideoConsumer::Looper::exit");
        }
    }

    private static final class MessageHandler extends Handler {
        private WeakReference<VideoConsumer> owner;

        MessageHandler(final VideoConsumer owner) {
            super();
            this.owner = new WeakReference<VideoConsumer>(owner);
        }

        @Override
        public void handleMessage(final Message msg) {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return;
            }
            // Looked up per message; events are only posted while a session is active, but drawing
            // does not depend on it.
            AvSession session = AvSession.findActiveSession();
            if (msg.what == 1) {
                // Message 1 comes from release or from the watchdog's timeout. Resetting the flag
                // makes the next frame announce video again.
                consumer.clearFrame();
                if (session != null) {
                    consumer.callback.resetReceived();
                    consumer.postInviteEvent(new InviteEventArgs(session.getCallId(),
                            InviteEventType.MEDIA_UPDATED, session.getUsername(), "false"));
                }
            } else if (msg.what == 33) {
                // Message 33 is the packet-only path and the only place that withdraws an earlier
                // poor-connection report.
                if (consumer.poorConnectionReported && session != null) {
                    consumer.
                            postInviteEvent(new InviteEventArgs(session.getCallId(),
                                    InviteEventType.POOR_CONNECTION, session.getUsername(), "false"));
                    consumer.poorConnectionReported = false;
                }
                consumer.drawFrame((YuvFrame) null);

            } else if (msg.what == 11) {
                if (session != null) {
                    consumer.poorConnectionReported = true;
                    consumer.postInviteEvent(new InviteEventArgs(session.getCallId(),
                            InviteEventType.POOR_CONNECTION, session.getUsername(), "true"));
                }

                Logger.info(TAG, "POOR_CONNECTION!!!!!!!!! broadcast");
            } else {
                consumer.drawFrame((YuvFrame) msg.obj);
            }
        }
    }

    /**
     * Bridges native callbacks to the consumer. It holds the consumer weakly and returns 0, or
     * does nothing, once the consumer is gone.
     */
    private static final class CallbackProxy extends ProxyVideoConsumerCallback {
        private WeakReference<VideoConsumer> owner;
        /**
         * True once MEDIA_UPDATED "true" has been handled since the last reset; release and
         * message 1 reset it.
         */
        private boolean mediaUpdateSent;

        CallbackProxy(final VideoConsumer owner) {
            this.owner = new WeakReference<VideoConsumer>(owner);
            this.mediaUpdateSent = false;
        }
        boolean hasReceivedVideo(){
            return mediaUpdateSent;
        }
        void resetReceived(){
            mediaUpdateSent = false;
        }

        @Override
        public int consume() {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return 0;
            }
            return consumer.checkState();
        }

        @Override
        public int pause() {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return 0;
            }
            final int ret = consumer.pauseVideo();
            // Each lifecycle callback broadcasts an OK or NOK plugin event depending on whether
            // the consumer returned 0.
            ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.pluginId, CallMediaUtils.Video, (ret == 0) ? PluginEventType.PAUSED_OK :
                    PluginEventType.PAUSED_NOK));
            return ret;
        }

        @Override
        public int prepare(int width, int height, int fps) {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return 0;
            }
            final int ret = consumer.prepareVideo(width, height, fps);
            ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.pluginId, CallMediaUtils.Video, (ret == 0) ? PluginEventType.PREPARED_OK :
                    PluginEventType.PREPARED_NOK));
            return ret;
        }

        @Override
        public int start() {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return 0;
            }
            final int ret = consumer.startVideo();
            ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.pluginId, CallMediaUtils.Video, (ret == 0) ? PluginEventType.STARTED_OK :
                    PluginEventType.STARTED_NOK));
            return ret;
        }

        @Override
        public int stop() {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return 0;
            }
            final int ret = consumer.stopVideo();
            ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.pluginId, CallMediaUtils.Video, (ret == 0) ? PluginEventType.STOPPED_OK :
                    PluginEventType.STOPPED_NOK));
            return ret;
        }

        @Override
        public void videoHandler(byte[] frame, int width, int height) {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return;
            }
            // Here the flag becomes true even when no session or call id exists, so no event is
            // retried for that frame sequence.
            if(!mediaUpdateSent) {
                AvSession session = AvSession.findActiveSession();
                if (session != null && session.getCallId() != null) {
                    consumer.postInviteEvent(new InviteEventArgs(session.getCallId(),
                            InviteEventType.MEDIA_UPDATED, session.getUsername(), "true"));
                }
                mediaUpdateSent = true;
            }

            consumer.enqueueFrame(new YuvFrame(frame, width, height));
        }

        @Override
        public void videoHandler(int packetLength) {
            final VideoConsumer consumer = this.owner.get();
            if (consumer == null) {
                return;
            }
            // Unlike the frame path, the flag is only set when a session exists, so the event is
            // retried on later packets until one does.
            if(!mediaUpdateSent) {
                AvSession session = AvSession.findActiveSession();
                if (session != null) {
                    consumer.postInviteEvent(new InviteEventArgs(session.getCallId(),
                            InviteEventType.MEDIA_UPDATED, session.getUsername(), "true"));
                    mediaUpdateSent = true;
                }
            }

            // Only the timestamp and message 33 result from a packet notice; nothing new is drawn
            // from it.
            consumer.enqueueFrame((YuvFrame) null);
        }

    }
}
