package BrabeNia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Builds the forms and commands and runs as its own thread. run() picks the first screen and then
 * polls the decompression and gas mixing engines, showing their results or errors.
 */
public class UserInterface extends Thread implements CommandListener{

    /**
     * This is a MathFP fixed-point value, so it must only be combined with MathFP operations, not
     * plain long arithmetic.
     */
    private long Units_Factor = MathFP.toFP("32.808");  //meters to feet

    private Alert alertScreen; // BrabeNia alert message
    private static int AlertTimeSplashNonRegistered = 1000;
    private static int AlertTimeSplashRegistration = 1000;

    // Main Menu
    private String startTextCommandExit = "Exit BrabeNia";
    private String startTextCommandDiveSerie = "Dive Series";
    private String startTextCommandMixes = "Mixes";
    private String startTextCommandSettings = "Program Settings";
    private String startTextCommandSettings2 = "Dive Settings";
    private String startTextCommandRegister = "Register";
    private String startTextCommandAbout = "Help";
    private String startTextCommandMixTool = "Mix Tools";

    // Settings Screen
    private String settingsTextFormTitle = "PROGRAM SETTINGS";
    private String settings2TextFormTitle = "DIVE SETTINGS";
    private String settingsTextCommandOK = "Save";
    private String settingsTextCommandCancel = "Cancel";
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


    // Mix editing screen
    private String mixesTextFormTitle = "GAS MIXES";
    private String mixesTextCommandOK = "Save";
    private String mixesTextCommandCancel = "Cancel";
    private String mixesTextMix = "Mix";
    private String mixesTextO2 = "O2 (%)";
    private String mixesTextHe = "He (%)";

    //info screen
    private String startText = "Dive decompression calculation based on B\u00fchlmann ZH-L16B/GF with Erik Baker's Gradient Factors and the VPM-B algorithm.\n";
    private String disclaimerText = "By using BrabeNia you agree that you have read, understood, and agreed to the disclaimer on www.diveplan.example and that you use BrabeNia completely on your own risk.";

    // Dive Serie Editing Screen
    private String diveSerieTextFormTitle = "DIVE SERIES";
    private String diveSerieTextSurfaceInterval = "Surface Interval";
    private String diveSerieTextDive = "Dive";
    private String diveSerieTextCommandAddDive = "Add Dive";
    private String diveSerieTextCommandEditLastDive = "Edit Dive";
    private String diveSerieTextCommandDeleteLastDive = "Delete Dive";
    private String diveSerieTextCommandDeleteSerie = "Delete Series";
    private String diveSerieTextCommandOptions = "Main Menu";
    private String diveSerieTextNoDecoGases = "No Deco Gases";
    private String diveSerieTextNoDives = "No dives in series";
    private String diveSerieTextmaxPPO2 = "Max PPO2";
    private String diveSerieTextGasSwitches = "Gas Switches";

    private BrabeNia_2 JD; //this BrabeNia object

    private Display display;

    private boolean running; // the is running flag

    private boolean calcReady = false;
        // calculation finished? is set in run() when a calculation engine reports ready

    public boolean bailoutFlag = false;
    public int bailoutGasLoss;
    public boolean bailoutCCRFlag = false;

    // Objects to locate necessary data
    private SettingsData sd;
    private GasData gd;
    private DiveData dd;

    private CalculateDiveSeries calcDS; //the calculation engine
    private CalculateDiveSeriesVPMB calcDSVPMB; //the calculation engine for VPMB
    private GasMixing calcGasMixing; //the mix calculation engine

    private long[][][] Dive_Profile;
    private long[][][] Deco_Settings;
    private long[] Surface_Interval;

    // Forms
    private Form startForm;
    private Form diveSerieForm;
    private Form diveAddEditForm;
    private Form mixesForm;
    private Form settingsForm;
    private Form settingsForm2;
    private Form diveDataForm;
    private Form registrationForm;
    private Form infoCalculationForm;
    private Form toolsForm;
    private Form mixToolForm;
    private Form toppingToolForm;
    private Form bestmixToolForm;

