/*
 * Runs the screens of a dive planner: it builds forms on demand, handles every command in
 * commandAction, saves settings, mixes and dive series to record stores, and starts calculation
 * threads that run() polls until they finish. Form input goes into sentinel-ended arrays, where
 * 9999 ends a list of dives or mixes and 999 ends the rows of one dive. The decompression engines
 * get the settings, gas and dive objects plus this instance. run() then builds the result form
 * from the public Segment_*_Last_Dive, runtime and toxicity fields, or shows computationError.
 * Handlers read their form's fields before building the next form, because most builders null
 * those fields through GCeditFields.
 */
package BrabeNia;

import java.io.IOException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Builds the forms and commands and runs as its own thread. run() picks the first screen and then
 * polls the decompression and gas mixing engines, showing their results or errors.
 *
 * Handles every command of the application screens and rebuilds the target form on each one.
 * Calculations are started on their own threads.
 *
 * Settings, gas list and dive log are persisted as RMS record stores holding one decimal string
 * per record. The public mix* fields hold the last mixing inputs, and a negative value means none
 * yet, so buildMixToolForm shows a default instead.
 *
 * Builds the application's forms and registers itself as the command listener of each form it
 * builds, so every command on these forms reaches this object.
 */
public class UserInterface extends Thread implements CommandListener{

    /**
     * Divisor that turns depth plus the ambient value into a pressure multiple in the PPO2 checks
     * of the dive series forms. getBarometricPressure also scales it against 33 under VPM-B.
     */
    private long Units_Factor = MathFP.toFP("32.808");  //meters to feet; feet of sea water per bar (10 meters in feet)

    /**
     * Holds the alert for the next setCurrent(alert, form) pair. Several handlers null it
     * afterwards, which drops only this class's reference.
     */
    private Alert alertScreen; // BrabeNia alert message
    /**
     * Timeout in milliseconds, passed to Alert.setTimeout, for the splash alert that run() shows
     * before the start form when the program is unregistered.
     */
    private static int AlertTimeSplashNonRegistered = 1000;
    /**
     * Timeout in milliseconds for the alert that reports a right or wrong registration key before
     * the start form returns.
     */
    private static int AlertTimeSplashRegistration = 1000;

    // Main Menu
    private String startTextCommandExit = "Exit BrabeNia";
    /**
     * Field initializers run in textual order, so these labels must stay declared above the
     * Command fields that read them when they are created.
     */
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
    /**
     * Shared by the Save commands of both settings forms. They are still two separate Command
     * objects, which is how commandAction tells the two forms apart.
     */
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
    /**
     * Also used as the label of the deco PPO2 line in the open-circuit dive series form.
     */
    private String settingsTextmaxDecoPPO2 = "Max Deco PPO2";


    // Mix editing screen
    private String mixesTextFormTitle = "GAS MIXES";
    private String mixesTextCommandOK = "Save";
    private String mixesTextCommandCancel = "Cancel";
    /**
     * Forms the row headings of the mixes form as this text, a space and the 1-based row number,
     * for example Mix 3.
     */
    private String mixesTextMix = "Mix";
    private String mixesTextO2 = "O2 (%)";
    private String mixesTextHe = "He (%)";

    //info screen
    private String startText = "Dive decompression calculation based on B\u00fchlmann ZH-L16B/GF with Erik Baker's Gradient Factors and the VPM-B algorithm.\n";
    /**
     * Appended to the start form after the intro text and the optional image.
     */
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
    /**
     * Shown in place of the gas switch list when a dive has no Deco_Settings rows before the 999
     * marker.
     */
    private String diveSerieTextNoDecoGases = "No Deco Gases";
    /**
     * Shown as the only item of a dive series form when dive 0 carries the 9999 end marker.
     */
    private String diveSerieTextNoDives = "No dives in series";
    /**
     * Label of the bottom PPO2 line, followed by the first four characters of the highest level
     * PPO2 of that dive.
     */
    private String diveSerieTextmaxPPO2 = "Max PPO2";
    private String diveSerieTextGasSwitches = "Gas Switches";

    private BrabeNia_2 JD; //this BrabeNia object

    /**
     * Every screen change goes through this Display. setCurrent(alert, form) shows the alert and,
     * once it is dismissed or times out, the given form.
     */
    private Display display;

    /**
     * Cleared by stopIt(). run() tests it only after each 500 ms sleep, so the loop may make one
     * more pass before it ends.
     */
    private boolean running; // the is running flag

    /**
     * Set in the same pass that drops the finished engine and cleared before the result is shown,
     * so each finished dive calculation yields one result screen.
     */
    private boolean calcReady = false;
        // calculation finished? is set in run() when a calculation engine reports ready

    public boolean bailoutFlag = false;
    /**
     * Set by a Loss of command to the mix index from column 1 of the chosen Deco_Settings row.
     * buildDiveDataForm then leaves out the command for that same mix.
     */
    public int bailoutGasLoss;
    /**
     * Set only by calcCCRBailout and cleared at the start of every command. While set,
     * buildDiveDataFormCCR marks flagged stops as OC, retitles the deco section and offers only
     * OK.
     */
    public boolean bailoutCCRFlag = false;

    // Objects to locate necessary data
    private SettingsData sd;
    private GasData gd;
    private DiveData dd;

    /**
     * run() checks calcDSVPMB first and looks at calcDS only while calcDSVPMB is null. Each dive
     * calculation command creates exactly one of the two, chosen by VPMBalgorithm.
     */
    private CalculateDiveSeries calcDS; //the calculation engine
    private CalculateDiveSeriesVPMB calcDSVPMB; //the calculation engine for VPMB
    /**
     * Set by the mix and topping commands. run() copies its doMix flag and result values into this
     * class before stopping it and dropping the reference.
     */
    private GasMixing calcGasMixing; //the mix calculation engine

    private long[][][] Dive_Profile;
    private long[][][] Deco_Settings;
    private long[] Surface_Interval;

    // Forms
    private Form startForm;
    /**
     * Each form field holds only the screen most recently built. commandAction nulls all of them
     * and calls System.gc() before acting, so no form is reused across commands.
     */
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
    /**
     * commandAction tells commands apart by reference, so each form must add these exact
     * instances. Commands with the same label, such as the three Calculate ones, stay distinct.
     */
    private Command diveSerieCommand = new Command(startTextCommandDiveSerie, Command.ITEM, 1);
    private Command mixesCommand = new Command(startTextCommandMixes, Command.ITEM, 1);
    private Command settingsCommand = new Command(startTextCommandSettings, Command.ITEM, 1);
    private Command settings2Command = new Command(startTextCommandSettings2, Command.ITEM, 1);
    private Command registerCommand = new Command(startTextCommandRegister, Command.ITEM, 1);
    private Command aboutCommand = new Command(startTextCommandAbout, Command.ITEM, 1);
    private Command toolsCommand = new Command(startTextCommandMixTool, Command.ITEM, 1);

    //Tools Menu
    private Command bestmixToolCommand = new Command("Best Mix", Command.ITEM, 1);
    /**
     * Tools menu entries, each opening its tool form. The tool forms return to this menu through
     * their Back commands.
     */
    private Command toppingToolCommand = new Command("VdW Mix Topping", Command.ITEM, 1);
    private Command mixToolCommand = new Command("VdW Gas Mixing", Command.ITEM, 1);

    //Main Menu
    private Command exitToolCommand = new Command("Main Menu", Command.ITEM, 1);

    // Tools commands
    private Command calcMixCommand = new Command("Calculate", Command.ITEM, 1);
    /**
     * A separate Back and Calculate instance per tool form lets commandAction know which tool sent
     * the command. All three Back commands lead to the tools menu.
     */
    private Command backMixCommand = new Command("Back", Command.ITEM, 1);
    private Command calcToppingCommand = new Command("Calculate", Command.ITEM, 1);
    private Command backToppingCommand = new Command("Back", Command.ITEM, 1);
    private Command calcBestmixCommand = new Command("Calculate", Command.ITEM, 1);
    private Command backBestmixCommand = new Command("Back", Command.ITEM, 1);

    //  Retrieve DataForm commands
    private Command calculateCommand;
    /**
     * Both dive series builders recreate this with the label of the algorithm that is not
     * selected. Choosing it flips VPMBalgorithm in memory before calculating.
     */
    private Command calculateCommand2;
    /**
     * Dive series form commands. Add is left off once the series holds MAX_DIVES dives, while
     * Delete Dive stays so a full series can still shrink.
     */
    private Command addDiveCommand = new Command(diveSerieTextCommandAddDive, Command.ITEM, 1);
    private Command editLastDiveCommand = new Command(diveSerieTextCommandEditLastDive, Command.ITEM, 1);
    private Command deleteLastDiveCommand = new Command(diveSerieTextCommandDeleteLastDive, Command.ITEM, 1);
    private Command deleteDiveSerieCommand = new Command(diveSerieTextCommandDeleteSerie, Command.ITEM, 1);
    private Command mainMenuCommand = new Command(diveSerieTextCommandOptions, Command.ITEM, 1);

    // Mix Editing commands
    private Command okMixCommand = new Command(mixesTextCommandOK, Command.OK, 1);
    /**
     * OK and BACK types let the device place Save and Cancel in its usual spots. commandAction
     * still matches them by reference only.
     */
    private Command cancelMixCommand = new Command(mixesTextCommandCancel, Command.BACK, 1);

    // Settings commands
    private Command okSettingsCommand = new Command(settingsTextCommandOK, Command.OK, 1);
    private Command cancelSettingsCommand = new Command(settingsTextCommandCancel, Command.BACK, 1);

    // Settings2 commands
    private Command okSettings2Command = new Command(settingsTextCommandOK, Command.OK, 1);
    private Command cancelSettings2Command = new Command(settingsTextCommandCancel, Command.BACK, 1);

    // Result commands
    private Command okDiveDataCommand = new Command("OK", Command.OK, 1);
    /**
     * Each result form creates these anew, with labels from Change_Time and Change_Depth. They
     * stay null until the first result form, and a null never equals an incoming command.
     */
    private Command calcPlusXmin;
    private Command calcMinusXmin;
    private Command calcPlusXfeet;
    private Command calcMinusXfeet;

    //CCR Commands
    private Command calcCCRBailout = new Command("Bailout Plan",Command.ITEM, 1);
    /**
     * Holds MAX_DECO_MIXES slots. buildDiveDataForm fills slot i for row i of the last dive's
     * Deco_Settings, and commandAction maps a match at i back to that same row.
     */
    private Command [] calcBailout = new Command[JD.MAX_DECO_MIXES];

    //  Add Dive Commands
    private Command okDiveAddCommand = new Command("Save", Command.OK, 1);
    /**
     * Cancelling either dive form rebuilds the dive series form and shows the PPO2 alert again
     * when the rebuilt form sets OCPPO2Error.
     */
    private Command cancelDiveAddCommand = new Command("Cancel", Command.BACK, 1);

    //  Edit Dive Commands
    private Command okDiveEditCommand = new Command("Save Changes", Command.OK, 1);
    private Command cancelDiveEditCommand = new Command("Cancel", Command.BACK, 1);

    // Registration Commands
    private Command okRegisterCommand = new Command("Register", Command.OK, 1);
    private Command cancelRegisterCommand = new Command("Cancel", Command.BACK, 1);
    /**
     * Set by addUpdateDiveCCR when bailout depths were entered but none reaches the last level. It
     * is cleared before each CCR save and read by the two dive Save handlers.
     */
    private boolean deepBailOutMixError = false;
    /**
     * Cleared and then set only by buildDiveSerieForm when a bottom or deco PPO2 exceeds its
     * limit. The CCR series builder only clears it.
     */
    private boolean OCPPO2Error = false;
    //Start View Preferences Form

    private ChoiceGroup startViewChoice;
    // Retrieve Data Form
    private TextField editNumberLevels;
    /**
     * Offers OC and CCR. okSettingsCommand turns the selection into BrabeNia_Type 0 or 1.
     */
    private ChoiceGroup systemChoice;
    /**
     * Its three entries map to Stop_Times_Flag 1, 0 and 2, which make the result forms list stop
     * times, run times or both.
     */
    private ChoiceGroup stopOrRunTimeChoice;

    // Dive Data Form
    private TextField addEditDiveLevelsDepth[];
    /**
     * The level arrays hold MAX_LEVELS fields, but the add and edit forms fill only the first
     * Number_Levels, and the save code reads only those.
     */
    private TextField addEditDiveLevelsTime[];
    private TextField addEditDiveLevelsPPO2[];
    /**
     * Each popup lists only mixes flagged 0 or 2, so its selected index is not a gas list index.
     * The save code finds the mix by its name instead.
     */
    private ChoiceGroup addEditDiveLevelsGas[];
    /**
     * Holds one depth field per mix flagged 1 or 2, in list order. Each label is the mix name plus
     * " (ft)", and the save code removes those last five characters to find the mix again.
     */
    private TextField addEditDecoSwitchDepthGas[];
    /**
     * Holds the stop time fields, index for index with addEditDecoSwitchDepthGas. Only the OC add
     * and edit form creates them.
     */
    private TextField addStopTime[];
    /**
     * Created only when an earlier dive exists. It takes hours with one decimal, and the save code
     * turns them into minutes.
     */
    private TextField addEditSurfaceInterval;
    /**
     * CCR deco rows, each made of a depth, a setpoint and a diluent field. MAX_CCR_DECO_SETTINGS
     * rows of each appear on the CCR add and edit form.
     */
    private TextField addEditDecoCCRDepth[];
    private TextField addEditDecoCCRPPO2[];
    private ChoiceGroup addEditDecoCCRGas[];

    // Preferences Settings Form
    private TextField editAltitude_of_Dive;
    /**
     * Both gradient factors are checked together on save: low at least MIN_GRADIENTFACTOR,
     * strictly below high, and high at most MAX_GRADIENTFACTOR.
     */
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
    /**
     * The entry text decides on save: VPM-B sets VPMBalgorithm, and the other entry clears it.
     */
    private ChoiceGroup algorithmChoice;
    /**
     * On gives Critical_Volume_Algorithm true and Off gives false. The entry text is what is
     * compared.
     */
    private ChoiceGroup editCriticalVolume;
    /**
     * The selected index picks an entry of Conservativity_Levels. The six entries are listed in
     * the same order as Conservativity_Names.
     */
    private ChoiceGroup editConservativity;
    /**
     * editCustomChangeTime and editCustomChangeDepth set the steps used by the plus and minus
     * commands of the result forms. Each must be above 0.
     */
    private TextField editCustomChangeTime;
    private TextField editCustomChangeDepth;

    // Mix topping input fields
    private TextField topStartTankPressure;
    private TextField topStartO2Percent;
    private TextField topStartHePercent;
    private TextField topFinalTankPressure;

    // Gas mixing input fields
    private TextField mixO2TopText;
    /**
     * Topping gas fields. The topping form reuses the start, end pressure, temperature and volume
     * fields of the mixing tool.
     */
    private TextField mixHeTopText;

    /**
     * Desired mix of the mixing tool. The topping form shows only mixPEndText, as the pressure to
     * top up to.
     */
    private TextField mixO2EndText;
    private TextField mixHeEndText;
    private TextField mixPEndText;

    /**
     * Gas already in the cylinder, read by both tools.
     */
    private TextField mixO2StartText;
    private TextField mixHeStartText;
    private TextField mixPStartText;

    /**
     * Temperature in degrees Fahrenheit and volume in liters, as the field labels say. Only the
     * volume is range-checked, and it must be above 0.
     */
    private TextField mixTText;
    private TextField mixVText;

    /**
     * A one-entry check box whose state decides the fill order of the mixing result.
     */
    private ChoiceGroup mixFillO2First;

    // Gas mixing values and results
    public long mixO2Top = -1;
    /**
     * The mixing and topping tools share mixO2Start, mixHeStart, mixPStart, mixPEnd, mixT and
     * mixV, so values entered in one tool prefill the other the next time it is built.
     */
    public long mixHeTop = -1;
    public long mixO2End = -1;
    public long mixHeEnd = -1;
    public long mixPEnd = -1;
    public long mixO2Start = -1;
    public long mixHeStart = -1;
    public long mixPStart = -1;
    public long mixT = -1;
    public long mixV = -1;
    /**
     * Copied from the Fill Order check box on Calculate. It decides whether the result lists the
     * O2 fill before or after the He fill.
     */
    public boolean mixO2First = false;
    /**
     * Taken from the finished engine. True means a mixing result in PMixData, and false a topping
     * result in PTopData.
     */
    private boolean doMix;
    /**
     * Three target pressures in psi, copied from the engine. The result text reads [0] as the He
     * target, [1] as the O2 target and [2] as the air target, and leaves out He or O2 when it is
     * 0.
     */
    public long[] PMixData = {0,0,0};
    /**
     * Topping result copied from the engine. The result text reads [1] as the O2 percentage and
     * [0] as the He percentage.
     */
    public long[] PTopData = {0,0};
    private String resultTextMix;

    // Best mix input fields
    private TextField bestmixDepth;
    /**
     * Best mix inputs: depth in feet, PPO2 in ata, maximum END in feet, and whether O2 counts as
     * narcotic.
     */
    private TextField bestmixPPO2;
    private TextField bestmixmaxEND;
    private ChoiceGroup bestmixO2narcotic;

    // Mix Editing Form
    private TextField mixOxygen[];
    /**
     * One O2 and one He field per possible mix, MAX_MIXES in all. A row with an empty O2 field is
     * skipped on save, and an empty He field counts as 0.
     */
    private TextField mixHelium[];
    /**
     * Each group offers three types in fixed positions. On save the label text, not the position,
     * decides DecoMix_Flag.
     */
    private ChoiceGroup editDecoMixFlag[];

    // Registration Screen
    private TextField registrationKeyEntered;

    //local copy of last dive for DiveDataForm
    public long[] Segment_Depth_Last_Dive;
    /**
     * Result arrays sized MAX_SEGMENTS + 1. The result forms read the depth array up to a 9999
     * entry, read the entry after it as the final deco start depth, and read the other arrays at
     * the same indices.
     */
    public long[] Segment_Time_Last_Dive;
    public long[] Segment_Mix_Last_Dive;
    public long[] Segment_PPO2_Last_Dive; // For CCR Picture
    /**
     * Per-stop flags. In CCR bailout mode a nonzero entry shows that stop as OC instead of a
     * setpoint.
     */
    public long[] Segment_DECOFlag_Last_Dive;
    public long[] Run_Time_Last_Dive;
    /**
     * Gas use per mix in cubic feet, indexed like Mix_Name and ended by 9999. Entries of 1 or less
     * are left off the result.
     */
    public long[] Needed_Gas_Last_Dive;
    public long[] Running_Gas_Volume;
    /**
     * Whole minutes, shown as the total runtime on both result forms.
     */
    public long Complete_Runtime;
    /**
     * Fixed-point minutes of the initial descent. The result forms round it to whole minutes and
     * show 0 as 1.
     */
    public long RunTimeInitialDescent;
    /**
     * null means success. commandAction clears it before any calculation starts, and run() shows a
     * non-null value as an alert and then clears it.
     */
    public String computationError = null;
    /**
     * Makes run() title the error alert Result instead of ERROR. run() resets it after each error
     * alert.
     */
    public boolean directAscentMessage = false;

