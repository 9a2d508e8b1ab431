package com.aldavan.capacitor.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Owns a Surface-fed video encoder, a microphone-fed audio encoder and a thread that muxes both
 * into one MPEG-4 file. A wrapper is single use, because stop releases both codecs.
 */
public final class EncoderWrapper {
  public static final Companion Companion = new Companion(null);
  private static final String TAG = EncoderWrapper.class.getSimpleName();
  private static final boolean DEBUG = true;

  private final Lazy videoEncoder;
  private final Lazy inputSurface;
  private final Lazy pcmBytesPerSecond;
  private final Lazy audioEncoder;
  private final Lazy audioRecord;
  private final Lazy minBufferSize;
  private final Lazy doubledMinBufferSize;
  private EncoderThread encoderThread;
  /**
   * In seconds, so there is one key frame per second of video.
   */
  private static final int IFRAME_INTERVAL = 1; // how often to emit an IDR frame

  public EncoderWrapper(
    final String videoMimeType,
    final int width,
    final int height,
    final int videoBitrate,
    final int frameRate,
    final int dynamicRangeProfile, // -1 leaves the profile and HDR settings unset
    final String audioMimeType,
    final int sampleRate, // in Hz
    final int audioChannelCount, // 1 = mono, 2 = stereo
    final int audioBitRate
  ) {
    // Lazies are built on first access. The constructor touches only the two encoders. The surface
    // waits for getSurface, and the AudioRecord and buffer sizes wait for start.
    inputSurface = LazyKt.lazy(new Function0() { // `by lazy`
      @Override
      public final Surface invoke() {
        // MediaCodec allows createInputSurface only after configure and before start, so
        // getSurface must be called before start.
        return EncoderWrapper.videoEncoderOf(EncoderWrapper.this).createInputSurface();
      }
    });
    videoEncoder = LazyKt.lazy(new VideoEncoderFactory(videoMimeType)); // `by lazy`
    audioEncoder = LazyKt.lazy(new AudioEncoderFactory(audioMimeType)); // `by lazy`
    // Bytes per second of 16-bit mono PCM. EncoderThread divides bytes read by it to get a duration.
    pcmBytesPerSecond = LazyKt.lazy(new DoubledBufferSizeFactory(sampleRate)); // `by lazy`
    doubledMinBufferSize = LazyKt.lazy(new Function0() { // `by lazy`
      @Override
      public final Integer invoke() {
        // Sets the AudioRecord buffer size. For example, a platform minimum of 3840 bytes gives
        // 7680.
        return EncoderWrapper.minBufferSizeOf(EncoderWrapper.this) * 2;
      }
    });
    audioRecord = LazyKt.lazy(new AudioRecordFactory(sampleRate, this)); // `by lazy`
    minBufferSize = LazyKt.lazy(new MinBufferSizeFactory(sampleRate));

    final MediaFormat videoFormat = MediaFormat.createVideoFormat(videoMimeType, width, height);
    // Input comes from the Surface, not from queued byte buffers.
    videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate); // eg. 20 * 1000 * 1000 for 20mb/sec
    videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate); // eg. 60 for 60fps
    videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
    // Any value other than -1 is used as the codec profile. It also sets BT.2020 full range and a
    // transfer chosen by colorTransferFor.
    if (dynamicRangeProfile != -1) {
      videoFormat.setInteger(MediaFormat.KEY_PROFILE, dynamicRangeProfile);
      videoFormat.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT2020);
      videoFormat.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
      videoFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER, colorTransferFor(dynamicRangeProfile));
      videoFormat.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_HdrEditing, true);
    }

    // Configure the video encoder with the desired properties.
    getVideoEncoder().configure(videoFormat, /*surface*/null, /*crypto*/null, MediaCodec.CONFIGURE_FLAG_ENCODE);

    // --- set up the audio encoder --
    final MediaFormat audioFormat = MediaFormat.createAudioFormat(audioMimeType, sampleRate, audioChannelCount);
    audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioChannelCount);
    audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
    // Mono, whatever audioChannelCount is, matching the AudioRecord built in AudioRecordFactory.
    audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
    audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);

    // Touching both encoders here creates them. An unknown MIME type or an unsupported format
    // therefore fails in the constructor, not in start.
    getAudioEncoder().configure(audioFormat, /*surface*/null, /*crypto*/null, MediaCodec.CONFIGURE_FLAG_ENCODE);
  }

  /**
   * These static accessors let the lazy factories outside this class reach private lazies.
   */
  public static final int doubledMinBufferSizeOf(EncoderWrapper encoder) {
    return encoder.getDoubledMinBufferSize();
  }

  public static final int minBufferSizeOf(EncoderWrapper encoder) {
    return encoder.getMinBufferSize();
  }

  public static final MediaCodec videoEncoderOf(EncoderWrapper encoder) {
    return encoder.getVideoEncoder();
  }

  private final int getDoubledMinBufferSize() {
    return ((Number) this.doubledMinBufferSize.getValue()).intValue();
  }

  private final MediaCodec getAudioEncoder() {
    return (MediaCodec) this.audioEncoder.getValue();
  }

  private final AudioRecord getAudioRecord() {
    return (AudioRecord) this.audioRecord.getValue();
  }

  private final int getPcmBytesPerSecond() {
    return ((Number) this.pcmBytesPerSecond.getValue()).intValue();
  }

  private final Surface getInputSurface() {
    return (Surface) this.inputSurface.getValue();
  }

  private final int getMinBufferSize() {
    return ((Number) this.minBufferSize.getValue()).intValue();
  }

  private final MediaCodec getVideoEncoder() {
    return (MediaCodec) this.videoEncoder.getValue();
  }

  /**
   * Main10 maps to HLG, and HDR10 and HDR10+ map to PQ. Any other profile gets the SDR transfer.
   */
  private final int colorTransferFor(int dynamicRangeProfile) {
    if (dynamicRangeProfile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10) {
      return MediaFormat.COLOR_TRANSFER_HLG;
      // HDR10 / HDR10+ uses PQ (ST2084)
    } else if (
      dynamicRangeProfile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 ||
        dynamicRangeProfile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus
    ) {
      return MediaFormat.COLOR_TRANSFER_ST2084;
    }
    // Default to SDR (BT.709)
    return MediaFormat.COLOR_TRANSFER_SDR_VIDEO;
  }

  /**
   * Asks the encoder thread to drain once. It does nothing before start, and it throws once the
   * thread has quit, because getHandler rejects a thread that is not ready.
   */
  public final void encodeFrame() {
    final EncoderThread encoderThread = this.encoderThread;
    final EncoderThread.EncoderHandler handler = encoderThread != null ? encoderThread.getHandler() : null;
    if (handler != null) {
      handler.sendMessage(handler.obtainMessage(EncoderThread.EncoderHandler.Companion.getMsgFrame()));
    }
  }

  /**
   * Input surface of the video encoder.
   */
  public final Surface getSurface() {
    return getInputSurface();
  }

  /**
   * Stops the encoder thread and releases the encoders.
   */
  public final void stop() {
    // begin the encoder shutdown
    final Handler handler = this.encoderThread != null ? this.encoderThread.getHandler() : null;
    // The handler is null only when start never ran. After the thread has quit, getHandler throws
    // instead.
    if (handler != null) {
      // MSG_STOP makes the thread finish the muxer and quit its looper, which lets the join below
      // return.
      handler.sendMessage(handler.obtainMessage(EncoderThread.EncoderHandler.Companion.getMsgStop()));
    }

    // wait for the encoder thread to finish.
    try {
      if (DEBUG) {
        Log.w(TAG, "waiting to join encoder thread...");
      }
      final EncoderThread encoderThread = this.encoderThread;
      if (encoderThread != null) {
        // When this returns, run has finished and the muxer is released, stopped first if it started.
        encoderThread.join();
      }
      if (DEBUG) {
        Log.w(TAG, "joined encoder thread, shutting down.");
      }
    } catch (InterruptedException e) {
      // An interrupt ends the wait early, and the codecs are still stopped and released below.
      Log.w(TAG, "Encoder thread join() was interrupted", e);
    }

    // Each codec is stopped before release. Once released, a codec cannot be started again.
    getAudioRecord().stop();
    getAudioRecord().release();

    getAudioEncoder().stop();
    getAudioEncoder().release();
    getVideoEncoder().stop();
    getVideoEncoder().release();
  }

  /**
   * Starts the encoders, the audio recording and the encoder thread writing to the given file.
   */
  public final void start(File outputFile, final int rotation, final boolean useLocation, final float lat, final float lng) throws IOException {
    // The muxer is opened first, so that a file or location that it refuses leaves the encoders
    // unstarted and a later start can begin afresh.
    this.encoderThread = new EncoderWrapper.EncoderThread(
      getVideoEncoder(),
      getAudioEncoder(),
      getAudioRecord(),
      getPcmBytesPerSecond(),
      outputFile,
      rotation,
      useLocation,
      lat, lng);

    // The encoders must be running before the thread drains them, and recording must be running
    // before reads return data.
    getVideoEncoder().start();
    getAudioEncoder().start();
    getAudioRecord().startRecording();

    this.encoderThread.start();
    // Returns only once run has created the handler, so encodeFrame works right after start.
    this.encoderThread.awaitReady();
  }

  /**
   * Blocks until one frame has written video and then fed audio, which means the muxer has
   * started.
   */
  public final void awaitTracks() {
    final EncoderThread encoderThread = this.encoderThread;
    if (encoderThread != null) {
      encoderThread.waitForTracks();
    }
  }

  /**
   * All draining and muxer calls run on this thread's Looper through EncoderHandler messages. lock
   * guards ready, handler and readyCount, and carries the wake-ups for the waits.
   */
  private static final class EncoderThread extends Thread {
    private final Object lock;
    private final MediaMuxer muxer;
    private final MediaCodec videoEncoder;
    private final MediaCodec audioEncoder;
    private final AudioRecord audioRecord;
    private final MediaCodec.BufferInfo bufferInfo;
    private final int bytesPerSecond;
    private EncoderHandler handler;
    private volatile boolean ready;
    /**
     * -1 until the muxer has accepted the track.
     */
    private int videoTrackIndex;
    private int audioTrackIndex;
    private int readyCount;
    private final int rotation;
    /**
     * Audio presentation time in microseconds. It never goes backward across calls.
     */
    private long lastPtsUs;

    public EncoderThread(
      MediaCodec videoEncoder, MediaCodec audioEncoder,
      AudioRecord audioRecord,
      int bytesPerSecond, File outputFile, int rotation, boolean useLocation, float lat, float lng) throws IOException {
      super();
      this.videoEncoder = videoEncoder;
      this.audioEncoder = audioEncoder;
      this.bytesPerSecond = bytesPerSecond;
      this.audioRecord = audioRecord;
      this.bufferInfo = new MediaCodec.BufferInfo();
      // Opens the output file, and an IOException propagates to the caller of EncoderWrapper.start.
      this.muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

      this.rotation = rotation;
      this.videoTrackIndex = -1;
      this.audioTrackIndex = -1;

      if (useLocation) {
        // MediaMuxer accepts location and orientation only before start, which is why they are set
        // here.
        this.muxer.setLocation(lat, lng);
      }

      this.muxer.setOrientationHint(this.rotation);
      this.lock = new Object();
    }

    /**
     * Moves all pending output of the codec to the muxer.
     * Returns whether any sample was written.
     */
    public final boolean drainEncoder(final MediaCodec mediaCodec, final int trackIndex) {
      // Set once any non-empty sample is written, for video and audio alike.
      boolean sampleWritten = false;

      loop:
      while (true) {
        // A timeout of 0 means this never blocks and yields TRY_AGAIN_LATER when no output is
        // pending.
        int encoderStatus = mediaCodec.dequeueOutputBuffer(this.bufferInfo, 0L);

        switch (encoderStatus) {
          case MediaCodec.INFO_TRY_AGAIN_LATER:
            return sampleWritten;
          // The change is ignored. The muxer keeps the format it was given in addTrack.
          case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            continue loop;
          default:
            if (encoderStatus < 0) {
              Log.w(EncoderWrapper.Companion.getTag(), "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
              continue loop;
            }
            // processFrame calls this only after both tracks exist, so -1 here means the order was
            // broken.
            if (trackIndex == -1) {
              throw new RuntimeException("mediaCodec sent buffers before setting output format and trackIndex");
            }

            // Normal flow: a buffer came out, and we can get a ByteBuffer with the encoded data
            final ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(encoderStatus);
            if (outputBuffer == null) {
              throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
            }

            if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
              // Config data is already carried in the format given to addTrack, so it is released
              // without being written.
              this.bufferInfo.size = 0;
            }

            if (this.bufferInfo.size != 0) {
              sampleWritten = true;

              // Adjust the ByteBuffer values to match BufferInfo.
              outputBuffer.position(this.bufferInfo.offset);
              // For example, offset 0 and size 1200 expose bytes 0 to 1199 to the muxer.
              outputBuffer.limit(this.bufferInfo.offset + this.bufferInfo.size);

              this.muxer.writeSampleData(trackIndex, outputBuffer, this.bufferInfo);
            }

            // Every dequeued buffer goes back to the codec, including skipped config buffers.
            mediaCodec.releaseOutputBuffer(encoderStatus, false);

            if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              break loop;
              // when EOS seen
            }

            break;
        }
      }
      Log.w(EncoderWrapper.Companion.getTag(), "reached end of stream unexpectedly");

      return sampleWritten;
    }

    public final int feedAudioEncoder() {
      // Copy fresh audio data to the audio encoder.
      int audioRead = 0;
      int inIndex;
      // Starts from the monotonic clock in microseconds, unless earlier audio already ran past it.
      this.lastPtsUs = Math.max(this.lastPtsUs, System.nanoTime() / 1000L);
      while ((inIndex = this.audioEncoder.dequeueInputBuffer(0L)) >= 0) {
        final ByteBuffer inputBuffer = this.audioEncoder.getInputBuffer(inIndex);
        if (inputBuffer == null) {
          throw new RuntimeException("mAudioEncoder.getInputBuffer was null");
        }
        // Returns the number of bytes copied, up to the buffer's capacity. An error code counts as
        // no data.
        final int read = Math.max(0, this.audioRecord.read(inputBuffer, inputBuffer.capacity()));
        // Read the PCM data from the audio recorder and write it to the input buffer that the codec just gave us.

        audioRead += read;
        // For example, 9600 bytes at 96000 bytes per second gives 100000 µs.
        final long duration = read * 1000000L / this.bytesPerSecond;
        // feed audio data to encoder
        this.audioEncoder.queueInputBuffer(inIndex, 0, read, this.lastPtsUs, 0);

        // Stops when no data was read, leaving the timestamp unchanged.
        if (read <= 0) {
          break;
          // if we don't have any audio data, break audio feed loop
        }

        this.lastPtsUs += duration;
      }

      return audioRead;
    }

    /**
     * MediaMuxer needs every track before start, so no sample is written until both indices are
     * set. Audio is drained only after video has written a sample. Until its track exists it is
     * also fed, since an audio encoder may report its output format only once it has input.
     */
    public final void processFrame() {
      if (!this.isTracksReady()) {
        if (this.audioTrackIndex == -1) {
          this.feedAudioEncoder();
        }
        this.ensureTrackIndices();
        if (this.isTracksReady()) {
          this.muxer.start();
        }
      }

      if (this.isTracksReady()) {
        if (this.drainEncoder(this.videoEncoder, this.videoTrackIndex)) {
          this.feedAudioEncoder();
          this.drainEncoder(this.audioEncoder, this.audioTrackIndex);

          final Object lock = this.lock;
          synchronized (lock) {
            // Wakes waitForTracks, since at least one muxed frame now exists.
            ++this.readyCount;
            this.lock.notify();
          }
        }
      }
    }

    /**
     * Throws before run has created the handler and after the looper has quit.
     */
    public final EncoderHandler getHandler() {
      synchronized (this.lock) {
        if (!this.ready) {
          throw new RuntimeException("not ready");
        }
      }

      final EncoderHandler handler = this.handler;
      Intrinsics.checkNotNull(handler);
      return handler;
    }

    /**
     * Runs on the encoder thread from handleMessage, so myLooper is that thread's looper.
     * MediaMuxer.stop requires that start ran, meaning both tracks were added. Without them the
     * muxer is only released.
     */
    public final void release() {
      final Looper looper = Looper.myLooper();
      Intrinsics.checkNotNull(looper);
      looper.quit();

      if (this.isTracksReady()) {
        this.muxer.stop();
      }
      this.muxer.release();
    }

    public final boolean isTracksReady() {
      return this.videoTrackIndex != -1 && this.audioTrackIndex != -1;
    }

    /**
     * Returns the muxer track index once the codec reports its output format, or -1 while it has
     * none. A data buffer that arrives first throws.
     */
    public final int addTrack(final MediaCodec mediaCodec) {
      while (true) {
        int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 0L);

        switch (encoderStatus) {
          case MediaCodec.INFO_TRY_AGAIN_LATER:
            return -1;
          case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            return this.muxer.addTrack(mediaCodec.getOutputFormat());
          default:
            if (encoderStatus < 0) {
              Log.w(EncoderWrapper.Companion.getTag(), "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
              // This leaves only the switch, so the loop dequeues again.
              break;
            }
            throw new RuntimeException("mediaCodec sent buffers before setting output format and trackIndex");
        }
      }
    }

    /**
     * Each track is added at most once. Missing ones are retried on later frames until both are
     * set.
     */
    public final void ensureTrackIndices() {
      if (this.videoTrackIndex == -1) {
        this.videoTrackIndex = this.addTrack(this.videoEncoder);
      }

      if (this.audioTrackIndex == -1) {
        this.audioTrackIndex = this.addTrack(this.audioEncoder);
      }
    }

    /**
     * An interrupt is logged and the wait resumes.
     */
    public final void waitForTracks() {
      synchronized (this.lock) {
        while (this.readyCount < 1) {
          try {
            this.lock.wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }

    /**
     * An interrupt is ignored and the wait resumes.
     */
    public final void awaitReady() {
      synchronized (this.lock) {
        while (!this.ready) {
          try {
            this.lock.wait();
          } catch (final InterruptedException e) {
            // continue
          }
        }
      }
    }

    @Override
    public void run() {
      // Looper.prepare must come before the Handler, which binds to this thread's looper.
      Looper.prepare();
      this.handler = new EncoderHandler(this);

      synchronized (this.lock) {
        // The handler is assigned before ready is set under lock, so any getHandler that sees
        // ready also sees the handler.
        this.ready = true;
        this.lock.notify();
      }

      // Processes messages until release quits the looper.
      Looper.loop();

      synchronized (this.lock) {
        // From here on, getHandler throws.
        this.ready = false;
        this.handler = null;
      }
    }

    /**
     * Holds the thread weakly. Messages that arrive after the thread has been collected are logged
     * and dropped.
     */
    public static final class EncoderHandler extends Handler {
      private final WeakReference encoderRef;
      private static final int MSG_FRAME;
      private static final int MSG_STOP;
      public static final HandlerCompanion Companion;

      public EncoderHandler(final EncoderThread encoderThread) {
        // With no arguments, the Handler binds to the creating thread's looper, which is the
        // encoder thread because it is built in run.
        super();
        encoderRef = new WeakReference(encoderThread);
      }

      public static final int getMsgFrame() {
        return MSG_FRAME;
      }

      public static final int getMsgStop() {
        return MSG_STOP;
      }

      @Override
      public void handleMessage(final Message msg) {
        final int what = msg.what;
        if (EncoderWrapper.Companion.isDebug()) {
          Log.v(EncoderWrapper.Companion.getTag(), "EncoderHandler: what=" + what);
        }

        final EncoderWrapper.EncoderThread encoder = (EncoderWrapper.EncoderThread) this.encoderRef.get();
        if (encoder == null) {
          Log.w(EncoderWrapper.Companion.getTag(), "EncoderHandler.handleMessage: weak ref is null");
        } else {
          if (what == EncoderThread.EncoderHandler.Companion.getMsgFrame()) {
            encoder.processFrame();
          } else {
            if (what != EncoderThread.EncoderHandler.Companion.getMsgStop()) {
              // Only MSG_FRAME and MSG_STOP are valid, and anything else throws on the encoder
              // thread.
              throw new RuntimeException("unknown message " + what);
            }

            encoder.release();
          }
        }
      }

      static {
        // Used only as message codes inside this class.
        MSG_FRAME = 0; // values are soley used internally
        MSG_STOP = 1;
        Companion = new HandlerCompanion(null);
      }

      public static final class HandlerCompanion {
        private HandlerCompanion() {
          super();
        }

        public final int getMsgFrame() {
          return EncoderWrapper.EncoderThread.EncoderHandler.getMsgFrame();
        }

        public final int getMsgStop() {
          return EncoderWrapper.EncoderThread.EncoderHandler.getMsgStop();
        }

        public HandlerCompanion(DefaultConstructorMarker marker) {
          this();
        }
      }
    }
  }

  /**
   * Gives the nested classes access to TAG and DEBUG.
   */
  public static final class Companion {
    public final String getTag() {
      return EncoderWrapper.TAG;
    }

    public final boolean isDebug() {
      return EncoderWrapper.DEBUG;
    }

    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
