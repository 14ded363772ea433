package BrabeNia;

/** Placeholder until the engine lands: reports that the calculation is not there yet. */
public class CalculateDiveSeries extends Thread {

    public boolean calculationReady = false;
    private UserInterface ui;

    public CalculateDiveSeries(BrabeNia_2 JD, SettingsData sd, GasData gd, DiveData dd, UserInterface ui) {
        this.ui = ui;
    }

    public void run() {
        ui.computationError = "Calculation not available yet.";
        calculationReady = true;
    }

    public void stopIt() {
    }
}
