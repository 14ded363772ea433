package BrabeNia;

/**
 * Real-gas blending with the Van der Waals equation of state, (P + a n^2/V^2)(V - n b) = n R T,
 * run on its own thread for the Mix Tools.
 *
 * "mix": the cylinder holds the old mix at mixPStart; the first gas (O2 when mixO2First, else He)
 * is added, then the second, then air up to mixPEnd, so that the cylinder ends with the desired
 * mix. PMixData holds the whole psi to fill to: He in [0], O2 in [1] (0 where that gas is not
 * added), air in [2].
 * "top": the old mix at mixPStart is topped to mixPEnd with the topping mix; PTopData holds the
 * He % in [0] and the O2 % in [1] of the result, whole.
 *
 * Units inside: bar (absolute: the gauge psi plus one atmosphere), liters, moles, Kelvin. The gas
 * constants a (L^2 bar/mol^2) and b (L/mol) are the published ones of O2, He and N2; a mix takes
 * a = (sum x_i sqrt(a_i))^2 and b = sum x_i b_i. Air is 21 % O2 and 79 % N2. A blend that can't be
 * made sets ui.computationError. All numbers with fractions are MathFP values.
 */
public class GasMixing extends Thread {

    // gas indices of the mole arrays; He and O2 as in PMixData
    private static final int HE = 0;
    private static final int O2 = 1;
    private static final int N2 = 2;

    private static final long[] SQRT_A = {MathFP.sqrt(MathFP.toFP("0.0346")), MathFP.sqrt(MathFP.toFP("1.382")),
            MathFP.sqrt(MathFP.toFP("1.370"))};
    private static final long[] B = {MathFP.toFP("0.0238"), MathFP.toFP("0.03186"), MathFP.toFP("0.0387")};
    private static final long R = MathFP.toFP("0.0831446"); // L bar / (K mol)
    private static final long BAR_PER_PSI = MathFP.toFP("0.0689476");
    private static final long ATM_PSI = MathFP.toFP("14.6959");
    private static final long ONE = MathFP.toFP(1);
    private static final long HUNDRED = MathFP.toFP(100);
    // below this many moles a gas counts as not added (and a small shortfall as none)
    private static final long TINY = MathFP.toFP("0.001");

    public volatile boolean calculationReady = false;
    public boolean doMix;
    public long[] PMixData = new long[3];
    public long[] PTopData = new long[2];

    private UserInterface ui;
    private volatile boolean stopped = false;
    private long RT; // R times the temperature in Kelvin
    private long volume; // liters

    public GasMixing(BrabeNia_2 JD, UserInterface ui, String mode) {
        this.ui = ui;
        doMix = "mix".equals(mode);
    }

    /** Computes, writes the results or ui.computationError, and sets calculationReady last. */
    public void run() {
        String error;
        try {
            // Kelvin from degrees Fahrenheit; far below this the gases are no longer above their
            // critical temperatures and the equation has more than one density for a pressure.
            long kelvin = MathFP.div(MathFP.toFP((ui.mixT - 32) * 5), MathFP.toFP(9)) + MathFP.toFP("273.15");
            if (kelvin < MathFP.toFP(200)) {
                error = "Temperature too low!";
            } else {
                RT = MathFP.mul(R, kelvin);
                volume = MathFP.toFP(ui.mixV);
                error = doMix ? mix() : top();
            }
        } catch (ArithmeticException e) {
            // still report, so that the waiting form does not stay
            error = "Calculation failed!";
        }
        if (error != null) {
            ui.computationError = error;
        }
        calculationReady = true;
    }

    /** Ends the topping iteration early; the UserInterface calls it once the result is read. */
    public void stopIt() {
        stopped = true;
    }

    /** The fill-to pressures of a blend; returns an error text when it can't be made. */
    private String mix() {
        long[] start = moles(ui.mixPStart, fractions(ui.mixO2Start, ui.mixHeStart));
        long[] end = moles(ui.mixPEnd, fractions(ui.mixO2End, ui.mixHeEnd));
        long addHe = end[HE] - start[HE];
        long addAir = MathFP.div(end[N2] - start[N2], MathFP.toFP("0.79"));
        long addO2 = end[O2] - start[O2] - MathFP.mul(addAir, MathFP.toFP("0.21"));
        if (addHe < -TINY) {
            return "Too much He in the old mix!";
        }
        if (addAir < -TINY) {
            return "Too much N2 in the old mix!";
        }
        if (addO2 < -TINY) {
            return "Too much O2 for this mix!";
        }
        // first and second gas in fill order
        int first = ui.mixO2First ? O2 : HE;
        int second = ui.mixO2First ? HE : O2;
        long[] add = new long[3];
        add[O2] = addO2;
        add[HE] = addHe;
        long[] cylinder = start;
        PMixData[HE] = 0;
        PMixData[O2] = 0;
        for (int step = 0; step < 2; step++) {
            int gas = step == 0 ? first : second;
            if (add[gas] > TINY) {
                cylinder[gas] += add[gas];
                PMixData[gas] = gaugePsi(cylinder);
            }
        }
        PMixData[2] = ui.mixPEnd;
        return null;
    }

