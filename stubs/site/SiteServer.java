/*
 * Stand-in for the hosts outside this project that the app reads over HTTPS (the website, the
 * upload catalogue, the update site and the release list): a small HTTPS server on 127.0.0.1:443
 * that serves the files of one folder, as folder/{host}/{path}. The hosts file beside it points
 * those names at 127.0.0.1 (-Djdk.net.hosts.file), and the build makes the certificate that the
 * server shows (-Dsite.keystore) and the test JVM trusts.
 */
package site;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
    private static HttpsServer server;
    private static volatile File root;

    private SiteServer() {}

    /** Serves this folder from now on, starting the server the first time. */
    public static synchronized void serve(File folder) throws Exception {
        root = folder;
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("site.keystore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":[0-9]+$", "");
            // The query string is dropped, so every query on a path gets the same file, unlike the
            // real hosts.
            String path = exchange.getRequestURI().getPath();
            File file = new File(new File(root, host), path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                // No Content-Type header is sent for any file, unlike the real hosts.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
    }
}
