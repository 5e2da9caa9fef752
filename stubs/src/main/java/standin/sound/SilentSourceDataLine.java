// Part of the stand-in host: a source line that takes PCM as fast as a sound card would play it and discards it.
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

final class SilentSourceDataLine implements SourceDataLine {
    private static final int DEFAULT_BUFFER_BYTES = 8192;
    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    private long framesWritten;

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) {
        this.format = format;
        this.bufferSize = bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_BYTES;
        this.open = true;
    }

    @Override
    public void open(AudioFormat format) {
        open(format, DEFAULT_BUFFER_BYTES);
    }

    @Override
    public void open() {
        open(new AudioFormat(44100, 16, 2, true, false));
    }

    /** Blocks for as long as the bytes would take to play, as a real line does once its buffer is full. */
    @Override
    public int write(byte[] bytes, int offset, int length) {
        if (!open) throw new IllegalStateException("Line is not open");
        // A partial trailing frame is left out of the frame count yet still returned as written,
        // where a real line throws IllegalArgumentException; the sleep also runs whether or not
        // start() was called.
        int frames = length / Math.max(1, format.getFrameSize());
        long millis = (long) (frames * 1000.0 / format.getFrameRate());
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            framesWritten += frames;
        }
        return length;
    }

    @Override
    public void drain() {
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void start() {
        running = true;
    }

    @Override
    public synchronized void stop() {
        running = false;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferSize;
    }

    @Override
    public synchronized int available() {
        // Always the full buffer, as nothing is ever queued, whereas a real line reports less
        // while written data waits to play.
        return bufferSize;
    }

    @Override
    public synchronized int getFramePosition() {
        return (int) framesWritten;
    }

    @Override
    public synchronized long getLongFramePosition() {
        return framesWritten;
    }

    @Override
    public synchronized long getMicrosecondPosition() {
        return format == null ? 0L : (long) (framesWritten * 1_000_000.0 / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, format);
    }

    @Override
    public synchronized void close() {
        open = false;
        running = false;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls");
    }

    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
