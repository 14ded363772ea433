package BrabeNia;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Builds the mixes form, the program and dive settings forms, and the
 * last dive data form.
 */
public class UserInterface extends Thread implements CommandListener {
    private String settingsTextFormTitle = "PROGRAM SETTINGS";
    private String settings2TextFormTitle = "DIVE SETTINGS";

    private String settingsTextAltitude = "Altitude";
    private String settingsTextGradientFactors = "Gradient Factors";
    private String settingsTextGFLow = "Low (%)";
    private String settingsTextGFHigh = "High (%)";
    private String settingsTextRMV = "Gas Usage";
    private String settingsTextInitialDescent = "Initial Descent";
    private String settingsTextRates = "Depth Change Rates";
    private String settingsTextLastStop = "Last Stop";
    private String settingsTextLastStopDepth = "Depth (ft)";
    private String settingsTextLastStopRate = "Rate (ft/min)";
    private String settingsTextStepSize = "Deco Step Size";
    private String settingsTextmaxDivePPO2 = "Max Dive PPO2";
    private String settingsTextmaxDecoPPO2 = "Max Deco PPO2";

    private String mixesTextFormTitle = "GAS MIXES";
    private String mixesTextMix = "Mix";
    private String mixesTextO2 = "O2 (%)";
    private String mixesTextHe = "He (%)";

    /**
     * When true, buildDiveDataForm omits the "Loss of" command for the mix whose gd.Mix_Name index
     * is held in bailoutGasLoss.
     */
    public boolean bailoutFlag = false;
    public int bailoutGasLoss;

    private SettingsData sd;
    private GasData gd;
    private DiveData dd;
    private BrabeNia_2 JD;

    private Command okMixCommand = new Command(mixesTextCommandOK, Command.OK, 1);
    private Command cancelMixCommand = new Command(mixesTextCommandCancel, Command.BACK, 1);
    private Command okSettingsCommand = new Command(settingsTextCommandOK, Command.OK, 1);
    private Command cancelSettingsCommand = new Command(settingsTextCommandCancel, Command.BACK, 1);
    private Command okSettings2Command = new Command(settingsTextCommandOK, Command.OK, 1);
    private Command cancelSettings2Command = new Command(settingsTextCommandCancel, Command.BACK, 1);
    private Command okDiveDataCommand = new Command("OK", Command.OK, 1);
    private Command calcPlusXmin;
    private Command calcMinusXmin;
    private Command calcPlusXfeet;
    private Command calcMinusXfeet;
    private Command[] calcBailout;

    // CHOICE GROUPS AND TEXT FIELDS FOR SETTINGS forms
    private ChoiceGroup startViewChoice;
    private TextField editNumberLevels;
    private ChoiceGroup OCSCRCCRChoice;
    private ChoiceGroup algorithmChoice;
    private ChoiceGroup editCriticalVolume;
    private ChoiceGroup editConservativity;
    private ChoiceGroup stopOrRunTimeChoice;
    private TextField editCustomChangeTime;
    private TextField editCustomChangeDepth;

    // TEXT FIELDS FOR SETTINGS2 form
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

    // TEXT FIELDS FOR MIXES form
    private TextField[] mixOxygen;
    private TextField[] mixHelium;
    private ChoiceGroup[] editDecoMixFlag;

    // GENERIC DIVE DATA
    public long Complete_Runtime;
    public long RunTimeInitialDescent;
    public long diveCNS;
    public long diveseriesOTU;

