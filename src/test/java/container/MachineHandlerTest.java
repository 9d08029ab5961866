/*
 * Types each command of the machine handler into the one container shared by the class and checks
 * the console text it returns, which starts with "status: X" and a newline. running.machine takes
 * a callback URL and the command JSON; "-" is passed where a command sends nothing to a callback.
 * Side effects are checked as in CommHandlerTest: recorded request bodies, configuration
 * properties, files under the data root. Further checks cover the log listing, the ICloudClient
 * services of both handlers and the registered command components. A test that changes shared
 * state, such as the extra upload URL or the logs folder, puts it back in finally.
 */
package container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.config.ICloudClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;

/** The commands of the command-framework handler ("machine"), typed into the running container. */
public class MachineHandlerTest {
    /**
     * Handler configuration PID; it prefixes the extra upload URL property, and its .cfg file is
     * expected in the zip.
     */
    static final String PID = "com.ge.dspmicro.device.commandhandler.machine";
    static Running running;

    @BeforeClass
    public static void start() throws Exception {
        running = Running.start(Running.dataRootWithFiles());
    }

    @AfterClass
    public static void stop() throws Exception {
        running.close();
    }

    /**
     * Compares the whole first line, newline included, so "SUCCESS" does not match a longer status
     * word; on failure the full output is shown. RefusalsTest and RestartTest use it too.
     */
    static void assertStatus(String expected, String out) {
        assertTrue(out, out.startsWith("status: " + expected + "\n"));
    }

    static String command(String json) throws Exception {
        // "-" fills the callback URL slot; the log-listing and ipaddress tests pass a real URL
        // there instead.
        return running.machine("-", json);
    }

