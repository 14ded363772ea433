/*
 * Works the dive series forms through the emulated program, checking the lines each dive shows,
 * the error alerts and what empties a series. Every test starts from the main menu with mix row 1
 * set to EAN32 by the setup. system switches OC or CCR and opens the series, mixes edits one mix
 * row and returns to the main menu, and addDive appends a plain one-level dive. Settings persist
 * in the one shared emulator, so the test that changes altitude sets it back.
 */
package BrabeNia;

import static BrabeNia.MidletDriver.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Dive series in open circuit and CCR: adding, editing, deleting, checks, and what clears them. */
public class DiveSeriesTest {

    /**
     * Runs before each test; after the first boot it only waits for the main menu, so every test
     * starts there.
     */
    @Before
    public void airAndTravelMix() throws Exception {
        boot();
        press("Mixes");
        waitForForm("GAS MIXES");
        set("O2 (%) ", 1, "32");
        select("Type of Mix", 1, choice("Type of Mix", 1).getString(1)); // both bottom and deco
        press("Save");
        waitForForm(MAIN_MENU);
    }

    /**
     * Ends on the way to the series form; callers wait for the OC or CCR title themselves.
     */
    static void system(String type) throws Exception {
        press("Program Settings");
        waitForForm("PROGRAM SETTINGS");
        select("System", 0, type);
        press("Save");
        waitForForm(MAIN_MENU);
        press("Dive Series");
    }

    /** From a dive series form or the main menu: mix row n gets this O2 and type, then the main menu. */
    static void mixes(int n, String o2, String type) throws Exception {
        // The mixes form is opened from the main menu, so a series form is left through its Main
        // Menu command first.
        if (!MAIN_MENU.equals(current().getTitle())) {
            press("Main Menu");
        }
        press("Mixes");
        waitForForm("GAS MIXES");
        set("O2 (%) ", n, o2);
        select("Type of Mix", n, type);
        press("Save");
        waitForForm(MAIN_MENU);
    }

    static void addDive(String title, String interval, String depth, String time, String gas) throws Exception {
        press("Add Dive");
        waitForForm("ADD NEW DIVE");
        // The first dive of a series takes no interval, so callers pass null for it.
        if (interval != null) {
            set("(hr)", interval);
        }
        set("Depth (ft)", depth);
        set("Time (min)", time);
        // The bottom gas choice has no label, so it is found as the first unlabelled ChoiceGroup.
        select(null, 0, gas);
        press("Save");
        waitForForm(title);
    }

