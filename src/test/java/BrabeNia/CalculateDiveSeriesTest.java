/*
 * Tests the planner two ways: first by driving the running program through its forms (settings,
 * mixes, dive series) and checking the plan text on the result form, then by filling SettingsData,
 * GasData and DiveData directly and running CalculateDiveSeries on the test thread, reading
 * results from the shared UserInterface. One booted program and one ui serve every test, so each
 * form-driven test returns to the main menu for the next, and tests that set ui fields
 * (computationError, bailoutFlag) reset them afterwards. The CCR form test switches the system
 * back to OC, the state the other form tests expect.
 */
package BrabeNia;

import static BrabeNia.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.Test;

/** ZH-L16B/GF engine: OC and CCR plans, alternative and bailout plans through the running program, then its rules. */
public class CalculateDiveSeriesTest {

    /**
     * Shared result holder: the engine writes Complete_Runtime, the Segment_*_Last_Dive rows,
     * Needed_Gas_Last_Dive, diveCNS and computationError here, and the tests read them after each
     * run.
     */
    static UserInterface ui;

    /**
     * The program is booted once for the class; every test starts from its main menu.
     */
    @BeforeClass
    public static void start() throws Exception {
        boot();
        ui = ui();
    }

    // ------------------------------------------------------------ jobs through the program

    /** From the main menu: system, Air (bailout too on CCR) + EAN40, one dive with these form fields. */
    static void series(String system, String depth, String time, String[] fields) throws Exception {
        press("Program Settings");
        waitForForm("PROGRAM SETTINGS");
        select("System", 0, system);
        press("Save");
        waitForForm(MAIN_MENU);
        press("Mixes");
        waitForForm("GAS MIXES");
        set("O2 (%) ", 1, "40");
        // On CCR the first mix is both diluent and bailout, so Air can also appear in the bailout
        // plan.
        select("Type of Mix", 0, system.equals("OC") ? "Bottom Mix" : "Both");
        select("Type of Mix", 1, system.equals("OC") ? "Deco Mix" : "Bailout Mix");
        press("Save");
        waitForForm(MAIN_MENU);
        press("Dive Series");
        String title = "DIVE SERIES (" + system + ")";
        waitForForm(title);
        // Any series a previous test left is deleted, so the dive added below is always Dive 1.
        if (text().indexOf("Dive 1") >= 0) {
            press("Delete Series");
        }
        press("Add Dive");
        waitForForm("ADD NEW DIVE");
        set("Depth (ft)", depth);
        set("Time (min)", time);
        // fields holds label/value pairs, e.g. {"EAN40 (ft)", "90"} sets the EAN40 switch depth.
        for (int i = 0; i < fields.length; i += 2) {
            set(fields[i], fields[i + 1]);
        }
        press("Save");
        waitForForm(title);
    }

