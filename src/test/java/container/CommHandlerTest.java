/*
 * Runs each command of the comm handler in one container shared by the whole class and reads the
 * outcome as a CommandStatus from the cloud gateway. Each call gives an id, the command word and
 * an optional JSON fragment. Tests then check side effects: request bodies the container's cloud
 * server recorded, configuration properties and files under the data root. Because state is
 * shared, a test that points the extra upload URL at another server sets it back to empty in
 * finally, so later tests again expect plain success.
 */
package container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.cm.Configuration;

/** The commands of the frameworkcomm handler ("comm"): every answer is read from the cloud gateway. */
public class CommHandlerTest {
    /**
     * Handler configuration PID; its properties take it as prefix, as in PID +
     * ".additional.upload.url", and its .cfg file must show up in the uploaded zip under
     * configuration/machine.
     */
    static final String PID = "com.ge.dspmicro.device.commandhandler.machinecomm";
    /**
     * Set once in start and closed in stop, so every test in the class sees what earlier tests
     * left behind.
     */
    static Running running;

    @BeforeClass
    public static void start() throws Exception {
        // The tests rely on the files this data root holds, such as configuration/pfa/p.cfg,
        // configuration/install/i.cfg, logs/a.log and a tunnel configuration.
        running = Running.start(Running.dataRootWithFiles());
    }

    @AfterClass
    public static void stop() throws Exception {
        running.close();
    }

    /**
     * Every call made through here uses the id "t" and no extra fragment, and only the task status
     * is kept, so the status message is dropped.
     */
    static TaskStatus status(String command) throws Exception {
        return running.comm("t", command, "").getStatus();
    }

