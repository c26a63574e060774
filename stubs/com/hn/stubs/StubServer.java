/*
 * Stand-in harness for the tests and the README example (not part of the library).
 * One HTTP server on IP:80 and one HTTPS server on IP:443 (IP = system property stubs.ip,
 * default 127.0.0.1), started once per JVM, route each request on its Host header to the
 * stand-in registered for that host. The hosts file named by -Djdk.net.hosts.file is written
 * on start, so that every host below resolves to IP; the HTTPS certificate is the keystore the
 * build makes (-Djavax.net.ssl.keyStore / trustStore).
 */
package com.hn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The address every stand-in listens on. */
    public static final String IP = System.getProperty("stubs.ip", "127.0.0.1");

    /** Every host name the library reaches; the keystore's SANs in pom.xml list the same. */
    public static final String[] HOSTS = {
            "api.1cloudsp.com", "smssh1.253.com",
            "upload.qiniup.com", "upload-jjh.qiniup.com", "upload-xs.qiniup.com", "up.qiniup.com",
            "up-jjh.qiniup.com", "up-xs.qiniup.com", "rs.qbox.me", "rsf.qbox.me", "uc.qbox.me",
            "api.qiniu.com", "fusion.qiniuapi.com", "files.qiniu.test",
            "hn-1250000000.cos.ap-guangzhou.myqcloud.com", "sts.tencentcloudapi.com",
            "oapi.dingtalk.com", "fy.iciba.com", "fanyi.qq.com", "fanyi.youdao.com",
            "a1.easemob.com", "api.jpush.cn", "device.jpush.cn", "report.jpush.cn",
            "cns.api.qcloud.com", "asr.tencentcloudapi.com", "api.weixin.qq.com",
            "poll.kuaidi100.com", "www.kuaidi100.com", "api.ooopn.com"};

    private static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<>();
    private static boolean started;

    private StubServer() {
    }

    /** Routes requests for host to handler (replacing an earlier one), starting the server first. */
    public static void route(String host, HttpHandler handler) {
        start();
        ROUTES.put(host, handler);
    }

    /** Starts a server of its own on IP and a free port for handler; returns its base URL. */
    public static String local(HttpHandler handler) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(IP, 0), 0);
            server.createContext("/", guarded(handler));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            return "http://" + IP + ":" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the hosts file and starts the shared servers once per JVM. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            writeHosts();
            HttpHandler router = exchange -> {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                HttpHandler handler = ROUTES.get(host);
                if (handler == null) {
                    Http.send(exchange, 404, "text/plain", ("no stand-in for " + host).getBytes(StandardCharsets.UTF_8));
                } else {
                    handler.handle(exchange);
                }
            };
            HttpServer http = HttpServer.create(new InetSocketAddress(IP, 80), 0);
            http.createContext("/", guarded(router));
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(IP, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", guarded(router));
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
    }

    private static void writeHosts() throws IOException {
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) {
            throw new IllegalStateException("-Djdk.net.hosts.file is not set");
        }
        // With jdk.net.hosts.file set, the JVM resolves names only from this file rather than from
        // the system resolver, so any host not written here fails to resolve instead of reaching
        // the real service.
        StringBuilder sb = new StringBuilder("127.0.0.1 localhost\n");
        sb.append("127.0.0.1 ").append(hostName()).append('\n');
        for (String host : HOSTS) {
            sb.append(IP).append(' ').append(host).append('\n');
        }
        Files.write(Paths.get(file), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String hostName() throws IOException {
        String name = System.getenv("HOSTNAME");
        if (name == null || name.isEmpty()) {
            name = new String(Files.readAllBytes(Paths.get("/etc/hostname")), StandardCharsets.UTF_8).trim();
        }
        return name;
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Answers 500 with the error's text when a stand-in fails, instead of dropping the connection. */
    private static HttpHandler guarded(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                Http.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

}
