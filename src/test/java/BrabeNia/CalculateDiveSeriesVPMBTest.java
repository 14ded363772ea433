/*
 * Drives the emulated program through two full VPM-B planning sessions, then runs the
 * CalculateDiveSeriesVPMB engine directly on hand-built gas, dive and settings data and compares
 * total runtimes. The UI tests share one booted program. The fixed name order makes the OC session
 * run before j14 switches the system to CCR. Each UI test ends on the main menu, where the next
 * one's open call expects to start. The engine tests write into the live program's UserInterface
 * and read their results back from it, so runtime clears its error fields before every run.
 */
package BrabeNia;

import static BrabeNia.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** VPM-B on open circuit and on CCR through the program; VPM-B rules on the engine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalculateDiveSeriesVPMBTest {

    /**
     * Booted once for the whole class; boot starts the emulator only on its first call in the JVM.
     */
    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /** Presses a calculation command and returns the text of the new result form. */
    private static String calc(String label) throws Exception {
        Displayable old = current();
        press(label);
        // Both checks are needed because +5 min and Loss of EAN40 are pressed on a result form
        // that already has this title, so waiting on the title alone would return the previous
        // plan; the loop fails after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (current() == old || !"DATA LAST DIVE".equals(current().getTitle())) {
            assertTrue("no result after " + label + ": " + current().getTitle(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return text();
    }

    /** The whole number after a heading of the result form. */
    private static int value(String text, String heading) {
        // Skips the heading and its newline, then reads the run of digits: in "Total Runtime\n78
        // min", at points at the 7 and to stops at the space, giving 78; no digit there makes
        // parseInt fail.
        int at = text.indexOf(heading + "\n") + heading.length() + 1;
        int to = at;
        while (Character.isDigit(text.charAt(to))) {
            to++;
        }
        return Integer.parseInt(text.substring(at, to));
    }

    /**
     * Mix names are then searched only in the text before Final Deco Start, not in whatever the
     * form shows after it.
     */
    private static String profile(String text) {
        return text.substring(0, text.indexOf("Final Deco Start"));
    }

    /** From the main menu to one of its forms. */
    private static void open(String command, String title) throws Exception {
        waitForForm(MAIN_MENU);
        press(command);
        waitForForm(title);
    }

    /**
     * A dive 130 ft 25 min on air; mix 2 is EAN40 for deco from 70 ft (OC) or EAN32 for bailout
     * from the bottom (CCR, setpoint 1.3).
     */
    private static void enterDive(boolean ccr) throws Exception {
        // Only mix row 1 (the second row) is changed; the dive's bottom gas shows as Air.
        open("Mixes", "GAS MIXES");
        set("O2 (%) ", 1, ccr ? "32" : "40");
        set("He (%) ", 1, "0");
        select("Type of Mix", 1, ccr ? "Bailout Mix" : "Deco Mix");
        press("Save");
        open("Dive Series", series(ccr));
        press("Add Dive");
        waitForForm("ADD NEW DIVE");
        set("Depth (ft)", "130");
        set("Time (min)", "25");
        // A CCR dive gets a 1.3 setpoint and an OC dive one extra minute on EAN40; the switch
        // field's label follows the O2 just saved, EAN32 or EAN40.
        if (ccr) {
            set("PPO2 (atm)", "1.3");
        } else {
            set("EAN40 (min)", "1");
        }
        set(ccr ? "EAN32 (ft)" : "EAN40 (ft)", ccr ? "130" : "70");
        press("Save");
        waitForForm(series(ccr));
    }

    private static String series(boolean ccr) {
        return ccr ? "DIVE SERIES (CCR)" : "DIVE SERIES (OC)";
    }

    @Test
    public void j11OcPlanAlternativesLossOfGasAndTheOtherAlgorithm() throws Exception {
        // Sets the ZH-L16B low/high percentages that both ZH-L16B results must show as (90/95).
        open("Dive Settings", "DIVE SETTINGS");
        set("Low (%) ", "90");
        set("High (%) ", "95");
        press("Save");
        enterDive(false);

        String zhl = calc("Calc ZHL16B");
        assertTrue(zhl, zhl.contains("ZH-L16B (90/95)"));
        press("OK");
        waitForForm(series(false));
        String vpm = calc("Calc VPM-B");
        assertTrue(vpm, vpm.contains("Deco Settings\nVPM-B (Nominal)"));
        assertTrue(vpm, profile(vpm).contains("min  EAN40"));
        // VPM-B must give a larger Final Deco Start value than ZH-L16B on the same dive.
        assertTrue(vpm + zhl, value(vpm, "Final Deco Start") > value(zhl, "Final Deco Start"));

        // Pressed on the VPM-B result form: the bottom time becomes 25 + 5 = 30 min, still planned
        // with VPM-B nominal, and the runtime must grow.
        String longer = calc("+5 min");
        assertTrue(longer, longer.contains("VPM-B (Nominal)") && profile(longer).contains("\n130ft  30min  Air\n"));
        assertTrue(value(longer, "Total Runtime") > value(vpm, "Total Runtime"));

        // Without the deco mix the plan may not name EAN40 anywhere, and its runtime must exceed
        // that of the +5 min plan shown before it.
        String lost = calc("Loss of EAN40");
        assertFalse(lost, profile(lost).contains("EAN40") || lost.contains("EAN40 "));
        assertTrue(value(lost, "Total Runtime") > value(longer, "Total Runtime"));

        press("OK");
        waitForForm(series(false));
        // After a VPM-B run, ZH-L16B still gives its 90/95 result for the same series.
        String other = calc("Calc ZHL16B");
        assertTrue(other, other.contains("ZH-L16B (90/95)"));
        press("OK");
        waitForForm(series(false));
        press("Main Menu");
    }

    @Test
    public void j14CcrPlanAndBailoutPlanWithVpmB() throws Exception {
        // CCR changes the series title to DIVE SERIES (CCR), which enterDive(true) waits for; the
        // +2 conservatism must then appear in both result headers.
        open("Program Settings", "PROGRAM SETTINGS");
        select("System", 0, "CCR");
        select("Algorithm", 0, "VPM-B");
        press("Save");
        open("Dive Settings", "DIVE SETTINGS");
        select("Conservativity", 0, "+2");
        press("Save");
        enterDive(true);

        String ccr = calc("Calc VPM-B");
        assertTrue(ccr, ccr.contains("Deco Settings\nVPM-B (+2)"));
        // CCR levels show single spaces and the 1.3 setpoint after the gas, unlike the two-space
        // OC rows, and no profile line may be marked OC.
        assertTrue(ccr, profile(ccr).contains("130ft 25min Air 1.3\n"));
        assertFalse(ccr, profile(ccr).contains(" OC"));

        // Pressed on the CCR result form; the bailout plan ascends on EAN32 in open circuit and
        // must take longer than the CCR plan.
        String bailout = calc("Bailout Plan");
        assertTrue(bailout, bailout.contains("Bailout Profile\nVPM-B (+2)"));
        assertTrue(bailout, profile(bailout).contains("min EAN32 OC\n"));
        assertTrue(value(bailout, "Total Runtime") > value(ccr, "Total Runtime"));
        press("OK");
        waitForForm(series(true));
        press("Main Menu");
    }

    // ------------------------------------------------------------------ rules on the engine

    private static GasData gases() {
        GasData gd = new GasData(midlet);
        // Indices match the mix entry of each dive row in series(long[][], long): 0 is 18/45
        // trimix (100 - 18 - 45 = 37 % N2), 1 is EAN50, 2 is oxygen, 3 is air.
        long[][] mixes = {{18, 45}, {50, 0}, {100, 0}, {21, 0}};
        for (int i = 0; i < mixes.length; i++) {
            gd.Fraction_Oxygen[i] = mixes[i][0];
            gd.Fraction_Helium[i] = mixes[i][1];
            gd.Fraction_Nitrogen[i] = 100 - mixes[i][0] - mixes[i][1];
            gd.Mix_Name[i] = "M" + i;
        }
        gd.Fraction_Oxygen[mixes.length] = 9999;
        return gd;
    }

    /** Dives of one level each ({depth, minutes, mix}); trimix dives get EAN50 at 70 ft and O2 at 20 ft. */
    private static DiveData series(long[][] dives, long surfaceInterval) {
        DiveData dd = new DiveData(midlet);
        for (int d = 0; d < dives.length; d++) {
            // Each dive has a single level row {depth, minutes, mix, 0}; the next level row starts
            // with 999, and only mix 0 dives get switches to mix 1 at 70 ft and mix 2 at 20 ft,
            // followed by a 999 row.
            dd.Dive_Profile[d][0] = new long[] {dives[d][0], dives[d][1], dives[d][2], 0};
            dd.Dive_Profile[d][1][0] = 999;
            if (dives[d][2] == 0) {
                dd.Deco_Settings[d][0] = new long[] {70, 1, 0};
                dd.Deco_Settings[d][1] = new long[] {20, 2, 0};
                dd.Deco_Settings[d][2][0] = 999;
            }
            // The interval before dive d goes to index d - 1, so a single dive sets none.
            if (d > 0) {
                dd.Surface_Interval[d - 1] = surfaceInterval;
            }
        }
        dd.Dive_Profile[dives.length][0][0] = 9999;
        return dd;
    }

    /** Runs VPM-B on the program's UserInterface; the total runtime, or -1 with an error. */
    private static long runtime(SettingsData sd, DiveData dd) throws Exception {
        UserInterface ui = ui();
        // The UserInterface belongs to the live program and keeps the last run's error and
        // message, so both are cleared before each run.
        ui.computationError = null;
        ui.directAscentMessage = false;
        CalculateDiveSeriesVPMB c = new CalculateDiveSeriesVPMB(midlet, sd, gases(), dd, ui);
        // Called on this thread rather than started as a new one; an error afterwards makes the
        // result -1, otherwise Complete_Runtime.
        c.run();
        assertTrue(c.calculationReady);
        return ui.computationError == null ? ui.Complete_Runtime : -1;
    }

    @Test
    public void rulesConservatismCriticalVolumeAndRepetitiveDivesLengthenDeco() throws Exception {
        long[][] trimix = {{200, 30, 0}};
        // A 200 ft 30 min trimix dive with default settings is the baseline and must take over 60
        // min.
        long nominal = runtime(new SettingsData(), series(trimix, 0));
        assertTrue(nominal > 60);

        SettingsData conservative = new SettingsData();
        // Level 3 of Conservativity_Levels, compared with the default settings, must lengthen the
        // plan.
        conservative.Conservativity_Percent = conservative.Conservativity_Levels[3];
        assertTrue(runtime(conservative, series(trimix, 0)) > nominal);

        SettingsData noCriticalVolume = new SettingsData();
        noCriticalVolume.Critical_Volume_Algorithm = false;
        assertTrue(runtime(noCriticalVolume, series(trimix, 0)) > nominal);

        long[][] twice = {{200, 30, 0}, {200, 30, 0}};
        // Two such dives with an interval of 90: the series must outlast the single dive.
        assertTrue(runtime(new SettingsData(), series(twice, 90)) > nominal);
        // the excited nuclei, not only the tissues, count: air dives after a long interval
        long[][] air = {{130, 25, 3}};
        long[][] airTwice = {{130, 25, 3}, {130, 25, 3}};
        assertTrue(runtime(new SettingsData(), series(airTwice, 5000)) > runtime(new SettingsData(), series(air, 0)));
    }

    /**
     * The excited radius after a dive takes its regenerated crushing pressure into account (the
     * inverse of the initial gradient): air 130 ft 25 min twice, 1 hr apart.
     */
    @Test
    public void ruleExcitedRadiusAfterARepetitiveDive() throws Exception {
        long[][] airTwice = {{130, 25, 3}, {130, 25, 3}};
        // ruleExcitedRadiusAfterARepetitiveDive passes 60 here for the 1 hr interval its comment
        // names.
        long second = runtime(new SettingsData(), series(airTwice, 60));
        int end = 0;
        // Segment_Depth_Last_Dive is scanned to its first 9999; the entry after it must be 60, the
        // same value as the interval passed in.
        while (ui().Segment_Depth_Last_Dive[end] != 9999) {
            end++;
        }
        assertEquals(60, ui().Segment_Depth_Last_Dive[end + 1]);
        // The runtime is accepted anywhere from 78 to 82 min.
        assertTrue("runtime " + second, second >= 78 && second <= 82);
    }

    @Test
    public void ruleNoStopDiveGivesTheResultMessage() throws Exception {
        long[][] shallow = {{50, 30, 3}};
        // A 50 ft 30 min air dive needs no stop, so runtime reports -1 through the error.
        assertEquals(-1, runtime(new SettingsData(), series(shallow, 0)));
        assertTrue(ui().directAscentMessage);
        assertTrue(ui().computationError.startsWith("No deco stop needed"));
        // Cleared by hand, since the live UserInterface would otherwise keep this run's message
        // after the test.
        ui().computationError = null;
        ui().directAscentMessage = false;
    }
}
