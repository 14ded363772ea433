/*
 * Drives the BrabeNia midlet through its screens with MidletDriver's static helpers: pressing
 * commands, filling fields, picking choices and waiting for the form or alert that should follow.
 * It then checks screen text, midlet fields and RMS record stores. Every press is followed by a
 * waitForForm or waitForAlert before the next step, so each step acts on the screen it expects.
 * Every test ends back on MAIN_MENU.
 */
package BrabeNia;

import static BrabeNia.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** Start, help, registration, both settings screens, gas mixes and best mix, as a user works them. */
public class ProgramTest {

    /**
     * Runs boot() before every test, and the tests then press main-menu commands straight away.
     */
    @Before
    public void mainMenu() throws Exception {
        boot();
    }

    @Test
    public void startShowsUnregisteredSplashThenMainMenu() throws Exception {
        assertTrue(splash.contains("Unregistered Version"));
        // The main menu follows the splash text and names the decompression model.
        assertShows("ZH-L16B/GF");
        press("Help");
        // Help opens an alert over the main menu, and waiting for MAIN_MENU after dismissing
        // proves control returns there.
        assertTrue(waitForAlert(MAIN_MENU).getString().contains("manual"));
        dismiss();
        waitForForm(MAIN_MENU);
    }

    @Test
    public void registrationRefusesWrongAndEmptyKeys() throws Exception {
        String[] keys = {"99999", ""}; // keys run below 99991, so 99999 is never valid
        for (int i = 0; i < keys.length; i++) {
            press("Register");
            waitForForm("REGISTER BrabeNia");
            // The form must show the registration number plus 500 and a newline; a number of 1000
            // would show "1500\n".
            assertShows(Long.toString(midlet.registrationNumber + 500) + "\n");
            set(null, keys[i]);
            // Each refused key ends on MAIN_MENU, so every pass reopens the form through Register.
            press("Register");
            assertEquals("Wrong registration key!", waitForAlert("BrabeNia Registration").getString());
            waitForForm(MAIN_MENU);
        }
        assertFalse(midlet.registered);
    }

    @Test
    public void programSettingsAreSavedAndChecked() throws Exception {
        press("Program Settings");
        waitForForm("PROGRAM SETTINGS");
        set("(1-5)", "4");
        select("Deco Table", 0, "Both");
        press("Save");
        waitForForm(MAIN_MENU);
        // Opening with createIfNecessary false throws if the store is absent, so these opens also
        // prove Save created Set32a and Dive32a.
        RecordStore store = RecordStore.openRecordStore("Set32a", false);
        assertEquals("4", new String(store.getRecord(2)));
        // Record 2 holds the typed "4"; record 4 holds "2" after picking "Both".
        assertEquals("2", new String(store.getRecord(4)));
        store.closeRecordStore();
        RecordStore.openRecordStore("Dive32a", false).closeRecordStore();

        press("Program Settings");
        waitForForm("PROGRAM SETTINGS");
        assertEquals("4", field("(1-5)", 0).getString());
        set("(1-5)", "0");
        press("Save");
        assertTrue(waitForAlert("ERROR").getString().startsWith("Check settings again"));
        dismiss();
        waitForForm("PROGRAM SETTINGS");
        set("(1-5)", "3");
        press("Save");
        waitForForm(MAIN_MENU);
    }

    @Test
    public void diveSettingsAreSavedAndChecked() throws Exception {
        press("Dive Settings");
        waitForForm("DIVE SETTINGS");
        set("Low (%) ", "40");
        set("High (%) ", "80");
        set("(ata)", 0, "1.3");
        press("Save");
        waitForForm(MAIN_MENU);
        press("Dive Settings");
        waitForForm("DIVE SETTINGS");
        assertEquals("40", field("Low (%) ", 0).getString());
        assertEquals("1.3", field("(ata)", 0).getString());
        set("Low (%) ", "90");
        press("Save");
        assertTrue(waitForAlert("ERROR").getString().startsWith("Check settings again"));
        dismiss();
        waitForForm("DIVE SETTINGS");
        set("Low (%) ", "30");
        set("High (%) ", "85");
        set("(ata)", 0, "1.4");
        press("Save");
        waitForForm(MAIN_MENU);
    }