    @Test
    public void uploadconfigSendsZipOfTheFoldersRelativeToTheDataRoot() throws Exception {
        assertStatus("SUCCESS", command("{\"Command\":\"uploadconfig\"}"));
        String body = running.lastBody("/svc/config/v1/device/device-1/upload");
        // The deviceId part carries device-1, the same id that the upload URL path names.
        assertTrue(body.contains("name=\"deviceId\"\r\n\r\ndevice-1"));
        List<String> entries = Running.zipEntries(body);
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("configuration/pfa/p.cfg", "configuration/install/i.cfg",
                "configuration/machine/" + PID + ".cfg")));
        // Hidden files and files in subfolders are left out; only the visible top-level files of
        // each folder are zipped.
        assertFalse(entries.toString(), entries.contains("configuration/pfa/.hidden") || entries.contains("configuration/pfa/sub/s.cfg"));
        assertFalse(new File(running.root, "appdata/temp/configs.zip").exists());
    }

    @Test
    public void uploadconfigFailsWhenTheExtraTargetAnswersAnError() throws Exception {
        HttpServer failing = Running.failingServer();
        try {
            // With this extra target set, its error answer fails the command, and the output must
            // show the 500.
            running.configure(PID, PID + ".additional.upload.url", Running.url(failing));
            String out = command("{\"Command\":\"uploadconfig\"}");
            assertStatus("FAILURE", out);
            assertTrue(out, out.contains("500"));
        } finally {
            running.configure(PID, PID + ".additional.upload.url", "");
            failing.stop(0);
        }
    }

    @Test
    public void enableAndDisableWebSwitchTheConsoleAndSayWhenAlreadyThere() throws Exception {
        assertStatus("SUCCESS", command("{\"Command\":\"enableweb\"}"));
        String again = command("{\"Command\":\"enableweb\"}");
        assertStatus("SUCCESS", again);
        assertTrue(again, again.contains("already enabled"));
        assertStatus("SUCCESS", command("{\"Command\":\"disableweb\"}"));
        // Disabling twice is answered like enabling twice: success with a message that says so.
        assertTrue(command("{\"Command\":\"disableweb\"}").contains("already disabled"));
    }

    @Test
    public void httpTunnelCommandsSetEveryTunnelConfiguration() throws Exception {
        for (boolean active : new boolean[] { true, false }) {
            assertStatus("SUCCESS", command("{\"Command\":\"" + (active ? "enable" : "disable") + "httptunnel\"}"));
            Configuration[] tunnels = running.configurations("(service.factoryPid=com.ge.dspmicro.httptunnel.client)");
            // This data root holds exactly two tunnel client configurations, so both must switch
            // each time.
            assertEquals(2, tunnels.length);
            for (Configuration tunnel : tunnels) {
                assertEquals(active, tunnel.getProperties().get("com.ge.dspmicro.httptunnel.client.start.state.active"));
            }
        }
    }

    @Test
    public void setpollingLandsInTheThreeConfigurations() throws Exception {
        // Unlike the comm handler, this handler reads PollingTime as a top-level field of the
        // command, not from "params".
        assertStatus("SUCCESS", command("{\"Command\":\"setpolling\",\"PollingTime\":\"30\"}"));
        assertEquals("30", running.configuration("com.proximetry.osgiagent.impl.DevicesService").getProperties()
                .get("agent.sdk.sync.msg.interval"));
        assertEquals(30, running.configuration("com.ge.dspmicro.cloud.gateway").getProperties()
                .get("com.ge.dspmicro.cloud.gateway.pollingInterval"));
        assertEquals(30, running.configuration("com.ge.dspmicro.device.techconsole").getProperties()
                .get("com.ge.dspmicro.device.techconsole.proximetry.polling.techconsole.disabled"));
    }

    @Test
    public void setpollingRefusesBadValuesAndTouchesNoConfiguration() throws Exception {
        // The current interval is read first, because other tests in the class may already have
        // changed it.
        Object before = running.configuration("com.ge.dspmicro.cloud.gateway").getProperties()
                .get("com.ge.dspmicro.cloud.gateway.pollingInterval");
        for (String json : new String[] { "{\"Command\":\"setpolling\",\"PollingTime\":\"abc\"}",
                "{\"Command\":\"setpolling\",\"PollingTime\":\"0\"}", "{\"Command\":\"setpolling\"}" }) {
            assertStatus("FAILURE", command(json));
        }
        // After all three refusals, the gateway interval must be unchanged.
        assertEquals(before, running.configuration("com.ge.dspmicro.cloud.gateway").getProperties()
                .get("com.ge.dspmicro.cloud.gateway.pollingInterval"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getAvailableLogsPutsTheLogListAndFailsWithoutLogsFolder() throws Exception {
        // The log list goes to this callback URL, which the cloud server records like any other
        // path.
        String callback = running.container.cloud.address() + "/callback";
        assertStatus("SUCCESS", running.machine(callback, "{\"Command\":\"get_available_logs\"}"));
        // The body is a JSON array of objects; each object's "filepath" is the log's name in
        // machine:/ form.
        List<Map<String, String>> logs = new ObjectMapper().readValue(running.lastBody("/callback"), List.class);
        List<String> paths = new ArrayList<>();
        for (Map<String, String> log : logs) {
            paths.add(log.get("filepath"));
        }
        // Compared as sets, so order does not matter; files in subfolders are listed too,
        // compressed ones included.
        assertEquals(new HashSet<>(Arrays.asList("machine:/a.log", "machine:/sub/b.log.gz")), new HashSet<>(paths));

        File logs2 = new File(running.root, "logs.away");
        // Moving the logs folder away makes it absent for the next call, which must then fail.
        new File(running.root, "logs").renameTo(logs2);
        try {
            assertStatus("FAILURE", running.machine(callback, "{\"Command\":\"get_available_logs\"}"));
        } finally {
            // Put back in finally, so later tests find their log files even if the check above
            // fails.
            logs2.renameTo(new File(running.root, "logs"));
        }
    }

    @Test
    public void getlogsPostsTheNamedFileAndRefusesOtherNames() throws Exception {
        assertStatus("SUCCESS", command("{\"Command\":\"getlogs\",\"name\":\"machine:/sub/b.log.gz\"}"));
        String body = running.lastBody("/svc/apps/v1/device/device-1/log");
        assertTrue(body, body.contains("name=\"name\"\r\n\r\nmachine:/sub/b.log.gz"));
        // The file part is named after the last path segment only, not the full machine:/ name.
        assertTrue(body, body.contains("name=\"file\"; filename=\"b.log.gz\""));
        assertTrue(body, body.contains("content of logs/sub/b.log.gz"));

        // The refused names below must not add any recorded body.
        int sent = running.bodies();
        for (String name : new String[] { "other:/a.log", "machine:/missing.log", "machine:/../secret.log" }) {
            assertStatus("FAILURE", command("{\"Command\":\"getlogs\",\"name\":\"" + name + "\"}"));
        }
        assertEquals(sent, running.bodies());
    }

    @Test
    public void ipaddressPutsTheInterfacesAndFailsOnAnErrorAnswer() throws Exception {
        // The callback URL is where ipaddress sends the interface list.
        assertStatus("SUCCESS", running.machine(running.container.cloud.address() + "/ip", "{\"Command\":\"ipaddress\"}"));
        assertTrue(running.lastBody("/ip").matches("(?s).*\"name\":\"lo\".*\"inet4\":\\[\"127.0.0.1/8\"\\].*"));

        HttpServer failing = Running.failingServer();
        try {
            assertStatus("FAILURE", running.machine(Running.url(failing), "{\"Command\":\"ipaddress\"}"));
        } finally {
            failing.stop(0);
        }
    }

    /**
     * Builds a prosystkey command whose key is the Base64 of the text's UTF-8 bytes, so the
     * written file can be compared with the text.
     */
    static String key(String version, String text) {
        return "{\"Command\":\"prosystkey\",\"version\":\"" + version + "\",\"prosyst_key\":\""
                + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    @Test
    public void prosystkeyWritesTheKeyAndKeepsThePreviousOne() throws Exception {
        // A version with a dot is taken as an ordinary folder name.
        File key = new File(running.root, "security/prosyst/2.1/domain.crp");
        assertStatus("SUCCESS", command(key("2.1", "first")));
        assertStatus("SUCCESS", command(key("2.1", "second")));
        assertEquals("second", new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8));
        // The second write moved the first key to the .old file beside it.
        assertEquals("first", new String(Files.readAllBytes(new File(key.getPath() + ".old").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void prosystkeyRefusesAClimbingVersionOrMissingOrUnreadableKey() throws Exception {
        // A version that climbs out of the prosyst folder fails and creates nothing at the place
        // it points to.
        assertStatus("FAILURE", command(key("../x", "bad")));
        assertFalse(new File(running.root, "security/x").exists());
        assertStatus("FAILURE", command("{\"Command\":\"prosystkey\",\"version\":\"3\"}"));
        assertStatus("FAILURE", command("{\"Command\":\"prosystkey\",\"version\":\"3\",\"prosyst_key\":\"not base64!\"}"));
        // Neither the missing key nor the undecodable one leaves a folder for version 3.
        assertFalse(new File(running.root, "security/prosyst/3").exists());
    }

    @Test
    public void renewCertificateAsksTheIdentity() throws Exception {
        assertStatus("SUCCESS", command("{\"Command\":\"renew_certificate\"}"));
    }

    @Test
    public void otherWordsHandlerTypesAndUnreadableCommandsAreNotSupported() throws Exception {
        String out = command("{\"Command\":\"fly\"}");
        assertStatus("NOTSUPPORTED", out);
        // The refusal carries a reason line with the unsupported-command text.
        assertTrue(out, out.contains("reason: The command is not supported"));
        // The handler type comes first on the console line; a type other than this handler's is
        // not supported.
        assertStatus("NOTSUPPORTED", running.container.execute("machine Other - {\"Command\":\"refresh\"}"));
        // JSON that cannot be parsed is reported as unsupported, not as a failure.
        assertStatus("NOTSUPPORTED", command("{not json"));
    }

    @Test
    public void bothHandlersServeTheUploadUrlsAsCloudClients() throws Exception {
        // Both handlers register an ICloudClient. With no extra URL configured, each one reports
        // the cloud's upload URL for device-1 and a null extra URL.
        int clients = 0;
        for (ServiceReference<ICloudClient> ref : running.context().getServiceReferences(ICloudClient.class, null)) {
            ICloudClient client = running.context().getService(ref);
            assertTrue(client.getPredixCloudServiceUrl().toString()
                    .equals(running.container.cloud.address() + "/svc/config/v1/device/device-1/upload"));
            assertNull(client.getExtraUploadServiceUrl());
            clients++;
        }
        // Exactly two clients, one per handler family.
        assertEquals(2, clients);
    }

    @Test
    public void everyCommandComponentRegistersItself() throws Exception {
        List<String> names = new ArrayList<>();
        // Collects the component.name of every registered service that has one; a component with
        // several services would appear once for each.
        for (ServiceReference<?> ref : running.context().getAllServiceReferences(null, "(component.name=*)")) {
            names.add((String) ref.getProperty("component.name"));
        }
        // The machine family registers all five of these command components.
        for (String command : new String[] { "GetAvailableLogs", "GetIPAddressCommand", "GetLog", "ProsystKeyCommand",
                "RenewCertificate" }) {
            assertTrue(names.contains("com.ge.dspmicro.commandhandler.machine.impl.commands." + command));
        }
        // The comm family registers only these three under its own package; its renewal command
        // has its own component name below.
        for (String command : new String[] { "GetIPAddressCommand", "GetLog", "ProsystKeyCommand" }) {
            assertTrue(names.contains("com.ge.dspmicro.commandhandler.machinecomm.impl.commands." + command));
        }
        assertTrue(names.contains("com.ge.dspmicro.predixcloud.identity.renewalcomm"));
        // Eleven service references in all carry a component name, so two more are registered
        // beyond the nine named above.
        assertEquals(11, names.size());
    }
}
