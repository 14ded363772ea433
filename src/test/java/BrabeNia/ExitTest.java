/*
 * Boots the program, presses its exit command, then checks the UserInterface thread stops within 5
 * s and the emulator no longer holds this MIDlet.
 */
package BrabeNia;

import static BrabeNia.MidletDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheProgram() throws Exception {
        boot();
        UserInterface ui = ui();
        press("Exit BrabeNia");
        ui.join(5000);
        assertFalse(ui.isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
