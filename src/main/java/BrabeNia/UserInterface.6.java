package BrabeNia;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Builds the last-dive summary form and the add/edit dive forms, and registers itself as the
 * command listener on each form it returns.
 */
public class UserInterface extends Thread implements CommandListener {

    private SettingsData sd;
    private GasData gd;
    private DiveData dd;
    private BrabeNia_2 JD;
    public boolean bailoutCCRFlag = false;

    private Command okDiveDataCommand   = new Command("OK", Command.OK, 1);
    private Command calcPlusXmin;
    private Command calcMinusXmin;
    private Command calcPlusXfeet;
    private Command calcMinusXfeet;
    private Command calcCCRBailout      = new Command("Bailout Plan", Command.ITEM, 1);

    private Command okDiveAddCommand;
    private Command cancelDiveAddCommand;
    private Command okDiveEditCommand;
    private Command cancelDiveEditCommand;

    private TextField [] addEditDiveLevelsDepth;
    private TextField [] addEditDiveLevelsTime;
    private TextField [] addEditDiveLevelsPPO2;
    private ChoiceGroup [] addEditDiveLevelsGas;
    private TextField [] addEditDecoSwitchDepthGas;
    private TextField [] addStopTime;
    private TextField [] addEditDecoCCRDepth;
    private TextField [] addEditDecoCCRPPO2;
    private ChoiceGroup [] addEditDecoCCRGas;
    private TextField addEditSurfaceInterval;

    public long Complete_Runtime;
    public long RunTimeInitialDescent;
    public long diveCNS;
    public long diveseriesOTU;

    //******************************************************************
    //**********   Last Dive Data Form   ***********************************