    // Start form commands
    private Command exitCommand = new Command(startTextCommandExit, Command.ITEM, 1);
    private Command diveSerieCommand = new Command(startTextCommandDiveSerie, Command.ITEM, 1);
    private Command mixesCommand = new Command(startTextCommandMixes, Command.ITEM, 1);
    private Command settingsCommand = new Command(startTextCommandSettings, Command.ITEM, 1);
    private Command settings2Command = new Command(startTextCommandSettings2, Command.ITEM, 1);
    private Command registerCommand = new Command(startTextCommandRegister, Command.ITEM, 1);
    private Command aboutCommand = new Command(startTextCommandAbout, Command.ITEM, 1);
    private Command toolsCommand = new Command(startTextCommandMixTool, Command.ITEM, 1);

    //Tools Menu
    private Command bestmixToolCommand = new Command("Best Mix", Command.ITEM, 1);
    private Command toppingToolCommand = new Command("VdW Mix Topping", Command.ITEM, 1);
    private Command mixToolCommand = new Command("VdW Gas Mixing", Command.ITEM, 1);

    //Main Menu
    private Command exitToolCommand = new Command("Main Menu", Command.ITEM, 1);

    // Tools commands
    private Command calcMixCommand = new Command("Calculate", Command.ITEM, 1);
    private Command backMixCommand = new Command("Back", Command.ITEM, 1);
    private Command calcToppingCommand = new Command("Calculate", Command.ITEM, 1);
    private Command backToppingCommand = new Command("Back", Command.ITEM, 1);
    private Command calcBestmixCommand = new Command("Calculate", Command.ITEM, 1);
    private Command backBestmixCommand = new Command("Back", Command.ITEM, 1);

    //  Retrieve DataForm commands
    private Command calculateCommand;
    private Command calculateCommand2;
    private Command addDiveCommand = new Command(diveSerieTextCommandAddDive, Command.ITEM, 1);
    private Command editLastDiveCommand = new Command(diveSerieTextCommandEditLastDive, Command.ITEM, 1);
    private Command deleteLastDiveCommand = new Command(diveSerieTextCommandDeleteLastDive, Command.ITEM, 1);
    private Command deleteDiveSerieCommand = new Command(diveSerieTextCommandDeleteSerie, Command.ITEM, 1);
    private Command mainMenuCommand = new Command(diveSerieTextCommandOptions, Command.ITEM, 1);

    // Mix Editing commands
    private Command okMixCommand = new Command(mixesTextCommandOK, Command.OK, 1);
    private Command cancelMixCommand = new Command(mixesTextCommandCancel, Command.BACK, 1);

    // Settings commands
    private Command okSettingsCommand = new Command(settingsTextCommandOK, Command.OK, 1);
    private Command cancelSettingsCommand = new Command(settingsTextCommandCancel, Command.BACK, 1);

    // Settings2 commands
    private Command okSettings2Command = new Command(settingsTextCommandOK, Command.OK, 1);
    private Command cancelSettings2Command = new Command(settingsTextCommandCancel, Command.BACK, 1);

    // Result commands
    private Command okDiveDataCommand = new Command("OK", Command.OK, 1);
    private Command calcPlusXmin;
    private Command calcMinusXmin;
    private Command calcPlusXfeet;
    private Command calcMinusXfeet;

    //CCR Commands
    private Command calcCCRBailout = new Command("Bailout Plan",Command.ITEM, 1);
    /**
     * JD is still null while field initialisers run, so this line depends on MAX_DECO_MIXES being
     * a static member; as an instance field it would throw NullPointerException when the object is
     * constructed.
     */
    private Command [] calcBailout = new Command[JD.MAX_DECO_MIXES];

    //  Add Dive Commands
    private Command okDiveAddCommand = new Command("Save", Command.OK, 1);
    private Command cancelDiveAddCommand = new Command("Cancel", Command.BACK, 1);

