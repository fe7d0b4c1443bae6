package ru.syvitro.dark;

import java.io.File;
import java.net.Socket;

import ru.syvitro.dark.app.App;

/**
 * Starts the stand-in server (stubs/server) once for the whole test JVM and stops it when the JVM
 * ends. A server that already answers is used as it is.
 */
public final class StubServerProcess {

    private StubServerProcess() {
    }

    public static synchronized void ensureStarted() throws Exception {
        deliverHttpAnswersOnTheMainThread();
        if (System.getProperty("stub.server.started") != null || answers()) return;
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StubServer.java", "target/stub-keystore.p12", "stubpass")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !answers(); i++) {
            if (!process.isAlive()) throw new IllegalStateException("stub server ended: see target/stub-server.log");
            Thread.sleep(100);
        }
        System.setProperty("stub.server.started", "true");
    }

    /**
     * On a phone Retrofit hands its answers to the main thread; it tells a phone by the VM's name,
     * which here is the JVM's. Its platform is chosen once, when first used, so it is made to see
     * Android's VM for that moment.
     */
    private static void deliverHttpAnswersOnTheMainThread() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            App.getFrogoApi();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private static boolean answers() {
        try (Socket ignored = new Socket("vk.com", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
