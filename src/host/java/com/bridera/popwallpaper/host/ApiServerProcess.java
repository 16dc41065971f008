package com.bridera.popwallpaper.host;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stand-in API server (stubs/server/ApiServer.java) with this JDK, once per JVM, unless
 * something already answers on its port; it is stopped when the JVM exits.
 */
public final class ApiServerProcess {

    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null || answers()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/server/ApiServer.java")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/api-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 600 && !answers(); i++) Thread.sleep(50);
        if (!answers()) throw new IllegalStateException("ApiServer did not start: see target/api-server.log");
    }

    private static boolean answers() {
        try (Socket socket = new Socket("localhost", 8731)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