    /**
     * This method builds the form to edit the oxygen and helium
     * fractions and the type of each gas mix.
     */
    public Form buildMixesForm() {
        int mixcount = 0;
        int count;
        int mixtype;
        String FO2 = null;
        String FHE = null;
        
        Form df = new Form(mixesTextFormTitle);

        // Determine how many mixes already defined
        while (gd.Fraction_Oxygen[mixcount] != 9999) {
            mixcount = mixcount + 1;
        }
        
        // Define all possible mixes
        for (count = 0; count < JD.MAX_MIXES; count++) {
            if (count < mixcount) {
                FO2 = Long.toString(gd.Fraction_Oxygen[count]);
                FHE = Long.toString(gd.Fraction_Helium[count]);
                mixtype = gd.DecoMix_Flag[count];
            } else {
                FO2 = null;
                FHE = null;
                mixtype = 0;
            }
            
            df.append(new StringItem(mixesTextMix + " " + Integer.toString(count + 1), null));
            // A MIDP TextField throws IllegalArgumentException when its initial text is longer
            // than maxSize. Stored O2 must therefore fit 3 digits (up to 100) and He 2 digits (up
            // to 99).
            mixOxygen[count] = new TextField(mixesTextO2 + " ", FO2, 3, TextField.NUMERIC);
            df.append(mixOxygen[count]);
            mixHelium[count] = new TextField(mixesTextHe + " ", FHE, 2, TextField.NUMERIC);
            df.append(mixHelium[count]);
            editDecoMixFlag[count] = new ChoiceGroup("Type of Mix", ChoiceGroup.EXCLUSIVE);
            // BrabeNia_Type 0 is OC, as in the System choice of buildSettingsForm. Any other value
            // uses the CCR labels, which keep the same three positions.
            if (sd.BrabeNia_Type == 0) {
                editDecoMixFlag[count].append("Bottom Mix", null);
                editDecoMixFlag[count].append("Both (Travel Mix)", null);
                editDecoMixFlag[count].append("Deco Mix", null);
            } else {
                editDecoMixFlag[count].append("Diluent Mix", null);
                editDecoMixFlag[count].append("Both", null);
                editDecoMixFlag[count].append("Bailout Mix", null);
            }
            // The stored flag and the list position differ: 0 selects index 0 (bottom/diluent), 2
            // selects index 1 (both) and 1 selects index 2 (deco/bailout). Any other value sets no
            // selection here. Reading the choice back must use the same mapping.
            if (mixtype == 1) {
                editDecoMixFlag[count].setSelectedIndex(2, true);
            } else {
                if (mixtype == 0) {
                    editDecoMixFlag[count].setSelectedIndex(0, true);
                } else {
                    if (mixtype == 2) {
                        editDecoMixFlag[count].setSelectedIndex(1, true);
                    }
                }
            }
            df.append(editDecoMixFlag[count]);
            df.append(new StringItem(" ", null));
        }


        // Add - Set Listener
        df.addCommand(okMixCommand);
        df.addCommand(cancelMixCommand);
        df.setCommandListener(this);

        return df;
    }

    public Form buildSettingsForm() {
        Form df = new Form(settingsTextFormTitle);
        
        startViewChoice = new ChoiceGroup("Start Screen", ChoiceGroup.EXCLUSIVE);
        startViewChoice.append("Main Menu", null);
        startViewChoice.append("Dive Series", null);
        startViewChoice.append("Mix Tools", null);
        {
            if (sd.startView == 0) {
                startViewChoice.setSelectedIndex(0, true);
            } else if (sd.startView == 1) {
                startViewChoice.setSelectedIndex(1, true);
            } else if (sd.startView == 2) {
                startViewChoice.setSelectedIndex(2, true);
            }
        }
        df.append(startViewChoice);
        
        df.append(new StringItem("Number Levels\n", ""));
        // The field holds one digit, so a Number_Levels above 9 would make the constructor throw.
        editNumberLevels = new TextField("(1-" + Integer.toString(JD.MAX_LEVELS) + ")", Integer.toString(sd.Number_Levels), 1, TextField.NUMERIC);
        df.append(editNumberLevels);
        
        OCSCRCCRChoice = new ChoiceGroup("System", ChoiceGroup.EXCLUSIVE);
        OCSCRCCRChoice.append("OC", null);
        OCSCRCCRChoice.append("CCR", null);
        {
            if (sd.BrabeNia_Type == 0) {
                OCSCRCCRChoice.setSelectedIndex(0, true);
            } else if (sd.BrabeNia_Type == 1) {
                OCSCRCCRChoice.setSelectedIndex(1, true);
            }
        }
        df.append(OCSCRCCRChoice);
        
        algorithmChoice = new ChoiceGroup("Algorithm", ChoiceGroup.EXCLUSIVE);
        algorithmChoice.append("ZH-L16B/GF", null);
        algorithmChoice.append("VPM-B", null);
        if (sd.VPMBalgorithm) {
            algorithmChoice.setSelectedIndex(1, true);
        } else {
            algorithmChoice.setSelectedIndex(0, true);
        }
        df.append(algorithmChoice);
        
        stopOrRunTimeChoice = new ChoiceGroup("Deco Table", ChoiceGroup.EXCLUSIVE);
        stopOrRunTimeChoice.append("Stop Times", null);
        stopOrRunTimeChoice.append("Run Times", null);
        stopOrRunTimeChoice.append("Both", null);
        // Stop_Times_Flag 1 means stop times, 0 means run times and any other value means both.
        // buildDiveDataForm formats its rows by the same rule.
        if (sd.Stop_Times_Flag == 1) {
            stopOrRunTimeChoice.setSelectedIndex(0, true);
        } else if (sd.Stop_Times_Flag == 0) {
            stopOrRunTimeChoice.setSelectedIndex(1, true);
        } else {
            stopOrRunTimeChoice.setSelectedIndex(2, true);
        }
        df.append(stopOrRunTimeChoice);
        
        df.append(new StringItem("Alternative Plan\n", ""));
        // The fields allow one digit for minutes and two for feet. Stored values longer than that
        // make the TextField constructor throw.
        editCustomChangeTime = new TextField("(\u00b1 min)", Long.toString(sd.Change_Time), 1, TextField.NUMERIC);
        editCustomChangeDepth = new TextField("(\u00b1 ft)", Long.toString(sd.Change_Depth), 2, TextField.NUMERIC);
        df.append(editCustomChangeTime);
        df.append(editCustomChangeDepth);
        df.append(new StringItem(" ", null));

        // Add - Set Listener
        df.addCommand(okSettingsCommand);
        df.addCommand(cancelSettingsCommand);
        df.setCommandListener(this);

        return df;
    }