    //  Edit Dive Commands
    private Command okDiveEditCommand = new Command("Save Changes", Command.OK, 1);
    private Command cancelDiveEditCommand = new Command("Cancel", Command.BACK, 1);

    // Registration Commands
    private Command okRegisterCommand = new Command("Register", Command.OK, 1);
    private Command cancelRegisterCommand = new Command("Cancel", Command.BACK, 1);
    private boolean deepBailOutMixError = false;
    private boolean OCPPO2Error = false;
    //Start View Preferences Form

    private ChoiceGroup startViewChoice;
    // Retrieve Data Form
    private TextField editNumberLevels;
    private ChoiceGroup OCSCRCCRChoice;
    private ChoiceGroup stopOrRunTimeChoice;

    // Dive Data Form
    private TextField addEditDiveLevelsDepth[];
    private TextField addEditDiveLevelsTime[];
    private TextField addEditDiveLevelsPPO2[];
    private ChoiceGroup addEditDiveLevelsGas[];
    private TextField addEditDecoSwitchDepthGas[];
    private TextField addStopTime[];
    private TextField addEditSurfaceInterval;
    private TextField addEditDecoCCRDepth[];
    private TextField addEditDecoCCRPPO2[];
    private ChoiceGroup addEditDecoCCRGas[];

    // Preferences Settings Form
    private TextField editAltitude_of_Dive;
    private TextField editGradient_Factor_Lo;
    private TextField editGradient_Factor_Hi;
    private TextField editRMV_During_Dive;
    private TextField editRMV_During_Deco;

    // Preferences Settings Form 2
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

    // Mix topping input fields
    private TextField topStartTankPressure;
    private TextField topStartO2Percent;
    private TextField topStartHePercent;
    private TextField topFinalTankPressure;

    // Gas mixing input fields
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

    // Gas mixing values and results
    public long mixO2Top = -1;
    public long mixHeTop = -1;
    public long mixO2End = -1;
    public long mixHeEnd = -1;
    public long mixPEnd = -1;
    public long mixO2Start = -1;
    public long mixHeStart = -1;
    public long mixPStart = -1;
    public long mixT = -1;
    public long mixV = -1;
    public boolean mixO2First = false;
    private boolean doMix;
    public long[] PMixData = {0,0,0};
    public long[] PTopData = {0,0};
    private String resultTextMix;

    // Best mix input fields
    private TextField bestmixDepth;
    private TextField bestmixPPO2;
    private TextField bestmixmaxEND;
    private ChoiceGroup bestmixO2narcotic;

    // Mix Editing Form
    private TextField mixOxygen[];
    private TextField mixHelium[];
    private ChoiceGroup editDecoMixFlag[];

    // Registration Screen
    private TextField registrationKeyEntered;

    //local copy of last dive for DiveDataForm
    public long[] Segment_Depth_Last_Dive;
    public long[] Segment_Time_Last_Dive;
    public long[] Segment_Mix_Last_Dive;
    public long[] Segment_PPO2_Last_Dive; // For CCR Picture
    public long[] Segment_DECOFlag_Last_Dive;
    public long[] Run_Time_Last_Dive;
    public long[] Needed_Gas_Last_Dive;
    public long[] Running_Gas_Volume;
    public long Complete_Runtime;
    public long RunTimeInitialDescent;
    public String computationError = null;
    public boolean directAscentMessage = false;

    public long diveCNS;
    public long diveOTU;
    public long diveseriesOTU;

    // Record stores for settings, gas and dive data
    private RecordStore settingsStore;
    private RecordStore gasdataStore;
    private RecordStore divedataStore;


    public UserInterface(Display display, BrabeNia_2 j) {

        //get BrabeNia
        JD = j;

        System.gc();

        // Get Display
        this.display = display;

        //initialization;
        initialize();
    }