    public Form buildDiveDataFormCCR(long[] Stop_Depth, long[] Stop_Time, long[] Stop_RunTime,
                                     long[] gasrecord, long[] Stop_Mix, long[] Stop_Gradient,
                                     long[] bailoutflag) {
        GCeditFields();
        String mydiveprofile = "";
        String mydecosettings = "";
        String mygasrecord = "";
        String lastientry = "";
        String decolevel = "";
        String gasstring = "";
        int decotimes = 0;
        int mygasflag = 0;
        int ConsLevel = 0;
        int dpl_counter;

        // counts dive profile levels
        for (dpl_counter=0; dd.Dive_Profile[dpl_counter][0][0]!=9999; dpl_counter++) {/*counter*/};
        // Gradient factors vs vpm
        if (sd.VPMBalgorithm == true) {
            // If Conservativity_Percent matches none of the six levels, ConsLevel stays 0 and the
            // first name is shown.
            if (sd.Conservativity_Percent == sd.Conservativity_Levels[0]) {ConsLevel = 0;}
            else if (sd.Conservativity_Percent == sd.Conservativity_Levels[1]) {ConsLevel = 1;}
            else if (sd.Conservativity_Percent == sd.Conservativity_Levels[2]) {ConsLevel = 2;}
            else if (sd.Conservativity_Percent == sd.Conservativity_Levels[3]) {ConsLevel = 3;}
            else if (sd.Conservativity_Percent == sd.Conservativity_Levels[4]) {ConsLevel = 4;}
            else if (sd.Conservativity_Percent == sd.Conservativity_Levels[5]) {ConsLevel = 5;}
            decolevel = "VPM-B (" + sd.Conservativity_Names[ConsLevel]+")";
        }
        else {decolevel = "ZH-L16B ("+Long.toString(sd.Gradient_Factor_Lo)+"/"+Long.toString(sd.Gradient_Factor_Hi)+")";}

        // Descent and Bailout Ascent info added to last diveprofile display
        long roundedtime = MathFP.toLong(MathFP.round(RunTimeInitialDescent, 0));
        // A descent that rounds to 0 minutes is shown as 1 minute.
        if (roundedtime == 0) {roundedtime = 1;}
        // The PPO2 of the last dive's first level is rounded to one decimal and cut to three
        // characters, for example 1.25 becomes "1.3". The rounded string must be at least three
        // characters long.
        mydiveprofile = mydiveprofile + "0->" + Long.toString(Stop_Depth[0]) + "ft " + Long.toString(roundedtime) +
        "min " + (MathFP.toString(MathFP.round(dd.Dive_Profile[dpl_counter-1][0][3],1))).substring(0, 3) + "\n";

        // Loop through deco stops, get info
        int dsc_counter;
        // Stop_Depth ends at 9999. Stop_Time, Stop_RunTime, Stop_Mix, Stop_Gradient and
        // bailoutflag are read at the same indices, so they must be at least as long.
        for (dsc_counter=0; Stop_Depth[dsc_counter]!=9999; dsc_counter++) {
            String stndln = mydiveprofile;
            // Stop_Times_Flag 1 shows the stop time, 0 shows the runtime, and any other value
            // shows both as "time(runtime)".
            if (sd.Stop_Times_Flag == 1) {
                stndln = stndln + Long.toString(Stop_Depth[dsc_counter]) +"ft "+Long.toString(Stop_Time[dsc_counter])+
                "min "+gd.Mix_Name[(int)Stop_Mix[dsc_counter]];
            }
            else if (sd.Stop_Times_Flag == 0) {
                stndln = stndln + Long.toString(Stop_Depth[dsc_counter]) +"ft "+Long.toString(Stop_RunTime[dsc_counter])+
                "min "+gd.Mix_Name[(int)Stop_Mix[dsc_counter]];
            }
            else {
                stndln = stndln + Long.toString(Stop_Depth[dsc_counter]) +"ft "+Long.toString(Stop_Time[dsc_counter])+
                "("+Long.toString(Stop_RunTime[dsc_counter])+")"+gd.Mix_Name[(int)Stop_Mix[dsc_counter]];
            }
            // In bailout mode, stops flagged as bailout are marked OC in place of the gradient
            // figure.
            if ((bailoutCCRFlag)&&(bailoutflag[dsc_counter]!=0)) {
                stndln += " OC\n";
            }
            else {
                stndln = stndln + " " + (MathFP.toString(MathFP.round(Stop_Gradient[dsc_counter], 1))).substring(0, 3) + "\n";
            }
            mydiveprofile = stndln;
        }
        // This reads the element one past the 9999 terminator, so Stop_Depth must hold a value at
        // that position.
        int x=dsc_counter+1;
        String finaldecodepth = Long.toString(Stop_Depth[x])+"ft\n";

        int got;
        // The gasrecord index is the mix index. Only mixes with more than 1 cuFt are listed, and
        // the Gas Usage section is added only if at least one is listed.
        for (got=0; gasrecord[got]!=9999; got++) {
            if (gasrecord[got]>1) {
                mygasflag = 1;
                mygasrecord = mygasrecord + gd.Mix_Name[got]+" "+Long.toString(gasrecord[got])+"cuFt\n";
            }
        }
        String CompleteDiverun = Long.toString(Complete_Runtime)+"min";

        //Links to last dive display form
        Form dd_form = new Form("DATA LAST DIVE");
        dd_form.append(new StringItem("Dive Profile\n", mydiveprofile));
        dd_form.append(new StringItem("Final Deco Start\n", finaldecodepth));
        if (!bailoutCCRFlag) {
            dd_form.append(new StringItem("Deco Settings\n", decolevel + "\n" + mydecosettings));
        }
        else {
            dd_form.append(new StringItem("Bailout Profile\n", decolevel +"\n"+mydecosettings));
        }
        if (mygasflag != 0) {dd_form.append(new StringItem("Gas Usage\n", mygasrecord));}
        dd_form.append(new StringItem("Total Runtime\n", CompleteDiverun));
        dd_form.append(new StringItem("O2 Toxicity\n", "CNS%: "+Long.toString(MathFP.toLong(diveCNS))+"\n"+
                                                       "OTU: "+Long.toString(MathFP.toLong(diveseriesOTU))));

        // Format change time commands
        calcPlusXmin = new Command("+"+Long.toString(sd.Change_Time)+" min", Command.ITEM, 1);
        calcMinusXmin = new Command("-"+Long.toString(sd.Change_Time)+" min", Command.ITEM, 1);

        // Format change Depth commands
        calcPlusXfeet = new Command("+"+Long.toString(sd.Change_Depth)+" feet", Command.ITEM, 1);
        calcMinusXfeet = new Command("-"+Long.toString(sd.Change_Depth)+" feet", Command.ITEM, 1);

        dd_form.addCommand(okDiveDataCommand);

        // A bailout plan form gets only OK. The adjust and bailout commands belong to the normal
        // plan only.
        if (!bailoutCCRFlag) {
            // Deco_Settings rows end at depth 999. The bailout plan is offered only when the last
            // dive has at least one deco mix entry.
            for (decotimes=0; dd.Deco_Settings[dpl_counter-1][decotimes][0]!=999; decotimes++) {/* counter */}
            if (decotimes!=0) {dd_form.addCommand(calcCCRBailout);}
            dd_form.addCommand(okDiveDataCommand);
            dd_form.addCommand(calcPlusXmin);
            dd_form.addCommand(calcMinusXmin);
            dd_form.addCommand(calcPlusXfeet);
            dd_form.addCommand(calcMinusXfeet);
        }

        dd_form.setCommandListener(this);
        return dd_form;
   }