    /** Presses a command and waits for a newly built result form; returns its text. */
    static String result(String command) throws Exception {
        // The old form is kept so that the wait needs a new DATA LAST DIVE form; without it,
        // calling result from one plan form (e.g. "Loss of EAN40") would return the old plan at
        // once.
        Displayable old = current();
        press(command);
        // The calculation runs on its own thread, so the form is polled for up to 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (current() == old || !"DATA LAST DIVE".equals(current().getTitle())) {
            assertTrue("no new plan after " + command, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return text();
    }

    static long runtime(String plan) {
        // 14 is the length of "Total Runtime\n"; for "Total Runtime\n57min" the substring between
        // that and "min" parses to 57.
        int i = plan.indexOf("Total Runtime\n") + 14;
        return Long.parseLong(plan.substring(i, plan.indexOf("min", i)));
    }

    static void backToMenu(String system) throws Exception {
        // OK leaves the plan for the dive series form of this system, then the main menu.
        press("OK");
        waitForForm("DIVE SERIES (" + system + ")");
        press("Main Menu");
        waitForForm(MAIN_MENU);
    }

    @Test
    public void ocPlanWithDecoGasAndItsLoss() throws Exception {
        // 150 ft for 25 min on Air with a switch to EAN40 at 90 ft.
        series("OC", "150", "25", new String[] {"EAN40 (ft)", "90"});
        String plan = result("Calc ZHL16B");
        assertTrue(plan, plan.startsWith("Dive Profile\n0 -> 150ft 3min\n150ft  25min  Air\n"));
        // At least one stop is on EAN40, followed by the "Final Deco Start" line.
        assertTrue(plan, plan.matches("(?s).*\n\\d+ft  \\d+min  EAN40\n+Final Deco Start\n\\d+ft\n.*"));
        assertTrue(plan, plan.matches("(?s).*Gas Usage\nAir \\d+cuFt\nEAN40 \\d+cuFt\n.*CNS%: [1-9]\\d*\nOTU: [1-9].*"));
        // The heading shows the gradient factors, 30/85 as in the SettingsData defaults.
        assertTrue(plan, plan.indexOf("ZH-L16B (30/85)") > 0);
        long base = runtime(plan);

        // Without EAN40 no line names it, and the deco on Air takes longer.
        String lost = result("Loss of EAN40");
        assertEquals(-1, lost.indexOf("EAN40"));
        assertTrue(runtime(lost) > base);
        backToMenu("OC");
    }

    @Test
    public void alternativePlansAndTheNoStopResult() throws Exception {
        series("OC", "150", "25", new String[] {"EAN40 (ft)", "90"});
        long base = runtime(result("Calc ZHL16B"));
        assertTrue(runtime(result("+5 min")) > base);
        assertEquals(base, runtime(result("-5 min")));
        assertTrue(runtime(result("+10 feet")) > base);
        assertEquals(base, runtime(result("-10 feet")));
        backToMenu("OC");

        // the last level stays within what the dive form takes: 99 min, MAX_DIVE_DEPTH
        series("OC", "100", "95", new String[0]);
        result("Calc ZHL16B");
        // The +5 alternative of a 95-min dive is confirmed; the edit form below still shows 95, so
        // it was not stored.
        press("+5 min");
        press("OK");
        waitForForm("DIVE SERIES (OC)");
        press("Edit Dive");
        waitForForm("EDIT LAST DIVE");
        assertEquals("95", field("Time (min)", 0).getString());
        set("Depth (ft)", "" + BrabeNia_2.MAX_DIVE_DEPTH);
        set("Time (min)", "5");
        press("Save Changes");
        dismiss(); // MAX PPO2 violation
        waitForForm("DIVE SERIES (OC)");
        result("Calc ZHL16B");
        // The same for +10 feet at MAX_DIVE_DEPTH: the stored level keeps that depth.
        press("+10 feet");
        press("OK");
        waitForForm("DIVE SERIES (OC)");
        assertShows(BrabeNia_2.MAX_DIVE_DEPTH + "ft  5min  Air\n");
        press("Main Menu");
        waitForForm(MAIN_MENU);

        // 40 ft for 10 min needs no stop, so an alert appears instead of a result form.
        series("OC", "40", "10", new String[0]);
        press("Calc ZHL16B");
        assertEquals("No deco stop needed, direct ascent possible.", waitForAlert("Result").getString());
        dismiss();
        waitForForm("DIVE SERIES (OC)");
        press("Main Menu");
        waitForForm(MAIN_MENU);
    }

    @Test
    public void ccrPlanAndItsBailoutPlan() throws Exception {
        // Setpoint 1.3, Air as bailout from 150 ft, EAN40 from 90 ft.
        series("CCR", "150", "40", new String[] {"PPO2 (atm)", "1.3", "Air (ft)", "150", "EAN40 (ft)", "90"});
        String plan = result("Calc ZHL16B");
        // CCR lines use single spaces and end with the setpoint.
        assertTrue(plan, plan.startsWith("Dive Profile\n0->150ft 3min 1.3\n150ft 40min Air 1.3\n"));
        assertEquals(-1, plan.indexOf(" OC\n"));

        String bailout = result("Bailout Plan");
        // The bailout plan ends on an open-circuit EAN40 stop and lists EAN40 gas use.
        assertTrue(bailout, bailout.matches("(?s).*\n\\d+ft \\d+min EAN40 OC\n+Final Deco Start.*Bailout Profile.*EAN40 \\d+cuFt.*"));
        assertTrue(runtime(bailout) > runtime(plan));
        backToMenu("CCR");
        press("Program Settings");
        waitForForm("PROGRAM SETTINGS");
        select("System", 0, "OC");
        press("Save");
        waitForForm(MAIN_MENU);
    }

    // ------------------------------------------------------------ rules, engine called directly

    /** Air, EAN50, O2, 18/45 (any mix: the caps of the unregistered program stop at the forms). */
    static GasData gases() {
        // Arrays are sized by the program's MAX_MIXES.
        GasData gd = new GasData(midlet);
        long[][] mix = {{21, 0}, {50, 0}, {100, 0}, {18, 45}};
        for (int i = 0; i < mix.length; i++) {
            gd.Fraction_Oxygen[i] = mix[i][0];
            gd.Fraction_Helium[i] = mix[i][1];
            gd.Fraction_Nitrogen[i] = 100 - mix[i][0] - mix[i][1];
            gd.Mix_Name[i] = "M" + i;
            // EAN50 and O2 are deco mixes (flag 1); Air and 18/45 are bottom mixes (flag 0).
            gd.DecoMix_Flag[i] = i == 1 || i == 2 ? 1 : 0;
        }
        // 9999 after the four mixes ends the list.
        gd.Fraction_Oxygen[mix.length] = 9999;
        return gd;
    }

    /** Dive d: one level; deco as triples switch depth, mix, extra minutes. */
    static void dive(DiveData dd, int d, long depth, long time, long mix, String setpoint, long... deco) {
        // A null setpoint stores 0 for open-circuit dives.
        dd.Dive_Profile[d][0] = new long[] {depth, time, mix, setpoint == null ? 0 : MathFP.toFP(setpoint)};
        // 999 in the next level ends the dive after one level.
        dd.Dive_Profile[d][1][0] = 999;
        int i = 0;
        // Only whole triples are read; a trailing value or two are ignored.
        for (; i < deco.length / 3; i++) {
            dd.Deco_Settings[d][i] = new long[] {deco[3 * i], deco[3 * i + 1], deco[3 * i + 2]};
        }
        // The 999 is written even with no triples, so an earlier call's deco rows for this dive
        // are cut off.
        dd.Deco_Settings[d][i][0] = 999;
        // Ends the series after dive d: dive(dd, 1, ...) overwrites this mark to make two dives,
        // and a later dive(dd, 0, ...) cuts the series back to one.
        dd.Dive_Profile[d + 1][0][0] = 9999;
    }

    /** Runs the engine in this thread; returns the runtime of the last dive, or fails on an error. */
    static long run(SettingsData sd, GasData gd, DiveData dd) {
        // Cleared first so an earlier failure does not fail this run.
        ui.computationError = null;
        CalculateDiveSeries c = new CalculateDiveSeries(midlet, sd, gd, dd, ui);
        // run() is called directly, not start(), so the results are complete when it returns.
        c.run();
        assertTrue(c.calculationReady);
        assertNull(ui.computationError);
        return ui.Complete_Runtime;
    }

    /**
     * Linear search up to the 9999 end mark; the assert fails when the depth has no row.
     * rowOf(9999) returns the mark itself, and the tests read the entry after it as the first stop
     * depth.
     */
    static int rowOf(long depth) {
        int i = 0;
        while (ui.Segment_Depth_Last_Dive[i] != depth) {
            assertTrue("no row at " + depth, ui.Segment_Depth_Last_Dive[i] != 9999);
            i++;
        }
        return i;
    }

    @Test
    public void gradientFactorsDecoGasesSeriesAndAltitude() {
        SettingsData sd = new SettingsData();
        GasData gd = gases();
        DiveData dd = new DiveData(midlet);
        dive(dd, 0, 150, 25, 0, null);
        long air = run(sd, gd, dd);
        long airFirstStop = ui.Segment_Depth_Last_Dive[rowOf(9999) + 1];

        // A lower GF low gives a longer plan and a deeper first stop; 30 is then restored.
        sd.Gradient_Factor_Lo = 10;
        assertTrue(run(sd, gd, dd) > air);
        assertTrue(ui.Segment_Depth_Last_Dive[rowOf(9999) + 1] > airFirstStop);
        sd.Gradient_Factor_Lo = 30;

        // EAN50 (mix 1) from 70 ft, no extra minutes; the 20 ft stop must be on EAN50.
        dive(dd, 0, 150, 25, 0, null, 70, 1, 0);
        long ean50 = run(sd, gd, dd);
        assertTrue(ean50 < air);
        assertEquals(1, ui.Segment_Mix_Last_Dive[rowOf(20)]);

        // the extra minutes go to the first stop at or after the switch
        long stop20 = ui.Segment_Time_Last_Dive[rowOf(20)];
        dive(dd, 0, 150, 25, 0, null, 70, 1, 0, 20, 2, 0);
        long o2 = run(sd, gd, dd);
        long stop20o2 = ui.Segment_Time_Last_Dive[rowOf(20)];
        assertTrue(o2 < ean50 && stop20o2 < stop20);
        // 4 extra minutes at the O2 switch lengthen the 20 ft stop by exactly 4.
        dive(dd, 0, 150, 25, 0, null, 70, 1, 0, 20, 2, 4);
        run(sd, gd, dd);
        assertEquals(stop20o2 + 4, ui.Segment_Time_Last_Dive[rowOf(20)]);
        assertEquals(2, ui.Segment_Mix_Last_Dive[rowOf(20)]);

        dive(dd, 0, 150, 25, 0, null, 70, 1, 0);
        dive(dd, 1, 150, 25, 0, null, 70, 1, 0);
        // A second dive after 90 min ends later than the single dive; after 6000 min (100 h) it is
        // within 1 min of it.
        dd.Surface_Interval[0] = 90;
        assertTrue(run(sd, gd, dd) > ean50);
        dd.Surface_Interval[0] = 6000;
        assertEquals(ean50, run(sd, gd, dd), 1);

        // Rewriting dive 0 ends the series there again; 6000 ft altitude then lengthens the plan.
        dive(dd, 0, 150, 25, 0, null, 70, 1, 0);
        sd.Altitude_of_Dive = 6000;
        assertTrue(run(sd, gd, dd) > ean50);
    }

    @Test
    public void lostDecoGasIsNotUsed() {
        SettingsData sd = new SettingsData();
        GasData gd = gases();
        DiveData dd = new DiveData(midlet);
        // 200 ft for 20 min on 18/45, EAN50 from 70 ft and O2 from 20 ft: Air is not used.
        dive(dd, 0, 200, 20, 3, null, 70, 1, 0, 20, 2, 0);
        long all = run(sd, gd, dd);
        assertTrue(ui.Needed_Gas_Last_Dive[1] > 0 && ui.Needed_Gas_Last_Dive[0] == 0);
        ui.bailoutFlag = true;
        // bailoutGasLoss names the lost mix by index; the finally block clears the flag even when
        // the assert fails.
        ui.bailoutGasLoss = 1;
        try {
            assertTrue(run(sd, gd, dd) > all);
        } finally {
            ui.bailoutFlag = false;
        }
        assertEquals(0, ui.Needed_Gas_Last_Dive[1]);
        assertTrue(ui.Needed_Gas_Last_Dive[2] > 0);
        for (int i = 0; ui.Segment_Depth_Last_Dive[i] != 9999; i++) {
            assertTrue(ui.Segment_Mix_Last_Dive[i] != 1);
        }
        // The gas-use list ends with 9999 after the four mixes.
        assertEquals(9999, ui.Needed_Gas_Last_Dive[4]);
    }

    @Test
    public void higherSetpointsShortenCcrDeco() {
        SettingsData sd = new SettingsData();
        // The tests use BrabeNia_Type 1 for closed-circuit plans.
        sd.BrabeNia_Type = 1;
        GasData gd = gases();
        DiveData dd = new DiveData(midlet);
        dive(dd, 0, 150, 40, 0, "1.0");
        long low = run(sd, gd, dd);
        dive(dd, 0, 150, 40, 0, "1.3");
        long high = run(sd, gd, dd);
        assertTrue(high < low);
        // No open-circuit Air is used, and the first segment carries the 1.3 setpoint.
        assertEquals(0, ui.Needed_Gas_Last_Dive[0]);
        assertEquals(MathFP.toFP("1.3"), ui.Segment_PPO2_Last_Dive[0], MathFP.toFP("0.01"));

        // a deco setpoint from 70 ft up, on the 18/45 diluent row
        dd.CCR_Deco_Settings[0][0] = new long[] {70, 3, MathFP.toFP("1.6")};
        dd.CCR_Deco_Settings[0][1][0] = 999;
        assertTrue(run(sd, gd, dd) < high);
        assertEquals(3, ui.Segment_Mix_Last_Dive[rowOf(20)]);
        assertEquals(MathFP.toFP("1.6"), ui.Segment_PPO2_Last_Dive[rowOf(20)], MathFP.toFP("0.01"));
    }

    /** EAN32 at 137 ft and 4490 ft altitude: a PO2 a few steps under 1.6 takes the table's top limit. */
    @Test
    public void cnsJustUnderTheTopOfTheTable() {
        SettingsData sd = new SettingsData();
        sd.Altitude_of_Dive = 4490;
        GasData gd = gases();
        gd.Fraction_Oxygen[0] = 32;
        gd.Fraction_Nitrogen[0] = 68;
        DiveData dd = new DiveData(midlet);
        dive(dd, 0, 137, 30, 0, null);
        run(sd, gd, dd);
        // 3000/45 ≈ 66.7 is the CNS% of 30 min against a 45-min limit; the dive must exceed it.
        assertTrue(ui.diveCNS > MathFP.div(MathFP.toFP(30 * 100), MathFP.toFP(45)));
    }

    /** A long CCR stop at 1.6 with Air leaves next to no N2 in the fast compartments: no ceiling. */
    @Test
    public void compartmentWithoutInertGasLimitsNoAscent() {
        SettingsData sd = new SettingsData();
        sd.BrabeNia_Type = 1;
        DiveData dd = new DiveData(midlet);
        // Two levels at 200 ft total 120 min, so any finished ascent gives more than 120.
        dive(dd, 0, 200, 95, 0, "1.3");
        dd.Dive_Profile[0][1] = new long[] {200, 25, 0, MathFP.toFP("1.3")};
        dd.Dive_Profile[0][2][0] = 999;
        dd.CCR_Deco_Settings[0][0] = new long[] {20, 0, MathFP.toFP("1.6")};
        dd.CCR_Deco_Settings[0][1][0] = 999;
        assertTrue(run(sd, gases(), dd) > 120);
    }

    @Test
    public void aFailingCalculationEndsAsAnError() {
        DiveData dd = new DiveData(midlet);
        dive(dd, 0, 150, 25, 7, null); // no mix 7
        ui.computationError = null;
        CalculateDiveSeries c = new CalculateDiveSeries(midlet, new SettingsData(), gases(), dd, ui);
        c.run();
        assertTrue(c.calculationReady);
        assertNotNull(ui.computationError);
        // Cleared so the error does not leak into later tests on the shared ui.
        ui.computationError = null;
    }
}
