package BrabeNia;

import java.io.IOException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Builds the application's forms and registers itself as the command listener of each form it
 * builds, so every command on these forms reaches this object.
 */
public class UserInterface extends Thread implements CommandListener {

    private long Units_Factor=MathFP.toFP("32.808"); //feet of sea water per bar (10 meters in feet)

    //DiveSerie Form
    private String diveSerieTextFormTitle = "DIVE SERIES";
    private String diveSerieTextSurfaceInterval = "Surface Interval";
    private String diveSerieTextDive = "Dive";
    private String diveSerieTextNoDecoGases = "No Deco Gases";
    private String diveSerieTextNoDives = "No dives in series";
    private String diveSerieTextmaxPPO2 = "Max PPO2";    
    private String diveSerieTextGasSwitches = "Gas Switches";

    private String startText = "Dive decompression calculation based on B\u00fchlmann ZH-L16B/GF with Erik Baker's Gradient Factors and the VPM-B algorithm.\n";
    private String disclaimerText = "By using BrabeNia you agree that you have read, understood, and agreed to the disclaimer on www.divesoftware.example and that you use BrabeNia completely on your own risk.";

    //Settings Form
    private String settingsTextmaxDecoPPO2 = "Max Deco PPO2";
   
    private SettingsData sd;
    private GasData gd;
    private DiveData dd;
    private BrabeNia_2 JD;

    //Start Form
    private Command exitCommand = new Command(startTextCommandExit, Command.SCREEN, 1); //also used in DiveSerie Form
    private Command diveSerieCommand = new Command(startTextCommandDiveSerie, Command.SCREEN, 1);
    private Command mixesCommand = new Command(startTextCommandMixes, Command.SCREEN, 1);
    private Command settingsCommand = new Command(startTextCommandSettings, Command.SCREEN, 1);
    private Command settings2Command = new Command(startTextCommandSettings2, Command.SCREEN, 1);
    private Command registerCommand = new Command(startTextCommandRegister, Command.SCREEN, 1);
    private Command aboutCommand = new Command(startTextCommandAbout, Command.SCREEN, 1);
    private Command toolsCommand = new Command(startTextCommandMixTool, Command.SCREEN, 1);

    //Tool Forms
    private Command calcToppingCommand = new Command("Calculate", Command.SCREEN, 1);
    private Command backToppingCommand = new Command("Back", Command.SCREEN, 1);
    private Command calcBestmixCommand = new Command("Calculate", Command.SCREEN, 1);
    private Command backBestmixCommand = new Command("Back", Command.SCREEN, 1);

    //DiveSerie Form
    private Command calculateCommand, calculateCommand2;
    private Command addDiveCommand = new Command(diveSerieTextCommandAddDive, Command.SCREEN, 1);
    private Command editLastDiveCommand = new Command(diveSerieTextCommandEditLastDive, Command.SCREEN, 1);
    private Command deleteLastDiveCommand = new Command(diveSerieTextCommandDeleteLastDive, Command.SCREEN, 1);
    private Command deleteDiveSerieCommand = new Command(diveSerieTextCommandDeleteSerie, Command.SCREEN, 1);
    private Command mainMenuCommand = new Command(diveSerieTextCommandOptions, Command.SCREEN, 1);

    //Register Form
    private Command okRegisterCommand, cancelRegisterCommand;
    private boolean OCPPO2Error;

    //ToppingTool
    private TextField mixO2TopText, mixHeTopText, mixPEndText, mixO2StartText, mixHeStartText, mixPStartText, mixTText, mixVText;
    public long mixO2Top, mixHeTop, mixPEnd, mixO2Start, mixHeStart, mixPStart, mixT, mixV;

    //BestmixTool
    private TextField bestmixDepth, bestmixPPO2, bestmixmaxEND;
    private ChoiceGroup bestmixO2narcotic;   
    
    //RegisterTool
    private TextField registrationKeyEntered;

    //######################  TOOL FORMS ########################