    @Test
    public void gasMixesAreNamedCappedAndNeedABottomMix() throws Exception {
        press("Mixes");
        waitForForm("GAS MIXES");
        set("O2 (%) ", 0, "50"); // refused, then cancelled: the old list stays
        press("Save");
        waitForAlert("ERROR");
        dismiss();
        waitForForm("GAS MIXES");
        press("Cancel");
        waitForForm(MAIN_MENU);
        press("Mixes");
        waitForForm("GAS MIXES");
        // After Cancel the first mix still reads 21, so nothing from the refused edit was kept.
        assertEquals("21", field("O2 (%) ", 0).getString());
        set("O2 (%) ", 1, "32");
        select("Type of Mix", 1, "Deco Mix");
        set("O2 (%) ", 2, "50");
        press("Save");
        // The third mix at 50% O2 breaks the 40% limit of the unregistered version.
        assertTrue(waitForAlert("ERROR").getString().startsWith("Unregistered Version: max. 40% O2"));
        dismiss();

        waitForForm("GAS MIXES");
        // With both mixes set as deco, no bottom or diluent mix remains.
        select("Type of Mix", 0, "Deco Mix");
        select("Type of Mix", 1, "Deco Mix");
        press("Save");
        assertEquals("Please define at least one bottom or diluent mix!", waitForAlert("ERROR").getString());
        dismiss();

        waitForForm("GAS MIXES");
        select("Type of Mix", 0, "Bottom Mix");
        press("Save");
        waitForForm(MAIN_MENU);
        RecordStore.openRecordStore("Gas32a", false).closeRecordStore();
        press("Dive Series");
        waitForForm("DIVE SERIES (OC)");
        press("Add Dive");
        waitForForm("ADD NEW DIVE");
        // The add-dive form lists Air first and asks depth and time for the 32% deco mix, EAN32.
        assertEquals("Air", choice(null, 0).getString(0));
        field("EAN32 (ft)", 0);
        field("EAN32 (min)", 0);
        press("Cancel");
        waitForForm("DIVE SERIES (OC)");
        press("Main Menu");
        waitForForm(MAIN_MENU);
    }

    @Test
    public void bestMixForTwoHundredFeetAndTheShallows() throws Exception {
        press("Mix Tools");
        waitForForm("Gas Mixing Tools");
        press("Best Mix");
        waitForForm("Best Mix");
        press("Calculate");
        assertEquals("Please fill in all the fields!", waitForAlert("Best Mix").getString());
        dismiss();
        waitForForm("Best Mix");
        set("Depth(ft)", "200");
        set("PPO2(ata)", "1.4");
        set("max END(ft)", "100");
        select("O2 narcotic", 0, "No");
        press("Calculate");
        // The figures agree with 33 ft per atmosphere. 200 ft is about 7.06 ata, and 1.4/7.06 is
        // about 19.8% O2. Holding the N2 pressure of air at 100 ft, about 4.03 ata × 79%, gives
        // about 45% N2, which leaves 36% He.
        assertTrue(waitForAlert("Best Mix").getString().endsWith("O2%: 19\nHe%: 36\nEND(ft): 100"));
        dismiss();
        waitForForm("Best Mix");
        set("Depth(ft)", "10");
        set("PPO2(ata)", "1.4");
        set("max END(ft)", "100");
        press("Calculate");
        // At 10 ft, about 1.30 ata, a PPO2 of 1.4 exceeds the ambient pressure, so pure oxygen is
        // expected. indexOf above 0 also requires text before the mix line.
        assertTrue(waitForAlert("Best Mix").getString().indexOf("O2%: 100\nHe%: 0\n") > 0);
        dismiss();
        waitForForm("Best Mix");
        press("Back");
        waitForForm("Gas Mixing Tools");
        press("Main Menu");
        waitForForm(MAIN_MENU);
    }
}
