// Stand-in for the device's OSGi container and its command framework: it embeds the real OSGi
// runtime (Apache Felix with SCR, Configuration Admin and FileInstall), registers the stand-in
// services, loads the project bundle and hands typed command lines to the handler services.
package container;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.felix.framework.FrameworkFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The constructor fixes the data root (target/data under container.home unless predix.data.dir is
 * set), starts the HTTP receiver and builds a Felix framework whose FileInstall watches a
 * configuration folder that is copied from the project only when that folder does not exist yet.
 * start() initialises the framework, registers the service objects, installs and starts the
 * bundles only when the system bundle is the only one installed, and opens trackers for both
 * handler interfaces. run() blocks on the framework: after each stop for an update it starts it
 * again and tracks again, and any other stop ends run() and the HTTP receiver. execute() needs
 * start() first and hands each typed line to whichever tracked handler is current.
 */
public final class Container {
    /** The packages that the bundle imports from the class path, exported by the system bundle. */
    static final String EXTRA_PACKAGES = "org.osgi.service.cm;version=1.6.0,org.slf4j;version=1.7.36,"
            + "org.codehaus.jackson.map;version=1.9.13,org.codehaus.jackson.type;version=1.9.13,"
            + "org.bouncycastle.util.encoders;version=1.80,org.apache.http,org.apache.http.client.methods,"
            + "org.apache.http.entity,org.apache.http.entity.mime,com.ge.dspmicro.cloud.gateway.api,"
            + "com.ge.dspmicro.device.api.clientidentity,com.ge.dspmicro.device.api.commandframework,"
            + "com.ge.dspmicro.device.api.config,com.ge.dspmicro.device.api.frameworkcomm,"
            + "com.ge.dspmicro.device.api.techconsole,com.ge.dspmicro.httpclient.api,"
            + "com.ge.dspmicro.security.admin.api,com.ge.predixmachine.datamodel.commandcomm,"
            + "com.ge.predixmachine.datamodel.gateway";

    final String dataRoot;
    final CloudServer cloud;
    final StandIns.CloudGateway gateway = new StandIns.CloudGateway();
    final Framework framework;
    /** The client identity's registration, so that it can go away and come back as on a device. */
    ServiceRegistration<?> identity;
    private final File home = new File(System.getProperty("container.home", "."));
    private volatile ServiceTracker<com.ge.dspmicro.device.api.commandframework.ICommandHandler, ?> machine;
    private volatile ServiceTracker<com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler, ?> comm;

    public Container() throws IOException {
        if (System.getProperty("predix.data.dir") == null) {
            System.setProperty("predix.data.dir", new File(home, "target/data").getPath());
        }
        dataRoot = System.getProperty("predix.data.dir");
        cloud = new CloudServer(new File(dataRoot, "cloud"), Integer.getInteger("container.cloud.port", 0));
        System.out.println("cloud: listening on " + cloud.address());
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", new File(dataRoot, "felix-cache").getPath());
        config.put("org.osgi.framework.system.packages.extra", EXTRA_PACKAGES);
        config.put("felix.service.urlhandlers", "false");
        config.put("felix.fileinstall.dir", seed().getPath());
        config.put("felix.fileinstall.noInitialDelay", "true");
        config.put("felix.fileinstall.poll", "500");
        framework = new FrameworkFactory().newFramework(config);
    }

