// Engine stand-in (libClawApp / libHadsSDK are native and not rebuilt): records every call that the
// Java layer makes into the engine, and answers from engine.properties beside this folder.
package enginestub;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class Engine {
    private static final List<Object[]> calls = new ArrayList<>();
    private static final Properties settings = new Properties();

    static {
        try (FileReader in = new FileReader("stubs/engine/engine.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Engine() {}

    /** Keeps one received call: its name, then its arguments. */
    public static synchronized void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        Engine.class.notifyAll();
    }

    /** The arguments of each received call of that name, oldest first. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls)
            if (call[0].equals(name)) found.add(Arrays.copyOfRange(call, 1, call.length));
        return found;
    }

    /** The calls of that name once there are at least count, waiting up to five seconds for calls from another thread. */
    public static synchronized List<Object[]> await(String name, int count) {
        long end = System.currentTimeMillis() + 5000;
        List<Object[]> found;
        try {
            while ((found = calls(name)).size() < count && System.currentTimeMillis() < end)
                Engine.class.wait(100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** The arguments of the last call of that name, after waiting for one as await does; null if none came. */
    public static synchronized Object[] last(String name) {
        List<Object[]> found = await(name, 1);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static synchronized void reset() {
        calls.clear();
    }

    public static String setting(String key) {
        return settings.getProperty(key);
    }

    public static int intSetting(String key) {
        return Integer.decode(settings.getProperty(key));
    }

    public static synchronized String dump() {
        StringBuilder out = new StringBuilder();
        for (Object[] call : calls)
            out.append(call[0]).append(Arrays.deepToString(Arrays.copyOfRange(call, 1, call.length))).append('\n');
        return out.toString();
    }
}