    @Test
    public void openCircuitSeries() throws Exception {
        system("OC");
        String oc = "DIVE SERIES (OC)";
        waitForForm(oc);
        press("Add Dive");
        waitForForm("ADD NEW DIVE");
        set("Depth (ft)", "100");
        set("Time (min)", "20");
        set("EAN32 (ft)", "70");
        press("Save");
        waitForForm(oc);
        assertShows("Dive 1\n100ft  20min  Air\nMax PPO2 0.85\nGas Switches\n70ft  EAN32\nMax Deco PPO2 1.00");

        // a second dive over the PPO2 limit is reported, even though dive 1 is fine
        press("Add Dive");
        waitForForm("ADD NEW DIVE");
        set("(hr)", "1.5");
        set("Depth (ft)", "130");
        set("Time (min)", "10");
        select(null, 0, "EAN32");
        press("Save");
        // The dive is still added after the alert and keeps its PPO2 flag.
        assertEquals("MAX PPO2 violation.", waitForAlert("ERROR").getString());
        dismiss();
        waitForForm(oc);
        assertShows("Dive 2\n130ft  10min  EAN32\nMax PPO2 1.59\nBOTTOM PPO2 TO HIGH!");
        assertShows("Surface Interval\n1.5hr");

        press("Edit Dive");
        waitForForm("EDIT LAST DIVE");
        // Editing reopens the last dive with its 1.5 hr interval kept.
        assertEquals("1.5", field("(hr)", 0).getString());
        set("Depth (ft)", "90");
        press("Save Changes");
        waitForForm(oc);
        assertShows("Dive 2\n90ft  10min  EAN32\n");

        press("Delete Dive");
        waitForForm(oc);
        assertFalse(text().contains("Dive 2"));
        // Dive 1 remains after the delete, so the loop adds MAX_DIVES - 1 dives to fill the
        // series.
        for (int d = 2; d <= BrabeNia_2.MAX_DIVES; d++) {
            addDive(oc, "12", "60", "30", "Air");
        }
        assertShows("Dive " + BrabeNia_2.MAX_DIVES + "\n");
        // press throws AssertionError when the form has no such command, and that is the expected
        // outcome.
        try {
            press("Add Dive");
            fail("a full series offers no Add Dive");
        } catch (AssertionError expected) {
        }

        press("Delete Series");
        waitForForm(oc);
        // text() appends each StringItem's label, text and a newline, so an empty series yields
        // exactly this string.
        assertEquals("No dives in series\n\n", text());

        // each deco mix keeps its extra stop time when another one turns bottom mix
        mixes(1, "32", "Deco Mix");
        // With rows 1 and 2 as deco mixes, the dive form offers switch depth and minutes for EAN32
        // and EAN40.
        mixes(2, "40", "Deco Mix");
        press("Dive Series");
        press("Add Dive");
        waitForForm("ADD NEW DIVE");
        set("Depth (ft)", "130");
        set("Time (min)", "30");
        set("EAN32 (ft)", "100");
        set("EAN32 (min)", "2");
        set("EAN40 (ft)", "70");
        set("EAN40 (min)", "3");
        press("Save");
        waitForForm(oc);
        // Turning EAN32 into a bottom mix must not shift EAN40's 3 extra minutes.
        mixes(1, "32", "Bottom Mix");
        press("Dive Series");
        press("Edit Dive");
        waitForForm("EDIT LAST DIVE");
        assertEquals("3", field("EAN40 (min)", 0).getString());
        press("Cancel");
        waitForForm(oc);

        // removing a mix that the dive uses empties the series
        mixes(2, "", "Deco Mix");
        press("Dive Series");
        waitForForm(oc);
        assertEquals("No dives in series\n\n", text());

        // switching to CCR empties the series
        addDive(oc, null, "60", "30", "Air");
        press("Main Menu");
        waitForForm(MAIN_MENU);
        system("CCR");
        waitForForm("DIVE SERIES (CCR)");
        assertEquals("No dives in series\n\n", text());
        press("Main Menu");
        waitForForm(MAIN_MENU);
    }

    @Test
    public void ccrSeriesWithSetpointsAndBailout() throws Exception {
        system("CCR");
        String ccr = "DIVE SERIES (CCR)";
        waitForForm(ccr);
        press("Add Dive");
        waitForForm("ADD NEW DIVE");
        set("Depth (ft)", 0, "120");
        set("Time (min)", "25");
        set("PPO2 (atm)", 0, "1.3");
        set("Depth (ft)", 3, "30"); // the first CCR deco row follows the three level rows
        set("PPO2 (atm)", 3, "1.6");
        set("EAN32 (ft)", "100");
        press("Save");
        // Bailout EAN32 from 100 ft while the bottom is 120 ft is refused; the dive stays, without
        // bailout mixes.
        assertEquals("Bailout mixes violate max deco PPO2 during initial ascent.", waitForAlert("ERROR").getString());
        dismiss();
        waitForForm(ccr);
        assertShows("No Bailout Mixes");

        press("Edit Dive");
        waitForForm("EDIT LAST DIVE");
        set("EAN32 (ft)", "120");
        press("Save Changes");
        waitForForm(ccr);
        assertShows("Dive 1\n120ft 25min Air 1.3\nDECO SETTINGS\n30ft Air 1.6\nBailout Mixes\n120ft  EAN32\n");

        // a new altitude empties the series
        press("Main Menu");
        waitForForm(MAIN_MENU);
        press("Dive Settings");
        waitForForm("DIVE SETTINGS");
        set("(feet)", "3000");
        press("Save");
        waitForForm(MAIN_MENU);
        press("Dive Series");
        waitForForm(ccr);
        assertEquals("No dives in series\n\n", text());
        press("Main Menu");
        waitForForm(MAIN_MENU);
        press("Dive Settings");
        waitForForm("DIVE SETTINGS");
        set("(feet)", "0");
        press("Save");
        waitForForm(MAIN_MENU);
    }
}
