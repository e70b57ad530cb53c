import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.LockSupport;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's sound card, on machines that have none (registered in META-INF/services; the JVM's
 * own devices come first where there are some). Its clips and output lines take the samples and play nothing,
 * but keep time as a card does: a clip's position moves while it plays and it stops at its end, and an output
 * line takes its bytes at their own rate. So MicroEmulator's players open and play: sampled audio on a clip, MIDI
 * through the JVM's synthesizer on an output line.
 */
public class SilentMixer extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "A sound device that plays nothing", "1") {
    };
    private static final Timer ENDS = new Timer("silent clip ends", true);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (self, m, args) -> {
            String name = m.getName();
            if (name.equals("getMixerInfo")) {
                return INFO;
            } else if (name.equals("isLineSupported")) {
                Class<?> type = ((javax.sound.sampled.Line.Info) args[0]).getLineClass();
                return type == Clip.class || type == SourceDataLine.class;
            } else if (name.equals("getLine")) {
                Class<?> type = ((javax.sound.sampled.Line.Info) args[0]).getLineClass();
                return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {type}, new Line());
            }
            return standard(self, m, args);
        });
    }

    /** What a line or mixer answers that has nothing to tell: false, -1, 0, none. */
    private static Object standard(Object self, Method m, Object[] args) {
        String name = m.getName();
        Class<?> r = m.getReturnType();
        if (name.equals("equals")) {
            return self == args[0];
        } else if (name.equals("hashCode")) {
            return System.identityHashCode(self);
        }
        return r == boolean.class ? false : r == int.class ? -1 : r == long.class ? 0L : r == float.class ? 0f
                : r == String.class ? "silent " + m.getDeclaringClass().getSimpleName()
                : r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
    }

    /** A clip or an output line: its format, its length and its play position, in microseconds. */
    private static final class Line implements InvocationHandler {
        private final Vector<LineListener> listeners = new Vector<>();
        private AudioFormat format;
        private int bufferSize;
        private long length = Long.MAX_VALUE; // an output line has no end
        private long played;
        private long since = -1; // when it was started, while it runs
        private boolean open;

        private synchronized long position() {
            return Math.min(length, played + (since < 0 ? 0 : (System.currentTimeMillis() - since) * 1000));
        }

        private long microseconds(long bytes) {
            return (long) (bytes / format.getFrameSize() * 1000000d / format.getFrameRate());
        }

        public Object invoke(Object self, Method m, Object[] args) throws Exception {
            javax.sound.sampled.Line line = (javax.sound.sampled.Line) self;
            switch (m.getName()) {
                case "open":
                    if (args[0] instanceof AudioInputStream) {
                        format = ((AudioInputStream) args[0]).getFormat();
                        length = microseconds(((InputStream) args[0]).readAllBytes().length);
                    } else {
                        format = (AudioFormat) args[0];
                        bufferSize = (Integer) args[1];
                    }
                    open = true;
                    send(line, LineEvent.Type.OPEN);
                    return null;
                case "start":
                    synchronized (this) {
                        if (since >= 0) {
                            return null;
                        }
                        since = System.currentTimeMillis();
                    }
                    send(line, LineEvent.Type.START);
                    if (length < Long.MAX_VALUE) {
                        ENDS.schedule(new TimerTask() {
                            public void run() {
                                end(line);
                            }
                        }, Math.max(0, (length - played) / 1000));
                    }
                    return null;
                case "stop":
                    if (halt()) {
                        send(line, LineEvent.Type.STOP);
                    }
                    return null;
                case "close":
                    halt();
                    open = false;
                    send(line, LineEvent.Type.CLOSE);
                    return null;
                case "write":
                    int count = (Integer) args[2];
                    LockSupport.parkNanos(microseconds(count) * 1000);
                    return count;
                case "getMicrosecondPosition":
                    return position();
                case "getBufferSize":
                    return bufferSize;
                case "isOpen":
                    return open;
                case "isActive":
                    return since >= 0;
                case "addLineListener":
                    listeners.addElement((LineListener) args[0]);
                    return null;
                default:
                    return standard(self, m, args);
            }
        }

        /** Stops the play head where it is; true when it was running. */
        private synchronized boolean halt() {
            if (since < 0) {
                return false;
            }
            played = position();
            since = -1;
            return true;
        }

        /** A clip played to its end stops there, as a sound card's does. */
        private void end(javax.sound.sampled.Line line) {
            if (position() >= length && halt()) {
                send(line, LineEvent.Type.STOP);
            }
        }

        private void send(javax.sound.sampled.Line line, LineEvent.Type type) {
            LineEvent event = new LineEvent(line, type, AudioSystem.NOT_SPECIFIED);
            for (Object listener : listeners.toArray()) {
                ((LineListener) listener).update(event);
            }
        }
    }
}