    public Form buildToppingToolForm() {
        Form toppingToolForm = new Form("VdW Mix Topping");

        toppingToolForm.append(new StringItem("Old Mix", null));


        // A negative stored value means no earlier entry, so the field starts with a default.
        // Otherwise the last stored value is shown again.
        if (mixO2Start < 0) mixO2StartText = new TextField("O2(%)", "21", 2, TextField.NUMERIC);
        else mixO2StartText = new TextField("O2(%)", Long.toString(mixO2Start), 2, TextField.NUMERIC);
        // The field width of 2 limits entries to 0..99 percent.
        if (mixHeStart < 0) mixHeStartText = new TextField("He(%)", "0", 2, TextField.NUMERIC);
        else mixHeStartText = new TextField("He(%)", Long.toString(mixHeStart), 2, TextField.NUMERIC);
        // Four digits cap pressure entries at 9999 psi.
        if (mixPStart < 0) mixPStartText = new TextField("Pressure(psi)", "0", 4, TextField.NUMERIC);
        else mixPStartText = new TextField("Pressure(psi)", Long.toString(mixPStart), 4, TextField.NUMERIC);

            toppingToolForm.append(mixO2StartText);
            toppingToolForm.append(mixHeStartText);
            toppingToolForm.append(mixPStartText);

        toppingToolForm.append(new StringItem(" ", null));

        toppingToolForm.append(new StringItem("Topping Mix", null));

        if (mixO2Top < 0) mixO2TopText = new TextField("O2(%)", "21", 2, TextField.NUMERIC);
        else mixO2TopText = new TextField("O2(%)", Long.toString(mixO2Top), 2, TextField.NUMERIC);
        if (mixHeTop < 0) mixHeTopText = new TextField("He(%)", "0", 2, TextField.NUMERIC);
        else mixHeTopText = new TextField("He(%)", Long.toString(mixHeTop), 2, TextField.NUMERIC);

            toppingToolForm.append(mixO2TopText);
            toppingToolForm.append(mixHeTopText);

        toppingToolForm.append(new StringItem(" ", null));

        toppingToolForm.append(new StringItem("Top to Pressure", null));

        if (mixPEnd < 0) mixPEndText = new TextField("Pressure(psi)", "0", 4, TextField.NUMERIC);
        else mixPEndText = new TextField("Pressure(psi)", Long.toString(mixPEnd), 4, TextField.NUMERIC);

            toppingToolForm.append(mixPEndText);
            toppingToolForm.append(new StringItem(" ", null));

            toppingToolForm.append(new StringItem("Other Data", null));

            if (mixT < 0) mixTText = new TextField("Temp(\u00b0F)", "68", 3, TextField.NUMERIC);
            else mixTText = new TextField("Temp(\u00b0F)", Long.toString(mixT), 3, TextField.NUMERIC);
            // Volume accepts at most two digits, so 99 liters is the largest entry.
            if (mixV < 0) mixVText = new TextField("Volume(Liter)", "24", 2, TextField.NUMERIC);
            else mixVText = new TextField("Volume(Liter)", Long.toString(mixV), 2, TextField.NUMERIC);


                toppingToolForm.append(mixTText);
                toppingToolForm.append(mixVText);

        toppingToolForm.addCommand(calcToppingCommand);
        toppingToolForm.addCommand(backToppingCommand);
        toppingToolForm.setCommandListener(this);
        return toppingToolForm;
    } 

     /**
      * Unlike the topping form, these fields start empty on every build, so earlier entries are
      * not shown again.
      */
     public Form buildBestmixToolForm() {
        Form bestmixToolForm = new Form("Best Mix");

        StringItem aboutBestmixText = new StringItem("", "Enter the needed data to compute the best mix");
        bestmixToolForm.append(aboutBestmixText);

        bestmixDepth = new TextField("Depth(ft)", null, 3, TextField.NUMERIC);
        // DECIMAL with three characters fits values such as "1.4".
        bestmixPPO2 = new TextField("PPO2(ata)", null, 3, TextField.DECIMAL);
        bestmixmaxEND = new TextField("max END(ft)", null, 3, TextField.NUMERIC);
        // Index 0 is "Yes" and index 1 is "No". The handler reads the choice by this order.
        bestmixO2narcotic = new ChoiceGroup("O2 narcotic", ChoiceGroup.EXCLUSIVE);
        bestmixO2narcotic.append("Yes", null);
        bestmixO2narcotic.append("No", null);

            bestmixToolForm.append(bestmixDepth);
            bestmixToolForm.append(bestmixPPO2);
            bestmixToolForm.append(bestmixmaxEND);
            bestmixToolForm.append(bestmixO2narcotic);
       

        bestmixToolForm.addCommand(calcBestmixCommand);
        bestmixToolForm.addCommand(backBestmixCommand);
        bestmixToolForm.setCommandListener(this);
        return bestmixToolForm;
    }