    /******  Deco Mixes, Simple Format ******/
    public Form buildDiveAddEditForm(String purpose) {
        int x=0, y=0;
        int mixes=0;
        // x counts the recorded dives. In edit mode, index x - 1 is the dive being edited.
        for (; dd.Dive_Profile[x][0][0]!=9999; x++) {/*counter*/}
        for (; gd.Fraction_Oxygen[mixes]!=9999; mixes++) {/*counter*/}
        String title;
        if (purpose.equals("add")) {title = "ADD NEW DIVE";}
        else {title = "EDIT LAST DIVE";}
        Form add_dive = new Form(title);

        // Surface Interval (Add or Edit)
        if (x>0 && purpose.equals("add") ||  x>1 && purpose.equals("edit")) {
            String stringvar = null;
            if (purpose.equals("add")) {stringvar = null;}
            else {stringvar = (MathFP.toString(MathFP.round(MathFP.div(MathFP.toFP(dd.Surface_Interval[x-2]),
                        MathFP.toFP(60)),1))).substring(0, 3);}
            add_dive.append(new StringItem("Surface Interval\n", ""));
            addEditSurfaceInterval = new TextField("(hr)", stringvar, 3, TextField.DECIMAL);
            add_dive.append(addEditSurfaceInterval);
        }

        // Show dive levels (add or edit)
        int totaldiveprofilelevels = 0;
        // Dive levels end at depth 999.
        if (purpose.equals("edit")) {
            for (; dd.Dive_Profile[x-1][totaldiveprofilelevels][0]!=999; totaldiveprofilelevels++) {/*counter*/}
        }

        add_dive.append(new StringItem("Dive Levels\n", ""));
        // The form always shows sd.Number_Levels rows. Rows beyond the recorded levels are left
        // blank, so the level arrays must hold at least that many fields.
        for (y=0; y<sd.Number_Levels; y++) {
            String string1a;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {string1a = null;}
            else {string1a = Long.toString(dd.Dive_Profile[x-1][y][0]);}
            addEditDiveLevelsDepth[y] = new TextField("Depth (ft)", string1a, 3, TextField.NUMERIC);

            String string2;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {string2 = null;}
            else {string2 = Long.toString(dd.Dive_Profile[x-1][y][1]);}
            addEditDiveLevelsTime[y] = new TextField("Time (min)", string2, 2, TextField.NUMERIC);

            addEditDiveLevelsGas[y] = new ChoiceGroup(null, Choice.POPUP);
            int a;
            for (a=0; a<mixes; a++) {
                // Only mixes with flag 0 or 2 are offered for a level, so the choice index differs
                // from the mix index. At least one such mix must exist, or selecting index 0
                // fails.
                if (gd.DecoMix_Flag[a]==0||gd.DecoMix_Flag[a]==2) {
                    addEditDiveLevelsGas[y].append(gd.Mix_Name[a], null);
                }
            }
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {
                addEditDiveLevelsGas[y].setSelectedIndex(0, true);
            }
            else {
                int b = (int)dd.Dive_Profile[x-1][y][2];
                String string3 = gd.Mix_Name[b];
                // The saved mix is matched by name and the first equal name wins. If no name
                // matches, the popup keeps its default selection.
                for (a=0; a<addEditDiveLevelsGas[y].size(); a++) {
                    if (string3.equals(addEditDiveLevelsGas[y].getString(a))) {
                        addEditDiveLevelsGas[y].setSelectedIndex(a, true);
                        break;
                    }
                }
            }
            add_dive.append(addEditDiveLevelsDepth[y]);
            add_dive.append(addEditDiveLevelsTime[y]);
            add_dive.append(addEditDiveLevelsGas[y]);
        }

        // Decomixes (Add or Edit)
        int numberdecomixes = 0;
        if (purpose.equals("edit")) {
            for (; dd.Deco_Settings[x-1][numberdecomixes][0]!=999; numberdecomixes++) {/*counter*/}
        }
        // Deco mixes use flag 1 or 2, so a mix flagged 2 appears both as a level gas and as a deco
        // mix.
        if (JD.MAX_DECO_MIXES > 0) {
            int z = 0;
            boolean decogasheader = false;
            for (y=0; y<mixes; y++) {
                if (gd.DecoMix_Flag[y]==1||gd.DecoMix_Flag[y]==2) {
                    if (!purpose.equals("add")) {
                        String string4 = null;
                        int a;
                        for (a=0; a<numberdecomixes; a++) {
                            // A Deco_Settings row holds the switch depth in [0], the mix index in
                            // [1] and the extra stop time in [2].
                            if (dd.Deco_Settings[x-1][a][1] == y) {
                                string4 = Long.toString(dd.Deco_Settings[x-1][a][0]);
                                break;
                            }
                        }
                        addEditDecoSwitchDepthGas[z] = new TextField(gd.Mix_Name[y] + " (ft)", string4, 3, TextField.NUMERIC);
                    }
                    else {
                        addEditDecoSwitchDepthGas[z] = new TextField(gd.Mix_Name[y]+" (ft)", null, 3, TextField.NUMERIC);
                    }
                    if (decogasheader == false) {
                        add_dive.append(new StringItem("Deco Mix Depths", null));
                        decogasheader = true;
                    }
                    add_dive.append(addEditDecoSwitchDepthGas[z]);
                    z++;
                }
            }
            // Extra Deco Stop Time for Mixes
            if (z>0) {
                add_dive.append(new StringItem("Extra Stop Times", null));
                int p = 0;
                for (y=0; y<z; y++) {
                    String string5 = "";
                    // p moves forward only for prefilled depth fields. This assumes the dive's
                    // Deco_Settings rows are in the same mix order as those fields.
                    if (!purpose.equals("add")&&addEditDecoSwitchDepthGas[y].size()>0) {
                        string5 = Long.toString(dd.Deco_Settings[x-1][p][2]);
                        p++;
                    }
                    // The five-character " (ft)" suffix is removed from the depth label, so "X
                    // (ft)" becomes "X (min)".
                    addStopTime[y] = new TextField((addEditDecoSwitchDepthGas[y].getLabel()).
                            substring(0, addEditDecoSwitchDepthGas[y].getLabel().length()-5)+ " (min)",
                        string5, 2, TextField.NUMERIC);
                    add_dive.append(addStopTime[y]);
                }
            }
            else {add_dive.append(new StringItem("Deco Mix:", "Last Bottom Gas"));}
        }
        else {add_dive.append(new StringItem("Deco Mix:","Last Bottom Gas"));}

        // Commands (Add or Edit)
        if (purpose.equals("add")) {add_dive.addCommand(okDiveAddCommand); add_dive.addCommand(cancelDiveAddCommand);}
        else if (purpose.equals("edit")) {add_dive.addCommand(okDiveEditCommand); add_dive.addCommand(cancelDiveEditCommand);}

        add_dive.setCommandListener(this);
        return add_dive;
    }