    /** The mix after topping; returns an error text when the top-up can't reach. */
    private String top() {
        long[] start = moles(ui.mixPStart, fractions(ui.mixO2Start, ui.mixHeStart));
        long[] topGas = fractions(ui.mixO2Top, ui.mixHeTop);
        long startTotal = start[O2] + start[HE] + start[N2];
        long pEnd = absoluteBar(ui.mixPEnd);
        // The end composition depends on how much is added: settle both together, starting from
        // the old contents plus the topping gas for the pressure difference.
        long total = startTotal + MathFP.mul(density(pEnd, topGas) - density(absoluteBar(ui.mixPStart), topGas), volume);
        long[] cylinder = new long[3];
        for (int i = 0; i < 100 && !stopped; i++) {
            long added = total - startTotal;
            if (added <= 0) {
                return "Top-up can't reach this pressure!";
            }
            for (int g = 0; g < 3; g++) {
                cylinder[g] = start[g] + MathFP.mul(added, topGas[g]);
            }
            long next = MathFP.mul(density(pEnd, fractions(cylinder)), volume);
            long change = next - total;
            total = next;
            if (change <= 2 && change >= -2) {
                break;
            }
        }
        long[] x = fractions(cylinder);
        PTopData[0] = MathFP.toLong(MathFP.mul(x[HE], HUNDRED));
        PTopData[1] = MathFP.toLong(MathFP.mul(x[O2], HUNDRED));
        return null;
    }

    /** Mole fractions O2, He, N2 of whole percents; N2 is the rest. */
    private static long[] fractions(long o2Percent, long hePercent) {
        long[] x = new long[3];
        x[O2] = MathFP.div(MathFP.toFP(o2Percent), HUNDRED);
        x[HE] = MathFP.div(MathFP.toFP(hePercent), HUNDRED);
        x[N2] = ONE - x[O2] - x[HE];
        return x;
    }

    /** Mole fractions of amounts of each gas. */
    private static long[] fractions(long[] moles) {
        long total = moles[O2] + moles[HE] + moles[N2];
        long[] x = new long[3];
        for (int g = 0; g < 3; g++) {
            x[g] = MathFP.div(moles[g], total);
        }
        return x;
    }

    /** The moles of each gas of a mix at a gauge pressure in the cylinder. */
    private long[] moles(long psi, long[] x) {
        long n = MathFP.mul(density(absoluteBar(psi), x), volume);
        long[] m = new long[3];
        for (int g = 0; g < 3; g++) {
            m[g] = MathFP.mul(n, x[g]);
        }
        return m;
    }

    /** The gauge pressure, whole psi, of these moles in the cylinder. */
    private long gaugePsi(long[] moles) {
        long[] x = fractions(moles);
        long rho = MathFP.div(moles[O2] + moles[HE] + moles[N2], volume);
        long bar = pressure(rho, mixA(x), mixB(x));
        return MathFP.toLong(MathFP.div(bar, BAR_PER_PSI) - ATM_PSI);
    }

    private static long absoluteBar(long psi) {
        return MathFP.mul(MathFP.toFP(psi) + ATM_PSI, BAR_PER_PSI);
    }

    private static long mixA(long[] x) {
        long s = 0;
        for (int g = 0; g < 3; g++) {
            s += MathFP.mul(x[g], SQRT_A[g]);
        }
        return MathFP.mul(s, s);
    }

    private static long mixB(long[] x) {
        long s = 0;
        for (int g = 0; g < 3; g++) {
            s += MathFP.mul(x[g], B[g]);
        }
        return s;
    }

    /** Van der Waals pressure (bar) at molar density rho (mol/L): rho RT / (1 - b rho) - a rho^2. */
    private long pressure(long rho, long a, long b) {
        long free = ONE - MathFP.mul(b, rho);
        if (free <= 0) {
            throw new ArithmeticException("denser than the gas can be");
        }
        return MathFP.div(MathFP.mul(rho, RT), free) - MathFP.mul(a, MathFP.mul(rho, rho));
    }

    /**
     * The molar density (mol/L) of a mix at an absolute pressure (bar): Newton's method on the
     * Van der Waals equation, kept inside a bracket 0 < rho < 1/b that halves when a step leaves
     * it (above the critical temperatures the pressure rises with the density, so one root).
     */
    private long density(long bar, long[] x) {
        long a = mixA(x);
        long b = mixB(x);
        long lo = 0;
        long hi = MathFP.div(ONE, b) - 1;
        long rho = MathFP.div(bar, RT); // ideal gas
        if (rho >= hi) {
            rho = hi >> 1;
        }
        for (int i = 0; i < 200 && hi - lo > 2; i++) {
            long f = pressure(rho, a, b) - bar;
            if (f > 0) {
                hi = rho;
            } else {
                lo = rho;
            }
            long free = ONE - MathFP.mul(b, rho);
            long slope = MathFP.div(RT, MathFP.mul(free, free)) - 2 * MathFP.mul(a, rho);
            long next = slope > 0 ? rho - MathFP.div(f, slope) : lo - 1;
            if (next <= lo || next >= hi) {
                next = lo + ((hi - lo) >> 1);
            }
            long step = next - rho;
            rho = next;
            if (step <= 1 && step >= -1) {
                break;
            }
        }
        return rho;
    }
}
