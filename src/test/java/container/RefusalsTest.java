/*
 * Starts a container whose data root holds only the handler settings, with the watchdog off and
 * the device not enrolled, and checks that commands which need those refuse on both handlers. Also
 * covers uploadconfig with no cloud upload URL, where an extra URL and a registered
 * IConfigurationsReadyCallback lead to DELIVERED instead of an upload. Another test shows the comm
 * handler answering while the client identity is unregistered. All tests share one container, and
 * any service or property a test changes is restored in finally.
 */
package container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/** The refusals that the commands check: no watchdog, not enrolled, no tunnel configuration. */
public class RefusalsTest {
    static Running running;

    @BeforeClass
    public static void start() throws Exception {
        File root = Files.createTempDirectory("data").toFile();
        File settings = new File(root, "configuration/machine");
        settings.mkdirs();
        // Copies the handler .cfg files from the working directory, so both handlers start
        // configured while the data root holds no logs and no tunnel configurations.
        for (File handler : new File("configuration/machine").listFiles()) {
            Files.copy(handler.toPath(), new File(settings, handler.getName()).toPath());
        }
        // Starts the container with the watchdog off and the device not enrolled; the refusals
        // below depend on these two settings.
        running = Running.start(root, "container.watchdog=false", "container.enrolled=false");
    }

    @AfterClass
    public static void stop() throws Exception {
        running.close();
    }

    static void refusedByBoth(String command) throws Exception {
        // The same word must fail on the machine handler, through its console status line, and on
        // the comm handler, through its CommandStatus.
        MachineHandlerTest.assertStatus("FAILURE", running.machine("-", "{\"Command\":\"" + command + "\"}"));
        assertEquals(TaskStatus.FAILURE, running.comm("r", command, "").getStatus());
    }

    @Test
    public void restartAndEnablewebAreRefusedWithoutWatchdog() throws Exception {
        refusedByBoth("restart");
        refusedByBoth("enableweb");
        // Waits 2.5 s before checking, so a refused restart that stopped the framework later would
        // still be caught.
        Thread.sleep(2500);
        assertEquals(Bundle.ACTIVE, running.container.framework.getState());
    }

    @Test
    public void httpTunnelCommandsFailWithoutTunnelConfiguration() throws Exception {
        // No tunnel configuration exists in this data root, so there is nothing to switch and the
        // command fails.
        refusedByBoth("enablehttptunnel");
    }

    @Test
    public void renewCertificateFailsWhenTheIdentityRefuses() throws Exception {
        // With the container started as not enrolled, the identity refuses the renewal and both
        // handlers report failure.
        refusedByBoth("renew_certificate");
    }

    @Test
    public void commHandlerStartsWhileTheIdentityIsAway() throws Exception {
        String pid = CommHandlerTest.PID;
        String extra = running.container.cloud.address() + "/no-identity";
        // With the identity gone there is no device id, so uploadconfig must fail with exactly
        // this message instead of hanging or crashing the handler.
        running.container.identity.unregister();
        try {
            running.configure(pid, pid + ".additional.upload.url", extra);
            CommandStatus status = running.comm("n", "uploadconfig", "");
            assertEquals("Error uploading the configurations: No device id is available", status.getStatusMessage());
        } finally {
            // Registers a new identity and stores its registration back, so the container, which
            // the later tests still use, can unregister it again.
            running.container.identity = running.context().registerService(IClientIdentity.class,
                    new StandIns.ClientIdentity(running.container.cloud.address()), null);
            running.configure(pid, pid + ".additional.upload.url", "");
        }
    }

    @Test
    public void uploadconfigFailsWithoutUploadTargetAndHandsFoldersToTheCallback() throws Exception {
        // No cloud upload URL exists here, so both handlers refuse, and each cloud client reports
        // a null cloud URL.
        refusedByBoth("uploadconfig");
        for (ServiceReference<ICloudClient> ref : running.context().getServiceReferences(ICloudClient.class, null)) {
            assertNull(running.context().getService(ref).getPredixCloudServiceUrl());
        }

        // The callback only records the folders it is handed; with no cloud URL but an extra URL
        // set, uploadconfig hands the folders to it.
        final AtomicReference<String[]> handed = new AtomicReference<>();
        ServiceRegistration<IConfigurationsReadyCallback> callback = running.context()
                .registerService(IConfigurationsReadyCallback.class, folders -> handed.set(folders), null);
        String extra = running.container.cloud.address() + "/extra";
        try {
            // The extra URL is set on both handlers so that each one reports it as a cloud client,
            // as checked next.
            for (String pid : new String[] { MachineHandlerTest.PID, CommHandlerTest.PID }) {
                running.configure(pid, pid + ".additional.upload.url", extra);
            }
            for (ServiceReference<ICloudClient> ref : running.context().getServiceReferences(ICloudClient.class, null)) {
                assertEquals(extra, running.context().getService(ref).getExtraUploadServiceUrl().toString());
            }
            String out = running.machine("-", "{\"Command\":\"uploadconfig\"}");
            MachineHandlerTest.assertStatus("DELIVERED", out);
            // getAndSet(null) clears the record, so the check after the comm command proves that
            // handler handed the folders itself.
            assertArrayEquals(new String[] { "configuration/machine", "configuration/pfa" }, handed.getAndSet(null));
            assertEquals(TaskStatus.DELIVERED, running.comm("c", "uploadconfig", "").getStatus());
            assertArrayEquals(new String[] { "configuration/machine", "configuration/pfa" }, handed.get());
        } finally {
            callback.unregister();
        }
    }
}