     //******** Deco CCR Mixes ***************
    public Form buildDiveAddEditFormCCR(String purpose) {
        // This is the CCR version of the add/edit form. It also has a PPO2 per level, setpoint
        // deco rows and bailout switch depths, but no extra stop times.
        int x=0, y=0;
        int mixes=0;
        for (; dd.Dive_Profile[x][0][0]!=9999; x++) {/*counter*/}
        for (; gd.Fraction_Oxygen[mixes]!=9999; mixes++) {/*counter*/}
        String title = "";
        if (purpose.equals("add")) {title = "ADD NEW DIVE";}
        else {title = "EDIT LAST DIVE";}
        Form add_dive = new Form(title);

        // Surface Interval (Add or Edit)
        if (x>0 && purpose.equals("add") ||  x>1 && purpose.equals("edit")) {
            String stringvar = null;
            if (purpose.equals("add")) {stringvar = null;}
            else {stringvar = (MathFP.toString(MathFP.round(MathFP.div(MathFP.toFP(dd.Surface_Interval[x-2]),
                MathFP.toFP(60)),1))).substring(0, 3);}
            add_dive.append(new StringItem("Surface Interval\n", ""));
            addEditSurfaceInterval = new TextField("(hr)", stringvar, 3, TextField.DECIMAL);
            add_dive.append(addEditSurfaceInterval);
        }

        // Dive Levels (Add or Edit)
        int totaldiveprofilelevels = 0;
        if (purpose.equals("edit")) {
            for (; dd.Dive_Profile[x-1][totaldiveprofilelevels][0]!=999; totaldiveprofilelevels++) {/*counter*/}
        }
        add_dive.append(new StringItem("Dive Levels\n", ""));
        for (y=0; y<sd.Number_Levels; y++) {
            String string1a;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {string1a = null;}
            else {string1a = Long.toString(dd.Dive_Profile[x-1][y][0]);}
            addEditDiveLevelsDepth[y] = new TextField("Depth (ft)", string1a, 3, TextField.NUMERIC);

            String string2;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {string2 = null;}
            else {string2 = Long.toString(dd.Dive_Profile[x-1][y][1]);}
            addEditDiveLevelsTime[y] = new TextField("Time (min)", string2, 2, TextField.NUMERIC);

            String string3a;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {string3a = null;}
            else {string3a = (MathFP.toString(MathFP.round(dd.Dive_Profile[x-1][y][3],1))).substring(0, 3);}
            addEditDiveLevelsPPO2[y] = new TextField("PPO2 (atm)", string3a, 3, TextField.DECIMAL);

            addEditDiveLevelsGas[y] = new ChoiceGroup("Diluent", Choice.POPUP);
            int a;
            for (a=0; a<mixes; a++) {
                if (gd.DecoMix_Flag[a]==0 || gd.DecoMix_Flag[a]==2) {
                    addEditDiveLevelsGas[y].append(gd.Mix_Name[a], null);
                }
            }
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {
                addEditDiveLevelsGas[y].setSelectedIndex(0,true);
            }
            else {
                int b = (int)dd.Dive_Profile[x-1][y][2];
                String string3 = gd.Mix_Name[b];
                for(a=0; a<addEditDiveLevelsGas[y].size(); a++) {
                    if (string3.equals(addEditDiveLevelsGas[y].getString(a))) {
                        addEditDiveLevelsGas[y].setSelectedIndex(a, true);
                        break;
                    }
                }
            }
            add_dive.append(addEditDiveLevelsDepth[y]);
            add_dive.append(addEditDiveLevelsTime[y]);
            add_dive.append(addEditDiveLevelsPPO2[y]);
            add_dive.append(addEditDiveLevelsGas[y]);
        }
        add_dive.append(new StringItem("\nDeco Settings", null));

        // Setpoint Deco Levels (Add or Edit)
        int totalsetpointlevels = 0;
        if (purpose.equals("edit")) {
            // Setpoint rows end at depth 999. Each row holds depth in [0], diluent mix index in
            // [1] and PPO2 in [2].
            for (; dd.CCR_Deco_Settings[x-1][totalsetpointlevels][0] != 999; totalsetpointlevels++) {/*counter*/}
        }
        // The form always shows JD.MAX_CCR_DECO_SETTINGS setpoint rows, and blank rows are used
        // for entries not yet recorded.
        for (y=0; y<JD.MAX_CCR_DECO_SETTINGS; y++) {
            String string1b;
            if (purpose.equals("add")||y>=totalsetpointlevels) {string1b = null;}
            else {string1b = Long.toString(dd.CCR_Deco_Settings[x-1][y][0]);}
            addEditDecoCCRDepth[y] = new TextField("Depth (ft)", string1b, 3, TextField.NUMERIC);

            String string2b;
            if (purpose.equals("add")||y>=totalsetpointlevels) {string2b = null;}
            else {string2b = (MathFP.toString(MathFP.round(dd.CCR_Deco_Settings[x-1][y][2],1))).substring(0, 3);}
            addEditDecoCCRPPO2[y] = new TextField("PPO2 (atm)", string2b, 3, TextField.DECIMAL);

            addEditDecoCCRGas[y] = new ChoiceGroup("Diluent", Choice.POPUP);
            int a;
            for (a=0; a<mixes; a++) {
                if (gd.DecoMix_Flag[a]==0||gd.DecoMix_Flag[a]==2) {
                    addEditDecoCCRGas[y].append(gd.Mix_Name[a], null);
                }
            }
            if (purpose.equals("add")||y>=totalsetpointlevels) {
                addEditDecoCCRGas[y].setSelectedIndex(0, true);
            }
            else {
                int b = (int)dd.CCR_Deco_Settings[x-1][y][1];
                String string3 = gd.Mix_Name[b];
                for (a=0; a<addEditDecoCCRGas[y].size(); a++) {
                    if (string3.equals(addEditDecoCCRGas[y].getString(a))) {
                        addEditDecoCCRGas[y].setSelectedIndex(a,true);
                        break;
                    }
                }
            }
            add_dive.append(addEditDecoCCRDepth[y]);
            add_dive.append(addEditDecoCCRPPO2[y]);
            add_dive.append(addEditDecoCCRGas[y]);
       }
       add_dive.append(new StringItem(" ", null));

        // Bailout Mixes (Add or Edit)
        int numberdecomixes=0;
        if (purpose.equals("edit")) {
            for (; dd.Deco_Settings[x-1][numberdecomixes][0]!=999; numberdecomixes++) {/*counter*/}
        }
        // If MAX_DECO_MIXES is above 0 but no mix has flag 1 or 2, this section adds no header and
        // no message.
        if (JD.MAX_DECO_MIXES > 0) {
            int z = 0;
            boolean decogasheader = false;
            for (y=0; y<mixes; y++) {
                if (gd.DecoMix_Flag[y]==1 || gd.DecoMix_Flag[y]==2) {
                    if (!purpose.equals("add")) {
                        String string4 = null;
                        int a;
                        for (a=0; a<numberdecomixes; a++) {
                            if (dd.Deco_Settings[x-1][a][1]==y) {
                                string4 = Long.toString(dd.Deco_Settings[x-1][a][0]);
                                break;
                            }
                        }
                        addEditDecoSwitchDepthGas[z] = new TextField(gd.Mix_Name[y] + " (ft)", string4, 3, TextField.NUMERIC);
                    }
                    else {
                        addEditDecoSwitchDepthGas[z] =
                            new TextField(gd.Mix_Name[y]+" (ft)",null,3,TextField.NUMERIC);
                    }
                    if (decogasheader==false) {
                        add_dive.append(new StringItem("Bailout Mix Depths", null));
                        decogasheader=true;
                    }
                    add_dive.append(addEditDecoSwitchDepthGas[z]);
                    z++;
                }
            }
        }
        else {add_dive.append(new StringItem("\nBailout Mixes", "No bailout mixes present"));}

        // Commands (Add or Edit)
        if (purpose.equals("add")) {add_dive.addCommand(okDiveAddCommand); add_dive.addCommand(cancelDiveAddCommand);}
        else if (purpose.equals("edit")) {add_dive.addCommand(okDiveEditCommand); add_dive.addCommand(cancelDiveEditCommand);}
        add_dive.setCommandListener(this);
        return add_dive;
    }
}
