// Runs the stand-in servers of StubServer by hand (stand-in for the app's backend, YouTube search
// and radio streams), e.g. from the project folder, as root (port 443):
//   java -cp target/test-classes:<gson jar> -Dstub.serverKeystore=target/tls/server.p12 stubserver.StubMain
// Clients then need the hosts file and trust store of target/tls (see pom.xml, surefire argLine).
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