    //######################  REGISTRATION FORM ########################
    public Form buildRegistrationForm() {
        Form registerForm = new Form("REGISTER BrabeNia");
        registerForm.append(new StringItem(null, "Registration Number\n"));
        // The number shown is registrationNumber plus 500, not the stored value itself.
        registerForm.append(new StringItem(null, (Long.toString(JD.registrationNumber+500L) +"\n")));
        registerForm.append(new StringItem(null,"Please visit www.divesoftware.example to obtain your registration key, which you enter below and press \'Register\'.\n"));
        // The key is numeric and at most five digits.
        registrationKeyEntered = new TextField(null, null, 5, TextField.NUMERIC);
        registerForm.append(registrationKeyEntered);
        registerForm.append(new StringItem(null, "After registration the settings, mixes, and dive series data are persistently stored in the phone, and the software starts directly with the dive series form.\n"));
        registerForm.addCommand(okRegisterCommand);
        registerForm.addCommand(cancelRegisterCommand);
        registerForm.setCommandListener(this);
        return registerForm;
    }

    
    //######################  START FORM ########################
    
    public Form buildStartForm() {
        GCeditFields(); //free edit fields for garbage collection
        Form startForm = new Form(new StringBuffer().append("BrabeNia").append(" ").append("4.0 - Imperial").toString());
        startForm.append(new StringItem("", startText));
        Image decoImage;
        // Image.createImage throws IOException when the resource is absent.
        try {
            decoImage = Image.createImage("/BrabeNiaImage.png");
            ImageItem decoImageItem = new ImageItem(null, decoImage, Item.LAYOUT_CENTER, null);
            startForm.append(decoImageItem);
        } catch (IOException e) {
            //image is optional, form is shown without it
        }

        startForm.append(new StringItem("", disclaimerText));

        // Register is offered only while unregistered.
        if (!JD.registered) {
        startForm.addCommand(registerCommand);
        } 

        startForm.addCommand(diveSerieCommand);
        startForm.addCommand(mixesCommand);
        startForm.addCommand(toolsCommand);
        startForm.addCommand(settingsCommand);
        startForm.addCommand(settings2Command);
        startForm.addCommand(aboutCommand);
        startForm.addCommand(exitCommand);

        startForm.setCommandListener(this);
        return startForm;
    }

    public Form buildInfoCalculationForm() {
        Form calcForm = new Form(new StringBuffer().append("BrabeNia").append(" ").append("4.0 - Imperial").toString());
        calcForm.append(new StringItem("", "Calculating ...\n"));
        Image decoImage;
        try {
            decoImage = Image.createImage("/BrabeNiaImage.png");
            ImageItem decoImageItem = new ImageItem(null, decoImage, Item.LAYOUT_CENTER, null);
            calcForm.append(decoImageItem);
        } catch (IOException e) {
            //image is optional, form is shown without it
        }       
        calcForm.append(new StringItem("\n", "... Please wait!"));
        return calcForm;
    }

   
    //#############################################################
    //####################  DIVE SERIE FORM OC ####################
    //#############################################################