    /**
     * Takes alternating keys and values. For example, params("PollingTime", "40") gives
     * ,"params":{"PollingTime":"40"}. The leading comma lets the fragment follow the fields that
     * comm writes itself. Values are copied without JSON escaping, and an odd number of arguments
     * fails at pairs[i + 1].
     */
    static String params(String... pairs) {
        StringBuilder json = new StringBuilder(",\"params\":{");
        for (int i = 0; i < pairs.length; i += 2) {
            // The comma goes before every pair except the first.
            json.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":\"").append(pairs[i + 1]).append('"');
        }
        return json.append('}').toString();
    }

    @Test
    public void uploadconfigSendsZipOfTheFoldersRelativeToTheDataRoot() throws Exception {
        // uploadconfig with no extra target posts to the cloud's own upload URL for device-1,
        // which the next line reads back.
        assertEquals(TaskStatus.SUCCESS, status("uploadconfig"));
        // Entry names are relative to the data root, so each one starts with configuration/.
        List<String> entries = Running.zipEntries(running.lastBody("/svc/config/v1/device/device-1/upload"));
        assertTrue(entries.toString(), entries.contains("configuration/pfa/p.cfg") && entries.contains("configuration/install/i.cfg")
                && entries.contains("configuration/machine/" + PID + ".cfg"));
        // Only visible files directly inside each folder are zipped: the hidden file and the file
        // in a subfolder must be left out.
        assertFalse(entries.toString(), entries.contains("configuration/pfa/.hidden") || entries.contains("configuration/pfa/sub/s.cfg"));
        // The temporary zip under appdata/temp must be gone after the upload.
        assertFalse(new File(running.root, "appdata/temp/configs.zip").exists());
    }

    @Test
    public void uploadconfigFailsWhenTheExtraTargetAnswersAnError() throws Exception {
        // This server answers every request with an error status; the message check below expects
        // the code 500 in it.
        HttpServer failing = Running.failingServer();
        try {
            // With an extra upload URL set, the zip also goes there, and an error answer from that
            // target alone fails the whole command.
            running.configure(PID, PID + ".additional.upload.url", Running.url(failing));
            CommandStatus status = running.comm("u", "uploadconfig", "");
            assertEquals(TaskStatus.FAILURE, status.getStatus());
            assertTrue(status.getStatusMessage(), status.getStatusMessage().contains("500"));
        } finally {
            // Empty means no extra target again, so the other tests in this shared container see a
            // plain upload.
            running.configure(PID, PID + ".additional.upload.url", "");
            failing.stop(0);
        }
    }

    @Test
    public void enableAndDisableWebSwitchTheConsoleAndSayWhenAlreadyThere() throws Exception {
        assertEquals(TaskStatus.SUCCESS, status("enableweb"));
        // A second enableweb still succeeds; only its message says the console was already
        // enabled.
        CommandStatus again = running.comm("w", "enableweb", "");
        assertEquals(TaskStatus.SUCCESS, again.getStatus());
        assertTrue(again.getStatusMessage().contains("already enabled"));
        assertEquals(TaskStatus.SUCCESS, status("disableweb"));
    }

    @Test
    public void httpTunnelCommandsSetEveryTunnelConfiguration() throws Exception {
        // Enables first, then disables, so the tunnels are left inactive for later tests.
        for (boolean active : new boolean[] { true, false }) {
            assertEquals(TaskStatus.SUCCESS, status((active ? "enable" : "disable") + "httptunnel"));
            // Matches the factory configurations of the tunnel client; if none matched, the inner
            // loop would assert nothing, so MachineHandlerTest also checks the count.
            for (Configuration tunnel : running.configurations("(service.factoryPid=com.ge.dspmicro.httptunnel.client)")) {
                // The property holds a Boolean, so equals against the autoboxed active decides the
                // check.
                assertEquals(active, tunnel.getProperties().get("com.ge.dspmicro.httptunnel.client.start.state.active"));
            }
        }
    }

    @Test
    public void setpollingLandsInTheThreeConfigurationsAndRefusesBadValues() throws Exception {
        // The same value lands in three configurations with different types: the string "40" in
        // the first and the Integer 40 in the other two, as the assertions below show.
        assertEquals(TaskStatus.SUCCESS, running.comm("p", "setpolling", params("PollingTime", "40")).getStatus());
        assertEquals("40", running.configuration("com.proximetry.osgiagent.impl.DevicesService").getProperties()
                .get("agent.sdk.sync.msg.interval"));
        assertEquals(40, running.configuration("com.ge.dspmicro.cloud.gateway").getProperties()
                .get("com.ge.dspmicro.cloud.gateway.pollingInterval"));
        assertEquals(40, running.configuration("com.ge.dspmicro.device.techconsole").getProperties()
                .get("com.ge.dspmicro.device.techconsole.proximetry.polling.techconsole.disabled"));

        // A value that is not a number fails, and so does a command with no PollingTime at all.
        assertEquals(TaskStatus.FAILURE, running.comm("p", "setpolling", params("PollingTime", "abc")).getStatus());
        assertEquals(TaskStatus.FAILURE, status("setpolling"));
        // Still 40, the value set at the top of this test, so neither refused command wrote the
        // gateway configuration.
        assertEquals(40, running.configuration("com.ge.dspmicro.cloud.gateway").getProperties()
                .get("com.ge.dspmicro.cloud.gateway.pollingInterval"));
    }

    @Test
    public void getlogsPostsTheNamedFileAndRefusesOtherNames() throws Exception {
        // The name has the scheme machine:/ and a path inside the logs folder; the file is posted
        // as multipart with parts "name" and "file".
        assertEquals(TaskStatus.SUCCESS, running.comm("g", "getlogs", params("name", "machine:/a.log")).getStatus());
        String body = running.lastBody("/svc/apps/v1/device/device-1/log");
        // In the multipart body the part header is followed by a blank line and then the value, so
        // this matches the "name" part holding the requested name.
        assertTrue(body, body.contains("name=\"name\"\r\n\r\nmachine:/a.log"));
        assertTrue(body, body.contains("name=\"file\"; filename=\"a.log\"") && body.contains("content of logs/a.log"));

        // Counts the bodies recorded so far; the refused names below must send nothing at all.
        int sent = running.bodies();
        // One name each for a wrong scheme, a file that does not exist and a path that climbs out
        // of the logs folder.
        for (String name : new String[] { "other:/a.log", "machine:/missing.log", "machine:/../secret.log" }) {
            assertEquals(name, TaskStatus.FAILURE, running.comm("g", "getlogs", params("name", name)).getStatus());
        }
        assertEquals(sent, running.bodies());
    }

    @Test
    public void ipaddressPutsTheInterfacesToTheCommandUrlAndFailsOnAnErrorAnswer() throws Exception {
        // The target URL comes in the command itself; the fragment starts with a comma because it
        // follows the fields that comm writes.
        String url = ",\"url\":\"" + running.container.cloud.address() + "/ip\"";
        assertEquals(TaskStatus.SUCCESS, running.comm("i", "ipaddress", url).getStatus());
        // (?s) lets . match newlines; the body must list the loopback interface lo with its IPv4
        // address in address/prefix form.
        assertTrue(running.lastBody("/ip").matches("(?s).*\"name\":\"lo\".*\"inet4\":\\[\"127.0.0.1/8\"\\].*"));

        HttpServer failing = Running.failingServer();
        try {
            // An error answer from the target turns the command into FAILURE.
            assertEquals(TaskStatus.FAILURE, running.comm("i", "ipaddress", ",\"url\":\"" + Running.url(failing) + "\"").getStatus());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void prosystkeyWritesTheKeyKeepsThePreviousOneAndRefusesAClimbingVersionOrUnreadableKey() throws Exception {
        // The key is written to security/prosyst/<version>/domain.crp under the data root.
        File key = new File(running.root, "security/prosyst/7/domain.crp");
        // Two rounds with the same version: the second write must move the first key aside to
        // domain.crp.old.
        for (String text : new String[] { "first", "second" }) {
            // The command takes the key as Base64, and the file holds the decoded bytes, which is
            // why the file text is compared with the plain text.
            String encoded = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
            assertEquals(TaskStatus.SUCCESS, running.comm("k", "prosystkey", params("version", "7", "prosyst_key", encoded)).getStatus());
        }
        assertEquals("second", new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8));
        assertEquals("first", new String(Files.readAllBytes(new File(key.getPath() + ".old").toPath()), StandardCharsets.UTF_8));

        // A version that climbs out of the prosyst folder is refused, and nothing is created at
        // the place it points to.
        assertEquals(TaskStatus.FAILURE, running.comm("k", "prosystkey", params("version", "../x", "prosyst_key", "YmFk")).getStatus());
        assertFalse(new File(running.root, "security/x").exists());
        // A command with no version fails.
        assertEquals(TaskStatus.FAILURE, running.comm("k", "prosystkey", params("prosyst_key", "YmFk")).getStatus());
        // A key that is not valid Base64 fails, and the version folder is not created; this shows
        // the key is decoded before any folder is made.
        assertEquals(TaskStatus.FAILURE, running.comm("k", "prosystkey", params("version", "8", "prosyst_key", "not base64!")).getStatus());
        assertFalse(new File(running.root, "security/prosyst/8").exists());
    }

    @Test
    public void renewCertificateAsksTheIdentity() throws Exception {
        // Success means the identity accepted the renewal; RefusalsTest covers the refusing case.
        assertEquals(TaskStatus.SUCCESS, status("renew_certificate"));
    }

    @Test
    public void otherWordsAndHandlerTypesAreNotSupported() throws Exception {
        // get_available_logs is a machine-handler word; the comm handler reports it as
        // unsupported, like an unknown word.
        assertEquals(TaskStatus.NOTSUPPORTED, status("get_available_logs"));
        assertEquals(TaskStatus.NOTSUPPORTED, status("fly"));
        // This command names the handler type Other, which this handler does not take; its status
        // is read by the id "o".
        running.container.execute("comm {\"id\":\"o\",\"commandHandlerType\":\"Other\",\"command\":\"refresh\"}");
        assertEquals(TaskStatus.NOTSUPPORTED, running.status("o").getStatus());
    }
}
