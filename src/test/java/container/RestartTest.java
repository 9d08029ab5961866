/*
 * Each test starts its own container in try-with-resources, because refresh and restart change the
 * framework underneath it. refresh restarts the framework in place, giving a new BundleContext,
 * while restart stops it. The comm handler keeps the status of such a command as a file in
 * appdata/statusdir. It submits that status after the restart, or on the next start from the same
 * data root, and then deletes the file, so the tests wait for the folder to empty.
 */
package container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.BundleContext;

/** refresh restarts the framework in place, restart stops it (the watchdog is active). */
public class RestartTest {

    /** Waits until the framework came back with a new context and the machine handler answers. */
    static String afterRestart(Running running, BundleContext before, String json) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 s. A context object other than before means
        // the framework came back, and any output other than "no machine handler" means the
        // handler is registered again.
        for (int i = 0; i < 300; i++) {
            if (running.context() != before) {
                String out = running.machine("-", json);
                if (!out.startsWith("no machine handler")) {
                    return out;
                }
            }
            Thread.sleep(100);
        }
        // This text fails the caller's status assertion and shows up in its message.
        return "not restarted";
    }

    /** The handler deletes a status file right after it submitted it. */
    static boolean statusFilesDeleted(File root) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s, while files remain; the result is read once
        // more after the loop.
        for (int i = 0; i < 50 && new File(root, "appdata/statusdir").list().length > 0; i++) {
            Thread.sleep(100);
        }
        return new File(root, "appdata/statusdir").list().length == 0;
    }

    @Test
    public void machineRefreshRestartsTheFrameworkAndTheNextCommandWorks() throws Exception {
        try (Running running = Running.start()) {
            BundleContext before = running.context();
            // refresh is answered DELIVERED before the framework goes down; success of the next
            // command shows the handler works after the restart.
            MachineHandlerTest.assertStatus("DELIVERED", running.machine("-", "{\"Command\":\"refresh\"}"));
            MachineHandlerTest.assertStatus("SUCCESS", afterRestart(running, before, "{\"Command\":\"renew_certificate\"}"));
        }
    }

    @Test
    public void commRefreshSubmitsItsStatusAfterTheRestart() throws Exception {
        try (Running running = Running.start()) {
            BundleContext before = running.context();
            // Runs refresh through comm with id refresh-1; its SUCCESS status can only be read
            // once the framework is back.
            running.container.execute("comm {\"id\":\"refresh-1\",\"commandHandlerType\":\"Machine\",\"command\":\"refresh\"}");
            assertEquals(TaskStatus.SUCCESS, running.status("refresh-1").getStatus());
            assertTrue(running.context() != before);
            assertTrue(statusFilesDeleted(running.root));
        }
    }

    @Test
    public void machineRestartStopsTheFramework() throws Exception {
        try (Running running = Running.start()) {
            MachineHandlerTest.assertStatus("DELIVERED", running.machine("-", "{\"Command\":\"restart\"}"));
            // restart stops the framework instead of restarting it.
            assertTrue(running.ended());
        }
    }

    @Test
    public void commRestartStopsTheFrameworkAndSubmitsItsStatusOnTheNextStart() throws Exception {
        // Kept outside the first try, so the second start reuses the same data root and finds the
        // status file left behind.
        File root;
        try (Running running = Running.start()) {
            root = running.root;
            running.container.execute("comm {\"id\":\"restart-1\",\"commandHandlerType\":\"Machine\",\"command\":\"restart\"}");
            assertTrue(running.ended());
            // The framework stopped before any status was submitted; the status waits in its file.
            assertTrue(running.container.gateway.submitted.isEmpty());
        }
        try (Running running = Running.start(root)) {
            // On the next start the saved status for restart-1 is submitted as SUCCESS and its
            // file is deleted.
            assertEquals(TaskStatus.SUCCESS, running.status("restart-1").getStatus());
            assertTrue(statusFilesDeleted(root));
        }
    }
}