    public Form buildSettingsForm2() {
        Form df = new Form(settings2TextFormTitle);


        df.append(new StringItem(settingsTextAltitude + "\n", ""));
        editAltitude_of_Dive = new TextField("(feet)", Long.toString(sd.Altitude_of_Dive), 5, TextField.NUMERIC);
        df.append(editAltitude_of_Dive);

        df.append(new StringItem(settingsTextRates + "\n", ""));
        editRate_During_Dive = new TextField("Dive (ft/min) ", Long.toString(sd.Rate_During_Dive), 2, TextField.NUMERIC);
        editRate_During_Deco = new TextField("Deco (ft/min) ", Long.toString(sd.Rate_During_Deco), 2, TextField.NUMERIC);
        df.append(editRate_During_Dive);
        df.append(editRate_During_Deco);
        
        df.append(new StringItem(settingsTextStepSize + "\n", ""));
        editDeco_Stop_Step_Size = new TextField("(ft)", Long.toString(sd.Deco_Stop_Step_Size), 2, TextField.NUMERIC);
        df.append(editDeco_Stop_Step_Size);
        
        df.append(new StringItem(settingsTextLastStop + "\n", ""));
        editLast_Deco_Stop_Depth = new TextField(settingsTextLastStopDepth + " ", Long.toString(sd.Last_Deco_Stop_Depth), 2, TextField.NUMERIC);
        editRate_Last_Deco_Stop = new TextField(settingsTextLastStopRate + " ", Long.toString(sd.Rate_Last_Deco_Stop), 2, TextField.NUMERIC);
        df.append(editLast_Deco_Stop_Depth);
        df.append(editRate_Last_Deco_Stop);
        
        df.append(new StringItem(settingsTextRMV + "\n", ""));
        // The MathFP value is rounded to one decimal and then cut to three characters to fit
        // maxSize 3, so 1.38 shows as "1.4". Values of 10 or more lose their decimal, for example
        // "12.".
        editRMV_During_Dive = new TextField("Dive (cuFt/min) ", MathFP.toString(MathFP.round(sd.RMV_During_Dive, 1)).substring(0,3), 3, TextField.DECIMAL);
        editRMV_During_Deco = new TextField("Deco (cuFt/min) ", MathFP.toString(MathFP.round(sd.RMV_During_Deco, 1)).substring(0,3), 3, TextField.DECIMAL);
        df.append(editRMV_During_Dive);
        df.append(editRMV_During_Deco);
        
        df.append(new StringItem(settingsTextmaxDivePPO2 + "\n", ""));
        editMax_PO2_Dive = new TextField("(ata)", MathFP.toString(MathFP.round(sd.Max_PO2_Dive, 1)).substring(0,3), 3, TextField.DECIMAL);
        df.append(editMax_PO2_Dive);
        df.append(new StringItem(" ", null));
        
        df.append(new StringItem(settingsTextmaxDecoPPO2 + "\n", ""));
        editMax_PO2_Deco = new TextField("(ata)", MathFP.toString(MathFP.round(sd.Max_PO2_Deco, 1)).substring(0,3), 3, TextField.DECIMAL);
        df.append(editMax_PO2_Deco);
        df.append(new StringItem("B\u00fchlmann Settings\n", ""));
        df.append(new StringItem(settingsTextInitialDescent + "\n", ""));
        editRate_Initial_Descent = new TextField("(ft/min)", Long.toString(sd.Rate_Initial_Descent), 3, TextField.NUMERIC);
        df.append(editRate_Initial_Descent);
        
        df.append(new StringItem(settingsTextGradientFactors + "\n", ""));
        editGradient_Factor_Lo = new TextField(settingsTextGFLow + " ", Long.toString(sd.Gradient_Factor_Lo), 2, TextField.NUMERIC);
        editGradient_Factor_Hi = new TextField(settingsTextGFHigh + " ", Long.toString(sd.Gradient_Factor_Hi), 4, TextField.NUMERIC);
        df.append(editGradient_Factor_Lo);
        df.append(editGradient_Factor_Hi);
        df.append(new StringItem(" ", null));

        // VPM-B
        df.append(new StringItem("VPM-B Settings\n", ""));
        editCriticalVolume = new ChoiceGroup("Crit Vol Algorithm", ChoiceGroup.EXCLUSIVE);
        editCriticalVolume.append("On", null);
        editCriticalVolume.append("Off", null);
        // The list order is On then Off, the reverse of the boolean, so true selects index 0.
        if (sd.Critical_Volume_Algorithm) {
            editCriticalVolume.setSelectedIndex(0, true);
        } else {
            editCriticalVolume.setSelectedIndex(1, true);
        }
        df.append(editCriticalVolume);

        editConservativity = new ChoiceGroup("Conservativity", ChoiceGroup.EXCLUSIVE);
        editConservativity.append(sd.Conservativity_Names[0], null);
        editConservativity.append(sd.Conservativity_Names[1], null);
        editConservativity.append(sd.Conservativity_Names[2], null);
        editConservativity.append(sd.Conservativity_Names[3], null);
        editConservativity.append(sd.Conservativity_Names[4], null);
        editConservativity.append(sd.Conservativity_Names[5], null);
        // A Conservativity_Percent that matches none of the six levels sets no selection here.
        if (sd.Conservativity_Percent == sd.Conservativity_Levels[0]) {
            editConservativity.setSelectedIndex(0, true);
        } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[1]) {
            editConservativity.setSelectedIndex(1, true);
        } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[2]) {
            editConservativity.setSelectedIndex(2, true);
        } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[3]) {
            editConservativity.setSelectedIndex(3, true);
        } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[4]) {
            editConservativity.setSelectedIndex(4, true);
        } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[5]) {
            editConservativity.setSelectedIndex(5, true);
        }
        df.append(editConservativity);

        // Add - Set Listener
        df.addCommand(okSettings2Command);
        df.addCommand(cancelSettings2Command);
        df.setCommandListener(this);

        return df;
    }

    public Form buildDiveDataForm(long[] Depth, long[] Stop_Time_Min, long[] Run_Time_Min, long[] Gas_Usage2, long[] Mixes_Index, long[] Symbols) {
        String dp = "";
        String ds = "";
        String du = "";
        String dc = "";
        String dcc = "";
        String dcl = "";
        int conservatism = 0;
        int count;
        int count3;
        
        long vpmRT = 0;
        
        GCeditFields();
        
        // Deco Settings Information
        if (sd.VPMBalgorithm) {
            // If Conservativity_Percent matches none of the six levels, conservatism stays 0 and
            // the first level's name is shown.
            if (sd.Conservativity_Percent == sd.Conservativity_Levels[0]) {
                conservatism = 0;
            } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[1]) {
                conservatism = 1;
            } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[2]) {
                conservatism = 2;
            } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[3]) {
                conservatism = 3;
            } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[4]) {
                conservatism = 4;
            } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[5]) {
                conservatism = 5;
            }
            ds = "VPM-B (" + sd.Conservativity_Names[conservatism] + ")";
        } else {
            ds = "ZH-L16B (" + Long.toString(sd.Gradient_Factor_Lo) + "/" + Long.toString(sd.Gradient_Factor_Hi) + ")";
        }

        // INITIAL DESCENT INFORMATION
        vpmRT = MathFP.toLong(MathFP.round(RunTimeInitialDescent, 0));
        if (vpmRT == 0) {
            vpmRT = 1;
        }
        du = dc + "0 -> " + Long.toString(Depth[0]) + "ft " + Long.toString(vpmRT) + "min\n";

        // BEGIN COMPILE ALL DIVE DATA - GROUPED TOGETHER - PRINTED TO SCREEN
        count3 = 0;
        // Dive and Deco Information
        while (Depth[count3] != 9999) {
            // Each row pairs a depth with a gas. Mixes_Index holds indices into gd.Mix_Name, and
            // the rows end at the 9999 marker in Depth.
            if (sd.Stop_Times_Flag == 1) {
                du = du + Long.toString(Depth[count3]) + "ft  " + Long.toString(Stop_Time_Min[count3]) + "min  " + gd.Mix_Name[(int) Mixes_Index[count3]] + "\n";
            } else if (sd.Stop_Times_Flag == 0) {
                du = du + Long.toString(Depth[count3]) + "ft  " + Long.toString(Run_Time_Min[count3]) + "min  " + gd.Mix_Name[(int) Mixes_Index[count3]] + "\n";
            } else {
                du = du + Long.toString(Depth[count3]) + "ft  " + Long.toString(Stop_Time_Min[count3]) + " (" + Long.toString(Run_Time_Min[count3]) + ") " + gd.Mix_Name[(int) Mixes_Index[count3]] + "\n";
            }
            count3 = count3 + 1;
        }

        // deco start depth and gas usage
        dc = Long.toString(Depth[count3 + 1]) + "ft\n";

        count = 0;
        while (Gas_Usage2[count] != 9999) {
            // Gas_Usage2 runs parallel to gd.Mix_Name and ends at 9999. Mixes using 1 cuFt or less
            // are left off the list.
            if (Gas_Usage2[count] > 1) {
                dcc = dcc + gd.Mix_Name[count] + " " + Long.toString(Gas_Usage2[count]) + "cuFt\n";
            }
            count = count + 1;
        }

        // Total Runtime
        dcl = Long.toString(Complete_Runtime) + "min";
        
        Form df = new Form("DATA LAST DIVE");
        df.append(new StringItem("Dive Profile\n", du));
        df.append(new StringItem("Final Deco Start\n", dc));
        df.append(new StringItem("Deco Settings\n", ds + "\n" + dp));
        df.append(new StringItem("Gas Usage\n", dcc));
        df.append(new StringItem("Total Runtime\n", dcl));
        // MathFP.toLong yields whole numbers, so CNS% and OTU are shown without a fraction.
        df.append(new StringItem("O2 Toxicity\n","CNS%: " + Long.toString(MathFP.toLong(diveCNS)) + "\n" + "OTU: " + Long.toString(MathFP.toLong(diveseriesOTU))));
        
        // ADD CALC COMMANDS AND LISTENER
        calcPlusXmin = new Command("+" + Long.toString(sd.Change_Time) + " min", Command.ITEM, 1);
        calcMinusXmin = new Command("-" + Long.toString(sd.Change_Time) + " min", Command.ITEM, 1);
        calcPlusXfeet = new Command("+" + Long.toString(sd.Change_Depth) + " feet", Command.ITEM, 1);
        calcMinusXfeet = new Command("-" + Long.toString(sd.Change_Depth) + " feet", Command.ITEM, 1);
        df.addCommand(okDiveDataCommand);
        df.addCommand(calcPlusXmin);
        df.addCommand(calcMinusXmin);
        df.addCommand(calcPlusXfeet);
        df.addCommand(calcMinusXfeet);
        
        // Add Emergency decompression gas commands and listeners
        int countX = 0;
        int countX2 = 0;
        // Counts levels up to the 9999 marker. At least one level must exist, since countX - 1 is
        // used as the last level's index and an empty profile would make it -1.
        while (dd.Dive_Profile[countX][0][0] != 9999) {
            countX = countX + 1;
        }
        // The step list of the last level ends at 999, not 9999. Column 1 of each step holds an
        // index into gd.Mix_Name.
        while (dd.Deco_Settings[countX - 1][countX2][0] != 999) {
            countX2 = countX2 + 1;
        }
        for (int countY = 0; countY < countX2; countY++) {
            calcBailout[countY] = new Command("Loss of " + gd.Mix_Name[(int) dd.Deco_Settings[countX - 1][countY][1]], Command.ITEM, 1);
            // In bailout mode the mix already counted as lost (bailoutGasLoss) gets no command, so
            // it cannot be chosen a second time. calcBailout must hold at least countX2 entries.
            if (!bailoutFlag) {
                df.addCommand(calcBailout[countY]);

            } else if (bailoutGasLoss != ((int) dd.Deco_Settings[countX - 1][countY][1])) {
                df.addCommand(calcBailout[countY]);

            }
        }
        df.setCommandListener(this);
        
        return df;
    }
}
