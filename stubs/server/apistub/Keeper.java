/*
 * Part of the stand-ins for the cloud API (ApiServer) and the meter (DeviceStub): a daemon thread
 * per stand-in listener, named after its port or address, that lets another class
 * loader of this JVM (another Robolectric sandbox, with its own copy of the stand-in's classes)
 * find that listener and stop it.
 */
package apistub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

public final class Keeper extends Thread {
    public final Object owner;
    private final CountDownLatch stopped;

    public Keeper(String name, Object owner, CountDownLatch stopped) {
        super(name);
        this.owner = owner;
        this.stopped = stopped;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            stopped.await();
        } catch (InterruptedException ignored) {
            // exit
        }
    }

    /** Stops the listener that another class loader keeps under that name; tells whether there was one. */
    public static boolean stopForeignCopy(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals(name) || t.getClass() == Keeper.class) continue;
            try {
                Field f = t.getClass().getField("owner");
                f.setAccessible(true);
                Object other = f.get(t);
                Method stop = other.getClass().getMethod("stop");
                stop.setAccessible(true);
                stop.invoke(other);
                return true;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
        return false;
    }
}