    public void run() {
        running = true;

        // Reset to the 9999 marker before loading. In the unregistered branch no dive data is
        // loaded, so the marker stays in place.
        dd.Dive_Profile[0][0][0] = 9999;

        if (JD.registered) {
            loadSettingsData();
            loadGasData();
            loadDiveData();

            // startView 0 opens the main menu, 1 the dive series and 2 the tools. Any other value
            // leaves the display unchanged.
            if (sd.startView == 0){
                startForm = buildStartForm();
                display.setCurrent(startForm);
            }
            else if (sd.startView == 1){
                // BrabeNia_Type 0 gets the open-circuit dive series form. Every other value gets the
                // CCR form.
                if (sd.BrabeNia_Type == 0){
                    diveSerieForm = buildDiveSerieForm();
                } else {
                    diveSerieForm = buildDiveSerieFormCCR();
                }
                display.setCurrent(diveSerieForm);
            }
            else if (sd.startView == 2){
                toolsForm = buildToolsForm();
                display.setCurrent(toolsForm);
            }
        } else {            
            startForm = buildStartForm();
            // Unregistered users skip loading stored settings, gas and dive data. They see this
            // splash for AlertTimeSplashNonRegistered ms and then the main menu.
            alertScreen = buildAlert("BrabeNia" + " " + "4.0 - Imperial", "www.diveplan.example\n\nUnregistered Version",
                AlertType.INFO, AlertTimeSplashNonRegistered);
            display.setCurrent(alertScreen, startForm);
            // The alert has already been handed to the display, so the field can be cleared.
            alertScreen = null;
        }

        // Poll every 500 ms for finished background calculations. The loop ends only through
        // stopIt(), and an interrupted sleep is ignored so polling carries on.
        while (running) {
            try {
                sleep(500);
            } catch (Throwable t) {
            }
            //check for ready calcDSVPMB calculation
            if (calcDSVPMB != null) {
                if (calcDSVPMB.calculationReady) {
                    //calculation finished -> set control flag to true
                    calcDSVPMB.stopIt();
                    // Drop the engine reference once it reports ready, so later passes through the
                    // loop do not report the same result again.
                    calcDSVPMB = null;
                    calcReady = true;
                }
            }
            else if(calcDS != null) {
                if (calcDS.calculationReady) {
                    //calculation finished -> set control flag to true
                    calcDS.stopIt();
                    calcDS = null;
                    calcReady = true;
                }
            }

            // The result is read from the public *_Last_Dive arrays and computationError, not from
            // the engine, so these must already be filled when calculationReady turns true.
            if (calcReady) {
                calcReady = false;
                // The "calculating" form is no longer needed once a result or error is about to be
                // shown.
                infoCalculationForm = null;     
                if (computationError == null) {
                    // Display Result
                    if (sd.BrabeNia_Type == 0){
                        diveDataForm = buildDiveDataForm(Segment_Depth_Last_Dive, Segment_Time_Last_Dive,
                        Run_Time_Last_Dive, Needed_Gas_Last_Dive, Segment_Mix_Last_Dive, Segment_DECOFlag_Last_Dive);
                    } else {
                        diveDataForm = buildDiveDataFormCCR(Segment_Depth_Last_Dive, Segment_Time_Last_Dive,
                        Run_Time_Last_Dive, Needed_Gas_Last_Dive, Segment_Mix_Last_Dive, Segment_PPO2_Last_Dive, Segment_DECOFlag_Last_Dive);
                    }                   
                    
                    display.setCurrent(diveDataForm);
                } else { // we got an error
                    if (directAscentMessage) {
                        // A timeout of -2 is Alert.FOREVER in MIDP, so the message stays until the
                        // user dismisses it. The title is "Result" instead of "ERROR" when
                        // directAscentMessage is set.
                        alertScreen = buildAlert("Result", computationError, AlertType.ERROR, -2);
                    } else {
                        alertScreen = buildAlert("ERROR", computationError, AlertType.ERROR, -2);
                    }                    
                    // Reset every time, so a later error cannot inherit the "Result" title.
                    directAscentMessage = false;

                    if (sd.BrabeNia_Type == 0) {
                        diveSerieForm = buildDiveSerieForm();
                    } else {
                        diveSerieForm = buildDiveSerieFormCCR();
                    }

                    // setCurrent(alert, next) shows the alert first and then switches to the
                    // rebuilt dive series form, so the user returns to the input that failed.
                    display.setCurrent(alertScreen, diveSerieForm);
                    // Clear the error after showing it. Otherwise the next successful calculation
                    // would still take the error branch.
                    computationError = null;
                }
            }

            //check for ready gas mixing calculation
            if (calcGasMixing != null) {
                if (calcGasMixing.calculationReady) {
                    // Copy the engine's result arrays before stopIt() and dropping the reference.
                    // After that, only these local copies are left to build the message.
                    if (calcGasMixing.doMix) {
                        doMix = true;
                        PMixData[0] = calcGasMixing.PMixData[0];
                        PMixData[1] = calcGasMixing.PMixData[1];
                        PMixData[2] = calcGasMixing.PMixData[2];
                    } else {
                        doMix = false;
                        PTopData[0] = calcGasMixing.PTopData[0];
                        PTopData[1] = calcGasMixing.PTopData[1];
                    }
                    calcGasMixing.stopIt();
                    calcGasMixing = null;
                    infoCalculationForm = null;

                    if (computationError == null) {
                        // Display Result
                        if (doMix) { //if calculation mix, generate message for result
                            resultTextMix = "";
                            if (mixO2First) { //if O2 first
                                // PMixData holds He in [0], O2 in [1] and air in [2]. An O2 or He
                                // step is only listed when its value is above zero, but the air
                                // fill line is always shown. Only the order of the O2 and He lines
                                // depends on mixO2First.
                                if (PMixData[1] > 0) {
                                    resultTextMix += "Fill O2 to:" + " " + Long.toString(PMixData[1]) + "psi\n";
                                }
                                if (PMixData[0] > 0) {
                                    resultTextMix += "Fill He to:" + " " + Long.toString(PMixData[0]) + "psi\n";
                                }
                                resultTextMix += "Fill Air to:" + " " + Long.toString(PMixData[2]) + "psi\n";
                            } else {
                                if (PMixData[0] > 0) {
                                    resultTextMix += "Fill He to:" + " " + Long.toString(PMixData[0]) + "psi\n";
                                }
                                if (PMixData[1] > 0) {
                                    resultTextMix += "Fill O2 to:" + " " + Long.toString(PMixData[1]) + "psi\n";
                                }
                                resultTextMix += "Fill Air to:" + " " + Long.toString(PMixData[2]) + "psi\n";
                            }
                            alertScreen = buildAlert("Gas Mixing", resultTextMix, AlertType.ERROR, -2);
                            // The form is rebuilt rather than reused, so the user comes back to a
                            // fresh mixing form after the alert.
                            mixToolForm = buildMixToolForm(); //build mixing form -> we came from there :)
                            display.setCurrent(alertScreen, mixToolForm);
                        } else { //else if calculation top
                            // For topping, PTopData holds He in [0] and O2 in [1], both shown as
                            // percentages.
                            resultTextMix = "O2: " + Long.toString(PTopData[1]) + "%\n";
                            resultTextMix += "He: " + Long.toString(PTopData[0]) + "%\n";
                            alertScreen = buildAlert("Mix Topping", resultTextMix, AlertType.ERROR, -2);
                            toppingToolForm = buildToppingToolForm();
                            display.setCurrent(alertScreen, toppingToolForm);
                        }
                        
                    } else { // we got an error
                        alertScreen = buildAlert("ERROR", computationError, AlertType.ERROR, -2);

                        // doMix still holds the branch taken above, so the error returns the user
                        // to the tool that started the calculation.
                        if (doMix) {
                            mixToolForm = buildMixToolForm();
                            display.setCurrent(alertScreen, mixToolForm);
                        } else {
                            toppingToolForm = buildToppingToolForm();
                            display.setCurrent(alertScreen, toppingToolForm);
                        }
                        computationError = null;
                    }
                }
            }

        } //end the while loop
    }