    /** A new data root gets the handlers' settings and those of the stand-in services. */
    private File seed() throws IOException {
        File target = new File(dataRoot, "configuration/machine");
        if (!target.isDirectory()) {
            target.mkdirs();
            for (String from : new String[] { "configuration/machine", "stubs/configuration/machine" }) {
                for (File file : new File(home, from).listFiles()) {
                    Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target;
    }

    /** Starts the framework, registers the stand-ins and, on a first start, installs the bundles. */
    public void start() throws Exception {
        framework.init();
        BundleContext context = framework.getBundleContext();
        context.registerService(com.ge.dspmicro.device.api.techconsole.ITechconsole.class, new StandIns.Techconsole(), null);
        identity = context.registerService(com.ge.dspmicro.device.api.clientidentity.IClientIdentity.class,
                new StandIns.ClientIdentity(cloud.address()), null);
        context.registerService(new String[] { com.ge.dspmicro.httpclient.api.IHttpClientFactory.class.getName(),
                com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory.class.getName() },
                new StandIns.HttpClientFactory(), null);
        context.registerService(com.ge.dspmicro.security.admin.api.ISecurityUtils.class, new StandIns.SecurityUtils(framework), null);
        context.registerService(com.ge.dspmicro.cloud.gateway.api.ICloudGateway.class, gateway, null);
        if (Boolean.getBoolean("container.config.callback")) {
            context.registerService(com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback.class,
                    new StandIns.ConfigurationsReady(), null);
        }
        if (context.getBundles().length == 1) {
            List<Bundle> bundles = new ArrayList<>();
            File[] jars = new File(home, "target/runtime-bundles").listFiles();
            Arrays.sort(jars);
            for (File jar : jars) {
                bundles.add(context.installBundle(jar.toURI().toString()));
            }
            bundles.add(context.installBundle(new File(home, "target/com.ge.dspmicro.commandhandler.machine-1.0.0.jar").toURI().toString()));
            for (Bundle bundle : bundles) {
                bundle.start();
            }
        }
        framework.start();
        track();
    }

    /** Like the command framework, holds each handler service from the moment it is registered. */
    private void track() throws Exception {
        final BundleContext context = framework.getBundleContext();
        machine = new ServiceTracker<>(context, com.ge.dspmicro.device.api.commandframework.ICommandHandler.class, null);
        comm = new ServiceTracker<>(context, com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler.class, null);
        machine.open();
        comm.open();
        context.addBundleListener(new SynchronousBundleListener() {
            @Override
            public void bundleChanged(BundleEvent event) {
                if (event.getBundle().getBundleId() == Constants.SYSTEM_BUNDLE_ID && event.getType() == BundleEvent.STOPPING) {
                    machine.close();
                    comm.close();
                    context.removeBundleListener(this);
                }
            }
        });
        machine.waitForService(30000);
        comm.waitForService(30000);
        TreeSet<String> components = new TreeSet<>();
        for (ServiceReference<?> ref : context.getAllServiceReferences(null, "(component.name=*)")) {
            components.add((String) ref.getProperty("component.name"));
        }
        System.out.println("ready: " + components.size() + " components registered " + components);
    }

    /** Brings the framework back after each in-place restart; returns once it is stopped for good. */
    public void run() throws Exception {
        while (framework.waitForStop(0).getType() == FrameworkEvent.STOPPED_UPDATE) {
            // Felix starts itself again after an update; start() then only makes sure of it.
            for (int i = 0; i < 600 && framework.getState() != Bundle.ACTIVE; i++) {
                Thread.sleep(100);
            }
            framework.start();
            track();
        }
        cloud.stop();
    }

    /** Carries out one command line and returns what it printed. */
    public String execute(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String out;
        if (words[0].equals("machine") && words.length == 2) {
            String[] parts = words[1].split("\\s+", 3);
            com.ge.dspmicro.device.api.commandframework.ICommandHandler handler =
                    (com.ge.dspmicro.device.api.commandframework.ICommandHandler) machine.getService();
            if (handler == null || parts.length < 3) {
                out = "no machine handler, or usage: machine <handler type> <callback URL or -> <command JSON>";
            } else {
                StringBuffer reason = new StringBuffer();
                StringBuffer details = new StringBuffer();
                CommandStatus status = handler.processCommand(parts[0], parts[2],
                        parts[1].equals("-") ? null : new URL(parts[1]), reason, details);
                out = "status: " + status + "\nreason: " + reason + "\n" + details;
            }
        } else if (words[0].equals("comm") && words.length == 2) {
            com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler handler =
                    (com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler) comm.getService();
            if (handler == null) {
                out = "no comm handler";
            } else {
                handler.processCommand(edgeCommand(words[1]));
                out = "comm: handed over";
            }
        } else if (words[0].equals("quit")) {
            framework.stop();
            out = "quit";
        } else {
            out = "commands: machine <handler type> <callback URL or -> <command JSON> | comm <EdgeCommand JSON> | quit";
        }
        System.out.println(out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static EdgeCommand edgeCommand(String json) throws IOException {
        Map<String, Object> fields = new ObjectMapper().readValue(json, Map.class);
        EdgeCommand.Builder builder = EdgeCommand.newBuilder();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getKey().equals("params")) {
                for (Map.Entry<String, Object> param : ((Map<String, Object>) field.getValue()).entrySet()) {
                    builder.putParams(param.getKey(), String.valueOf(param.getValue()));
                }
            } else {
                builder.setField(EdgeCommand.getDescriptor().findFieldByName(field.getKey()), String.valueOf(field.getValue()));
            }
        }
        return builder.build();
    }

    public static void main(String[] args) throws Exception {
        final Container container = new Container();
        container.start();
        Thread reader = new Thread("commands") {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
                        if (!line.trim().isEmpty()) {
                            try {
                                container.execute(line);
                            } catch (Exception e) {
                                System.out.println("error: " + e);
                            }
                        }
                    }
                    container.execute("quit");
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        container.run();
        System.exit(0);
    }
}