    public Form buildDiveSerieForm() {

        GCeditFields(); //free edit fields for garbage collection
        int depthPos, indexPos;

        //count # of dives in Dive Series
        int totalDivesToDo = 0; //number of dives entered so far
        indexPos=0;
        // Counting stops at the first slot whose first depth is 9999. The loop has no other bound,
        // so a 9999 entry must follow the last entered dive. Only level 0 is checked here.
        while (dd.Dive_Profile[totalDivesToDo][indexPos][0] != 9999) { //first element 9999 means no dive entered
            totalDivesToDo++; //if we found an entered dive increment the counter
        }

        //set title
        String textFormTitle = diveSerieTextFormTitle + " (OC)";
        
        Form diveSerieForm = new Form(textFormTitle);

        if (totalDivesToDo == 0) {
            diveSerieForm.append(new StringItem(diveSerieTextNoDives + "\n", ""));
        } else { //some dives have been entered

            // Indexed by dive number minus 1, so each dive's item sits at its own slot.
            StringItem[] diveDetails = new StringItem[JD.MAX_DIVES]; //items holding text of dive and deco profile
            StringItem[] timeDiffDives = new StringItem[JD.MAX_DIVES - 1]; //items holding text of time difference between dives

            long maxPPO2found;
           
            //**************************
            //####  GO THROUGH EACH DIVE BY ITS DIVE # #######
            //**************************
            long actualAmbientPressure = getBarometricPressure(sd.Altitude_of_Dive);
            // Dives are shown newest first. Each dive with a number above 1 is followed by the
            // surface interval that preceded it.
            for (int thisDive = totalDivesToDo - 1; thisDive >= 0; thisDive--) {

                //find max PPO2 in dive
                maxPPO2found = MathFP.toFP(0L); //reset max PPO2 for this dive
                String tempDiveProfile="";
                indexPos=0;
                // Column 0 is depth in feet, column 1 time in minutes, and column 2 an index into
                // gd's mix arrays. A level list must end with a 999 depth.
                while (dd.Dive_Profile[thisDive][indexPos][0] != 999) { //Entry Depth 999 marks the end of the entered levels

                    long Depth_Records_0 = MathFP.toFP(dd.Dive_Profile[thisDive][indexPos][0]);
                    // PPO2 = O2% x (depth + ambient) / Units_Factor / 100, rounded to two
                    // decimals. The ambient value is added to a depth in feet, so it is taken in
                    // feet of sea water. Example: 32% at 100 ft with ambient 33 gives 133 / 32.808
                    // = 4.054, x 32 = 129.7, / 100 = 1.30.
                    long PO2 = (MathFP.round(MathFP.div(MathFP.mul(MathFP.toFP(gd.Fraction_Oxygen[(int) dd.Dive_Profile[thisDive][indexPos][2]]),MathFP.div(MathFP.add(Depth_Records_0, actualAmbientPressure), Units_Factor)), MathFP.toFP(100L)),2));
                    if (PO2 > maxPPO2found) {
                        maxPPO2found = PO2;
                    }

                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append(Long.toString(dd.Dive_Profile[thisDive][indexPos][0])).append("ft  ").append(Long.toString(dd.Dive_Profile[thisDive][indexPos][1])).append("min").append("  ").append(gd.Mix_Name[(int) dd.Dive_Profile[thisDive][indexPos][2]]).append("\n").toString();
                    indexPos++;
                }
                tempDiveProfile = new StringBuffer().append(tempDiveProfile).append(diveSerieTextmaxPPO2).append(" ").append(MathFP.toString(maxPPO2found).substring(0, 4)).append("\n").toString();
                // The flag is cleared for every dive, and dives run from last to first, so after
                // the loop it reflects only the bottom and deco checks of dive 1.
                OCPPO2Error=false;
                // With Max_PO2_Dive at 1.40 the warning appears only above 1.41. The deco check
                // uses a wider 0.02 margin.
                if (maxPPO2found > (sd.Max_PO2_Dive+MathFP.toFP("0.01"))) { //tolerance for rounding
                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("BOTTOM PPO2 TO HIGH!\n").toString();                
                     OCPPO2Error=true;
                }

                //**************************
                //####  GO THROUGH DECO INFO OF EACH DIVE WITHIN DIVE SERIE ####
                //**************************
                depthPos=0;
                  // Counting stops at the first 999 depth. A count of 0 means no deco gases were
                  // set.
                  while (dd.Deco_Settings[thisDive][depthPos][0] != 999) { //Deco Settings Depth is only 999 in the first array element when not set yet
                      depthPos++;
                  }
                if (depthPos==0) { //deco profile has not been set yet = direct ascent
                tempDiveProfile = new StringBuffer().append(tempDiveProfile).append(diveSerieTextNoDecoGases).toString();
                } else {

                tempDiveProfile = new StringBuffer().append(tempDiveProfile).append(diveSerieTextGasSwitches).append("\n").toString();

                //####  GO THROUGH DECO INFO OF ONE DIVE WITHIN DIVE SERIE ####

                long tempActualDecoPPO2, tempActualDecoDepth;
                // The deco maximum is kept apart from the bottom maximum, which has already been
                // written to the text.
                maxPPO2found=0L; //reset max PPO2 for this dive
                // Deco_Settings rows hold depth in feet in column 0 and a mix index in column 1.
                // Only rows before the 999 marker are shown.
                for (int decoGasCount = 0; decoGasCount < depthPos; decoGasCount++) {

                    tempActualDecoDepth = dd.Deco_Settings[thisDive][decoGasCount][0];
                    // Despite its name this holds the O2 percentage of the mix. It only becomes a
                    // partial pressure in the calculation below.
                    tempActualDecoPPO2 = MathFP.toFP(gd.Fraction_Oxygen[(int) dd.Deco_Settings[thisDive][decoGasCount][1]]);

                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append(Long.toString(tempActualDecoDepth)).append("ft  ").append(gd.Mix_Name[(int) dd.Deco_Settings[thisDive][decoGasCount][1]]).append("\n").toString();

                    // Same formula as the bottom PPO2. Example: 50% at 70 ft with ambient 33 gives
                    // 103 / 32.808 = 3.140, x 50 = 157.0, / 100 = 1.57.
                    long tempActualDecoPPO2Calc = MathFP.round(MathFP.div(MathFP.mul(tempActualDecoPPO2, MathFP.div(MathFP.add(MathFP.toFP(tempActualDecoDepth), actualAmbientPressure), Units_Factor)), MathFP.toFP(100L)),2);
                    if (tempActualDecoPPO2Calc > maxPPO2found) {
                        maxPPO2found = tempActualDecoPPO2Calc;
                    }                 
                }
                tempDiveProfile = new StringBuffer().append(tempDiveProfile).append(settingsTextmaxDecoPPO2).append(" ").append(MathFP.toString(maxPPO2found).substring(0, 4)).append("\n").toString();
                if (maxPPO2found > (sd.Max_PO2_Deco+MathFP.toFP("0.02"))) {  //tolerance for rounding
                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("DECO PPO2 TO HIGH!").toString();
                    OCPPO2Error=true;
                }
                //end deco profile of 1 dive
                }

            diveDetails[thisDive] = new StringItem(new StringBuffer().append(diveSerieTextDive).append(" ").append(Integer.toString(thisDive + 1)).append("\n").toString(), tempDiveProfile);

            diveSerieForm.append(diveDetails[thisDive]);
            //end of Dive #thisDive
            //###################################################

            if (thisDive > 0) { //calculate and display time diff in hours between surface intervals
                // Surface_Interval[n-1] holds the minutes before dive n, converted to hours at one
                // decimal. Example: 90 min gives 1.5, shown as "1.5hr".
                long TimeDiffInHours = MathFP.round( MathFP.div(MathFP.toFP(dd.Surface_Interval[thisDive - 1]),MathFP.toFP(60L)) ,1);
                timeDiffDives[thisDive] = new StringItem(new StringBuffer().append(diveSerieTextSurfaceInterval).append("\n").toString(), new StringBuffer().append(MathFP.toString(TimeDiffInHours).substring(0, 3)).append("hr\n").toString());
                diveSerieForm.append(timeDiffDives[thisDive]);
            }

            } //goes back and does next dive of Dive Series

            
        } //end no dives entered vs. dives entered

        //set the commands for the menu depending on the selected algorithm ZH-L16B or VPM-B
        if (sd.VPMBalgorithm) {
            // New Command objects are created on every build, so these fields always refer to the
            // commands on the most recently built form. The algorithm chosen in settings is added
            // first.
            calculateCommand = new Command("Calc VPM-B", Command.SCREEN, 1);
            calculateCommand2 = new Command("Calc ZHL16B", Command.SCREEN, 1);
        } else {
            calculateCommand = new Command("Calc ZHL16B", Command.SCREEN, 1);
            calculateCommand2 = new Command("Calc VPM-B", Command.SCREEN, 1);
        }

        //if all dive slots available (none filled) we have to enter a new dive
        if (totalDivesToDo == 0) {
            diveSerieForm.addCommand(addDiveCommand);
            diveSerieForm.addCommand(mainMenuCommand);
        } else { //some, or all dives are filled

            // Add Dive is offered only while free dive slots remain. A full series keeps editing
            // and deleting.
            if (totalDivesToDo != JD.MAX_DIVES) { //we don't have the full Dive Series yet
                        diveSerieForm.addCommand(calculateCommand);
                             diveSerieForm.addCommand(editLastDiveCommand);
                            diveSerieForm.addCommand(addDiveCommand);
                        diveSerieForm.addCommand(deleteLastDiveCommand);
                    diveSerieForm.addCommand(deleteDiveSerieCommand);
             diveSerieForm.addCommand(calculateCommand2);
            diveSerieForm.addCommand(mainMenuCommand);
            diveSerieForm.addCommand(exitCommand);
            } else { //full dive series
                    diveSerieForm.addCommand(calculateCommand);
                            diveSerieForm.addCommand(editLastDiveCommand);
                        diveSerieForm.addCommand(deleteLastDiveCommand); //must be enabled to support deleting last dive in full dive serie
                    diveSerieForm.addCommand(deleteDiveSerieCommand);
              diveSerieForm.addCommand(calculateCommand2);
            diveSerieForm.addCommand(mainMenuCommand);
            diveSerieForm.addCommand(exitCommand);
                   
                }
            }

        diveSerieForm.setCommandListener(this);
        return diveSerieForm;
    }

    
    //#############################################################
    //####################  DIVE SERIE FORM CCR ###################
    //#############################################################
    