    /**
     * This only clears the flag. The loop in run() notices it after its current sleep of up to 500
     * ms.
     */
    public void stopIt() {
        running = false;
    }

  /**
   * Creates empty data holders and sizes every per-level, per-mix and per-segment field array from
   * the JD limits. If no gas data has been stored yet, it fills in the first-run mixes.
   */
  public void initialize() {

        sd = new SettingsData();
        gd = new GasData(JD);
        dd = new DiveData(JD);

        dd.Dive_Profile[0][0][0] = 9999;

        addEditDiveLevelsDepth = new TextField[JD.MAX_LEVELS];
        addEditDiveLevelsTime = new TextField[JD.MAX_LEVELS];
        addEditDiveLevelsPPO2 = new TextField[JD.MAX_LEVELS];
        addEditDiveLevelsGas = new ChoiceGroup[JD.MAX_LEVELS];

        addEditDecoCCRDepth = new TextField[JD.MAX_CCR_DECO_SETTINGS];
        addEditDecoCCRPPO2 = new TextField[JD.MAX_CCR_DECO_SETTINGS];
        addEditDecoCCRGas = new ChoiceGroup[JD.MAX_CCR_DECO_SETTINGS];

        addEditDecoSwitchDepthGas = new TextField[JD.MAX_MIXES];
        addStopTime = new TextField[JD.MAX_DECO_MIXES];

        mixOxygen = new TextField[JD.MAX_MIXES];
        mixHelium = new TextField[JD.MAX_MIXES];
        editDecoMixFlag = new ChoiceGroup[JD.MAX_MIXES];

        // Segment and gas arrays get one slot more than the JD limit.
        Segment_Depth_Last_Dive = new long[JD.MAX_SEGMENTS+1];
        Segment_Time_Last_Dive = new long[JD.MAX_SEGMENTS+ 1];
        Segment_Mix_Last_Dive = new long[JD.MAX_SEGMENTS+ 1];
        Segment_PPO2_Last_Dive = new long[JD.MAX_SEGMENTS+ 1]; //For CCR Picture
        Segment_DECOFlag_Last_Dive = new long[JD.MAX_SEGMENTS+ 1];
        Run_Time_Last_Dive = new long[JD.MAX_SEGMENTS+ 1];
        Needed_Gas_Last_Dive = new long[JD.MAX_MIXES+1];
        Running_Gas_Volume = new long[JD.MAX_MIXES+1];


        // A 9999 oxygen fraction in slot 0 means no mixes have been set up. The default gas is air
        // with 21% O2, 0% He and 79% N2, marked as a bottom mix (flag 0).
        if (gd.Fraction_Oxygen[0] == 9999) {//If gas data is uninitialised, initialize to first run state.
            gd.Fraction_Oxygen[0] = 21;
            gd.Fraction_Helium[0] = 0;
            gd.Fraction_Nitrogen[0] = 79;
            gd.Mix_Name[0] = "Air";
            gd.DecoMix_Flag[0] = 0;

            //registered users get additional default deco mixes
            if (JD.registered) {
                // Pure oxygen and EAN50 are added as deco mixes (flag 1). The fractions of each
                // mix add up to 100.
                gd.Fraction_Oxygen[1] = 100;
                gd.Fraction_Helium[1] = 0;
                gd.Fraction_Nitrogen[1] = 0;
                gd.Mix_Name[1] = "O2";
                gd.DecoMix_Flag[1] = 1;
                gd.Fraction_Oxygen[2] = 50;
                gd.Fraction_Helium[2] = 0;
                gd.Fraction_Nitrogen[2] = 50;
                gd.Mix_Name[2] = "EAN50";
                gd.DecoMix_Flag[2] = 1;
                // 9999 in the slot after the last defined mix is the same marker the check above
                // treats as uninitialised.
                gd.Fraction_Oxygen[3] = 9999;
            } else {
                // Unregistered users start with air only. The marker goes right after it.
                gd.Fraction_Oxygen[1] = 9999;
            }
        }
    }

}
