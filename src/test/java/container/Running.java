package container;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/** The container stand-in running in this JVM on a fresh data root, as the README starts it. */
final class Running implements AutoCloseable {
    final File root;
    final Container container;
    private final Thread runner;

    /** Settings are "name=value" system properties; the data root is a new temporary folder. */
    static Running start(String... settings) throws Exception {
        return start(Files.createTempDirectory("data").toFile(), settings);
    }

    /** A data root, reached through a symbolic link, with log files and configuration folders to upload. */
    static File dataRootWithFiles() throws IOException {
        File real = Files.createTempDirectory("data").toFile();
        File root = new File(real.getPath() + "-link");
        Files.createSymbolicLink(root.toPath(), real.toPath());
        for (String name : new String[] { "logs/a.log", "logs/sub/b.log.gz", "logs/other.txt", "configuration/pfa/p.cfg",
                "configuration/pfa/.hidden", "configuration/pfa/sub/s.cfg", "configuration/install/i.cfg", "secret.log" }) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        }
        return root;
    }

    static Running start(File root, String... settings) throws Exception {
        for (String name : new String[] { "container.watchdog", "container.enrolled", "container.config.callback" }) {
            System.clearProperty(name);
        }
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            System.setProperty(pair[0], pair[1]);
        }
        System.setProperty("predix.data.dir", root.getPath());
        return new Running(root);
    }

    private Running(File root) throws Exception {
        this.root = root;
        container = new Container();
        container.start();
        runner = new Thread(() -> {
            try {
                container.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        runner.start();
    }

    /** Types a machine command line and returns what the container printed. */
    String machine(String callback, String json) throws Exception {
        return container.execute("machine Machine " + callback + " " + json);
    }

    /** Types a comm command line and returns the status that the cloud gateway was handed. */
    CommandStatus comm(String id, String command, String more) throws Exception {
        container.execute("comm {\"id\":\"" + id + "\",\"commandHandlerType\":\"Machine\",\"command\":\"" + command + "\"" + more + "}");
        return status(id);
    }

    CommandStatus status(String id) throws InterruptedException {
        CommandStatus status = container.gateway.submitted.poll(30, TimeUnit.SECONDS);
        assertNotNull("no status submitted for " + id, status);
        assertTrue(status.getTaskId().equals(id));
        return status;
    }

    /** The body of the last request that the cloud stand-in received, with its path in the name. */
    String lastBody(String path) throws IOException {
        File[] bodies = new File(root, "cloud").listFiles();
        Arrays.sort(bodies, Comparator.comparing((File f) -> Integer.valueOf(f.getName().split("-")[0])));
        File last = bodies[bodies.length - 1];
        assertTrue(last.getName(), last.getName().contains(path.replaceAll("[^A-Za-z0-9.-]+", "_")));
        return new String(Files.readAllBytes(last.toPath()), StandardCharsets.ISO_8859_1);
    }

    int bodies() {
        return new File(root, "cloud").list().length;
    }

    static List<String> zipEntries(String multipart) throws IOException {
        byte[] bytes = multipart.substring(multipart.indexOf("PK\003\004")).getBytes(StandardCharsets.ISO_8859_1);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    BundleContext context() {
        return container.framework.getBundleContext();
    }

    Configuration configuration(String pid) throws IOException {
        return context().getService(context().getServiceReference(ConfigurationAdmin.class)).getConfiguration(pid, null);
    }

    Configuration[] configurations(String filter) throws Exception {
        return context().getService(context().getServiceReference(ConfigurationAdmin.class)).listConfigurations(filter);
    }

    /** Sets one property of a handler's configuration and waits for the handler to come back. */
    void configure(String pid, String key, String value) throws Exception {
        Configuration configuration = configuration(pid);
        // getProperties gives a private copy, so it can be changed and handed back.
        Dictionary<String, Object> properties = configuration.getProperties();
        properties.put(key, value);
        configuration.update(properties);
        for (int i = 0; i < 300 && !String.valueOf(extraUploadUrl(pid)).equals(value.isEmpty() ? "null" : value); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }

    /** The extra upload URL that the handler of the PID serves as a cloud client. */
    private Object extraUploadUrl(String pid) throws Exception {
        for (ServiceReference<ICloudClient> ref : context().getServiceReferences(ICloudClient.class, "(handler=" + pid + ")")) {
            return context().getService(ref).getExtraUploadServiceUrl();
        }
        return "none";
    }

    /** Waits until the framework has stopped for good and the container has ended. */
    boolean ended() throws InterruptedException {
        runner.join(30000);
        return !runner.isAlive() && container.framework.getState() != Bundle.ACTIVE;
    }

    /** A server on this machine that answers every request with 500. */
    static HttpServer failingServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fail";
    }

    @Override
    public void close() throws Exception {
        if (runner.isAlive()) {
            container.execute("quit");
            runner.join(30000);
        }
    }
}
