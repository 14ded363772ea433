package BrabeNia;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;

public class UserInterface extends Thread implements CommandListener {
    private SettingsData sd;
    private GasData gd;
    private DiveData dd;
    private BrabeNia_2 JD;
    private TextField[] addEditDiveLevelsDepth;
    private TextField[] addEditDiveLevelsTime;
    private TextField[] addEditDiveLevelsPPO2;
    private ChoiceGroup[] addEditDiveLevelsGas;
    private TextField[] addEditDecoSwitchDepthGas;
    private TextField[] addStopTime;
    private TextField addEditSurfaceInterval;
    private TextField[] addEditDecoCCRDepth;
    private TextField[] addEditDecoCCRPPO2;
    private ChoiceGroup[] addEditDecoCCRGas;
    private boolean deepBailOutMixError;
    private ChoiceGroup startViewChoice;
    private TextField editNumberLevels;
    private ChoiceGroup OCSCRCCRChoice;
    private ChoiceGroup stopOrRunTimeChoice;
    private TextField editAltitude_of_Dive;
    private TextField editGradient_Factor_Lo;
    private TextField editGradient_Factor_Hi;
    private TextField editRMV_During_Dive;
    private TextField editRMV_During_Deco;
    private TextField editRate_Initial_Descent;
    private TextField editRate_During_Dive;
    private TextField editRate_During_Deco;
    private TextField editRate_Last_Deco_Stop;
    private TextField editDeco_Stop_Step_Size;
    private TextField editLast_Deco_Stop_Depth;
    private TextField editMax_PO2_Dive;
    private TextField editMax_PO2_Deco;
    private ChoiceGroup algorithmChoice;
    private ChoiceGroup editCriticalVolume;
    private ChoiceGroup editConservativity;
    private TextField editCustomChangeTime;
    private TextField editCustomChangeDepth;
    private TextField mixO2TopText;
    private TextField mixHeTopText;
    private TextField mixO2EndText;
    private TextField mixHeEndText;
    private TextField mixPEndText;
    private TextField mixO2StartText;
    private TextField mixHeStartText;
    private TextField mixPStartText;
    private TextField mixTText;
    private TextField mixVText;
    private ChoiceGroup mixFillO2First;
    private TextField bestmixDepth;
    private TextField bestmixPPO2;
    private TextField bestmixmaxEND;
    private ChoiceGroup bestmixO2narcotic;
    private TextField[] mixOxygen;
    private TextField[] mixHelium;
    private ChoiceGroup[] editDecoMixFlag;
    private TextField registrationKeyEntered;

    // Add a new dive or update the last one from the edit fields
     private void addUpdateDive(String mode) {
        // Get the top level dive pointer
        int i = 0;
        int diveN = 0;
        // Dives are stored in order and the first dive slot whose first depth is 9999 ends the
        // list, so i is the number of stored dives.
        while (dd.Dive_Profile[i][0][0] != 9999L) {
            i++;
        }
        // "add" writes into the first free slot; any other mode overwrites the last stored dive.
        if (mode.equals("add")) {
            diveN = i;
        } else {
            diveN = i - 1;
        }
        // Get # levels
        int n = 0;
        String depth;
        String time;
        String gas;
        // Mix index; keeps the previous value when a mix name is not found
        int f = 0;
        long td;
        long tt;
        for (int j = 0; j < sd.Number_Levels; j++) { // Weed out bad data
            depth = addEditDiveLevelsDepth[j].getString();
            time = addEditDiveLevelsTime[j].getString();
            gas = addEditDiveLevelsGas[j].getString(addEditDiveLevelsGas[j].getSelectedIndex());
            int mixn = 0;
            for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                if (gas.equals(gd.Mix_Name[mixn])) {
                    f = mixn;
                    break;
                }
            }
            // The mix lookup above runs even for skipped rows, so a blank row can still change the
            // mix that later rows fall back on.
            if ((addEditDiveLevelsDepth[j].size() == 0) || (addEditDiveLevelsTime[j].size() == 0)) {
                continue;
            }
            td = Long.parseLong(depth);
            tt = Long.parseLong(time);
            // Only levels with depth in 1..MAX_DIVE_DEPTH and a positive time are kept, packed
            // from index 0 with no gaps.
            if ((td > 0) && (td <=  JD.MAX_DIVE_DEPTH) && (tt > 0)) {
                //Get good numbers
                dd.Dive_Profile[diveN][n][0] = td;
                dd.Dive_Profile[diveN][n][1] = tt;
                dd.Dive_Profile[diveN][n][2] = f;
                n = n + 1; // Count good level data input
            }
        }
        // Mark end of dive
        dd.Dive_Profile[diveN][n][0] = 999L;
        // Enter surface interval
        if (diveN > 0) {
            if (addEditSurfaceInterval.size() == 0) {
                            // An empty surface interval on a later dive zeroes n, so the whole
                            // dive is dropped below.
                            n = 0;
            } else {
                // The interval is read as fixed point, capped at 100 and multiplied by 60, e.g.
                // "1.5" gives 90 and "250" gives 6000.
                long tempSI = MathFP.toFP(addEditSurfaceInterval.getString());
                if (tempSI > MathFP.toFP(100)) {
                    tempSI = MathFP.toFP(100);
                }
                if (addEditSurfaceInterval.size() == 0) {
                    dd.Surface_Interval[diveN -1] = 0L;
                } else {
                    dd.Surface_Interval[diveN -1] = MathFP.toLong(MathFP.mul(tempSI,MathFP.toFP(60)));
                }
            }
        }
        // With no good levels, this slot becomes the end-of-dives marker again. Otherwise the next
        // slot is marked, which in update mode also cuts off anything after it.
        if (n == 0) { // Get rid of all null input (all levels bad)
            dd.Dive_Profile[diveN][0][0] = 9999L;
        } else {
            dd.Dive_Profile[diveN +1][0][0] = 9999L;
        }