    /**
     * Fixed-point CNS percentage, shown truncated to a whole number through MathFP.toLong.
     */
    public long diveCNS;
    public long diveOTU;
    /**
     * Fixed-point OTU total, shown as OTU on both result forms.
     */
    public long diveseriesOTU;

    // Record stores for settings, gas and dive data
    private RecordStore settingsStore;
    /**
     * Store handles are opened and closed inside each load or save call. Every such call first
     * nulls all three, so no handle is carried from one call to the next.
     */
    private RecordStore gasdataStore;
    private RecordStore divedataStore;


    /**
     * Keeps the display and calls initialize(), so the data objects, edit-field arrays and default
     * mixes exist before run() or any form builder uses them.
     */
    public UserInterface(Display display, BrabeNia_2 j) {

        //get BrabeNia
        JD = j;

        System.gc();

        // Get Display
        this.display = display;

        //initialization;
        initialize();
    }

    /**
     * Shows the first screen, then loops every 500 ms until stopIt(). It watches whichever dive
     * engine is set and builds the result or error screen once that engine reports
     * calculationReady, then does the same for the gas mixing engine.
     */
    public void run() {
        running = true;

        // Marks the series empty before loading. If the dive store is missing or cannot be read
        // from its first record, the dive series forms then show no dives.
        dd.Dive_Profile[0][0][0] = 9999;

        // Only a registered program reads the three stores. An unregistered one starts from the
        // data objects as constructed and the mixes set in initialize().
        if (JD.registered) {
            loadSettingsData();
            loadGasData();
            loadDiveData();

            // startView 0, 1 and 2 open the main menu, the dive series form and the tools menu.
            // Any other value leaves the display unchanged here.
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
            // The splash alert shows first, and the start form follows after
            // AlertTimeSplashNonRegistered milliseconds.
            alertScreen = buildAlert("BrabeNia 4.0 - Imperial", "www.diveplan.example\n\nUnregistered Version",
                AlertType.INFO, AlertTimeSplashNonRegistered);
            display.setCurrent(alertScreen, startForm);
            alertScreen = null;
        }

        while (running) {
            try {
                // Results are picked up on the next wake-up, so a finished calculation waits up to
                // half a second before its screen appears. Exceptions from sleep are ignored.
                sleep(500);
            } catch (Throwable t) {
            }
            //check for ready calcDSVPMB calculation
            if (calcDSVPMB != null) {
                // Once ready, the engine is stopped and its reference dropped, so later passes do
                // not report it again.
                if (calcDSVPMB.calculationReady) {
                    //calculation finished -> set control flag to true
                    calcDSVPMB.stopIt();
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

            // At most one dive result is handled per pass, and the flag is cleared first so the
            // same result is not shown twice.
            if (calcReady) {
                calcReady = false;
                // The waiting form is no longer needed once a result is in.
                infoCalculationForm = null;     
                // A null computationError means the result fields hold a new plan. BrabeNia_Type 0
                // uses the open-circuit result layout, and any other value uses the CCR layout.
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
                        // The title is "Result" instead of "ERROR" when directAscentMessage is set.
                        alertScreen = buildAlert("Result", computationError, AlertType.ERROR, Alert.FOREVER);
                    } else {
                        alertScreen = buildAlert("ERROR", computationError, AlertType.ERROR, Alert.FOREVER);
                    }                    
                    // Reset so that the next error gets the ERROR title unless the flag is set
                    // again.
                    directAscentMessage = false;

                    if (sd.BrabeNia_Type == 0) {
                        diveSerieForm = buildDiveSerieForm();
                    } else {
                        diveSerieForm = buildDiveSerieFormCCR();
                    }

                    // Alert.FOREVER keeps the message up until the user dismisses it, and the
                    // rebuilt dive series form follows.
                    display.setCurrent(alertScreen, diveSerieForm);
                    // Cleared so the gas mixing check below and the next calculation start without
                    // this error.
                    computationError = null;
                }
            }

            //check for ready gas mixing calculation
            if (calcGasMixing != null) {
                // Whichever kind of run finished, its results are copied into this class before
                // the engine reference is dropped, because the result text is built from these
                // copies.
                if (calcGasMixing.calculationReady) {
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

                    // computationError is the same field the dive engines use, so a message
                    // present here becomes an error alert over the tool form.
                    if (computationError == null) {
                        // Display Result
                        if (doMix) { //if calculation mix, generate message for result
                            resultTextMix = "";
                            // With O2 first, the O2 target comes before the He target; otherwise
                            // He comes first. Either target is left out when it is 0, while the
                            // air line always appears. For example, PMixData {400, 1200, 3000}
                            // with O2 first lists O2 1200, He 400 and air 3000, in that order.
                            if (mixO2First) { //if O2 first
                                if (PMixData[1] > 0) {
                                    resultTextMix += "Fill O2 to: " + Long.toString(PMixData[1]) + "psi\n";
                                }
                                if (PMixData[0] > 0) {
                                    resultTextMix += "Fill He to: " + Long.toString(PMixData[0]) + "psi\n";
                                }
                                resultTextMix += "Fill Air to: " + Long.toString(PMixData[2]) + "psi\n";
                            } else {
                                if (PMixData[0] > 0) {
                                    resultTextMix += "Fill He to: " + Long.toString(PMixData[0]) + "psi\n";
                                }
                                if (PMixData[1] > 0) {
                                    resultTextMix += "Fill O2 to: " + Long.toString(PMixData[1]) + "psi\n";
                                }
                                resultTextMix += "Fill Air to: " + Long.toString(PMixData[2]) + "psi\n";
                            }
                            // The mixing form is rebuilt from the mix fields, so the inputs just
                            // used are shown again under the alert.
                            alertScreen = buildAlert("Gas Mixing", resultTextMix, AlertType.INFO, Alert.FOREVER);
                            mixToolForm = buildMixToolForm(); //build mixing form -> we came from there :)
                            display.setCurrent(alertScreen, mixToolForm);
                        } else { //else if calculation top
                            // Topping shows the resulting O2 and He percentages from PTopData, O2
                            // first.
                            resultTextMix = "O2: " + Long.toString(PTopData[1]) + "%\n";
                            resultTextMix += "He: " + Long.toString(PTopData[0]) + "%\n";
                            alertScreen = buildAlert("Mix Topping", resultTextMix, AlertType.INFO, Alert.FOREVER);
                            toppingToolForm = buildToppingToolForm();
                            display.setCurrent(alertScreen, toppingToolForm);
                        }
                        
                    } else { // we got an error
                        alertScreen = buildAlert("ERROR", computationError, AlertType.ERROR, Alert.FOREVER);

                        // doMix was set from the engine earlier in this pass, so the error returns
                        // the user to the tool that started the run.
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
     * Only ends the polling loop of run(), which notices it after its current sleep. Engines
     * already started are not stopped here.
     */
    public void stopIt() {
        running = false;
    }

  /**
   * Creates new settings, gas and dive objects and sizes every edit-field and result array from
   * the MAX_ constants read through JD. commandAction calls it again after a correct registration
   * key, which swaps in fresh data objects without reading the record stores.
   */
  public void initialize() {

        sd = new SettingsData();
        gd = new GasData(JD);
        dd = new DiveData(JD);

        // Starts the series empty, so the dive series forms and the save code find no dives until
        // some are loaded or added.
        dd.Dive_Profile[0][0][0] = 9999;

        // Level fields are allocated once here. The builders only replace the entries, and
        // GCeditFields nulls them without freeing the arrays.
        addEditDiveLevelsDepth = new TextField[JD.MAX_LEVELS];
        addEditDiveLevelsTime = new TextField[JD.MAX_LEVELS];
        addEditDiveLevelsPPO2 = new TextField[JD.MAX_LEVELS];
        addEditDiveLevelsGas = new ChoiceGroup[JD.MAX_LEVELS];

        addEditDecoCCRDepth = new TextField[JD.MAX_CCR_DECO_SETTINGS];
        addEditDecoCCRPPO2 = new TextField[JD.MAX_CCR_DECO_SETTINGS];
        addEditDecoCCRGas = new ChoiceGroup[JD.MAX_CCR_DECO_SETTINGS];

        // One switch-depth field per mix, but only MAX_DECO_MIXES stop-time fields.
        // buildDiveAddEditForm creates one of each per mix flagged 1 or 2, so that count must not
        // exceed MAX_DECO_MIXES.
        addEditDecoSwitchDepthGas = new TextField[JD.MAX_MIXES];
        addStopTime = new TextField[JD.MAX_DECO_MIXES];

        mixOxygen = new TextField[JD.MAX_MIXES];
        mixHelium = new TextField[JD.MAX_MIXES];
        editDecoMixFlag = new ChoiceGroup[JD.MAX_MIXES];

        // Each result array gets MAX_SEGMENTS + 1 slots, and all of them are read at the same
        // indices as the depth array.
        Segment_Depth_Last_Dive = new long[JD.MAX_SEGMENTS+1];
        Segment_Time_Last_Dive = new long[JD.MAX_SEGMENTS+ 1];
        Segment_Mix_Last_Dive = new long[JD.MAX_SEGMENTS+ 1];
        Segment_PPO2_Last_Dive = new long[JD.MAX_SEGMENTS+ 1]; //For CCR Picture
        Segment_DECOFlag_Last_Dive = new long[JD.MAX_SEGMENTS+ 1];
        Run_Time_Last_Dive = new long[JD.MAX_SEGMENTS+ 1];
        // Gas use is indexed by mix, parallel to Mix_Name, rather than by stop.
        Needed_Gas_Last_Dive = new long[JD.MAX_MIXES+1];
        Running_Gas_Volume = new long[JD.MAX_MIXES+1];


        // A 9999 in slot 0 means the gas object holds no mixes yet, so the first-run list is
        // written.
        if (gd.Fraction_Oxygen[0] == 9999) {//If gas data is uninitialised, initialize to first run state.
            gd.Fraction_Oxygen[0] = 21;
            gd.Fraction_Helium[0] = 0;
            gd.Fraction_Nitrogen[0] = 79;
            gd.Mix_Name[0] = "Air";
            // DecoMix_Flag 0 is a bottom mix, 1 a deco mix and 2 both, matching the positions used
            // by buildMixesForm.
            gd.DecoMix_Flag[0] = 0;

            //registered users get additional default deco mixes
            if (JD.registered) {
                // O2 and EAN50 are flagged 1, so they appear only among the deco switch fields of
                // the dive forms, never in the level popups.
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
                // The end marker after slot 2 gives registered users three starting mixes.
                gd.Fraction_Oxygen[3] = 9999;
            } else {
                // Unregistered users start with Air alone, ended at slot 1.
                gd.Fraction_Oxygen[1] = 9999;
            }
        }
    }

  /**
   * Handles every command of every form built here. It first drops all form, engine and alert
   * references and resets the bailout flags. It then runs a chain of independent if tests, each of
   * which builds a screen and may start a calculation, reading the sending form's fields before
   * any new form is built.
   */
  public void commandAction(Command command, Displayable displayable) {
	  startForm = null;
	  diveSerieForm = null;
	  diveAddEditForm = null;
	  mixesForm = null;
	  settingsForm = null;
	  settingsForm2 = null;
	  diveDataForm = null;
	  registrationForm = null;
	  infoCalculationForm = null;
	  
	  toolsForm = null;
	  mixToolForm = null;
	  toppingToolForm = null;
	  bestmixToolForm = null;
	
	  // Only calcDS and calcGasMixing are dropped here. The waiting form carries no commands, so
	  // no command arrives while an engine runs.
	  calcDS = null;
	  calcGasMixing = null;
	  alertScreen = null;
	  System.gc();
	  
	  // reset bailout mode

	  bailoutCCRFlag = false;
	  // Both flags are cleared for every command, so only the bailout commands below, which set
	  // them again, produce a bailout plan. A later plus or minus recalculation plans the normal
	  // dive.
	  bailoutFlag = false;

	  
	  // main menu

	  if (command == exitCommand) {
		  // call exit command on the main interface class
		  JD.endMIDlet();    
	  }

	  // The tests below are plain ifs, not an else-if chain. A command matches only one of them,
	  // and the bailout scan further down runs for every command.
	  if (command == diveSerieCommand) {
	  	  // BrabeNia_Type 0 is set from the "OC" choice; any other type uses the CCR forms.
	  	  if (sd.BrabeNia_Type == 0) {
	  		  diveSerieForm = buildDiveSerieForm();
		  } else {
	    	  diveSerieForm = buildDiveSerieFormCCR();
	      }
		  display.setCurrent(diveSerieForm);
	  }
	  if (command == mixesCommand) {
		  mixesForm = buildMixesForm();
		  display.setCurrent(mixesForm);
	  }
	  if (command == settingsCommand) {
	      settingsForm = buildSettingsForm();
	      display.setCurrent(settingsForm);
	  }
	  if (command == settings2Command) {
	      settingsForm2 = buildSettingsForm2();
	      display.setCurrent(settingsForm2);
	  }
	  if (command == toolsCommand) {
	      toolsForm = buildToolsForm();
	      display.setCurrent(toolsForm);
	  }
	  // The help alert stays until dismissed and is followed by a new start form.
	  if (command == aboutCommand) {
          alertScreen = buildAlert("BrabeNia 4.0 - Imperial",
		  "Please read the manual on www.dive-planner.example/manual.html\n", AlertType.INFO, Alert.FOREVER);
          startForm = buildStartForm();
          display.setCurrent(alertScreen,startForm);
          alertScreen = null;
	  }
	  if (command == registerCommand) {
          registrationForm = buildRegistrationForm();
          display.setCurrent(registrationForm);
	  }

	  
	  // Tool Stuff
	  
	  if (command == toppingToolCommand) {
	    toppingToolForm = buildToppingToolForm();
	    display.setCurrent(toppingToolForm);
	  }

	  if (command == mixToolCommand) {
	    mixToolForm = buildMixToolForm();
	    display.setCurrent(mixToolForm);
	  }

	  if (command == bestmixToolCommand) {
	    bestmixToolForm = buildBestmixToolForm();
	    display.setCurrent(bestmixToolForm);
	  }

	  if (command == exitToolCommand) {
	    startForm = buildStartForm();
	    display.setCurrent(startForm);
	  }

	  // Back on any of the three tool forms leads to the tools menu.
	  if ((command == backMixCommand) || (command == backToppingCommand) || (command == backBestmixCommand)) {
		toolsForm = buildToolsForm();
	    display.setCurrent(toolsForm);
	  }

	  if (command == calcMixCommand) {

		  // Every field is checked even after an error is found, and each parsed value is kept in
		  // its mix field, so a rebuilt form shows what was typed.
		  boolean inputError = false;

		  // An empty field counts as an error rather than as 0.
		  if (mixO2EndText.size() != 0) {
			  mixO2End = Long.parseLong(mixO2EndText.getString());
			  if ((mixO2End < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixHeEndText.size() != 0) {
			  mixHeEnd = Long.parseLong(mixHeEndText.getString());
			  if ((mixHeEnd < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixPEndText.size() != 0) {
			  mixPEnd = Long.parseLong(mixPEndText.getString());
			  // The end pressure must be above 0, while the start pressure may be 0.
			  if ((mixPEnd <= 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixO2StartText.size() != 0) {
			  mixO2Start = Long.parseLong(mixO2StartText.getString());
			  if ((mixO2Start < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixHeStartText.size() != 0) {
			  mixHeStart = Long.parseLong(mixHeStartText.getString());
			  if ((mixHeStart < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixPStartText.size() != 0) {
			  mixPStart = Long.parseLong(mixPStartText.getString());
			  if ((mixPStart < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  // Index 0 is the only entry of the check box group, so its state is the fill order.
		  if (mixFillO2First.isSelected(0)==true) {
			  mixO2First = true;
		  } else {
			  mixO2First = false;
		  }

		  // Temperature is required but not range-checked, so 0 or any other number passes.
		  if (mixTText.size() != 0) {
			  mixT = Long.parseLong(mixTText.getString());
		  } else {
			  inputError = true;
		  }

		  if (mixVText.size() != 0) {
			  mixV = Long.parseLong(mixVText.getString());
			  if ((mixV <= 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  // Example: start 500 psi and end 3000 psi pass, while equal pressures such as 3000 and
		  // 3000 are refused.
		  if (mixPStart >= mixPEnd) {
		    inputError = true;
		  }

		  // Each mix may hold at most 100 percent O2 plus He: 32 with 70 gives 102 and is refused,
		  // while 18 with 45 gives 63 and passes.
		  if (mixO2Start + mixHeStart > 100) {
			inputError = true;
		  }
		  if (mixO2End + mixHeEnd > 100) {
			inputError = true;
		  }

		  if (inputError == true) {
		    mixToolForm = buildMixToolForm();
		    alertScreen = buildAlert("ERROR", "Please check the values!", AlertType.ERROR, Alert.FOREVER);
		    display.setCurrent(alertScreen,mixToolForm);
		  } else {
		    // Cleared before the engine starts, so any message run() finds afterwards was set
		    // after this point.
		    computationError = null;
		    // Started with the mode "mix", and the engine receives this instance along with it.
		    calcGasMixing = new GasMixing(JD, this, "mix");
		    calcGasMixing.start();
		    infoCalculationForm = buildInfoCalculationForm();
		    display.setCurrent(infoCalculationForm);
		  }
	  }

	  // Topping reads the same fields as mixing, except that the topping gas replaces the desired
	  // mix and there is no fill order.
	  if (command == calcToppingCommand) {

		  boolean inputError = false;

		  if (mixO2TopText.size() != 0) {
			  mixO2Top = Long.parseLong(mixO2TopText.getString());
			  if ((mixO2Top < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixHeTopText.size() != 0) {
			  mixHeTop = Long.parseLong(mixHeTopText.getString());
			  if ((mixHeTop < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  // On the topping form this field is the pressure to top up to.
		  if (mixPEndText.size() != 0) {
			  mixPEnd = Long.parseLong(mixPEndText.getString());
			  if ((mixPEnd <= 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixO2StartText.size() != 0) {
			  mixO2Start = Long.parseLong(mixO2StartText.getString());
			  if ((mixO2Start < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixHeStartText.size() != 0) {
			  mixHeStart = Long.parseLong(mixHeStartText.getString());
			  if ((mixHeStart < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }
		  
		  if (mixPStartText.size() != 0) {
			  mixPStart = Long.parseLong(mixPStartText.getString());
			  if ((mixPStart < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixTText.size() != 0) {
			  mixT = Long.parseLong(mixTText.getString());
		  } else {
			  inputError = true;
		  }

		  if (mixVText.size() != 0) {
			  mixV = Long.parseLong(mixVText.getString());
			  if ((mixV <= 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixPStart >= mixPEnd) {
		    inputError = true;
		  }

		  if (mixO2Start + mixHeStart > 100) {
			inputError = true;
		  }
		  
		  // The topping gas, like the old mix, may hold at most 100 percent O2 plus He.
		  if (mixO2Top + mixHeTop > 100) {
			inputError = true;
		  }
		  
          if (inputError == true) {
            toppingToolForm = buildToppingToolForm();
            alertScreen = buildAlert("ERROR", "Please check the values!", AlertType.ERROR, Alert.FOREVER);
            display.setCurrent(alertScreen,toppingToolForm);
          } else {
            computationError = null;
            // Started with the mode "top". run() then reads the result through PTopData because
            // doMix comes back false.
            calcGasMixing = new GasMixing(JD, this, "top");
            calcGasMixing.start();
            infoCalculationForm = buildInfoCalculationForm();
            display.setCurrent(infoCalculationForm);
          }
	  }
	  
	  // Computed here on the command thread, not in a worker. Depth and END are turned into
	  // meters, the O2 share is set by the PPO2 limit, the narcotic share by the END limit, and
	  // helium fills the rest.
	  if (command == calcBestmixCommand) {
		  // Stays the alert text when any of the three number fields is empty.
		  String bestmixText = "Please fill in all the fields!";
		  if ((bestmixDepth.size() != 0) && (bestmixPPO2.size() != 0) && (bestmixmaxEND.size() != 0)) {
	  	    
			  long bestmixDepth_m = 0;
			  long bestmixPPO2_bar = 0;
			  long bestmixMaxEND_m = 0;

			  bestmixDepth_m = MathFP.toFP(bestmixDepth.getString()); // in feet, we'll convert to meters later
			  bestmixPPO2_bar = MathFP.toFP(bestmixPPO2.getString());
			  bestmixMaxEND_m = MathFP.toFP(bestmixmaxEND.getString()); // in feet, to maxEND
			  
			  boolean o2narcotic = false;
			  // The group's entries are Yes then No, and Yes is preselected as the first entry of
			  // an exclusive group.
			  if ((bestmixO2narcotic.getString(bestmixO2narcotic.getSelectedIndex())).equals("Yes")) {
				  o2narcotic = true;
			  }
			  // Divides by 3.2808 feet per meter: 198 ft gives 198 / 3.2808 = 60.35 m.
			  bestmixDepth_m = MathFP.div(bestmixDepth_m, MathFP.toFP("3.2808")); 
			  bestmixMaxEND_m = MathFP.div(bestmixMaxEND_m, MathFP.toFP("3.2808"));
			 
			  // atmospheric pressure at dive altitude
		      long atmPress = getBarometricPressure(sd.Altitude_of_Dive);
		      // The result is added to depths in meters below, and the examples in these comments
		      // take it as 10.
		      atmPress = MathFP.div(atmPress, MathFP.toFP("3.2808")); // m
		      
		      long optimumO2;
		      long optimumN2;
			  // The O2 percentage is the PPO2 limit times 100 times 10, over depth plus atmPress.
			  // For example, 1.4 at 60 m with atmPress 10 gives 1.4 * 100 * 10 / 70 = 20.
			  optimumO2 = MathFP.div(MathFP.mul(MathFP.mul(bestmixPPO2_bar,MathFP.toFP(100)),MathFP.toFP(10)),(bestmixDepth_m+atmPress)); 
			  // Rounding down keeps the PPO2 at or below the limit: 21.7 becomes 21.
			  optimumO2 = MathFP.floor(optimumO2);
			  // A mix holds at most 100 % O2, reached above the depth where pure O2 gives the PPO2.
			  if (optimumO2 > MathFP.toFP(100)) optimumO2 = MathFP.toFP(100);
			  if (o2narcotic == true) {
				  // With O2 counted as narcotic, the nitrogen share optimumN2 is the total
				  // narcotic share allowed at max END minus the O2 share. For example, END 30 m at
				  // 60 m gives 40 * 100 / 70 = 57.1, minus 20, floored to 37.
				  optimumN2 = MathFP.floor(MathFP.div(MathFP.mul((bestmixMaxEND_m+atmPress),MathFP.toFP(100)),(bestmixDepth_m+atmPress)) - optimumO2);
			  } else {
				  // Without narcotic O2, optimumN2 is the nitrogen share that reaches max END, scaled
				  // by air's 79 % nitrogen. For example, END 30 m at 60 m gives 40 * 79 / 70 =
				  // 45.1, floored to 45.
				  optimumN2 = MathFP.floor(MathFP.div(MathFP.mul((bestmixMaxEND_m+atmPress),MathFP.toFP(79)),(bestmixDepth_m+atmPress)));
			  }
			  
			  long optimumHe;
			  // Helium takes what O2 and N2 leave, for example 100 - 20 - 37 = 43 at 60 m with
			  // narcotic O2. When O2 and N2 already pass 100, helium is 0 and N2 gets the rest.
			  // Without narcotic O2, 30 m with END 30 and PPO2 1.4 gives O2 35 and N2 79, so N2
			  // becomes 65.
			  if (optimumO2 + optimumN2 < MathFP.toFP(100)) {
				  optimumHe = MathFP.toFP(100) - optimumO2 - optimumN2;
			  } else {
				  optimumHe = 0;
				  optimumN2 = MathFP.toFP(100) - optimumO2;
			  }
			  
			  long final_END_m;
			  // END is worked back from the final N2 share, plus O2 when it counts as narcotic.
			  // Example without narcotic O2: N2 45 at 60 m gives 45 / 79 * 70 - 10 = 29.87 m.
			  if (o2narcotic == true) {
				  final_END_m = MathFP.mul(MathFP.div(optimumN2+optimumO2,MathFP.toFP(100)), bestmixDepth_m+atmPress) - atmPress;
			  } else {
				  final_END_m = MathFP.mul(MathFP.div(optimumN2,MathFP.toFP(79)), bestmixDepth_m+atmPress) - atmPress;
			  }
			  // Negative results are shown as 0.
			  if (final_END_m < 0) final_END_m = 0;
			  // Back to feet for display: 29.87 m * 3.2808 = 98.0, rounded to 98.
			  long final_END_feet = MathFP.mul(final_END_m, MathFP.toFP("3.2808"));
		      
		      // All three figures are rounded to whole numbers for the alert.
		      bestmixText = "Best mix for given data at current dive altitude is\n"
		         + "O2%: " + Long.toString(MathFP.toLong(MathFP.round(optimumO2,0))) + "\n"
		         + "He%: " + Long.toString(MathFP.toLong(MathFP.round(optimumHe,0))) + "\n"
		         + "END(ft): " + Long.toString(MathFP.toLong(MathFP.round(final_END_feet,0)));
		  }

		  // The form is rebuilt with empty fields, since buildBestmixToolForm does not prefill
		  // them.
		  alertScreen = buildAlert("Best Mix", bestmixText, AlertType.INFO, Alert.FOREVER);
		  bestmixToolForm = buildBestmixToolForm();				
		  display.setCurrent(alertScreen,bestmixToolForm);
		  alertScreen = null;
	  }


	  // Dive Serie Stuff

	  if (command == mainMenuCommand) {
		  // goto main start menu
		  startForm = buildStartForm();
		  display.setCurrent(startForm);
	  }
      
      // Only dive 0 gets the end marker. The rows after it stay in the arrays but are no longer
      // counted, and the save writes an empty series.
      if (command == deleteDiveSerieCommand) {
		  dd.Dive_Profile[0][0][0] = 9999;
		  saveDiveData();

		  if (sd.BrabeNia_Type == 0) {
			  diveSerieForm = buildDiveSerieForm();
		  } else {
			  diveSerieForm = buildDiveSerieFormCCR();
		  }
		  display.setCurrent(diveSerieForm);
      }

	  // The add form depends on the system: the CCR version adds setpoints and CCR deco rows.
	  if (command == addDiveCommand) {
	  	  if (sd.BrabeNia_Type == 0) {
	  		  diveAddEditForm = buildDiveAddEditForm("add");
		  } else {
	    	  diveAddEditForm = buildDiveAddEditFormCCR("add");
	      }
	      display.setCurrent(diveAddEditForm);
	  }

	  // Edit loads the last dive into the form, and okDiveEditCommand later overwrites that dive.
	  if (command == editLastDiveCommand) {
	  	  if (sd.BrabeNia_Type == 0) {
	  		  diveAddEditForm = buildDiveAddEditForm("edit");
		  } else {
	    	  diveAddEditForm = buildDiveAddEditFormCCR("edit");
	      }
	      display.setCurrent(diveAddEditForm);
	  }

	  // Moves the 9999 marker back by one dive, dropping the last dive. With no dives nothing
	  // moves, but the series is still saved. The dropped dive's surface interval is not written,
	  // since the save writes one interval fewer than the dive count.
	  if (command == deleteLastDiveCommand) {
		  int d_index;
		  for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);
	      if (d_index > 0) {
	          dd.Dive_Profile[d_index-1][0][0] = 9999;
	      }
	      saveDiveData();
	  	  if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
	      } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
	      }
	      display.setCurrent(diveSerieForm);
	  }
			
	  // Starts the engine chosen by VPMBalgorithm on its own thread and shows the waiting form.
	  // run() takes over from there.
	  if (command == calculateCommand) {

		  // Calculate Dive Series and go to output screen

		  computationError = null;
		      
		  if (sd.VPMBalgorithm == true) {
		      calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		      calcDSVPMB.start();
		  } else {
		      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		      calcDS.start();
		  }
		  infoCalculationForm = buildInfoCalculationForm();
		  display.setCurrent(infoCalculationForm);
	  }

	  // VPMBalgorithm is flipped in memory only. The new value reaches the store when either
	  // settings form is next saved, and the dive series form built after the result swaps its two
	  // calculate labels.
	  if (command == calculateCommand2) { // calculates with the other algorithm
		  sd.VPMBalgorithm = !sd.VPMBalgorithm;
		  
		  // Calculate Dive Series and go to output screen

		  computationError = null;
		      
		  if (sd.VPMBalgorithm == true) {
		      calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		      calcDSVPMB.start();
		  } else {
		      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		      calcDS.start();
		  }
		  infoCalculationForm = buildInfoCalculationForm();
		  display.setCurrent(infoCalculationForm);
	  }

		// Dive Data Commands 
		
	  if (command == okDiveDataCommand) {
	  	  if (sd.BrabeNia_Type == 0) {
	          diveSerieForm = buildDiveSerieForm();
	  	  } else {
	    	  diveSerieForm = buildDiveSerieFormCCR();
	      }
	      display.setCurrent(diveSerieForm);
	  }
	  
	  // These four commands exist only on result forms, which follow a calculation started from a
	  // non-empty series, so at least one dive is present here.
	  if (command == calcPlusXmin) {
	      
	      // Add X min on last level of last dive and calculate

	      // go to last dive
	      int d_index;
	      // d_index ends at the dive count, so d_index - 1 is the last dive.
	      for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);
	      
	      // go to last level
	      int p_index;
	      // p_index ends at the 999 row, so p_index - 1 is the last level.
	      for (p_index = 0; dd.Dive_Profile[d_index-1][p_index][0] != 999; p_index++);

	      // Only the last level of the last dive gets longer. The change stays in dd and is not
	      // saved here. It stops at the 99 min that the dive form's time field holds; past that
	      // the screen stays.
	      if (dd.Dive_Profile[d_index-1][p_index-1][1] + sd.Change_Time <= 99) {
	          // Example: a last level of 20 min with Change_Time 3 becomes 23 min and is
	          // recalculated, while 98 min would give 101 and nothing happens.
	          dd.Dive_Profile[d_index-1][p_index-1][1] = dd.Dive_Profile[d_index-1][p_index-1][1] + sd.Change_Time;

	          computationError = null;

		      // The recalculation uses the algorithm selected now, just like the Calculate
		      // command.
		      if (sd.VPMBalgorithm == true) {
		          calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		          calcDSVPMB.start();
		      } else {
		          calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		          calcDS.start();
		      }

		      infoCalculationForm = buildInfoCalculationForm();
	          display.setCurrent(infoCalculationForm);
	      }
	  }

	  if (command == calcMinusXmin) {
	  
		  // go to last dive
          int d_index;
          for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);

          // go to last level
          int p_index;
          for (p_index = 0; dd.Dive_Profile[d_index-1][p_index][0] != 999; p_index++);

          // Time is reduced only while the last level is above 5 min and above Change_Time; a
          // shorter level leaves the screen unchanged.
          if (dd.Dive_Profile[d_index-1][p_index-1][1] > Math.max(5, sd.Change_Time))  {
              // Example: 20 min with Change_Time 3 becomes 17 min, while a 5 min level, or a 10
              // min level with Change_Time 10, stays as it is.
              dd.Dive_Profile[d_index-1][p_index-1][1] = dd.Dive_Profile[d_index-1][p_index-1][1] - sd.Change_Time;

              computationError = null;

		  	  if (sd.VPMBalgorithm == true) {
		          calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		          calcDSVPMB.start();
		      } else {
			      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
			      calcDS.start();
		      }

              infoCalculationForm = buildInfoCalculationForm();
              display.setCurrent(infoCalculationForm);
          }
	  }

	  if (command == calcPlusXfeet) {
	      
	      // Add X feet on last level of last dive and calculate

	      // go to last dive
		  int d_index;
          for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);

	      // go to last level
          int p_index;
          for (p_index = 0; dd.Dive_Profile[d_index-1][p_index][0] != 999; p_index++);

	      // The depth stops at MAX_DIVE_DEPTH, which the dive form accepts; past it the screen stays.
	      if (dd.Dive_Profile[d_index-1][p_index-1][0] + sd.Change_Depth <= JD.MAX_DIVE_DEPTH) {
	          // Example: 130 ft with Change_Depth 10 becomes 140 ft when MAX_DIVE_DEPTH allows it.
	          dd.Dive_Profile[d_index-1][p_index-1][0] = dd.Dive_Profile[d_index-1][p_index-1][0] + sd.Change_Depth;

              computationError = null;
          
	  	      if (sd.VPMBalgorithm == true) {
	              calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
	              calcDSVPMB.start();
	          } else {
		          calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		          calcDS.start();
	          }
          
              infoCalculationForm = buildInfoCalculationForm();
		      display.setCurrent(infoCalculationForm);
	      }
	  }

	  if (command == calcMinusXfeet) {
	  
		  // go to last dive
          int d_index;
          for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);

          // go to last level
          int p_index;
          for (p_index = 0; dd.Dive_Profile[d_index-1][p_index][0] != 999; p_index++);

	      // Depth is reduced only while the last level is deeper than 30 ft and than Change_Depth.
	      // Otherwise no calculation starts and the current screen stays.
	      if (dd.Dive_Profile[d_index-1][p_index-1][0] > Math.max(30, sd.Change_Depth))  {
              // Example: 40 ft with Change_Depth 10 becomes 30 ft. At 30 ft the test 30 > 30 fails
              // and the level stays.
              dd.Dive_Profile[d_index-1][p_index-1][0] = dd.Dive_Profile[d_index-1][p_index-1][0] - sd.Change_Depth;

              computationError = null;
              
		  	  if (sd.VPMBalgorithm == true) {
		          calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		          calcDSVPMB.start();
		      } else {
			      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
			      calcDS.start();
		      }
		      
		      infoCalculationForm = buildInfoCalculationForm();
		      display.setCurrent(infoCalculationForm);
	      }
	  }
	  
	  // bailout commands
	  
	  int diveCount;
	  // This scan runs for every command, after the handlers above. With an empty series it does
	  // nothing.
	  for (diveCount = 0; dd.Dive_Profile[diveCount][0][0] != 9999; diveCount++);
	  if (diveCount > 0) {
		  // walk to the end of the deco settings of the last dive
		  int mixIndex;
		  for (mixIndex = 0; dd.Deco_Settings[diveCount-1][mixIndex][0] != 999; mixIndex++);
		  // calcBailout[i] was built for row i of the last dive's Deco_Settings, so the matching
		  // row gives the mix index of the lost gas.
		  for (int i = 0; i < JD.MAX_DECO_MIXES; i++) {
			  if (command == calcBailout[i]) {
				  computationError = null;
				  if (sd.VPMBalgorithm == true) {
					  calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
					  // The flag and the lost mix are set after the reset at the top of this
					  // method and before start(), so they are in place before the engine's thread
					  // begins.
					  bailoutFlag = true;
					  bailoutGasLoss = (int)dd.Deco_Settings[diveCount-1][i][1]; 
					  calcDSVPMB.start();
				  } else {
					  calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
					  bailoutFlag = true;
					  bailoutGasLoss = (int)dd.Deco_Settings[diveCount-1][i][1];
					  calcDS.start();
				  }
			      infoCalculationForm = buildInfoCalculationForm();
			      display.setCurrent(infoCalculationForm);
			      // Only one command can match, so the scan stops there.
			      break;
			  }
		  }
	  }
	  
	  // Sets bailoutCCRFlag, then starts the engine like a normal calculation. The CCR result form
	  // then marks flagged stops as OC and offers only OK.
	  if (command == calcCCRBailout) {
		   bailoutCCRFlag = true;
		   computationError = null;
		   if (sd.VPMBalgorithm == true) {
		  	   	  calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		       	  calcDSVPMB.start();
		      } else {
		       	  calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		       	  calcDS.start();
		      }
	  	  infoCalculationForm = buildInfoCalculationForm();
	  	  display.setCurrent(infoCalculationForm);
	  }
	  
	  
	  // Mix Stuff
	  
	  if (command == cancelMixCommand) {
	  	  // Cancel leaves the gas list as it was and returns to the start form.
	  	  startForm = buildStartForm();
		  display.setCurrent(startForm);
	  }

	  // Builds a new gas list from the rows of the mixes form, leaving out empty and invalid rows.
	  // The list is kept only if no row broke the unregistered O2 and He caps and at least one
	  // bottom or diluent mix remains; otherwise the old list and series marker come back.
	  if (command == okMixCommand) {

	      boolean bottomMixUsed = false;
	      boolean overMax = false;
	      
	      // Get user entered mix data for O2/Helium/Deco Flag
	      
		  int newMixNumber = 0;
		  int oldMixNumber = 0;
		  // oldMixNumber is the length of the current list, up to its 9999 marker.
		  for (;gd.Fraction_Oxygen[oldMixNumber] != 9999; oldMixNumber++);  
		  // The new list is built apart from the old one, which comes back with the series if the
		  // new list is refused.
		  GasData oldGd = gd;
		  // Only the first marker value is kept. That is enough to undo a clear of the series,
		  // because every clear writes just that entry.
		  long oldSeries = dd.Dive_Profile[0][0][0];
		  // A fresh object receives the new list, while oldGd keeps the current one for
		  // comparisons and for a rollback.
		  gd = new GasData(JD);
	      for (int mixFormCount = 0; mixFormCount < JD.MAX_MIXES; mixFormCount++) {

	  	    long O2 = 0;
	  	    long He = 0;
	  	    long N2 = 0;
	  	    
	  	    // A row with an empty O2 field is skipped with continue, so later rows move up and
	  	    // newMixNumber counts only the rows kept.
	  	    if (mixOxygen[mixFormCount].size() != 0) {
	  	    	O2 = Long.parseLong(mixOxygen[mixFormCount].getString());
	  	    	if (mixHelium[mixFormCount].size() == 0)
	  	    		He = 0;
	  	    	else
	  	    		He = Long.parseLong(mixHelium[mixFormCount].getString());
	  	    }
	    	  else
	    		  continue;
	  	    
		  	  int decoMixFlag = 0;

		  	  // Deco Mix and Bailout Mix give 1, Bottom Mix and Diluent Mix give 0, and both Both
		  	  // labels fall through to 2.
		  	  if ((editDecoMixFlag[mixFormCount].getString(editDecoMixFlag[mixFormCount].getSelectedIndex())).equals("Deco Mix")) {
		  		  decoMixFlag = 1;
		  	  } else if ((editDecoMixFlag[mixFormCount].getString(editDecoMixFlag[mixFormCount].getSelectedIndex())).equals("Bottom Mix")) {
		  	  	decoMixFlag = 0;
		  	  } else if ((editDecoMixFlag[mixFormCount].getString(editDecoMixFlag[mixFormCount].getSelectedIndex())).equals("Bailout Mix")) {
		  	  	decoMixFlag = 1;
		  	  } else if ((editDecoMixFlag[mixFormCount].getString(editDecoMixFlag[mixFormCount].getSelectedIndex())).equals("Diluent Mix")) {
		  	  	decoMixFlag = 0;
		  	  } else {
		  	  	decoMixFlag = 2;
		  	  }
		  	  
		  	  // only neccessary if Registration Key is used
		  	  if(!JD.registered) {
		  			// When unregistered, a row over the O2 or He cap is skipped and reported after
		  			// the loop, and the old list is kept.
		  			if ((O2 > JD.MAX_O2) || (He > JD.MAX_HE) ){
		  	  			// overMax is checked after the loop, where it restores the old list.
		  	  			overMax = true;
		  	  			continue;
		  			}
		  	  }

              N2 = 100-O2-He;

              // Rows failing the range check are dropped without a message: O2 must be 5 to 100,
              // He at least 0, and O2 plus He at most 100. O2 4 is dropped, while 10 with 70 He is
              // kept.
              if ((He >= 0) && (O2 <= 100) && (O2 >=5) && (O2+He) <= 100) {   
            	  // Flags 0 and 2 count as bottom use, so a list of only deco mixes fails the
            	  // check after the loop.
            	  bottomMixUsed = bottomMixUsed || (decoMixFlag != 1);
            	  // Dive rows store mix indexes, so a different gas at an index that existed
            	  // before clears the series. Example: deleting the O2 row of Air, O2, EAN50 moves
            	  // EAN50 to index 1, which held O2, and the series is cleared.
            	  if ((newMixNumber < oldMixNumber)
            			  && ((O2 != oldGd.Fraction_Oxygen[newMixNumber]) 
	            			  || (He != oldGd.Fraction_Helium[newMixNumber]))) {
            		  // reset dive data
            		  dd.Dive_Profile[0][0][0] = 9999; // clear dive data
            	  }
            	  gd.Fraction_Oxygen[newMixNumber] = O2;
            	  gd.Fraction_Helium[newMixNumber] = He;
            	  gd.Fraction_Nitrogen[newMixNumber] = N2;
            	  gd.DecoMix_Flag[newMixNumber] = decoMixFlag;
                  String tempMixName = null;
                  // Names follow the gas: 100 percent O2 is O2, 21 with no He is Air, other
                  // He-free mixes are EAN plus the O2 value such as EAN32, and mixes with He are
                  // O2/He such as 18/45.
                  if (O2 == 100) {
                      tempMixName = "O2";
                  } else if (O2 == 21 && He == 0) {
                      tempMixName = "Air";
                  } else if (He == 0) {
                      tempMixName= "EAN" + Long.toString(O2);
                  } else {
                      tempMixName = Long.toString(O2) + "/" + Long.toString(He);
                  }
                  gd.Mix_Name[newMixNumber] = tempMixName;

                  newMixNumber++;
              }
	      }

	      // The end marker follows the last row kept.
	      gd.Fraction_Oxygen[newMixNumber] = 9999;
	      // Fewer mixes than before: a dive may use a mix that is gone.
	      if (newMixNumber < oldMixNumber) dd.Dive_Profile[0][0][0] = 9999; // clear dive data

          // The mixes form is built before gd is restored, so it shows the new, shortened list,
          // while gd and the series marker go back to their old values under the alert.
          if (overMax) {
				mixesForm = buildMixesForm();
				gd = oldGd;
				dd.Dive_Profile[0][0][0] = oldSeries;
          alertScreen = buildAlert("ERROR", "Unregistered Version: max. "+Long.toString(JD.MAX_O2)+"% O2 and "+Long.toString(JD.MAX_HE)+"% He!", AlertType.ERROR, Alert.FOREVER);
				display.setCurrent(alertScreen,mixesForm);
          } else if (bottomMixUsed == false) {
		        mixesForm = buildMixesForm();
		        gd = oldGd;
		        dd.Dive_Profile[0][0][0] = oldSeries;
          alertScreen = buildAlert("ERROR", "Please define at least one bottom or diluent mix!", AlertType.ERROR, Alert.FOREVER);
		        display.setCurrent(alertScreen,mixesForm);
		      }	else {
		        // Saved only when the list is accepted. The series is saved too when it was
		        // cleared, so the stored dives match the new mix indexes.
		        saveGasData();

			// deletes dives from scratchpad when new mixes were entered
			if (dd.Dive_Profile[0][0][0] == 9999)
			    saveDiveData();

			// goto main start menu
			startForm = buildStartForm();
			display.setCurrent(startForm);
	
		  }
	  }	 
 
	  // Settings Stuff
	  
	  if ((command == cancelSettingsCommand) || (command == cancelSettings2Command)) {
	  	startForm = buildStartForm();
	  	display.setCurrent(startForm);                 
	  }

      // Reads the program settings form. Each valid value goes into the settings object as soon as
      // it is read, so after an error the values that passed stay in memory even though nothing is
      // saved.
      if (command == okSettingsCommand) {

		  long temp;
		  boolean userSettingsWrong = false;
          boolean conTypChange = false;
          int brabeniaType = 0;
		  
          // put into settings array

     	  sd.startView = startViewChoice.getSelectedIndex();

            // get Number Levels from settings

            if (editNumberLevels.size() != 0) {
                // The parsed count is checked against 1 to MAX_LEVELS, and the one-character field
                // allows only a single digit.
                temp = Integer.parseInt(editNumberLevels.getString());
                if (temp >= 1 && temp <= JD.MAX_LEVELS) {
                    sd.Number_Levels = (int)temp;
                } else {
                    userSettingsWrong = true;
                }
            } else {
                userSettingsWrong = true;
            }
            
          // Only OC and CCR exist, so brabeniaType is always 0 or 1 here.
          if ((systemChoice.getString(systemChoice.getSelectedIndex())).equals("OC")) {
      		  brabeniaType = 0;
        	  } else if ((systemChoice.getString(systemChoice.getSelectedIndex())).equals("CCR")) {
        		  brabeniaType = 1;
        	  }
      	  // no reset if appsettings are equal to choosen

          if ((brabeniaType) != sd.BrabeNia_Type) {
      		  sd.BrabeNia_Type = brabeniaType;
      		  conTypChange = true;
      		  // The type changes in memory even if a value below is refused, so the series goes too.
      		  dd.Dive_Profile[0][0][0] = 9999; // clear dive data
          }
          
	      // The entry text decides the algorithm, and anything other than VPM-B selects the
	      // Bühlmann one.
	      if ((algorithmChoice.getString(algorithmChoice.getSelectedIndex())).equals("VPM-B")) {
	    	  sd.VPMBalgorithm = true;
	      } else {
	    	  sd.VPMBalgorithm = false;
	      }

          // Stop Times gives 1, Run Times 0 and Both 2.
          if ((stopOrRunTimeChoice.getString(stopOrRunTimeChoice.getSelectedIndex())).equals("Stop Times")) {
	     	 	sd.Stop_Times_Flag = 1;
          } else if ((stopOrRunTimeChoice.getString(stopOrRunTimeChoice.getSelectedIndex())).equals("Run Times")) {
	     	 	sd.Stop_Times_Flag = 0;
          } else {
	     	 	sd.Stop_Times_Flag = 2;
          }

	       // get Custom Change Time from settings

	       if (editCustomChangeTime.size() != 0) {
	          // The change time must be a positive number of minutes.
	          temp = Long.parseLong(editCustomChangeTime.getString());
	          if (temp > 0) {
		         sd.Change_Time = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
               }
		
	       // get Custom Change Depth from settings

	       if (editCustomChangeDepth.size() != 0) {
	          temp = Long.parseLong(editCustomChangeDepth.getString());
	          if (temp > 0) {
		         sd.Change_Depth = temp;
	          } else {
	        	  userSettingsWrong = true;
	          }
	       } else {
	          userSettingsWrong = true;
	       }

          
	       // The rebuilt form shows the settings object's current values, which include the fields
	       // that passed, while the stores keep the old values.
	       if (userSettingsWrong) {
               settingsForm = buildSettingsForm();
               alertScreen = buildAlert("ERROR", "Check settings again, some values were not reasonable!", AlertType.ERROR, Alert.FOREVER);
               display.setCurrent(alertScreen,settingsForm);
	       } else {
		  // put diveSerie back to starting point
		  // do only if user switched OC/CCR
               if (conTypChange == true) {
                   dd.Dive_Profile[0][0][0] = 9999; // clear dive data
	       }
               // save all data
	       saveSettingsData();
	       // The dive store is rewritten too, so a series cleared by a system change is also
	       // cleared in the store.
	       saveDiveData();
	       // goto main start menu
	       startForm = buildStartForm();
	       display.setCurrent(startForm);
	       }
      }

	  // Reads the dive settings form with the same pattern: valid values go straight into the
	  // settings object, and a single bad field blocks the save.
	  if (command == okSettings2Command) {

		  long temp;
		  boolean userSettingsWrong = false;
		  boolean userSettingsChange = false;
		  long tempFP;

		  // put into settings array
		  
		  // get Altitude of Dive from commands

		  if (editAltitude_of_Dive.size() != 0) {
			  // Altitude runs from 0 to MAX_ALTITUDE feet. Only a changed altitude sets
			  // userSettingsChange, which clears the series on a successful save.
			  temp = Long.parseLong(editAltitude_of_Dive.getString());
			  if (temp >= 0 && temp <= JD.MAX_ALTITUDE) {
				  if (temp != sd.Altitude_of_Dive) userSettingsChange = true;
				  sd.Altitude_of_Dive = temp;
	          } else {
	        	  userSettingsWrong = true;
	          }
	       } else {
	        userSettingsWrong = true;
	       }
		
		  // get Gradient Factors from commands

	      if (editGradient_Factor_Lo.size() != 0 && editGradient_Factor_Hi.size() != 0) {
	          // Both factors are read together. Example: 30 and 85 pass, while 85 and 85 fail
	          // because low must stay below high.
	          long tempL = Long.parseLong(editGradient_Factor_Lo.getString());
	          long tempH = Long.parseLong(editGradient_Factor_Hi.getString());
	          
	          // MIN <= Gradient_Lo < Gradient_Hi <= MAX
		   		if (tempL >= JD.MIN_GRADIENTFACTOR && tempL < tempH && tempH <= JD.MAX_GRADIENTFACTOR) {
		   			sd.Gradient_Factor_Lo = tempL;
		   			sd.Gradient_Factor_Hi = tempH;
                  } else {
                	  userSettingsWrong = true;
                  }
               } else {
                  userSettingsWrong = true;
               }
		
		  // get RMV During Dive from commands

	       if (editRMV_During_Dive.size() != 0) {
	          // RMV is kept as a fixed-point value and must be above 0: 0.7 passes, 0 fails.
	          tempFP = MathFP.toFP(editRMV_During_Dive.getString());
	          if (tempFP > 0) {
		         sd.RMV_During_Dive = tempFP;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
               }
		
		  // get RMV During Deco from commands

	       if (editRMV_During_Deco.size() != 0) {
	          tempFP =  MathFP.toFP(editRMV_During_Deco.getString());
	          if (tempFP > 0) {
		         sd.RMV_During_Deco = tempFP;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
		
		  // get Rate Initial Descent from commands

	       if (editRate_Initial_Descent.size() != 0) {
	          temp = Long.parseLong(editRate_Initial_Descent.getString());
	          if (temp > 0) {
		         sd.Rate_Initial_Descent = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
               }
		
		  // get Rate During Dive from commands

	       if (editRate_During_Dive.size() != 0) {
	          // The level rate also becomes Rate_Descent, as loadSettingsData does on reading, so
	          // the two match after a save from this form or a load.
	          temp = Long.parseLong(editRate_During_Dive.getString());
	          if (temp > 0) {
		         sd.Rate_During_Dive = temp;
		         sd.Rate_Descent = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
		
		  // get Rate During Deco from commands

	       if (editRate_During_Deco.size() != 0) {
	          // Rate_Ascent likewise follows the deco rate.
	          temp = Long.parseLong(editRate_During_Deco.getString());
	          if (temp > 0) {
		         sd.Rate_During_Deco = temp;
		         sd.Rate_Ascent = temp;
	          } else {
	        	  userSettingsWrong = true;
	          }
	       } else {
	          userSettingsWrong = true;
	       }
		
				
		  // get Rate Last Deco Stop from commands

	       if (editRate_Last_Deco_Stop.size() != 0) {
	          temp = Long.parseLong(editRate_Last_Deco_Stop.getString());
	          if (temp > 0) {
		         sd.Rate_Last_Deco_Stop = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
		
		  // get Deco Stop Step Size from commands

	       if (editDeco_Stop_Step_Size.size() != 0) {
	          temp = Long.parseLong(editDeco_Stop_Step_Size.getString());
	          if (temp > 0) {
		         sd.Deco_Stop_Step_Size = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
	       
		  // get Last Deco Stop Depth from commands

	       if (editLast_Deco_Stop_Depth.size() != 0) {
	          temp = Long.parseLong(editLast_Deco_Stop_Depth.getString());
	          if (temp > 0) {
		         sd.Last_Deco_Stop_Depth = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
	       
  		 // get Max PO2 Dive from commands

	       if (editMax_PO2_Dive.size() != 0) {
	          // The allowed range is above 0 and up to MAX_PO2.
	          temp = MathFP.toFP(editMax_PO2_Dive.getString());
	          if (temp > MathFP.toFP(0) && temp <= MathFP.toFP(JD.MAX_PO2)) {
		         sd.Max_PO2_Dive = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
	       
  		 // get Max PO2 Deco from commands

	       if (editMax_PO2_Deco.size() != 0) {
	          // The deco limit is stored with 0.005 added: 1.6 entered is held as 1.605, and the
	          // settings form, which rounds to one decimal, shows 1.6 again.
	          temp = MathFP.toFP(editMax_PO2_Deco.getString());
	          if (temp > MathFP.toFP(0) && temp <= MathFP.toFP(JD.MAX_PO2)) {
		         sd.Max_PO2_Deco = temp + MathFP.toFP("0.005"); // round correctly
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }

           if ((editCriticalVolume.getString(editCriticalVolume.getSelectedIndex())).equals("On")) {
	    	  sd.Critical_Volume_Algorithm = true;
	      } else {
	    	  sd.Critical_Volume_Algorithm = false;
	      }

           // The selected position indexes Conservativity_Levels, and the form lists
           // Conservativity_Names 0 to 5 in the same order.
           sd.Conservativity_Percent = sd.Conservativity_Levels[editConservativity.getSelectedIndex()];
           
	       if (userSettingsWrong) {
               settingsForm2 = buildSettingsForm2();
               alertScreen = buildAlert("ERROR", "Check settings again, some values were not reasonable!", AlertType.ERROR, Alert.FOREVER);
               display.setCurrent(alertScreen,settingsForm2);
	       } else {
			  // put diveSerie back to starting point
			  // do only if the dive altitude changed
               if (userSettingsChange == true) {
                   dd.Dive_Profile[0][0][0] = 9999; // clear dive data
	       }
               // save all data
	       saveSettingsData();
	       saveDiveData();
	       // goto main start menu
	       startForm = buildStartForm();
	       display.setCurrent(startForm);
	       }
	  }
	  	  
	  // Dive Add/Edit/Cancel Stuff

	  if (command == cancelDiveAddCommand) {
	      // The series form is rebuilt first, which recomputes OCPPO2Error from the dives in
	      // memory, so the alert reflects the series as it stands.
	      if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
          } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
          }
          if (OCPPO2Error == true) {
        	  alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else {
              display.setCurrent(diveSerieForm); 
          }
	  }
 
	  // Writes the form into the next dive slot, saves, and shows the series form with the first
	  // applicable error alert.
	  if (command == okDiveAddCommand) {
	      if (sd.BrabeNia_Type == 0) {
	    	  addUpdateDive("add");
          } else {
              // Cleared before each CCR save, so only this entry can raise the bailout alert.
              deepBailOutMixError = false;
              addUpdateDiveCCR("add");
          }
          saveDiveData(); // need this here to save inputs if an Errormessage is shown next
          if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
          } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
          }

          // The bailout error wins. A PPO2 error found by the rebuilt open-circuit form shows only
          // when there is no bailout error.
          if (deepBailOutMixError) {
        	  alertScreen = buildAlert("ERROR", "Bailout mixes violate max deco PPO2 during initial ascent.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else if (OCPPO2Error) {
        	  alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else {
              display.setCurrent(diveSerieForm); 
          }
	  }
	  
	  if (command == cancelDiveEditCommand) {
	      if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
          } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
          }
          if (OCPPO2Error == true) {
        	  alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else {
              display.setCurrent(diveSerieForm); 
          }
	  }
	  
	  // Same flow as adding, but the last dive is overwritten in place. An edit that leaves no
	  // valid level removes that dive.
	  if (command == okDiveEditCommand) {
	      if (sd.BrabeNia_Type == 0) {
	    	  addUpdateDive("update");
          } else {
              deepBailOutMixError = false;
              addUpdateDiveCCR("update");
          }
          saveDiveData(); // need this here to save inputs if an Errormessage is shown next
          if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
          } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
          }
          if (deepBailOutMixError) {
        	  alertScreen = buildAlert("ERROR", "Bailout mixes violate max deco PPO2 during initial ascent.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else if (OCPPO2Error) {
        	  alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else {
              display.setCurrent(diveSerieForm); 
          }
	  }
	  
	  // Registration Stuff
	  
	  if (command == cancelRegisterCommand) {
	  	  startForm = buildStartForm();
		  display.setCurrent(startForm);
	  }

	  // A matching key registers the program and reinitializes the data. Any other key, or an
	  // empty field, leaves the program unregistered.
	  if (command == okRegisterCommand) {
          
		  long regKeyEntered = 0; 
		  
          if (registrationKeyEntered.size() != 0) {
              // The key field takes up to five digits.
              regKeyEntered = Long.parseLong(registrationKeyEntered.getString());
              
              if (regKeyEntered == JD.registrationKey) {
                  JD.registerProgram();
                  JD.registered = true;
                  JD.setRegisteredValues();
                  // initialize() swaps in new settings, gas and dive objects without reading the
                  // stores, so the in-memory series and settings restart from their constructed
                  // values.
                  initialize();
              }
          }

          // see if registration worked, tell user !
          startForm = buildStartForm();
          
          // The start form was built after the key check, so after a successful registration it no
          // longer offers Register.
          if (JD.registered) {
              alertScreen = buildAlert("BrabeNia Registration","Thanks for registering BrabeNia!",AlertType.INFO, AlertTimeSplashRegistration);
          } else {
              alertScreen = buildAlert("BrabeNia Registration", "Wrong registration key!",AlertType.INFO, AlertTimeSplashRegistration); 
          }          
          
          display.setCurrent(alertScreen,startForm);
	  }
 
  }


  /**
   * Reads 22 records, one setting each, by the fixed record IDs 1 to 22 in the order
   * saveSettingsData writes them. A missing store leaves all settings as they are; a failure at
   * one record ends the reading and keeps the values read before it.
   */
  private void loadSettingsData() {
    // All three handles are nulled first, so the close below can only act on this call's store.
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    boolean done = true;
    /* step 1: open the data file */
    try {
      // false means the store is not created, so a first run throws here and done becomes false.
      settingsStore  = RecordStore.openRecordStore("Set32a", false);
    }
    catch (Exception e) {
      done = false;
    }
    
    if (done) {
    try {
      /* step 2: get items of data */
       /* start view */
      String itemString = new String(settingsStore.getRecord(1));
      // Every record holds a decimal string, and ints, longs and fixed-point values are parsed
      // back from that text.
      sd.startView = Integer.parseInt(itemString);
       /* number of levels */
      itemString = new String(settingsStore.getRecord(2));
      sd.Number_Levels = Integer.parseInt(itemString);
       /* brabenia trimix type */
      itemString = new String(settingsStore.getRecord(3));
      sd.BrabeNia_Type = Integer.parseInt(itemString);
       /* is deco stop to be shown? */
      itemString = new String(settingsStore.getRecord(4));
      sd.Stop_Times_Flag = Integer.parseInt(itemString);
       /* altitude of dive */
      itemString = new String(settingsStore.getRecord(5));
      sd.Altitude_of_Dive = Long.parseLong(itemString);
       /* RMV during dive */
      itemString = new String(settingsStore.getRecord(6));
      sd.RMV_During_Dive = MathFP.toFP(itemString);
       /* RMV during deco stop */
      itemString = new String(settingsStore.getRecord(7));
      sd.RMV_During_Deco = MathFP.toFP(itemString);
       /* rate of descent to max depth of square dive (feet/min) */
      itemString = new String(settingsStore.getRecord(8));
      sd.Rate_Initial_Descent = Long.parseLong(itemString);
       /* rate of descent during square dive (feet/min) */
      itemString = new String(settingsStore.getRecord(9));
      sd.Rate_During_Dive = Long.parseLong(itemString);
      // Rate_Descent is not stored. It is set from the level rate on every load.
      sd.Rate_Descent = sd.Rate_During_Dive;
       /* rate of ascent during decompression stops (feet/min) */
      itemString = new String(settingsStore.getRecord(10));
      sd.Rate_During_Deco = Long.parseLong(itemString);
      sd.Rate_Ascent = sd.Rate_During_Deco;
       /* rate of ascent from last deco stop (feet/min) */
      itemString = new String(settingsStore.getRecord(11));
      sd.Rate_Last_Deco_Stop = Long.parseLong(itemString);
       /* user defined step size between stops (feet) */
      itemString = new String(settingsStore.getRecord(12));
      sd.Deco_Stop_Step_Size = Long.parseLong(itemString); 
       /* depth of last stop */
      itemString = new String(settingsStore.getRecord(13));
      sd.Last_Deco_Stop_Depth = Long.parseLong(itemString);
       /* max po2 during dive */
      itemString = new String(settingsStore.getRecord(14));
      sd.Max_PO2_Dive = MathFP.toFP(itemString);
       /* max po2 during deco */
      itemString = new String(settingsStore.getRecord(15));
      sd.Max_PO2_Deco = MathFP.toFP(itemString);
       /* Buhlmann Gradient Factor1 */
      itemString = new String(settingsStore.getRecord(16));
      sd.Gradient_Factor_Lo = Long.parseLong(itemString);
       /* Buhlmann Gradient Factor2 */
      itemString = new String(settingsStore.getRecord(17));
      sd.Gradient_Factor_Hi = Long.parseLong(itemString);
       /* VPMB algorithm used ? */
      itemString = new String(settingsStore.getRecord(18));
      // Booleans are stored as 1 or 0, and any other text reads as false.
      if (itemString.equals("1")) {
        sd.VPMBalgorithm = true;
      }
      else {
        sd.VPMBalgorithm = false;
      }
       /* is Critial Volume Algorithm to be used? */
      itemString = new String(settingsStore.getRecord(19));
      if (itemString.equals("1")) {
        sd.Critical_Volume_Algorithm = true;
      }
      else {
        sd.Critical_Volume_Algorithm = false;
      }
       /* Generic Conservativity Percentage */
      itemString = new String(settingsStore.getRecord(20));
      sd.Conservativity_Percent = Long.parseLong(itemString);
       /* Change Time */
      itemString = new String(settingsStore.getRecord(21));
      sd.Change_Time = Long.parseLong(itemString);
       /* Change Depth Size */
      itemString = new String(settingsStore.getRecord(22));
      sd.Change_Depth = Long.parseLong(itemString);
    }
    catch (Exception e) {
    }
    }
    // When the open failed the handle is still null, and the exception from this call is caught
    // and ignored.
    try {
      settingsStore.closeRecordStore();
    }
    catch (Exception e) {
    }
  } /* loadSettingsData */

  /**
   * Deletes and recreates the store before writing, so the records get IDs 1 to 22 again and line
   * up with the fixed IDs of loadSettingsData. Every exception is ignored, so a failure part way
   * leaves a store with fewer records.
   */
  private void saveSettingsData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    /* step 1: delete old data file */
    try {
      RecordStore.deleteRecordStore("Set32a");
    }
    catch (Exception e) {
    }

    /* step 2: open new data file */
    try {
      settingsStore = RecordStore.openRecordStore("Set32a", true);
    }
    catch (Exception e) {
    }

    /* step 3: store items of data */
    try {
       /* start view */        
      String itemString = Integer.toString(sd.startView);
      // The string length serves as the byte count, which matches getBytes() for these ASCII
      // digits, signs and dots.
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* number of levels */
      itemString = Integer.toString(sd.Number_Levels);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* brabenia trimix type */
      itemString = Integer.toString(sd.BrabeNia_Type);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* is deco stop to be shown? */
      itemString = Integer.toString(sd.Stop_Times_Flag);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* altitude of dive */
      itemString = Long.toString(sd.Altitude_of_Dive);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* RMV during dive */
      itemString = MathFP.toString(sd.RMV_During_Dive);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* RMV during deco stop */
      itemString = MathFP.toString(sd.RMV_During_Deco);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* rate of descent to max depth of square dive (feet/min) */
      itemString = Long.toString(sd.Rate_Initial_Descent);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* rate of descent during square dive (feet/min) */
      itemString = Long.toString(sd.Rate_During_Dive);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* rate of ascent during decompression stops (feet/min) */
      itemString = Long.toString(sd.Rate_During_Deco);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* rate of ascent from last deco stop (feet/min) */
      itemString = Long.toString(sd.Rate_Last_Deco_Stop);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* user defined step size between stops (feet) */
      itemString = Long.toString(sd.Deco_Stop_Step_Size);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* depth of last stop */
      itemString = Long.toString(sd.Last_Deco_Stop_Depth);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* max po2 during dive */
      itemString = MathFP.toString(sd.Max_PO2_Dive);
      // Only the first four characters are stored, so a value printed as 1.605 is saved as 1.60. A
      // shorter string would throw, ending the save with the later records unwritten.
      itemString = itemString.substring(0, 4);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* max po2 (deco) */
      itemString = MathFP.toString(sd.Max_PO2_Deco);
      itemString = itemString.substring(0, 4);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Buhlmann Gradient Factor1 */
      itemString = Long.toString(sd.Gradient_Factor_Lo);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Buhlmann Gradient Factor2 */
      itemString = Long.toString(sd.Gradient_Factor_Hi);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* VPMB algorithm used ?  */
      if (sd.VPMBalgorithm) {
        itemString = "1";
      }
      else {
        itemString = "0";
      }
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* is Critial Volume Algorithm to be used? */
      if (sd.Critical_Volume_Algorithm) {
        itemString = "1";
      }
      else {
        itemString = "0";
      }
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Generic Conservativity Percentage */
      itemString = Long.toString(sd.Conservativity_Percent);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Change Time */
      itemString = Long.toString(sd.Change_Time);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Change Depth Size */
      itemString = Long.toString(sd.Change_Depth);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
    }
    catch (Exception e) {
    }
    try {
      settingsStore.closeRecordStore();
    }
    catch (Exception e) {
    }
  } /* saveSettingsData */
  
  /**
   * Reads the mixes in groups of five records, O2, He, N2, flag and name, filling slot c for each
   * group and writing the 9999 marker after the last one. A missing store leaves the mixes set by
   * initialize().
   */
  private void loadGasData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    boolean done = true;
    /* step 1: open the data file */
    try {
      gasdataStore  = RecordStore.openRecordStore("Gas32a", false);
    }
    catch (Exception e) {
      done = false;
    }
    if (done) {
      try {
        /* step 2: get items of data */
        int i = 1;
        int c = 0;
        // Five records per mix, so three stored mixes use IDs 1 to 15, and the loop ends when i
        // reaches 16.
        while (i <= gasdataStore.getNumRecords()) {
           /* O2% */
          String itemString = new String(gasdataStore.getRecord(i));
          gd.Fraction_Oxygen[c] = Long.parseLong(itemString);
          i++;
           /* He% */
          itemString = new String(gasdataStore.getRecord(i));
          gd.Fraction_Helium[c] = Long.parseLong(itemString);
          i++;
           /* N2% */
          itemString = new String(gasdataStore.getRecord(i));
          gd.Fraction_Nitrogen[c] = Long.parseLong(itemString);
          i++;
           /* Deco Gas Mix Flag */
          itemString = new String(gasdataStore.getRecord(i));
          gd.DecoMix_Flag[c] = Integer.parseInt(itemString);
          i++;
           /* Gas Mix Name */
          itemString = new String(gasdataStore.getRecord(i));
          gd.Mix_Name[c] = itemString;
          i++;
          c++;
        }
        gd.Fraction_Oxygen[c] = 9999;             // special entry for end of list detection 
      }
      catch (Exception e) {
      }
    }
    try {
      gasdataStore.closeRecordStore();
    }
    catch (Exception e) {
    }
  } /* loadGasData */

  /**
   * Rewrites the store with five records per mix up to the 9999 marker, the layout loadGasData
   * reads.
   */
  private void saveGasData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    /* step 1: delete old data file */
    try {
      // Deleting first restarts the record IDs at 1. When no store exists the delete throws, which
      // is ignored.
      RecordStore.deleteRecordStore("Gas32a");
    }
    catch (RecordStoreException e) {
    }

    /* step 2: open new data file */
    try {
      gasdataStore = RecordStore.openRecordStore("Gas32a", true);
    }
    catch (RecordStoreException e) {
    }

    /* step 3: store items of data */
    try {
      int c = 0;
      while (gd.Fraction_Oxygen[c] != 9999) {
         /* O2% */        
        String itemString = Long.toString(gd.Fraction_Oxygen[c]);
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
         /* He% */
        itemString = Long.toString(gd.Fraction_Helium[c]);
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
         /* N2% */
        itemString = Long.toString(gd.Fraction_Nitrogen[c]);
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
         /* Deco Gas Mix Flag */
        itemString = Integer.toString(gd.DecoMix_Flag[c]);
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
         /* Gas Mix Name */
        itemString = gd.Mix_Name[c];
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        c++;
      }
    }
    catch (RecordStoreException e) {
    }
    try {
      gasdataStore.closeRecordStore();
    }
    catch (RecordStoreException e) {
    }
  } /* saveGasData */
  
  /**
   * The store starts with the dive count N, then for each dive its level count and four records
   * per level. Next come per-dive deco row counts with three records per row, the same for CCR
   * deco rows, and last N - 1 surface intervals. One dive with two levels and no deco or CCR rows
   * takes 12 records.
   */
  private void loadDiveData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    boolean done = true;
    /* step 1: open the data file */
    try {
      divedataStore = RecordStore.openRecordStore("Dive32a", false);
    }
    catch (Exception e) {
      done = false;
    }
    if (done) {
      try {
        /* step 2: get items of data */
        int i = 1;
        String itemString = new String(divedataStore.getRecord(i));
        int divelogs = Integer.parseInt(itemString);
        i++;
        int j;
        for (int d = 0; d < divelogs; d++) {
          itemString = new String(divedataStore.getRecord(i));
          int c = Integer.parseInt(itemString);
          i++;
          for (j = 0; j < c; j++) {
             /* Depth */
            itemString = new String(divedataStore.getRecord(i));
            dd.Dive_Profile[d][j][0] = Long.parseLong(itemString);
            i++;
             /* Time */
            itemString = new String(divedataStore.getRecord(i));
            dd.Dive_Profile[d][j][1] = Long.parseLong(itemString);
            i++;
             /* Mix */
            itemString = new String(divedataStore.getRecord(i));
            dd.Dive_Profile[d][j][2] = Long.parseLong(itemString);
            i++;
             /* Setpoint */
            itemString = new String(divedataStore.getRecord(i));
            dd.Dive_Profile[d][j][3] = Long.parseLong(itemString);
            i++;
          }
          // The 999 marker goes in the row after the last level read.
          dd.Dive_Profile[d][c][0] = 999;
        }
        // The 9999 marker ends the dive list after dive N - 1. It is written only once all level
        // records have been read.
        dd.Dive_Profile[divelogs][0][0] = 9999;
        for (int d = 0; d < divelogs; d++) {
          itemString = new String(divedataStore.getRecord(i));
          int c = Integer.parseInt(itemString);
          i++;
          for (j = 0; j < c; j++) {
             /* Depth */
            itemString = new String(divedataStore.getRecord(i));
            dd.Deco_Settings[d][j][0] = Long.parseLong(itemString);
            i++;
             /* Mix, then extra stop time */
            itemString = new String(divedataStore.getRecord(i));
            dd.Deco_Settings[d][j][1] = Long.parseLong(itemString);
            i++;
            itemString = new String(divedataStore.getRecord(i));
            dd.Deco_Settings[d][j][2] = Long.parseLong(itemString);
            i++;
          }
          // After the loop j equals c, so the 999 end marker goes just past the last entry, the
          // same way the dive profile loop above uses c.
          dd.Deco_Settings[d][j][0] = 999;
        }
        for (int d = 0; d < divelogs; d++) {
          itemString = new String(divedataStore.getRecord(i));
          int c = Integer.parseInt(itemString);
          i++;
          for (j = 0; j < c; j++) {
             /* Depth */
            itemString = new String(divedataStore.getRecord(i));
            dd.CCR_Deco_Settings[d][j][0] = Long.parseLong(itemString);
            i++;
             /* Diluent, then setpoint */
            itemString = new String(divedataStore.getRecord(i));
            dd.CCR_Deco_Settings[d][j][1] = Long.parseLong(itemString);
            i++;
            itemString = new String(divedataStore.getRecord(i));
            dd.CCR_Deco_Settings[d][j][2] = Long.parseLong(itemString);
            i++;
          }
          dd.CCR_Deco_Settings[d][j][0] = 999;
        }
        // Interval d lies between dive d and dive d + 1, so N dives store N - 1 intervals.
        for (int d = 0; d < divelogs - 1; d++) {
          itemString = new String(divedataStore.getRecord(i));
          dd.Surface_Interval[d] = Long.parseLong(itemString);
          i++;
        }
      }
      catch (Exception e) {
      }
    }
    try {
      divedataStore.closeRecordStore();
    }
    catch (Exception e) {
    }
  } /* loadDiveData */

  /**
   * Writes the layout loadDiveData reads. Dives are counted up to 9999 and each dive's rows up to
   * 999 before each count is written, so only rows before the markers are stored.
   */
  private void saveDiveData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    /* step 1: delete old data file */
    try {
      RecordStore.deleteRecordStore("Dive32a");
    }
    catch (RecordStoreException e) {
    }

    /* step 2: open new data file */
    try {
      divedataStore = RecordStore.openRecordStore("Dive32a", true);
    }
    catch (RecordStoreException e) {
    }

    /* step 3: store items of data */
    try {
      int divelogs = 0;
      while (dd.Dive_Profile[divelogs][0][0] != 9999) {
        divelogs++;
      }
      String itemString = Integer.toString(divelogs);
      divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
      int j;
      for (int d = 0; d < divelogs; d++) {
        int c = 0;
        while (dd.Dive_Profile[d][c][0] != 999) {
          c++;
        }
        itemString = Integer.toString(c);
        divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        for (j = 0; j < c; j++) {
           /* Depth */        
          itemString = Long.toString(dd.Dive_Profile[d][j][0]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* Time */          
          itemString = Long.toString(dd.Dive_Profile[d][j][1]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* Mix */          
          itemString = Long.toString(dd.Dive_Profile[d][j][2]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* Setpoint */          
          itemString = Long.toString(dd.Dive_Profile[d][j][3]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        }
      }
      for (int d = 0; d < divelogs; d++) {
        int c = 0;
        while (dd.Deco_Settings[d][c][0] != 999) {
          c++;
        }
        itemString = Integer.toString(c);
        divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        for (j = 0; j < c; j++) {
           /* Depth */                  
          itemString = Long.toString(dd.Deco_Settings[d][j][0]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* Mix, then extra stop time */                   
          itemString = Long.toString(dd.Deco_Settings[d][j][1]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
          itemString = Long.toString(dd.Deco_Settings[d][j][2]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        }
      }
      for (int d = 0; d < divelogs; d++) {
        int c = 0;
        while (dd.CCR_Deco_Settings[d][c][0] != 999) {
          c++;
        }
        itemString = Integer.toString(c);
        divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        for (j = 0; j < c; j++) {
           /* Depth */                  
          itemString = Long.toString(dd.CCR_Deco_Settings[d][j][0]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* Diluent, then setpoint */                   
          itemString = Long.toString(dd.CCR_Deco_Settings[d][j][1]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
          itemString = Long.toString(dd.CCR_Deco_Settings[d][j][2]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        }
      }
      // Only intervals between counted dives are written, so the interval after the last dive is
      // not stored.
      for (int d = 0; d < divelogs - 1; d++) {          
        itemString = Long.toString(dd.Surface_Interval[d]);
        divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
      }
    }
    catch (RecordStoreException e) {
    }
    try {
      divedataStore.closeRecordStore();
    }
    catch (RecordStoreException e) {
    }
  } /* saveDiveData */

  /**
   * Alerts carry no image. interval is either milliseconds or Alert.FOREVER, which waits for the
   * user.
   */
  private Alert buildAlert(String myTitle, String myText, AlertType alertType, int interval) {
    Alert thisAlert = new Alert(myTitle, myText, null, alertType);
    thisAlert.setTimeout(interval);
    return thisAlert;
  }
  
  /**
   * Clears the edit fields first, since this menu has none. Besides the three tools it offers a
   * way back to the main menu and Exit.
   */
  public Form buildToolsForm() {
    GCeditFields();
    Form thisForm = new Form("Gas Mixing Tools");
    thisForm.append(new StringItem("", "Van der Waals gas mixing and topping tools. Best mix calculation."));
    
    thisForm.addCommand(exitToolCommand);
    thisForm.addCommand(bestmixToolCommand);
    thisForm.addCommand(mixToolCommand);
    thisForm.addCommand(toppingToolCommand);
    thisForm.addCommand(exitCommand);
    thisForm.setCommandListener(this);

    return thisForm;
  }

  /**
   * Unlike most builders it does not call GCeditFields. Each field is prefilled from its mix
   * field, or when that is negative from the defaults 21 percent O2, 0 He, 0 psi, 68 degrees and
   * 24 liters.
   */
  public Form buildMixToolForm() {
    Form thisForm = new Form("VdW Gas Mixing");
    thisForm.append(new StringItem("Old Mix", null));
    if (mixO2Start < 0) {
      // The O2 and He fields take two characters, so values up to 99 can be typed.
      mixO2StartText = new TextField("O2(%)", "21", 2, TextField.NUMERIC);
    }
    else {
      mixO2StartText = new TextField("O2(%)", Long.toString(mixO2Start), 2, TextField.NUMERIC);
    }
    if (mixHeStart < 0) {
      mixHeStartText = new TextField("He(%)", "0", 2, TextField.NUMERIC);
    }
    else {
      mixHeStartText = new TextField("He(%)", Long.toString(mixHeStart), 2, TextField.NUMERIC);
    }
    if (mixPStart < 0) {
      // The pressure fields take four digits, up to 9999 psi.
      mixPStartText = new TextField("Pressure(psi)", "0", 4, TextField.NUMERIC);
    }
    else {
      mixPStartText = new TextField("Pressure(psi)", Long.toString(mixPStart), 4, TextField.NUMERIC);
    }
    thisForm.append(mixO2StartText);
    thisForm.append(mixHeStartText);
    thisForm.append(mixPStartText);
    thisForm.append(new StringItem(" ", null));
    thisForm.append(new StringItem("Desired Mix", null));
    /* Text Fields for the end mix percentages and pressure */
    if (mixO2End < 0) {
      mixO2EndText = new TextField("O2(%)", "21", 2, TextField.NUMERIC);
    }
    else {
      mixO2EndText = new TextField("O2(%)", Long.toString(mixO2End), 2, TextField.NUMERIC);
    }
    if (mixHeEnd < 0) {
      mixHeEndText = new TextField("He(%)", "0", 2, TextField.NUMERIC);
    }
    else {
      mixHeEndText = new TextField("He(%)", Long.toString(mixHeEnd), 2, TextField.NUMERIC);
    }
    if (mixPEnd < 0) {
      mixPEndText = new TextField("Pressure(psi)", "0", 4, TextField.NUMERIC);
    }
    else {
      mixPEndText = new TextField("Pressure(psi)", Long.toString(mixPEnd), 4, TextField.NUMERIC);
    }
    thisForm.append(mixO2EndText);
    thisForm.append(mixHeEndText);
    thisForm.append(mixPEndText);
    thisForm.append(new StringItem(" ", null));
    thisForm.append(new StringItem("Other Data", null));
    /* Fill by O2 first? */
    mixFillO2First = new ChoiceGroup("Fill Order", ChoiceGroup.MULTIPLE);
    // A MULTIPLE group with a single entry serves as a check box.
    mixFillO2First.append("O2 First", null);
    if (mixO2First) {
      mixFillO2First.setSelectedIndex(0, true);
    }
    else {
      mixFillO2First.setSelectedIndex(0, false);
    }
    thisForm.append(mixFillO2First);
    /* Current Temperature in Degrees Fahrenheit & cylinder volume in liter*/
    if (mixT < 0) {
      mixTText = new TextField("Temp(\u00b0F)", "68", 3, TextField.NUMERIC);
    }
    else {
      mixTText = new TextField("Temp(\u00b0F)", Long.toString(mixT), 3, TextField.NUMERIC);
    }
    if (mixV < 0) {
      mixVText = new TextField("Volume(Liter)", "24", 2, TextField.NUMERIC);
    }
    else {
      mixVText = new TextField("Volume(Liter)", Long.toString(mixV), 2, TextField.NUMERIC);
    }
    thisForm.append(mixTText);
    thisForm.append(mixVText);
    /* commands to start the calculation and to go back */
    thisForm.addCommand(calcMixCommand);
    thisForm.addCommand(backMixCommand);
    thisForm.setCommandListener(this);
    return thisForm;
  }


    //######################  TOOL FORMS ########################

    public Form buildToppingToolForm() {
        // Builds the topping form from the same shared fields as the mixing form, with the topping
        // gas fields added. Negative values again fall back to 21, 0, 0, 68 and 24.
        Form toppingToolForm = new Form("VdW Mix Topping");

        toppingToolForm.append(new StringItem("Old Mix", null));


        if (mixO2Start < 0) mixO2StartText = new TextField("O2(%)", "21", 2, TextField.NUMERIC);
        else mixO2StartText = new TextField("O2(%)", Long.toString(mixO2Start), 2, TextField.NUMERIC);
        if (mixHeStart < 0) mixHeStartText = new TextField("He(%)", "0", 2, TextField.NUMERIC);
        else mixHeStartText = new TextField("He(%)", Long.toString(mixHeStart), 2, TextField.NUMERIC);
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
            if (mixV < 0) mixVText = new TextField("Volume(Liter)", "24", 2, TextField.NUMERIC);
            else mixVText = new TextField("Volume(Liter)", Long.toString(mixV), 2, TextField.NUMERIC);


                toppingToolForm.append(mixTText);
                toppingToolForm.append(mixVText);

        toppingToolForm.addCommand(calcToppingCommand);
        toppingToolForm.addCommand(backToppingCommand);
        toppingToolForm.setCommandListener(this);
        return toppingToolForm;
    } 

     public Form buildBestmixToolForm() {
        Form bestmixToolForm = new Form("Best Mix");

        StringItem aboutBestmixText = new StringItem("", "Enter the needed data to compute the best mix");
        bestmixToolForm.append(aboutBestmixText);

        // The depth and END fields take three digits, up to 999 ft, and the PPO2 field takes three
        // decimal characters such as 1.4.
        bestmixDepth = new TextField("Depth(ft)", null, 3, TextField.NUMERIC);
        bestmixPPO2 = new TextField("PPO2(ata)", null, 3, TextField.DECIMAL);
        bestmixmaxEND = new TextField("max END(ft)", null, 3, TextField.NUMERIC);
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
        // Shows a registration number and one five-digit key field, which okRegisterCommand
        // compares.
        Form registerForm = new Form("REGISTER BrabeNia");
        registerForm.append(new StringItem(null, "Registration Number\n"));
        // The number shown is registrationNumber plus 500.
        registerForm.append(new StringItem(null, (Long.toString(JD.registrationNumber+500L) +"\n")));
        registerForm.append(new StringItem(null,"Please visit www.divesoftware.example to obtain your registration key, which you enter below and press \'Register\'.\n"));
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
        // Clears the edit fields, then shows the intro text, the image when it loads, and the
        // disclaimer.
        GCeditFields(); //free edit fields for garbage collection
        Form startForm = new Form("BrabeNia 4.0 - Imperial");
        startForm.append(new StringItem("", startText));
        Image decoImage;
        try {
            // The image is read from the application's resources. When it cannot be read the form
            // is built without it.
            decoImage = Image.createImage("/BrabeNiaImage.png");
            ImageItem decoImageItem = new ImageItem(null, decoImage, Item.LAYOUT_CENTER, null);
            startForm.append(decoImageItem);
        } catch (IOException e) {
            //image is optional, form is shown without it
        }

        startForm.append(new StringItem("", disclaimerText));

        // Register is offered only while unregistered, so a successful registration removes it
        // from the next start form.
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

    /**
     * Shown while an engine runs. It has no commands and no listener, so the user cannot leave it,
     * and run() replaces it when the result is in.
     */
    public Form buildInfoCalculationForm() {
        Form calcForm = new Form("BrabeNia 4.0 - Imperial");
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
        // Cleared once before the dives are checked, so a PPO2 violation of any dive stays set.
        OCPPO2Error=false;

        // GCeditFields runs after OCPPO2Error is cleared and before any dive is read.
        GCeditFields(); //free edit fields for garbage collection
        int depthPos, indexPos;

        //count # of dives in Dive Series
        int totalDivesToDo = 0; //number of dives entered so far
        indexPos=0;
        // indexPos stays 0, so this counts dives by their first row up to the 9999 marker.
        while (dd.Dive_Profile[totalDivesToDo][indexPos][0] != 9999) { //first element 9999 means no dive entered
            totalDivesToDo++; //if we found an entered dive increment the counter
        }

        //set title
        String textFormTitle = diveSerieTextFormTitle + " (OC)";
        
        Form diveSerieForm = new Form(textFormTitle);

        if (totalDivesToDo == 0) {
            diveSerieForm.append(new StringItem(diveSerieTextNoDives + "\n", ""));
        } else { //some dives have been entered

            StringItem[] diveDetails = new StringItem[JD.MAX_DIVES]; //items holding text of dive and deco profile
            StringItem[] timeDiffDives = new StringItem[JD.MAX_DIVES - 1]; //items holding text of time difference between dives

            long maxPPO2found;
           
            //**************************
            //####  GO THROUGH EACH DIVE BY ITS DIVE # #######
            //**************************
            long actualAmbientPressure = getBarometricPressure(sd.Altitude_of_Dive);
            // Dives are listed newest first, and each surface interval item follows the later of
            // its two dives. The form reads dive N, the interval before it, dive N - 1, and so on.
            for (int thisDive = totalDivesToDo - 1; thisDive >= 0; thisDive--) {

                //find max PPO2 in dive
                maxPPO2found = MathFP.toFP(0L); //reset max PPO2 for this dive
                String tempDiveProfile="";
                indexPos=0;
                while (dd.Dive_Profile[thisDive][indexPos][0] != 999) { //Entry Depth 999 marks the end of the entered levels

                    long levelDepth = MathFP.toFP(dd.Dive_Profile[thisDive][indexPos][0]);
                    // PPO2 is the mix O2 percentage times depth plus ambient over Units_Factor,
                    // over 100, rounded to two decimals. With an ambient value of 33, EAN32 at 99
                    // ft gives 32 * 132 / 32.808 / 100 = 1.29.
                    long PO2 = (MathFP.round(MathFP.div(MathFP.mul(MathFP.toFP(gd.Fraction_Oxygen[(int) dd.Dive_Profile[thisDive][indexPos][2]]),MathFP.div(MathFP.add(levelDepth, actualAmbientPressure), Units_Factor)), MathFP.toFP(100L)),2));
                    if (PO2 > maxPPO2found) {
                        maxPPO2found = PO2;
                    }

                    tempDiveProfile += Long.toString(dd.Dive_Profile[thisDive][indexPos][0]) + "ft  " + Long.toString(dd.Dive_Profile[thisDive][indexPos][1]) + "min  " + gd.Mix_Name[(int) dd.Dive_Profile[thisDive][indexPos][2]] + "\n";
                    indexPos++;
                }
                // The first four characters of the fixed-point text, such as 1.29, are shown.
                tempDiveProfile += diveSerieTextmaxPPO2 + " " + MathFP.toString(maxPPO2found).substring(0, 4) + "\n";
                // With Max_PO2_Dive 1.4, 1.41 passes and 1.42 is flagged.
                if (maxPPO2found > (sd.Max_PO2_Dive+MathFP.toFP("0.01"))) { //tolerance for rounding
                    tempDiveProfile += "BOTTOM PPO2 TO HIGH!\n";                
                     OCPPO2Error=true;
                }

                //**************************
                //####  GO THROUGH DECO INFO OF EACH DIVE WITHIN DIVE SERIE ####
                //**************************
                depthPos=0;
                  // Counts this dive's gas switch rows up to the 999 marker, and 0 means no gas
                  // switches.
                  while (dd.Deco_Settings[thisDive][depthPos][0] != 999) { //Deco Settings Depth is only 999 in the first array element when not set yet
                      depthPos++;
                  }
                if (depthPos==0) { //deco profile has not been set yet = direct ascent
                tempDiveProfile += diveSerieTextNoDecoGases;
                } else {

                tempDiveProfile += diveSerieTextGasSwitches + "\n";

                //####  GO THROUGH DECO INFO OF ONE DIVE WITHIN DIVE SERIE ####

                long tempActualDecoO2, tempActualDecoDepth;
                maxPPO2found=0L; //reset max PPO2 for this dive
                for (int decoGasCount = 0; decoGasCount < depthPos; decoGasCount++) {

                    tempActualDecoDepth = dd.Deco_Settings[thisDive][decoGasCount][0];
                    tempActualDecoO2 = MathFP.toFP(gd.Fraction_Oxygen[(int) dd.Deco_Settings[thisDive][decoGasCount][1]]);

                    tempDiveProfile += Long.toString(tempActualDecoDepth) + "ft  " + gd.Mix_Name[(int) dd.Deco_Settings[thisDive][decoGasCount][1]] + "\n";

                    long tempActualDecoPPO2Calc = MathFP.round(MathFP.div(MathFP.mul(tempActualDecoO2, MathFP.div(MathFP.add(MathFP.toFP(tempActualDecoDepth), actualAmbientPressure), Units_Factor)), MathFP.toFP(100L)),2);
                    if (tempActualDecoPPO2Calc > maxPPO2found) {
                        maxPPO2found = tempActualDecoPPO2Calc;
                    }                 
                }
                tempDiveProfile += settingsTextmaxDecoPPO2 + " " + MathFP.toString(maxPPO2found).substring(0, 4) + "\n";
                // Deco allows 0.02 over the limit: with a stored 1.605, 1.62 passes and 1.63 is
                // flagged.
                if (maxPPO2found > (sd.Max_PO2_Deco+MathFP.toFP("0.02"))) {  //tolerance for rounding
                    tempDiveProfile += "DECO PPO2 TO HIGH!";
                    OCPPO2Error=true;
                }
                //end deco profile of 1 dive
                }

            diveDetails[thisDive] = new StringItem(diveSerieTextDive + " " + Integer.toString(thisDive + 1) + "\n", tempDiveProfile);

            diveSerieForm.append(diveDetails[thisDive]);
            //end of Dive #thisDive
            //###################################################

            if (thisDive > 0) { //calculate and display time diff in hours between surface intervals
                // Minutes become hours with one decimal: 90 min gives 1.5, shown as its first
                // three characters.
                long TimeDiffInHours = MathFP.round( MathFP.div(MathFP.toFP(dd.Surface_Interval[thisDive - 1]),MathFP.toFP(60L)) ,1);
                timeDiffDives[thisDive - 1] = new StringItem(diveSerieTextSurfaceInterval + "\n", MathFP.toString(TimeDiffInHours).substring(0, 3) + "hr\n");
                diveSerieForm.append(timeDiffDives[thisDive - 1]);
            }

            } //goes back and does next dive of Dive Series

            
        } //end no dives entered vs. dives entered

        //set the commands for the menu depending on the selected algorithm ZH-L16B or VPM-B
        if (sd.VPMBalgorithm) {
            // calculateCommand always names the selected algorithm and calculateCommand2 the other
            // one. Both are new objects each time the form is built.
            calculateCommand = new Command("Calc VPM-B", Command.SCREEN, 1);
            calculateCommand2 = new Command("Calc ZHL16B", Command.SCREEN, 1);
        } else {
            calculateCommand = new Command("Calc ZHL16B", Command.SCREEN, 1);
            calculateCommand2 = new Command("Calc VPM-B", Command.SCREEN, 1);
        }

        //if all dive slots available (none filled) we have to enter a new dive
        if (totalDivesToDo == 0) {
            // An empty series offers only Add Dive and the main menu, so no calculation can start
            // from it.
            diveSerieForm.addCommand(addDiveCommand);
            diveSerieForm.addCommand(mainMenuCommand);
        } else { //some, or all dives are filled

            // A series short of MAX_DIVES also offers Add Dive, while a full one leaves it out.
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
        // The CCR form only clears OCPPO2Error. Its PPO2 warnings go into the text, so no PPO2
        // alert follows in CCR mode.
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
                // Each level line shows depth, time, diluent name and the setpoint from column 3,
                // rounded to one decimal.
                while (dd.Dive_Profile[thisDive][indexPos][0] != 999) { //Entry Depth 999 marks the end of the entered levels
                    tempDiveProfile += Long.toString(dd.Dive_Profile[thisDive][indexPos][0]) + "ft " + Long.toString(dd.Dive_Profile[thisDive][indexPos][1]) + "min " + gd.Mix_Name[(int) dd.Dive_Profile[thisDive][indexPos][2]] + " " + MathFP.toString(MathFP.round(dd.Dive_Profile[thisDive][indexPos][3],1)).substring(0, 3) + "\n";
                    // The last level's setpoint and diluent are kept as defaults for the deco rows
                    // below.
                    lastDiveSetpoint=dd.Dive_Profile[thisDive][indexPos][3];
                    tempActualDiluent=dd.Dive_Profile[thisDive][indexPos][2];
                    if (lastDiveSetpoint > maxPPO2found) {
                    maxPPO2found = lastDiveSetpoint;  
                    }
                    indexPos++;
                }
                // Setpoints are checked directly against the dive limit, with no gas fraction
                // involved.
                if (maxPPO2found > (sd.Max_PO2_Dive+MathFP.toFP("0.02"))) { //tolerance for rounding
                    tempDiveProfile += "DIVE PPO2 TO HIGH!\n";
                }

                tempDiveProfile += "DECO SETTINGS\n";

                //**************************
                //####  GO THROUGH DECO INFO OF EACH DIVE WITHIN DIVE SERIE ####
                //**************************
                ccrdepthPos=0;
                while (dd.CCR_Deco_Settings[thisDive][ccrdepthPos][0] != 999) { //CCR_Deco_Settings is only 999 in the first array element when not set yet
                ccrdepthPos++;
                }
                
                // With no CCR deco rows, the last level's setpoint is taken as the deco setpoint
                // and becomes the value checked against the deco limit.
                if (ccrdepthPos==0) { //deco profile has not been set yet = Deco defaults to end of bottom PPO2 and diluent
                tempDiveProfile += "Deco PPO2: " + MathFP.toString(MathFP.round(lastDiveSetpoint,1)).substring(0, 3) + "\n"; 
                maxPPO2found=lastDiveSetpoint;
                } else {

                //####  GO THROUGH DECO INFO OF ONE DIVE WITHIN DIVE SERIE ####
                long tempActualDecoPPO2, tempActualDecoDepth, tempActualDecoDiluent;
                // maxPPO2found is not reset before these rows, so the deco check below also covers
                // the dive setpoints.
                for (int decoCount = 0; decoCount < ccrdepthPos; decoCount++) {
                    tempActualDecoDepth = dd.CCR_Deco_Settings[thisDive][decoCount][0];
                    tempActualDecoDiluent = dd.CCR_Deco_Settings[thisDive][decoCount][1];
                    tempActualDecoPPO2 = dd.CCR_Deco_Settings[thisDive][decoCount][2];
                    
                    if (tempActualDecoDiluent==-1) {tempActualDecoDiluent=tempActualDiluent; } //Diluent is same as last used during dive
                    
                    tempDiveProfile += Long.toString(tempActualDecoDepth) + "ft " + gd.Mix_Name[(int) tempActualDecoDiluent] + " " + MathFP.toString(MathFP.round(tempActualDecoPPO2,1)).substring(0, 3) + "\n";
                    
                    // Each row's diluent and setpoint become the defaults for the next row, so a
                    // -1 diluent takes the diluent of the row above.
                    tempActualDiluent=tempActualDecoDiluent;
                    lastDiveSetpoint=tempActualDecoPPO2;
                    
                    if (lastDiveSetpoint > maxPPO2found) {
                    maxPPO2found = lastDiveSetpoint;  
                    }       
                }
                }

                if (maxPPO2found > (sd.Max_PO2_Deco+MathFP.toFP("0.02"))) {  //tolerance for rounding
                    tempDiveProfile += "DECO PPO2 TO HIGH!!\n";
                }

                //**************************
                //####  GO THROUGH BAILOUT DECO INFO OF EACH DIVE WITHIN DIVE SERIE ####
                //**************************
                ccrdepthPos=0;
                // Bailout mixes come from Deco_Settings, the same rows the open-circuit form shows
                // as gas switches.
                while (dd.Deco_Settings[thisDive][ccrdepthPos][0] != 999) { //DecoSettings is only 999 in the first array element when not set yet
                    ccrdepthPos++;
                }
                if (ccrdepthPos==0) { //no bailout mixes set
                tempDiveProfile += "No Bailout Mixes";
                } else {

                tempDiveProfile += "Bailout Mixes\n";

                //####  GO THROUGH BAILOUT INFO OF ONE DIVE WITHIN DIVE SERIE ####
                long tempActualDecoBOO2, tempActualDecoBODepth;
                maxPPO2found=0; //reset max PPO2 for this dive
                for (int decoGasCount = 0; decoGasCount < ccrdepthPos; decoGasCount++) {

                    tempActualDecoBODepth = dd.Deco_Settings[thisDive][decoGasCount][0];
                    tempActualDecoBOO2 = MathFP.toFP(gd.Fraction_Oxygen[(int) dd.Deco_Settings[thisDive][decoGasCount][1]]);

                    tempDiveProfile += Long.toString(tempActualDecoBODepth) + "ft  " + gd.Mix_Name[(int) dd.Deco_Settings[thisDive][decoGasCount][1]] + "\n";

                    long tempActualDecoBOPPO2Calc = (MathFP.round(MathFP.div(MathFP.mul(tempActualDecoBOO2, MathFP.div(MathFP.add(MathFP.toFP(tempActualDecoBODepth), actualAmbientPressure), Units_Factor)), MathFP.toFP(100L)),2));
                    if (tempActualDecoBOPPO2Calc > maxPPO2found) {
                    maxPPO2found = tempActualDecoBOPPO2Calc;
                    }                 
                }
                tempDiveProfile += "Max Bailout PPO2 " + MathFP.toString(maxPPO2found).substring(0, 4) + "\n";
                if (maxPPO2found > (sd.Max_PO2_Deco+MathFP.toFP("0.02"))) {  //tolerance for rounding
                    tempDiveProfile += "Bailout PPO2 TO HIGH!";
                }
                //end bailout profile of 1 dive
                }

            diveDetails[thisDive] = new StringItem(diveSerieTextDive + " " + Integer.toString(thisDive + 1) + "\n", tempDiveProfile);

            diveSerieFormCCR.append(diveDetails[thisDive]);
            //end of Dive #thisDive
            //###################################################

            if (thisDive > 0) { //calculate and display time diff in hours between surface intervals
                long TimeDiffInHours = MathFP.round( MathFP.div(MathFP.toFP(dd.Surface_Interval[thisDive - 1]),MathFP.toFP(60L)) ,1);
                timeDiffDives[thisDive - 1] = new StringItem(diveSerieTextSurfaceInterval + "\n", MathFP.toString(TimeDiffInHours).substring(0, 3) + "hr\n");
                diveSerieFormCCR.append(timeDiffDives[thisDive - 1]);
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
            // Rows beyond the current list start empty with the first type selected, so they are
            // skipped on save unless O2 is typed.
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
            // The O2 field takes three digits so that 100 fits, while the He field takes two.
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
            // Flag 1 selects position 2, flag 0 position 0 and flag 2 the middle position 1, the
            // reverse of the label mapping used on save.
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

    /**
     * Builds the program settings form from the current settings. It does not call GCeditFields,
     * and okSettingsCommand reads its fields.
     */
    public Form buildSettingsForm() {
        Form df = new Form(settingsTextFormTitle);
        
        startViewChoice = new ChoiceGroup("Start Screen", ChoiceGroup.EXCLUSIVE);
        startViewChoice.append("Main Menu", null);
        startViewChoice.append("Dive Series", null);
        startViewChoice.append("Mix Tools", null);
        {
            // A startView outside 0 to 2 leaves the group on its first entry, which an exclusive
            // group selects by default.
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
        // The single-character field limits the level count to one digit.
        editNumberLevels = new TextField("(1-" + Integer.toString(JD.MAX_LEVELS) + ")", Integer.toString(sd.Number_Levels), 1, TextField.NUMERIC);
        df.append(editNumberLevels);
        
        systemChoice = new ChoiceGroup("System", ChoiceGroup.EXCLUSIVE);
        systemChoice.append("OC", null);
        systemChoice.append("CCR", null);
        {
            if (sd.BrabeNia_Type == 0) {
                systemChoice.setSelectedIndex(0, true);
            } else if (sd.BrabeNia_Type == 1) {
                systemChoice.setSelectedIndex(1, true);
            }
        }
        df.append(systemChoice);
        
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
        if (sd.Stop_Times_Flag == 1) {
            stopOrRunTimeChoice.setSelectedIndex(0, true);
        } else if (sd.Stop_Times_Flag == 0) {
            stopOrRunTimeChoice.setSelectedIndex(1, true);
        } else {
            stopOrRunTimeChoice.setSelectedIndex(2, true);
        }
        df.append(stopOrRunTimeChoice);
        
        df.append(new StringItem("Alternative Plan\n", ""));
        // Change time takes one digit and change depth two, so the steps go up to 9 min and 99 ft.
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

    /**
     * Builds the dive settings form from the current settings, with its Bühlmann and VPM-B parts
     * on the same form.
     */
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
        // RMV is shown rounded to one decimal and cut to three characters, such as 0.7.
        editRMV_During_Dive = new TextField("Dive (cuFt/min) ", MathFP.toString(MathFP.round(sd.RMV_During_Dive, 1)).substring(0,3), 3, TextField.DECIMAL);
        editRMV_During_Deco = new TextField("Deco (cuFt/min) ", MathFP.toString(MathFP.round(sd.RMV_During_Deco, 1)).substring(0,3), 3, TextField.DECIMAL);
        df.append(editRMV_During_Dive);
        df.append(editRMV_During_Deco);
        
        df.append(new StringItem(settingsTextmaxDivePPO2 + "\n", ""));
        // PPO2 limits are shown with one decimal, so the deco limit held as 1.605 shows as 1.6.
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
        // The high factor field takes up to four digits, the low one two.
        editGradient_Factor_Hi = new TextField(settingsTextGFHigh + " ", Long.toString(sd.Gradient_Factor_Hi), 4, TextField.NUMERIC);
        df.append(editGradient_Factor_Lo);
        df.append(editGradient_Factor_Hi);
        df.append(new StringItem(" ", null));

        // VPM-B
        df.append(new StringItem("VPM-B Settings\n", ""));
        editCriticalVolume = new ChoiceGroup("Crit Vol Algorithm", ChoiceGroup.EXCLUSIVE);
        editCriticalVolume.append("On", null);
        editCriticalVolume.append("Off", null);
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
        // A percentage that matches none of the six levels leaves the group on its first entry.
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

    /**
     * Builds the open-circuit result from the arrays passed by run(), which are the
     * Segment_*_Last_Dive fields. It then adds recalculation commands and one loss-of-gas command
     * per gas switch of the last dive.
     */
    public Form buildDiveDataForm(long[] Depth, long[] Stop_Time_Min, long[] Run_Time_Min, long[] Gas_Usage, long[] Mixes_Index, long[] Deco_Flags) {
        String dp = "";
        String ds = "";
        String du = "";
        String dc = "";
        String dcc = "";
        String dcl = "";
        int conservatism = 0;
        int count;
        int segment;
        
        long descentTime = 0;
        
        GCeditFields();
        
        // Deco Settings Information
        if (sd.VPMBalgorithm) {
            // conservatism stays 0 when the percentage matches none of the six levels, so the
            // first name is shown.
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
        descentTime = MathFP.toLong(MathFP.round(RunTimeInitialDescent, 0));
        // A descent that rounds to 0 minutes is shown as 1.
        if (descentTime == 0) {
            descentTime = 1;
        }
        // dc is still empty here, so the profile starts with the descent, such as 0 -> 150ft 1min.
        du = dc + "0 -> " + Long.toString(Depth[0]) + "ft " + Long.toString(descentTime) + "min\n";

        // BEGIN COMPILE ALL DIVE DATA - GROUPED TOGETHER - PRINTED TO SCREEN
        segment = 0;
        // Dive and Deco Information
        while (Depth[segment] != 9999) {
            // Stop_Times_Flag 1 lists stop times, 0 run times and 2 both, for example 120ft 2 (25)
            // EAN50.
            if (sd.Stop_Times_Flag == 1) {
                du = du + Long.toString(Depth[segment]) + "ft  " + Long.toString(Stop_Time_Min[segment]) + "min  " + gd.Mix_Name[(int) Mixes_Index[segment]] + "\n";
            } else if (sd.Stop_Times_Flag == 0) {
                du = du + Long.toString(Depth[segment]) + "ft  " + Long.toString(Run_Time_Min[segment]) + "min  " + gd.Mix_Name[(int) Mixes_Index[segment]] + "\n";
            } else {
                du = du + Long.toString(Depth[segment]) + "ft  " + Long.toString(Stop_Time_Min[segment]) + " (" + Long.toString(Run_Time_Min[segment]) + ") " + gd.Mix_Name[(int) Mixes_Index[segment]] + "\n";
            }
            segment = segment + 1;
        }

        // deco start depth and gas usage
        dc = Long.toString(Depth[segment + 1]) + "ft\n";

        count = 0;
        while (Gas_Usage[count] != 9999) {
            // Gas_Usage runs parallel to gd.Mix_Name and ends at 9999. Mixes using 1 cuFt or less
            // are left off the list.
            if (Gas_Usage[count] > 1) {
                dcc = dcc + gd.Mix_Name[count] + " " + Long.toString(Gas_Usage[count]) + "cuFt\n";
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
        df.append(new StringItem("O2 Toxicity\n","CNS%: " + Long.toString(MathFP.toLong(diveCNS)) + "\n" + "OTU: " + Long.toString(MathFP.toLong(diveseriesOTU))));
        
        // ADD CALC COMMANDS AND LISTENER
        calcPlusXmin = new Command("+" + Long.toString(sd.Change_Time) + " min", Command.ITEM, 1);
        // The labels carry the current steps, such as +3 min and -10 feet, which is why the
        // commands are made anew for each form.
        calcMinusXmin = new Command("-" + Long.toString(sd.Change_Time) + " min", Command.ITEM, 1);
        calcPlusXfeet = new Command("+" + Long.toString(sd.Change_Depth) + " feet", Command.ITEM, 1);
        calcMinusXfeet = new Command("-" + Long.toString(sd.Change_Depth) + " feet", Command.ITEM, 1);
        df.addCommand(okDiveDataCommand);
        df.addCommand(calcPlusXmin);
        df.addCommand(calcMinusXmin);
        df.addCommand(calcPlusXfeet);
        df.addCommand(calcMinusXfeet);
        
        // Add Emergency decompression gas commands and listeners
        int diveCount = 0;
        int decoMixCount = 0;
        // Counts dives up to the 9999 marker. At least one dive must exist, since diveCount - 1 is
        // used as the last dive's index and an empty series would make it -1.
        while (dd.Dive_Profile[diveCount][0][0] != 9999) {
            diveCount = diveCount + 1;
        }
        // The deco settings of the last dive end at 999, not 9999. Column 1 of each row holds an
        // index into gd.Mix_Name.
        while (dd.Deco_Settings[diveCount - 1][decoMixCount][0] != 999) {
            decoMixCount = decoMixCount + 1;
        }
        // One Loss of command per gas switch row, named after that row's mix.
        for (int decoMix = 0; decoMix < decoMixCount; decoMix++) {
            calcBailout[decoMix] = new Command("Loss of " + gd.Mix_Name[(int) dd.Deco_Settings[diveCount - 1][decoMix][1]], Command.ITEM, 1);
            // In bailout mode the mix already counted as lost (bailoutGasLoss) gets no command, so
            // it cannot be chosen a second time. calcBailout must hold at least decoMixCount entries.
            if (!bailoutFlag) {
                df.addCommand(calcBailout[decoMix]);

            } else if (bailoutGasLoss != dd.Deco_Settings[diveCount - 1][decoMix][1]) {
                df.addCommand(calcBailout[decoMix]);

            }
        }
        df.setCommandListener(this);
        
        return df;
    }


    //******************************************************************
    //**********   Last Dive Data Form   ***********************************

    public Form buildDiveDataFormCCR(long[] Stop_Depth, long[] Stop_Time, long[] Stop_RunTime,
                                     long[] gasrecord, long[] Stop_Mix, long[] Stop_PPO2,
                                     long[] bailoutflag) {
        // Builds the CCR result, listing each stop with its setpoint, or as OC for bailout stops,
        // plus deco settings or bailout title, gas use and toxicity. Recalculation commands appear
        // only outside bailout mode.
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
        int diveCount;

        // counts the dives of the series
        for (diveCount=0; dd.Dive_Profile[diveCount][0][0]!=9999; diveCount++) {/*counter*/};
        // Gradient factors vs vpm
        if (sd.VPMBalgorithm == true) {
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
        if (roundedtime == 0) {roundedtime = 1;}
        // The descent line ends with the setpoint of the first level of the last dive.
        mydiveprofile = mydiveprofile + "0->" + Long.toString(Stop_Depth[0]) + "ft " + Long.toString(roundedtime) +
        "min " + (MathFP.toString(MathFP.round(dd.Dive_Profile[diveCount-1][0][3],1))).substring(0, 3) + "\n";

        // Loop through deco stops, get info
        int dsc_counter;
        // Stop_Depth ends at 9999. Stop_Time, Stop_RunTime, Stop_Mix, Stop_PPO2 and
        // bailoutflag are read at the same indices, so they must be at least as long.
        for (dsc_counter=0; Stop_Depth[dsc_counter]!=9999; dsc_counter++) {
            if (sd.Stop_Times_Flag == 1) {
                mydiveprofile = mydiveprofile + Long.toString(Stop_Depth[dsc_counter]) +"ft "+Long.toString(Stop_Time[dsc_counter])+
                "min "+gd.Mix_Name[(int)Stop_Mix[dsc_counter]];
            }
            else if (sd.Stop_Times_Flag == 0) {
                mydiveprofile = mydiveprofile + Long.toString(Stop_Depth[dsc_counter]) +"ft "+Long.toString(Stop_RunTime[dsc_counter])+
                "min "+gd.Mix_Name[(int)Stop_Mix[dsc_counter]];
            }
            else {
                mydiveprofile = mydiveprofile + Long.toString(Stop_Depth[dsc_counter]) +"ft "+Long.toString(Stop_Time[dsc_counter])+
                "("+Long.toString(Stop_RunTime[dsc_counter])+")"+gd.Mix_Name[(int)Stop_Mix[dsc_counter]];
            }
            // In bailout mode, stops flagged as bailout are marked OC in place of the setpoint
            // figure.
            if ((bailoutCCRFlag)&&(bailoutflag[dsc_counter]!=0)) {
                mydiveprofile += " OC\n";
            }
            else {
                mydiveprofile = mydiveprofile + " " + (MathFP.toString(MathFP.round(Stop_PPO2[dsc_counter], 1))).substring(0, 3) + "\n";
            }
        }
        // The entry after the 9999 marker holds the final deco start depth.
        String finaldecodepth = Long.toString(Stop_Depth[dsc_counter+1])+"ft\n";

        int gasIndex;
        // mygasflag becomes 1 only when some mix used more than 1 cuFt, and the gas usage section
        // is left out otherwise.
        for (gasIndex=0; gasrecord[gasIndex]!=9999; gasIndex++) {
            if (gasrecord[gasIndex]>1) {
                mygasflag = 1;
                mygasrecord = mygasrecord + gd.Mix_Name[gasIndex]+" "+Long.toString(gasrecord[gasIndex])+"cuFt\n";
            }
        }
        String CompleteDiverun = Long.toString(Complete_Runtime)+"min";

        //Links to last dive display form
        Form dd_form = new Form("DATA LAST DIVE");
        dd_form.append(new StringItem("Dive Profile\n", mydiveprofile));
        dd_form.append(new StringItem("Final Deco Start\n", finaldecodepth));
        // The same settings text is titled Deco Settings normally and Bailout Profile in bailout
        // mode.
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

        // In bailout mode only OK is added. The OK added again below is the same object, which
        // Screen.addCommand ignores.
        if (!bailoutCCRFlag) {
            for (decotimes=0; dd.Deco_Settings[diveCount-1][decotimes][0]!=999; decotimes++) {/* counter */}
            // The bailout command appears only when the last dive has bailout rows.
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
        // x counts dives and mixes counts gas list entries. Edit mode prefills from dive x - 1, so
        // it needs at least one dive.
        int x=0, y=0;
        int mixes=0;
        for (; dd.Dive_Profile[x][0][0]!=9999; x++) {/*counter*/}
        for (; gd.Fraction_Oxygen[mixes]!=9999; mixes++) {/*counter*/}
        String title;
        if (purpose.equals("add")) {title = "ADD NEW DIVE";}
        else {title = "EDIT LAST DIVE";}
        Form add_dive = new Form(title);

        // Surface Interval (Add or Edit)
        if (x>0 && purpose.equals("add") ||  x>1 && purpose.equals("edit")) {
            // The interval field appears for a second or later dive. In edit mode it shows the
            // interval before the last dive, converted to hours.
            String intervalText = null;
            if (purpose.equals("add")) {intervalText = null;}
            else {intervalText = (MathFP.toString(MathFP.round(MathFP.div(MathFP.toFP(dd.Surface_Interval[x-2]),
                        MathFP.toFP(60)),1))).substring(0, 3);}
            add_dive.append(new StringItem("Surface Interval\n", ""));
            // Hours with one decimal in three characters, such as 1.5.
            addEditSurfaceInterval = new TextField("(hr)", intervalText, 3, TextField.DECIMAL);
            add_dive.append(addEditSurfaceInterval);
        }

        // Show dive levels (add or edit)
        int totaldiveprofilelevels = 0;
        if (purpose.equals("edit")) {
            for (; dd.Dive_Profile[x-1][totaldiveprofilelevels][0]!=999; totaldiveprofilelevels++) {/*counter*/}
        }

        add_dive.append(new StringItem("Dive Levels\n", ""));
        // Number_Levels rows are shown, and in edit mode the first totaldiveprofilelevels of them
        // are prefilled while the rest stay empty.
        for (y=0; y<sd.Number_Levels; y++) {
            String depthText;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {depthText = null;}
            else {depthText = Long.toString(dd.Dive_Profile[x-1][y][0]);}
            addEditDiveLevelsDepth[y] = new TextField("Depth (ft)", depthText, 3, TextField.NUMERIC);

            String timeText;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {timeText = null;}
            else {timeText = Long.toString(dd.Dive_Profile[x-1][y][1]);}
            addEditDiveLevelsTime[y] = new TextField("Time (min)", timeText, 2, TextField.NUMERIC);

            // The popup lists bottom and both-type mixes only, so its indexes differ from gas list
            // indexes.
            addEditDiveLevelsGas[y] = new ChoiceGroup(null, Choice.POPUP);
            int a;
            for (a=0; a<mixes; a++) {
                if (gd.DecoMix_Flag[a]==0||gd.DecoMix_Flag[a]==2) {
                    addEditDiveLevelsGas[y].append(gd.Mix_Name[a], null);
                }
            }
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {
                addEditDiveLevelsGas[y].setSelectedIndex(0, true);
            }
            else {
                // The stored mix index becomes a name that is matched against the popup entries.
                // If the mix is not in the popup, the first entry stays selected.
                int b = (int)dd.Dive_Profile[x-1][y][2];
                String mixName = gd.Mix_Name[b];
                for (a=0; a<addEditDiveLevelsGas[y].size(); a++) {
                    if (mixName.equals(addEditDiveLevelsGas[y].getString(a))) {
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
        if (JD.MAX_DECO_MIXES > 0) {
            int z = 0;
            // stopRow[z] remembers which Deco_Settings row gave field z its depth, so the stop
            // time below is read from the same row.
            int[] stopRow = new int[JD.MAX_MIXES];
            boolean decogasheader = false;
            for (y=0; y<mixes; y++) {
                // Mixes flagged 1 or 2 each get a switch depth field, numbered z in list order.
                if (gd.DecoMix_Flag[y]==1||gd.DecoMix_Flag[y]==2) {
                    if (!purpose.equals("add")) {
                        String switchDepthText = null;
                        int a;
                        for (a=0; a<numberdecomixes; a++) {
                            // Deco rows store mix indexes, which are matched here against list
                            // position y.
                            if (dd.Deco_Settings[x-1][a][1] == y) {
                                switchDepthText = Long.toString(dd.Deco_Settings[x-1][a][0]);
                                stopRow[z] = a;
                                break;
                            }
                        }
                        addEditDecoSwitchDepthGas[z] = new TextField(gd.Mix_Name[y] + " (ft)", switchDepthText, 3, TextField.NUMERIC);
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
                for (y=0; y<z; y++) {
                    String stopTimeText = "";
                    // A prefilled depth field takes its time from the Deco_Settings row that
                    // gave its depth.
                    if (!purpose.equals("add")&&addEditDecoSwitchDepthGas[y].size()>0) {
                        stopTimeText = Long.toString(dd.Deco_Settings[x-1][stopRow[y]][2]);
                    }
                    // The time label replaces the five-character suffix of the depth label, so
                    // EAN50 (ft) becomes EAN50 (min).
                    addStopTime[y] = new TextField((addEditDecoSwitchDepthGas[y].getLabel()).
                            substring(0, addEditDecoSwitchDepthGas[y].getLabel().length()-5)+ " (min)",
                        stopTimeText, 2, TextField.NUMERIC);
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
        // Works like buildDiveAddEditForm, plus a setpoint per level and MAX_CCR_DECO_SETTINGS
        // rows of deco depth, setpoint and diluent. Bailout mixes get depth fields only, with no
        // stop times.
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
            String intervalText = null;
            if (purpose.equals("add")) {intervalText = null;}
            else {intervalText = (MathFP.toString(MathFP.round(MathFP.div(MathFP.toFP(dd.Surface_Interval[x-2]),
                MathFP.toFP(60)),1))).substring(0, 3);}
            add_dive.append(new StringItem("Surface Interval\n", ""));
            addEditSurfaceInterval = new TextField("(hr)", intervalText, 3, TextField.DECIMAL);
            add_dive.append(addEditSurfaceInterval);
        }

        // Dive Levels (Add or Edit)
        int totaldiveprofilelevels = 0;
        if (purpose.equals("edit")) {
            for (; dd.Dive_Profile[x-1][totaldiveprofilelevels][0]!=999; totaldiveprofilelevels++) {/*counter*/}
        }
        add_dive.append(new StringItem("Dive Levels\n", ""));
        for (y=0; y<sd.Number_Levels; y++) {
            String depthText;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {depthText = null;}
            else {depthText = Long.toString(dd.Dive_Profile[x-1][y][0]);}
            addEditDiveLevelsDepth[y] = new TextField("Depth (ft)", depthText, 3, TextField.NUMERIC);

            String timeText;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {timeText = null;}
            else {timeText = Long.toString(dd.Dive_Profile[x-1][y][1]);}
            addEditDiveLevelsTime[y] = new TextField("Time (min)", timeText, 2, TextField.NUMERIC);

            String ppo2Text;
            if (purpose.equals("add")||y>=totaldiveprofilelevels) {ppo2Text = null;}
            else {ppo2Text = (MathFP.toString(MathFP.round(dd.Dive_Profile[x-1][y][3],1))).substring(0, 3);}
            addEditDiveLevelsPPO2[y] = new TextField("PPO2 (atm)", ppo2Text, 3, TextField.DECIMAL);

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
                String mixName = gd.Mix_Name[b];
                for(a=0; a<addEditDiveLevelsGas[y].size(); a++) {
                    if (mixName.equals(addEditDiveLevelsGas[y].getString(a))) {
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
            for (; dd.CCR_Deco_Settings[x-1][totalsetpointlevels][0] != 999; totalsetpointlevels++) {/*counter*/}
        }
        // Every CCR deco row is shown. In edit mode the stored rows are prefilled and the rest
        // stay empty.
        for (y=0; y<JD.MAX_CCR_DECO_SETTINGS; y++) {
            String depthText;
            if (purpose.equals("add")||y>=totalsetpointlevels) {depthText = null;}
            else {depthText = Long.toString(dd.CCR_Deco_Settings[x-1][y][0]);}
            addEditDecoCCRDepth[y] = new TextField("Depth (ft)", depthText, 3, TextField.NUMERIC);

            String ppo2Text;
            if (purpose.equals("add")||y>=totalsetpointlevels) {ppo2Text = null;}
            else {ppo2Text = (MathFP.toString(MathFP.round(dd.CCR_Deco_Settings[x-1][y][2],1))).substring(0, 3);}
            addEditDecoCCRPPO2[y] = new TextField("PPO2 (atm)", ppo2Text, 3, TextField.DECIMAL);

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
                // The stored diluent index is matched by name, just like in the level popups.
                int b = (int)dd.CCR_Deco_Settings[x-1][y][1];
                String mixName = gd.Mix_Name[b];
                for (a=0; a<addEditDecoCCRGas[y].size(); a++) {
                    if (mixName.equals(addEditDecoCCRGas[y].getString(a))) {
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
        if (JD.MAX_DECO_MIXES > 0) {
            int z = 0;
            boolean decogasheader = false;
            for (y=0; y<mixes; y++) {
                if (gd.DecoMix_Flag[y]==1 || gd.DecoMix_Flag[y]==2) {
                    if (!purpose.equals("add")) {
                        String switchDepthText = null;
                        int a;
                        for (a=0; a<numberdecomixes; a++) {
                            if (dd.Deco_Settings[x-1][a][1]==y) {
                                switchDepthText = Long.toString(dd.Deco_Settings[x-1][a][0]);
                                break;
                            }
                        }
                        addEditDecoSwitchDepthGas[z] = new TextField(gd.Mix_Name[y] + " (ft)", switchDepthText, 3, TextField.NUMERIC);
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


    // Add a new dive or update the last one from the edit fields
     private void addUpdateDive(String mode) {
        // Get the top level dive pointer
        int i = 0;
        // diveN is the next free slot when adding and the last dive otherwise, so any mode other
        // than add updates.
        int diveN = 0;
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
        String gas;
        // Mix index; keeps the previous value when a mix name is not found
        int mixIndex = 0;
        long td;
        long tt;
        // Only the first Number_Levels rows are read, the same count the form built.
        for (int j = 0; j < sd.Number_Levels; j++) { // Weed out bad data
            depth = addEditDiveLevelsDepth[j].getString();
            time = addEditDiveLevelsTime[j].getString();
            gas = addEditDiveLevelsGas[j].getString(addEditDiveLevelsGas[j].getSelectedIndex());
            int mixn = 0;
            // The selected name maps back to the first mix with that name. If none matches,
            // mixIndex keeps its previous value.
            for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                if (gas.equals(gd.Mix_Name[mixn])) {
                    mixIndex = mixn;
                    break;
                }
            }
            // Rows missing depth or time are skipped.
            if ((addEditDiveLevelsDepth[j].size() == 0) || (addEditDiveLevelsTime[j].size() == 0)) {
                continue;
            }
            td = Long.parseLong(depth);
            tt = Long.parseLong(time);
            // Valid rows are packed from row 0, so entries 100/20, empty and 60/10 give levels 0
            // and 1.
            if ((td > 0) && (td <=  JD.MAX_DIVE_DEPTH) && (tt > 0)) {
                //Get good numbers
                dd.Dive_Profile[diveN][n][0] = td;
                dd.Dive_Profile[diveN][n][1] = tt;
                dd.Dive_Profile[diveN][n][2] = mixIndex;
                n = n + 1; // Count good level data input
            }
        }
        // Mark end of dive
        dd.Dive_Profile[diveN][n][0] = 999L;
        // Enter surface interval
        if (diveN > 0) {
            // For a later dive, an empty interval field sets n to 0, which below removes the whole
            // dive.
            if (addEditSurfaceInterval.size() == 0) {
                            n = 0;
            } else {
                // Hours are capped at 100 and stored as whole minutes: 1.5 gives 90.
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
        // With no valid level, the 9999 marker goes on this dive and removes it from the series.
        // Otherwise the next slot gets the marker, which in update mode is where it already was.
        if (n == 0) { // Get rid of all null input (all levels bad)
            dd.Dive_Profile[diveN][0][0] = 9999L;
        } else {
            dd.Dive_Profile[diveN +1][0][0] = 9999L;
        }

        // Process deco mixes
        // Get # deco mixes
        int dm = 0;
        int lp = 0;
        // dm counts mixes flagged 1 or 2, the same mixes the form gave switch depth fields, so
        // field k belongs to the k-th such mix.
        while (gd.Fraction_Oxygen[lp] != 9999L) {
            if ((gd.DecoMix_Flag[lp] == 1) || (gd.DecoMix_Flag[lp] == 2)) {
                dm = dm + 1; // Have an OC deco mixture
            }
            lp = lp + 1;
        }

        // Weed out bad data
        int deci = 0;
        for (int k = 0; k < dm; k++) {
            // Empty depth fields are skipped. A filled one adds a row, and a blank time there
            // means no extra stop.
            if (addEditDecoSwitchDepthGas[k].size() > 0) {
                // Have a deco switch entry
                td = Long.parseLong(addEditDecoSwitchDepthGas[k].getString());
                // The mix is found from the field label with its five-character suffix removed, as
                // in EAN50 (ft).
                gas = addEditDecoSwitchDepthGas[k].getLabel().substring(0, (addEditDecoSwitchDepthGas[k].getLabel().length()) - 5);
                int mixn = 0;
                for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                    if (gas.equals(gd.Mix_Name[mixn])) {
                        mixIndex = mixn;
                        break;
                    }
                }
                dd.Deco_Settings[diveN][deci][0] = td;
                dd.Deco_Settings[diveN][deci][1] = mixIndex;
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
            // Rows stop once MAX_DECO_MIXES have been stored.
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
        // Chooses the slot the same way as addUpdateDive. Levels here also need a setpoint, and
        // bailout and CCR deco rows are read afterwards.
        int diveN = 0;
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
        int mixIndex = 0;
        long td;
        long tt;
        long ppo2;
        // Tracks the depth of the last valid level, which the bailout depth check uses.
        long lastLevelDepth = 0;
        for (int j = 0; j < sd.Number_Levels; j++) { // Weed out bad data
            depth = addEditDiveLevelsDepth[j].getString();
            time = addEditDiveLevelsTime[j].getString();
            pp = addEditDiveLevelsPPO2[j].getString();
            gas = addEditDiveLevelsGas[j].getString(addEditDiveLevelsGas[j].getSelectedIndex());
            int mixn = 0;
            for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                if (gas.equals(gd.Mix_Name[mixn])) {
                    mixIndex = mixn;
                    break;
                }
            }
            // A level needs depth, time and setpoint, or it is skipped.
            if ((addEditDiveLevelsDepth[j].size() == 0) || (addEditDiveLevelsTime[j].size() == 0) || (addEditDiveLevelsPPO2[j].size() == 0)) {
                continue;
            }
            td = Long.parseLong(depth);
            tt = Long.parseLong(time);
            ppo2 = MathFP.toFP(pp);
            // Setpoints must be above 0 and at most MAX_PO2.
            if ((td > 0) && (td <=  JD.MAX_DIVE_DEPTH) && (tt > 0) && (ppo2 > 0) && (ppo2 <= MathFP.toFP(JD.MAX_PO2))) {
                //Get good numbers
                dd.Dive_Profile[diveN][n][0] = td;
                dd.Dive_Profile[diveN][n][1] = tt;
                dd.Dive_Profile[diveN][n][2] = mixIndex;
                // PPO2 for CCR
                dd.Dive_Profile[diveN][n][3] = ppo2;
                n = n + 1; // Count good level data input
                lastLevelDepth = td;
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

        // bailoutEntered notes any bailout depth, and bailoutDeepEnough one at or below the last
        // level.
        boolean bailoutDeepEnough = false;
        boolean bailoutEntered = false;

        // Weed out bad data
        int deci = 0;
        for (int k = 0; k < dm; k++) {
            if (addEditDecoSwitchDepthGas[k].size() > 0) {
                // Have a deco switch entry
                bailoutEntered = true;
                td = Long.parseLong(addEditDecoSwitchDepthGas[k].getString());
                gas = addEditDecoSwitchDepthGas[k].getLabel().substring(0, (addEditDecoSwitchDepthGas[k].getLabel().length()) - 5);
                int mixn = 0;
                for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                    if (gas.equals(gd.Mix_Name[mixn])) {
                        mixIndex = mixn;
                        break;
                    }
                }
                // Example: with a last level at 150 ft, a bailout starting only at 120 ft is not
                // deep enough, while one at 150 ft or deeper is.
                if (td >= lastLevelDepth) {
                    bailoutDeepEnough = true;
                }
                dd.Deco_Settings[diveN][deci][0] = td;
                dd.Deco_Settings[diveN][deci][1] = mixIndex;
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
        if (!bailoutDeepEnough) {
            // All bailout rows are dropped when none is deep enough. The error flag is raised only
            // if some were entered, so leaving them all empty is not an error.
            dd.Deco_Settings[diveN][0][0] = 999L;
            if (bailoutEntered) {
                deepBailOutMixError = true;
            }
        }

        // Now process CCR data
        int ccrci = 0;
        // CCR deco rows need a depth and a setpoint. The depth is not range-checked, and an
        // out-of-range setpoint drops the row.
        for (int k=0; k < JD.MAX_CCR_DECO_SETTINGS; k++) {
            depth = addEditDecoCCRDepth[k].getString();
            pp = addEditDecoCCRPPO2[k].getString();
            gas = addEditDecoCCRGas[k].getString(addEditDecoCCRGas[k].getSelectedIndex());
            if ((addEditDecoCCRDepth[k].size() == 0) || (addEditDecoCCRPPO2[k].size() == 0)) {
               continue;
            }
            td = Long.parseLong(depth);
            ppo2 = MathFP.toFP(pp);
            int mixn = 0;
            for (mixn = 0; mixn < JD.MAX_MIXES; mixn++) {
                if (gas.equals(gd.Mix_Name[mixn])) {
                    mixIndex = mixn;
                    break;
                }
            }
            if ((ppo2 <= 0) || (ppo2 > MathFP.toFP(JD.MAX_PO2))) {
               continue;
            }
           //Get good CCR deco settings
            dd.CCR_Deco_Settings[diveN][ccrci][0] = td;
            dd.CCR_Deco_Settings[diveN][ccrci][1] = mixIndex;
            dd.CCR_Deco_Settings[diveN][ccrci][2] = ppo2;
            ccrci = ccrci + 1;
        }
        // Mark end of CCR deco settings
        dd.CCR_Deco_Settings[diveN][ccrci][0] = 999L;
    }

    /**
     * Nulls the edit-field references so the fields of old forms can be collected. Array entries
     * from index 1 up are cleared while index 0 of each array is kept, and all single field
     * references are cleared. A handler must read the fields it needs before calling a builder
     * that runs this.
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
        systemChoice = null;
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
     * Reads sd.Altitude_of_Dive, which is also what every caller here passes. Under VPM-B the
     * value from calcBarometricPressure is divided by 33 and multiplied by Units_Factor, so an
     * input of 33 gives 32.808.
     */
    private long getBarometricPressure(long altitude) {
        long calcBarometricPressure = sd.calcBarometricPressure(sd.Altitude_of_Dive);
        if (sd.VPMBalgorithm) {
            calcBarometricPressure = MathFP.mul(MathFP.div(calcBarometricPressure, MathFP.toFP("33")), Units_Factor);
        }
        return calcBarometricPressure;
    }

    /*
     * Debug output helpers
     */
    public static void disp(long temp) {
        // These helpers print a value on standard output. dispFP prints a fixed-point value in its
        // decimal text form.
        System.out.println(Long.toString(temp));
    }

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
