// Runs StubServer (stand-in for the app's servers and radio streams) by hand, from the project
// folder as root: java -cp target/test-classes:<gson jar> stubserver.StubMain (target/tls from the build).
package stubserver;

public final class StubMain {
    private StubMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer.ensureStarted();
        System.out.println("Stub server: https://127.0.0.1:443, radio http://127.0.0.1:8020/live and :8010/live (Ctrl-C stops)");
        Thread.currentThread().join();
    }
}