        // Process deco mixes
        // Get # deco mixes
        int dm = 0;
        int lp = 0;
        // The mix list ends at Fraction_Oxygen 9999. Flags 1 and 2 mark OC deco mixes, and dm has
        // to match the number of switch-depth fields built for them.
        while (gd.Fraction_Oxygen[lp] != 9999L) {
            if ((gd.DecoMix_Flag[lp] == 1) || (gd.DecoMix_Flag[lp] == 2)) {
                dm = dm + 1; // Have an OC deco mixture
            }
            lp = lp + 1;
        }

        // Weed out bad data
        int deci = 0;
        for (int k = 0; k < dm; k++) {
            if (addEditDecoSwitchDepthGas[k].size() > 0) {
                // Have a deco switch entry
                td = Long.parseLong(addEditDecoSwitchDepthGas[k].getString());
                // The mix name is the field label minus its last 5 characters, so labels must be
                // built as the name plus exactly 5 more characters.
                gas = addEditDecoSwitchDepthGas[k].getLabel().substring(0, (addEditDecoSwitchDepthGas[k].getLabel().length()) - 5);
                int mixn = 0;
                for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                    if (gas.equals(gd.Mix_Name[mixn])) {
                        f = mixn;
                        break;
                    }
                }
                dd.Deco_Settings[diveN][deci][0] = td;
                dd.Deco_Settings[diveN][deci][1] = f;
                // Test to see if we have a voided time entry
                if (addStopTime[k].getString().length() == 0) {
                    // If so, no stop time
                    dd.Deco_Settings[diveN][deci][2] = 0;
                } else {
                    // If not, get time
                    dd.Deco_Settings[diveN][deci][2] = Long.parseLong(addStopTime[k].getString());
                }
                deci = deci + 1;
            }
            // At most MAX_DECO_MIXES switches are kept; the 999 end marker then goes into the slot
            // just past them.
            if (deci == JD.MAX_DECO_MIXES) {
                break; // Deco settings array is full
            }
        }
        // Mark end of deco mixes
        dd.Deco_Settings[diveN][deci][0] = 999L;

        // Mark end of ccr deco mixes
        dd.CCR_Deco_Settings[diveN][0][0] = 999L;
    }

      // addUpdateDive for CCR mode
     private void addUpdateDiveCCR(String mode) {
        // Get the top level dive pointer
        int i = 0;
        int diveN = 0;
        // This is the same dive-slot search as in the OC version; "add" appends and any other mode
        // overwrites the last dive.
        while (dd.Dive_Profile[i][0][0] != 9999L) {
            i++;
        }
        if (mode.equals("add")) {
            diveN = i;
        } else {
            diveN = i - 1;
        }
        // Get # levels
        int n = 0;
        String depth;
        String time;
        String pp;
        String gas;
        // Mix index; keeps the previous value when a mix name is not found
        int f = 0;
        long td;
        long tt;
        long nt;
        long MaxDep = 0;
        for (int j = 0; j < sd.Number_Levels; j++) { // Weed out bad data
            depth = addEditDiveLevelsDepth[j].getString();
            time = addEditDiveLevelsTime[j].getString();
            pp = addEditDiveLevelsPPO2[j].getString();
            gas = addEditDiveLevelsGas[j].getString(addEditDiveLevelsGas[j].getSelectedIndex());
            int mixn = 0;
            for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                if (gas.equals(gd.Mix_Name[mixn])) {
                    f = mixn;
                    break;
                }
            }
            if ((addEditDiveLevelsDepth[j].size() == 0) || (addEditDiveLevelsTime[j].size() == 0) || (addEditDiveLevelsPPO2[j].size() == 0)) {
                continue;
            }
            td = Long.parseLong(depth);
            tt = Long.parseLong(time);
            nt = MathFP.toFP(pp);
            // PPO2 is kept as fixed point and must be above 0 and no higher than MAX_PO2.
            if ((td > 0) && (td <=  JD.MAX_DIVE_DEPTH) && (tt > 0) && (nt > 0) && (nt <= MathFP.toFP(JD.MAX_PO2))) {
                //Get good numbers
                dd.Dive_Profile[diveN][n][0] = td;
                dd.Dive_Profile[diveN][n][1] = tt;
                dd.Dive_Profile[diveN][n][2] = f;
                // PPO2 for CCR
                dd.Dive_Profile[diveN][n][3] = nt;
                n = n + 1; // Count good level data input
                MaxDep = td; // Depth of the last good level
            }
        }
        // Mark end of dive
        dd.Dive_Profile[diveN][n][0] = 999L;
        // Enter surface interval
        if (diveN > 0) {
            if (addEditSurfaceInterval.size() == 0) {
                            n = 0;
            } else {
                long tempSI = MathFP.toFP(addEditSurfaceInterval.getString());
                if (tempSI > MathFP.toFP(100)) {
                    tempSI = MathFP.toFP(100);
                }
                if (addEditSurfaceInterval.size() == 0) {
                    dd.Surface_Interval[diveN -1] = 0L;
                } else {
                    dd.Surface_Interval[diveN -1] = MathFP.toLong(MathFP.mul(tempSI,MathFP.toFP(60)));
                }
            }
        }
        if (n == 0) { // Get rid of all null input (all levels bad)
            dd.Dive_Profile[diveN][0][0] = 9999L;
        } else {
            dd.Dive_Profile[diveN +1][0][0] = 9999L;
        }

        // Process deco mixes
        // Get # deco mixes
        int dm = 0;
        int lp = 0;
        while (gd.Fraction_Oxygen[lp] != 9999L) {
            if ((gd.DecoMix_Flag[lp] == 1) || (gd.DecoMix_Flag[lp] == 2)) {
                dm = dm + 1; // Have an OC deco mixture
            }
            lp = lp + 1;
        }

        boolean ErLe = false;
        boolean ErEn = false;

        // Weed out bad data
        int deci = 0;
        for (int k = 0; k < dm; k++) {
            if (addEditDecoSwitchDepthGas[k].size() > 0) {
                // Have a deco switch entry
                ErEn = true;
                td = Long.parseLong(addEditDecoSwitchDepthGas[k].getString());
                gas = addEditDecoSwitchDepthGas[k].getLabel().substring(0, (addEditDecoSwitchDepthGas[k].getLabel().length()) - 5);
                int mixn = 0;
                for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                    if (gas.equals(gd.Mix_Name[mixn])) {
                        f = mixn;
                        break;
                    }
                }
                // A bailout switch counts as deep enough only at or below the last good level
                // depth, not the deepest one.
                if (td >= MaxDep) {
                    ErLe = true;
                }
                dd.Deco_Settings[diveN][deci][0] = td;
                dd.Deco_Settings[diveN][deci][1] = f;
                // Set stop time to 0 in CCR mode
                dd.Deco_Settings[diveN][deci][2] = 0;
                deci = deci + 1;
            }
            if (deci == JD.MAX_DECO_MIXES) {
                break; // Deco settings array is full
            }
        }
        // Mark end of deco mixes
        dd.Deco_Settings[diveN][deci][0] = 999L;

        // If no bailout mix starts at or below the last level depth, drop the bailout mixes
        if (!ErLe) {
            // Marking the first slot as the end drops every bailout switch entered for this dive.
            dd.Deco_Settings[diveN][0][0] = 999L;
            if (ErEn) {
                // The flag is set only when switches were entered but none was deep enough. It is
                // never cleared here.
                deepBailOutMixError = true;
            }
        }

        // Now process CCR data
        int ccrci = 0;
        for (int k=0; k < JD.MAX_CCR_DECO_SETTINGS; k++) {
            depth = addEditDecoCCRDepth[k].getString();
            pp = addEditDecoCCRPPO2[k].getString();
            gas = addEditDecoCCRGas[k].getString(addEditDecoCCRGas[k].getSelectedIndex());
            // Rows with a blank depth or PPO2 are skipped. Depth is not range-checked here, only
            // the PPO2.
            if ((addEditDecoCCRDepth[k].size() == 0) || (addEditDecoCCRPPO2[k].size() == 0)) {
               continue;
            }
            td = Long.parseLong(depth);
            nt = MathFP.toFP(pp);
            int mixn = 0;
            for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                if (gas.equals(gd.Mix_Name[mixn])) {
                    f = mixn;
                    break;
                }
            }
            // The PPO2 range for CCR deco rows is the same as for dive levels.
            if ((nt <= 0) || (nt > MathFP.toFP(JD.MAX_PO2))) {
               continue;
            }
           //Get good CCR deco settings
            dd.CCR_Deco_Settings[diveN][ccrci][0] = td;
            dd.CCR_Deco_Settings[diveN][ccrci][1] = f;
            dd.CCR_Deco_Settings[diveN][ccrci][2] = nt;
            ccrci = ccrci + 1;
        }
        // Mark end of CCR deco settings
        dd.CCR_Deco_Settings[diveN][ccrci][0] = 999L;
    }

    /**
     * Drops references to the form items so they can be garbage collected. Index 0 of each field
     * array is kept.
     */
    private void GCeditFields() {
        for (int i = 1; i < JD.MAX_LEVELS; i++) {
            addEditDiveLevelsDepth[i] = null;
            addEditDiveLevelsTime[i] = null;
            addEditDiveLevelsPPO2[i] = null;
            addEditDiveLevelsGas[i] = null;
        }
        for (int i = 1; i < JD.MAX_CCR_DECO_SETTINGS; i++) {
            addEditDecoCCRDepth[i] = null;
            addEditDecoCCRPPO2[i] = null;
            addEditDecoCCRGas[i] = null;
        }
        for (int k = 1; k < JD.MAX_DECO_MIXES; k++) {
            addStopTime[k] = null;
        }
        for (int k = 1; k < JD.MAX_MIXES; k++) {
            mixOxygen[k] = null;
            mixHelium[k] = null;
            editDecoMixFlag[k] = null;
            addEditDecoSwitchDepthGas[k] = null;
        }
        addEditSurfaceInterval = null;
        startViewChoice = null;
        editNumberLevels = null;
        OCSCRCCRChoice = null;
        stopOrRunTimeChoice = null;
        editAltitude_of_Dive = null;
        editGradient_Factor_Lo = null;
        editGradient_Factor_Hi = null;
        editRMV_During_Dive = null;
        editRMV_During_Deco = null;
        editRate_Initial_Descent = null;
        editRate_During_Dive = null;
        editRate_During_Deco = null;
        editRate_Last_Deco_Stop = null;
        editDeco_Stop_Step_Size = null;
        editLast_Deco_Stop_Depth = null;
        editMax_PO2_Dive = null;
        editMax_PO2_Deco = null;
        mixO2TopText = null;
        mixHeTopText = null;
        mixO2EndText = null;
        mixHeEndText = null;
        mixPEndText = null;
        mixO2StartText = null;
        mixHeStartText = null;
        mixPStartText = null;
        mixTText = null;
        mixVText = null;
        mixFillO2First = null;
        registrationKeyEntered = null;
        bestmixmaxEND = null;
        bestmixDepth = null;
        bestmixPPO2 = null;
        bestmixO2narcotic = null;
        algorithmChoice = null;
        editCriticalVolume = null;
        editConservativity = null;
        editCustomChangeTime = null;
        editCustomChangeDepth = null;
    }

    /**
     * Returns the surface pressure for Altitude_of_Dive. For VPM-B it is rescaled by 32.808/33, so
     * 33 becomes 32.808.
     */
    private long getBarometricPressure(long h20Pressure) {
        long calcBarometricPressure = sd.calcBarometricPressure(sd.Altitude_of_Dive);
        if (sd.VPMBalgorithm) {
            calcBarometricPressure = MathFP.mul(MathFP.div(calcBarometricPressure, MathFP.toFP("33")), MathFP.toFP("32.808"));
        }
        return calcBarometricPressure;
    }

    /*
     * Debug output helpers
     */
    public static void disp(long temp) {
        System.out.println(Long.toString(temp));
    }

    /**
     * Prints a fixed-point value in decimal form rather than as its raw long.
     */
    public static void dispFP(long temp) {
        System.out.println(MathFP.toString(temp));
    }

    public static void disp(int temp) {
        System.out.println(Integer.toString(temp));
    }

    public static void disp(String temp) {
        System.out.println(temp);
    }

}
