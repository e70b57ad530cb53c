import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in sound device for machines without one (registered in META-INF/services): its clips take the
 * samples and play nothing, so MicroEmulator's players can be made and started.
 */
public class SilentMixer extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "A sound device that plays nothing", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) silent(Mixer.class);
    }

    private static Object silent(Class<?> type) {
        return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            String name = m.getName();
            Class<?> r = m.getReturnType();
            if (name.equals("equals")) {
                return self == args[0];
            } else if (name.equals("getMixerInfo")) {
                return INFO;
            } else if (name.equals("getLine")) {
                return silent(Clip.class);
            } else if (name.equals("isLineSupported")) {
                return ((Line.Info) args[0]).getLineClass() == Clip.class;
            }
            return r == boolean.class ? false : r == int.class ? name.equals("hashCode") ? System.identityHashCode(self) : -1
                    : r == long.class ? 0L : r == float.class ? 0f : r == String.class ? "silent " + type.getSimpleName()
                    : r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
        });
    }
}
