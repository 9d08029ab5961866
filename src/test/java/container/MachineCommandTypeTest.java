/*
 * Checks how MachineCommandType.getMachineCommand maps wire words: blanks are trimmed and case is
 * ignored, and any other word, a blank string or null gives OTHER.
 */
package container;

import static org.junit.Assert.assertEquals;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;

import org.junit.Test;

/** The wire words that both handlers dispatch on. */
public class MachineCommandTypeTest {

    @Test
    public void matchesTheWireWordIgnoringCaseAndBlanksOnly() {
        assertEquals(MachineCommandType.GETLOG, MachineCommandType.getMachineCommand("getlogs"));
        assertEquals(MachineCommandType.GET_IP, MachineCommandType.getMachineCommand(" IpAddress "));
        // GETLOG is the constant's name, not its wire word getlogs, so it does not match.
        assertEquals(MachineCommandType.OTHER, MachineCommandType.getMachineCommand("GETLOG"));
        assertEquals(MachineCommandType.OTHER, MachineCommandType.getMachineCommand("  "));
        assertEquals(MachineCommandType.OTHER, MachineCommandType.getMachineCommand(null));
    }
}
