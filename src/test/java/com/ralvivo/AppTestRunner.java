/*
 * JUnit runner for the app tests. Before every test it turns on Robolectric's installing of
 * manifest content providers, through reflection on the sandbox's test environment, and only then
 * lets the normal setup run. Its constructor, run once per test class, starts the stub HTTPS
 * server at most once per JVM. A failure is kept in serverProblem, so every test class after it
 * fails with the same message rather than trying again.
 */
package com.ralvivo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The test host's part, not app code. Tests (and the start) run under this runner so that
 * Robolectric does what a device does here: it installs the content providers the manifest
 * declares (Picasso's, androidx.startup's InitializationProvider for WorkManager), which
 * Robolectric 4.18.1 leaves off. Once per JVM, before the first test, it also starts the stub
 * HTTPS server (stubs/server/StubServer.java) as its own process on 127.0.0.1:443.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Both fields are static and guarded by the synchronized start method, so every test class
     * sees one outcome.
     */
    private static boolean serverTried;
    private static String serverProblem;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        startStubServer();
        // Failing in the constructor stops the whole class before any test runs against a missing
        // server.
        if (serverProblem != null) throw new InitializationError(serverProblem);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The method is looked up by name at run time on the environment's class from the sandbox;
        // it is set before super.beforeTest so the providers are in place when the application is
        // set up.
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static synchronized void startStubServer() {
        if (serverTried) return;
        serverTried = true;
        File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        File source = new File(base, "stubs/server/StubServer.java");
        // This check comes before launching, so a server left over from an earlier run also counts
        // as taken.
        if (listening()) {
            serverProblem = "127.0.0.1:443 is already taken by another process; stop it (the tests"
                    + " start their own stub server, with this build's certificate)";
            return;
        }
        File log = new File(base, "target/stub/server.log");
        log.getParentFile().mkdirs();
        try {
            // Runs the source file directly with the current JDK's java, passing the keystore, its
            // password and the data folder; all output goes to the log file.
            Process server = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    source.getPath(), new File(base, "target/stub/stub.p12").getPath(), "changeit",
                    new File(base, "stubs/data").getPath())
                    .directory(base).redirectErrorStream(true).redirectOutput(log).start();
            // The server process is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            long deadline = System.currentTimeMillis() + 30_000;
            // Polls every 200 ms for up to 30 s, and stops early if the process dies.
            while (server.isAlive() && System.currentTimeMillis() < deadline) {
                if (listening()) return;
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            serverProblem = "stub server did not start: " + e;
            return;
        }
        // Reached when the process exited or 30 s went by without a connection.
        serverProblem = "stub server is not listening on 127.0.0.1:443, see " + log;
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            // A 500 ms connect timeout; refusal or timeout both count as not listening.
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