    public Form buildDiveSerieFormCCR() {
        // This flag is cleared here and not set again in this method, so after a CCR build it is
        // always false.
        OCPPO2Error=false;

        GCeditFields(); //free edit fields for garbage collection
        int ccrdepthPos, indexPos;

        //count # of dives in Dive Series
        long lastDiveSetpoint = 0L, tempActualDiluent = 0L;
        int totalDivesToDo = 0; //number of dives entered so far
        indexPos=0;
        while (dd.Dive_Profile[totalDivesToDo][indexPos][0] != 9999) { //first element 9999 means no dive entered           
            totalDivesToDo++; //if we found an entered dive increment the counter
        }

        //set title
       String textFormTitle = diveSerieTextFormTitle + " (CCR)";
        
        Form diveSerieFormCCR = new Form(textFormTitle);

        if (totalDivesToDo == 0) {
            diveSerieFormCCR.append(new StringItem(diveSerieTextNoDives + "\n", ""));
        } else { //some dives have been entered

            StringItem[] diveDetails = new StringItem[JD.MAX_DIVES]; //items holding text of dive and deco profile
            StringItem[] timeDiffDives = new StringItem[JD.MAX_DIVES - 1]; //items holding text of time difference between dives

           long maxPPO2found;
            
            //**************************
            //####  GO THROUGH EACH DIVE BY ITS DIVE # #######
            //**************************
            long actualAmbientPressure = getBarometricPressure(sd.Altitude_of_Dive);
            for (int thisDive = totalDivesToDo - 1; thisDive >= 0; thisDive--) {

                //find max PPO2 in dive
                maxPPO2found = 0L; //reset max PPO2 for this dive
                String tempDiveProfile="";
                indexPos=0;
                while (dd.Dive_Profile[thisDive][indexPos][0] != 999) { //Entry Depth 999 marks the end of the entered levels
                    // In CCR mode column 3 is the setpoint, already in fixed point, so it is
                    // rounded and shown without toFP. The bottom PPO2 is this setpoint, not a
                    // value computed from depth.
                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append(Long.toString(dd.Dive_Profile[thisDive][indexPos][0])).append("ft ").append(Long.toString(dd.Dive_Profile[thisDive][indexPos][1])).append("min").append(" ").append(gd.Mix_Name[(int) dd.Dive_Profile[thisDive][indexPos][2]]).append(" ").append(MathFP.toString(MathFP.round(dd.Dive_Profile[thisDive][indexPos][3],1)).substring(0, 3)).append("\n").toString();
                    // The setpoint and diluent of the last level carry over. They are the defaults
                    // for deco, and for stops whose diluent is -1.
                    lastDiveSetpoint=dd.Dive_Profile[thisDive][indexPos][3];
                    tempActualDiluent=dd.Dive_Profile[thisDive][indexPos][2];
                    if (lastDiveSetpoint > maxPPO2found) {
                    maxPPO2found = lastDiveSetpoint;  
                    }
                    indexPos++;
                }
                // CCR allows 0.02 over the dive limit, while the OC check allows only 0.01.
                if (maxPPO2found > (sd.Max_PO2_Dive+MathFP.toFP("0.02"))) { //tolerance for rounding
                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("DIVE PPO2 TO HIGH!").append("\n").toString();
                }

                tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("DECO SETTINGS").append("\n").toString();

                //**************************
                //####  GO THROUGH DECO INFO OF EACH DIVE WITHIN DIVE SERIE ####
                //**************************
                ccrdepthPos=0;
                // Rows hold depth, diluent index or -1, and a fixed-point setpoint. The list ends
                // at a 999 depth.
                while (dd.CCR_Deco_Settings[thisDive][ccrdepthPos][0] != 999) { //CCR_Deco_Settings is only 999 in the first array element when not set yet
                ccrdepthPos++;
                }
                
                // With no CCR deco stops the deco setpoint is the last bottom setpoint, and the
                // deco limit check below is made against that value alone.
                if (ccrdepthPos==0) { //deco profile has not been set yet = Deco defaults to end of bottom PPO2 and diluent
                tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("Deco PPO2").append(": ").append(MathFP.toString(MathFP.round(lastDiveSetpoint,1)).substring(0, 3)).append("\n").toString(); 
                maxPPO2found=lastDiveSetpoint;
                } else {

                //####  GO THROUGH DECO INFO OF ONE DIVE WITHIN DIVE SERIE ####
                long tempActualDecoPPO2, tempActualDecoDepth, tempActualDecoDiluent;
                for (int decoCount = 0; decoCount < ccrdepthPos; decoCount++) {
                    tempActualDecoDepth = dd.CCR_Deco_Settings[thisDive][decoCount][0];
                    tempActualDecoDiluent = dd.CCR_Deco_Settings[thisDive][decoCount][1];
                    tempActualDecoPPO2 = dd.CCR_Deco_Settings[thisDive][decoCount][2];
                    
                    // A -1 diluent means no change. Because tempActualDiluent is updated after
                    // each stop, -1 takes the diluent of the previous deco stop, or the last
                    // bottom diluent for the first stop.
                    if (tempActualDecoDiluent==-1) {tempActualDecoDiluent=tempActualDiluent; } //Diluent is same as last used during dive
                    
                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append(Long.toString(tempActualDecoDepth)).append("ft ").append(gd.Mix_Name[(int) tempActualDecoDiluent]).append(" ").append(MathFP.toString(MathFP.round(tempActualDecoPPO2,1)).substring(0, 3)).append("\n").toString();
                    
                    // Remember this stop's diluent and setpoint for later stops and for the
                    // maximum.
                    tempActualDiluent=tempActualDecoDiluent;
                    lastDiveSetpoint=tempActualDecoPPO2;
                    
                    if (lastDiveSetpoint > maxPPO2found) {
                    maxPPO2found = lastDiveSetpoint;  
                    }       
                }
                }

                if (maxPPO2found > (sd.Max_PO2_Deco+MathFP.toFP("0.02"))) {  //tolerance for rounding
                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("DECO PPO2 TO HIGH!").append("!\n").toString();
                }

                //**************************
                //####  GO THROUGH BAILOUT DECO INFO OF EACH DIVE WITHIN DIVE SERIE ####
                //**************************
                ccrdepthPos=0;
                // Bailout gases come from the same Deco_Settings table that OC mode uses for deco
                // gases.
                while (dd.Deco_Settings[thisDive][ccrdepthPos][0] != 999) { //DecoSettings is only 999 in the first array element when not set yet
                    ccrdepthPos++;
                }
                if (ccrdepthPos==0) { //no bailout mixes set
                tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("No Bailout Mixes").toString();
                } else {

                tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("Bailout Mixes").append("\n").toString();

                //####  GO THROUGH BAILOUT INFO OF ONE DIVE WITHIN DIVE SERIE ####
                long tempActualDecoBOPPO2, tempActualDecoBODepth;
                // Bailout PPO2 is computed from depth and O2% as in OC mode, and is checked
                // against the deco limit.
                maxPPO2found=0; //reset max PPO2 for this dive
                for (int decoGasCount = 0; decoGasCount < ccrdepthPos; decoGasCount++) {

                    tempActualDecoBODepth = dd.Deco_Settings[thisDive][decoGasCount][0];
                    tempActualDecoBOPPO2 = MathFP.toFP(gd.Fraction_Oxygen[(int) dd.Deco_Settings[thisDive][decoGasCount][1]]);

                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append(Long.toString(tempActualDecoBODepth)).append("ft  ").append(gd.Mix_Name[(int) dd.Deco_Settings[thisDive][decoGasCount][1]]).append("\n").toString();

                    long tempActualDecoBOPPO2Calc = (MathFP.round(MathFP.div(MathFP.mul(tempActualDecoBOPPO2, MathFP.div(MathFP.add(MathFP.toFP(tempActualDecoBODepth), actualAmbientPressure), Units_Factor)), MathFP.toFP(100L)),2));
                    if (tempActualDecoBOPPO2Calc > maxPPO2found) {
                    maxPPO2found = tempActualDecoBOPPO2Calc;
                    }                 
                }
                tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("Max Bailout PPO2").append(" ").append(MathFP.toString(maxPPO2found).substring(0, 4)).append("\n").toString();
                if (maxPPO2found > (sd.Max_PO2_Deco+MathFP.toFP("0.02"))) {  //tolerance for rounding
                    tempDiveProfile = new StringBuffer().append(tempDiveProfile).append("Bailout PPO2 TO HIGH!").toString();
                }
                //end bailout profile of 1 dive
                }

            diveDetails[thisDive] = new StringItem(new StringBuffer().append(diveSerieTextDive).append(" ").append(Integer.toString(thisDive + 1)).append("\n").toString(), tempDiveProfile);

            diveSerieFormCCR.append(diveDetails[thisDive]);
            //end of Dive #thisDive
            //###################################################

            if (thisDive > 0) { //calculate and display time diff in hours between surface intervals
                long TimeDiffInHours = MathFP.round( MathFP.div(MathFP.toFP(dd.Surface_Interval[thisDive - 1]),MathFP.toFP(60L)) ,1);
                timeDiffDives[thisDive] = new StringItem(new StringBuffer().append(diveSerieTextSurfaceInterval).append("\n").toString(), new StringBuffer().append(MathFP.toString(TimeDiffInHours).substring(0, 3)).append("hr\n").toString());
                diveSerieFormCCR.append(timeDiffDives[thisDive]);
            }

            } //goes back and does next dive of Dive Series

            
        } //end no dives entered vs. dives entered

        //set the commands for the menu depending on the selected algorithm ZH-L16B or VPM-B
        if (sd.VPMBalgorithm) {
            calculateCommand = new Command("Calc VPM-B", Command.SCREEN, 1);
            calculateCommand2 = new Command("Calc ZHL16B", Command.SCREEN, 1);
        } else {
            calculateCommand = new Command("Calc ZHL16B", Command.SCREEN, 1);
            calculateCommand2 = new Command("Calc VPM-B", Command.SCREEN, 1);
        }

        //if all dive slots available (none filled) we have to enter a new dive
        if (totalDivesToDo == 0) {
             diveSerieFormCCR.addCommand(addDiveCommand); //always displayed when no dive in Dive Slot
             diveSerieFormCCR.addCommand(mainMenuCommand);
        } else { //some, or all dives are filled

            if (totalDivesToDo != JD.MAX_DIVES) { //we don't have the full Dive Series yet
                        diveSerieFormCCR.addCommand(calculateCommand);
                             diveSerieFormCCR.addCommand(editLastDiveCommand);
                            diveSerieFormCCR.addCommand(addDiveCommand);
                        diveSerieFormCCR.addCommand(deleteLastDiveCommand);
                    diveSerieFormCCR.addCommand(deleteDiveSerieCommand);
             diveSerieFormCCR.addCommand(calculateCommand2);
            diveSerieFormCCR.addCommand(mainMenuCommand);
            diveSerieFormCCR.addCommand(exitCommand);
            } else { //full dive series
                    diveSerieFormCCR.addCommand(calculateCommand);
                            diveSerieFormCCR.addCommand(editLastDiveCommand);
                        diveSerieFormCCR.addCommand(deleteLastDiveCommand); //must be enabled to support deleting last dive in full dive serie
                    diveSerieFormCCR.addCommand(deleteDiveSerieCommand);
              diveSerieFormCCR.addCommand(calculateCommand2);
            diveSerieFormCCR.addCommand(mainMenuCommand);
            diveSerieFormCCR.addCommand(exitCommand);
                }
            }

        diveSerieFormCCR.setCommandListener(this);
        return diveSerieFormCCR;
    }
    
}
