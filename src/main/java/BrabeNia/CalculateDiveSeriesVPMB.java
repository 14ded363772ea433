package BrabeNia;

/**
 * Decompression engine: the varying permeability model with Boyle's law compensation (VPM-B,
 * Yount, Maiken and Baker), open circuit and CCR. Everything but the stop schedule comes from
 * CalculateDiveSeries; this class tracks the gas nuclei through the series (crushing on descent,
 * regeneration, excitation by the actual supersaturation of earlier dives) and replaces the
 * ascent by the VPM-B schedule, with the critical volume algorithm when
 * sd.Critical_Volume_Algorithm.
 *
 * Units: pressures in feet of sea water (fsw), nucleus radii in micrometres, times in minutes,
 * all MathFP. Surface tensions are turned into fsw micrometres with 33 fsw = 101325 Pa.
 */
public class CalculateDiveSeriesVPMB extends CalculateDiveSeries {

    private static final long ONE = MathFP.toFP(1);
    private static final long HUNDRED = MathFP.toFP(100);
    private static final long LN2 = MathFP.toFP("0.693147");
    /** A surface tension in N/m as fsw um (33 fsw = 101325 Pa). */
    private static final long N_PER_M = MathFP.div(MathFP.toFP(1000000), MathFP.div(MathFP.toFP(101325), MathFP.toFP(33)));
    /** Surface tension gamma 0.0179 N/m and skin compression gamma_c 0.257 N/m. */
    private static final long GAMMA = MathFP.toFP("0.0179");
    private static final long GAMMA_C = MathFP.toFP("0.257");
    /** 2 gamma: the surface tension pressure of a bubble times its radius, fsw um. */
    private static final long TWO_GAMMA = 2 * MathFP.mul(GAMMA, N_PER_M);
    /** 2 (gamma_c - gamma): crushing pressure times the change of 1/radius, fsw um. */
    private static final long TWO_SKIN = 2 * MathFP.mul(GAMMA_C - GAMMA, N_PER_M);
    /** 2 gamma (gamma_c - gamma) / gamma_c: allowable gradient times nucleus radius, fsw um. */
    private static final long GRADIENT_RADIUS = MathFP.div(MathFP.mul(TWO_GAMMA, GAMMA_C - GAMMA), GAMMA_C);
    /** gamma / gamma_c. */
    private static final long TENSION_RATIO = MathFP.div(GAMMA, GAMMA_C);
    /** Critical radii (um) at nominal conservatism. */
    private static final long RADIUS_N2 = MathFP.toFP("0.55");
    private static final long RADIUS_HE = MathFP.toFP("0.45");
    /** Critical volume parameter lambda (fsw min) and nucleus regeneration time constant (min). */
    private static final long LAMBDA = MathFP.toFP(7500);
    private static final long REGENERATION = MathFP.toFP(20160);
    /** Gradient at which the nucleus skin turns impermeable: 8.2 atm. */
    private static final long ONSET_IMPERMEABLE = MathFP.mul(MathFP.toFP("8.2"), MathFP.toFP(33));
    /** O2, CO2 and other gases in the tissues: 102 mmHg. */
    private static final long OTHER_GASES = MathFP.div(MathFP.mul(MathFP.toFP(102), MathFP.toFP(33)), MathFP.toFP(760));
    private static final long MAX_STOP = MathFP.toFP(999);
    private static final int MAX_ITERATIONS = 20;

    /** Critical radii of this calculation (conservatism applied) and the nuclei of this dive. */
    private long radiusN2, radiusHe;
    private long[] adjustedN2 = new long[16], adjustedHe = new long[16];
    private long[] crushN2 = new long[16], crushHe = new long[16];
    /** Tension and ambient pressure after the previous descent/level segment, and the onset. */
    private long[] lastTension = new long[16];
    private long lastAmbient;
    private boolean[] impermeable = new boolean[16];
    private long[] onsetTension = new long[16], onsetRadiusN2 = new long[16], onsetRadiusHe = new long[16];
    /** Gradients of the dive's ascent: initial, in use, Boyle compensated for the next stop. */
    private long[] initialN2 = new long[16], initialHe = new long[16];
    private long[] regenCrushN2 = new long[16], regenCrushHe = new long[16];
    private long[] gradN2 = new long[16], gradHe = new long[16];
    private long[] decoN2 = new long[16], decoHe = new long[16];
    /** Largest supersaturation (tension - ambient) reached in the dive's ascent. */
    private long[] maxActual = new long[16];
    /** Runtime at which the ascent entered the decompression zone. */
    private long decoZoneStart;

    public CalculateDiveSeriesVPMB(BrabeNia_2 JD, SettingsData sd, GasData gd, DiveData dd, UserInterface ui) {
        super(JD, sd, gd, dd, ui);
    }

    // ------------------------------------------------------------------ nuclei through the series

    protected void startSeries() {
        // the surface pressure as the program shows it for VPM-B (10 msw = 32.808 ft per bar)
        surface = MathFP.mul(MathFP.div(surface, MathFP.toFP(33)), MathFP.toFP("32.808"));
        waterVapour = MathFP.toFP("1.607");
        long scale = MathFP.div(HUNDRED + MathFP.toFP(sd.Conservativity_Percent), HUNDRED);
        radiusN2 = MathFP.mul(RADIUS_N2, scale);
        radiusHe = MathFP.mul(RADIUS_HE, scale);
        for (int i = 0; i < 16; i++) {
            adjustedN2[i] = radiusN2;
            adjustedHe[i] = radiusHe;
        }
        // tissues are saturated with air after this hook
        long air = MathFP.mul(surface - waterVapour, MathFP.toFP("0.79"));
        newDive(air);
    }

    /**
     * Nuclei excited by the last dive's supersaturation (smaller radii than the critical ones)
     * regenerate over the surface interval; what is left makes the next dive more conservative.
     */
    protected void surfaceInterval(long minutes) {
        long left = MathFP.exp(-MathFP.div(minutes, REGENERATION));
        for (int i = 0; i < 16; i++) {
            adjustedN2[i] = excitedRadius(radiusN2, initialN2[i], regenCrushN2[i], maxActual[i], left);
            adjustedHe[i] = excitedRadius(radiusHe, initialHe[i], regenCrushHe[i], maxActual[i], left);
        }
        newDive(-1);
    }

    /** The radius whose initial gradient with this crushing pressure is the actual one, regenerating. */
    private static long excitedRadius(long critical, long initialGradient, long crush, long actual, long left) {
        if (actual <= initialGradient || actual <= 0) {
            return critical;
        }
        long excited = MathFP.div(GRADIENT_RADIUS, actual - MathFP.mul(TENSION_RATIO, crush));
        return critical + MathFP.mul(critical - excited, left);
    }

    /** Clears the nucleus state of a dive; inertAtSurface < 0: take the tissues as they are. */
    private void newDive(long inertAtSurface) {
        for (int i = 0; i < 16; i++) {
            crushN2[i] = 0;
            crushHe[i] = 0;
            impermeable[i] = false;
            maxActual[i] = 0;
            lastTension[i] = (inertAtSurface < 0 ? pN2[i] + pHe[i] : inertAtSurface) + OTHER_GASES;
        }
        lastAmbient = surface;
    }

    /**
     * Crushing pressure after a descent/level segment: ambient minus the tissue tension while the
     * skin is permeable; beyond the onset of impermeability the gas in the nucleus is fixed and
     * compressed by Boyle's law.
     */
    protected void afterSegment(long depth) {
        long ambient = depth + surface;
        for (int i = 0; i < 16; i++) {
            long tension = pN2[i] + pHe[i] + OTHER_GASES;
            long gradient = ambient - tension;
            if (gradient > ONSET_IMPERMEABLE && !impermeable[i]) {
                long lastGradient = lastAmbient - lastTension[i];
                long f = gradient > lastGradient ? MathFP.div(ONSET_IMPERMEABLE - lastGradient, gradient - lastGradient) : 0;
                if (f < 0) {
                    f = 0;
                }
                impermeable[i] = true;
                onsetTension[i] = lastTension[i] + MathFP.mul(f, tension - lastTension[i]);
                onsetRadiusN2[i] = radiusAfterCrush(adjustedN2[i], ONSET_IMPERMEABLE);
                onsetRadiusHe[i] = radiusAfterCrush(adjustedHe[i], ONSET_IMPERMEABLE);
            }
            long cN2, cHe;
            if (gradient > ONSET_IMPERMEABLE) {
                cN2 = impermeableCrush(adjustedN2[i], onsetRadiusN2[i], onsetTension[i], ambient);
                cHe = impermeableCrush(adjustedHe[i], onsetRadiusHe[i], onsetTension[i], ambient);
            } else {
                cN2 = gradient;
                cHe = gradient;
            }
            if (cN2 > crushN2[i]) {
                crushN2[i] = cN2;
            }
            if (cHe > crushHe[i]) {
                crushHe[i] = cHe;
            }
            lastTension[i] = tension;
        }
        lastAmbient = ambient;
    }

    /** Radius of a nucleus of critical radius r0 after a crushing pressure (permeable skin). */
    private static long radiusAfterCrush(long r0, long crush) {
        return MathFP.div(ONE, MathFP.div(ONE, r0) + MathFP.div(crush, TWO_SKIN));
    }

    /**
     * Impermeable nucleus: its gas (onsetTension at radius rOn) is compressed until
     * ambient - gas pressure = 2 (gamma_c - gamma) (1/r - 1/r0), i.e.
     * (ambient + TWO_SKIN/r0) r^3 - TWO_SKIN r^2 - onsetTension rOn^3 = 0, r below rOn.
     */
    private static long impermeableCrush(long r0, long rOn, long onsetTension, long ambient) {
        long a = ambient + MathFP.div(TWO_SKIN, r0);
        long c = MathFP.mul(onsetTension, cube(rOn));
        long lo = 0, hi = rOn;
        for (int n = 0; n < 40; n++) {
            long r = (lo + hi) / 2;
            long f = MathFP.mul(a, cube(r)) - MathFP.mul(TWO_SKIN, MathFP.mul(r, r)) - c;
            if (f > 0) {
                hi = r;
            } else {
                lo = r;
            }
        }
        if (hi <= 0) {
            return 0;
        }
        return MathFP.mul(TWO_SKIN, MathFP.div(ONE, hi) - MathFP.div(ONE, r0));
    }

    private static long cube(long x) {
        return MathFP.mul(MathFP.mul(x, x), x);
    }

    // ------------------------------------------------------------------ VPM-B schedule

    /**
     * The nuclei crushed in this dive regenerate over its runtime; that gives the initial
     * allowable gradients. The schedule is then computed with them, and with the critical volume
     * algorithm repeated with relaxed gradients until the time in the decompression zone changes
     * by no more than a minute.
     */
    protected void decompress(long fromDepth) {
        long left = MathFP.exp(-MathFP.div(runTime > 0 ? runTime : 0, REGENERATION));
        for (int i = 0; i < 16; i++) {
            regenCrushN2[i] = regenerate(adjustedN2[i], crushN2[i], left);
            regenCrushHe[i] = regenerate(adjustedHe[i], crushHe[i], left);
            initialN2[i] = MathFP.div(GRADIENT_RADIUS, adjustedN2[i]) + MathFP.mul(TENSION_RATIO, regenCrushN2[i]);
            initialHe[i] = MathFP.div(GRADIENT_RADIUS, adjustedHe[i]) + MathFP.mul(TENSION_RATIO, regenCrushHe[i]);
            gradN2[i] = initialN2[i];
            gradHe[i] = initialHe[i];
        }
        saveState();
        long lastZoneTime = 0;
        boolean again = false;
        for (int iteration = 0; ; iteration++) {
            if (iteration > 0) {
                restoreState();
            }
            schedule(fromDepth);
            long zoneTime = runTime - decoZoneStart;
            if (!sd.Critical_Volume_Algorithm || firstStopDepth == 0 || iteration >= MAX_ITERATIONS) {
                return;
            }
            if (again) {
                long change = zoneTime - lastZoneTime;
                if (change <= ONE && change >= -ONE) {
                    return;
                }
            }
            lastZoneTime = zoneTime;
            again = true;
            long surfaceN2 = MathFP.mul(surface - waterVapour, MathFP.toFP("0.79"));
            for (int i = 0; i < 16; i++) {
                long excessHe = pHe[i] > 0 ? pHe[i] : 0;
                long excessN2 = pN2[i] > surfaceN2 ? pN2[i] - surfaceN2 : 0;
                long surfaceTime = 0;
                if (excessHe + excessN2 > 0) {
                    surfaceTime = MathFP.div(MathFP.mul(excessHe, timeConstant(HE_HALFTIME[i]))
                            + MathFP.mul(excessN2, timeConstant(N2_HALFTIME[i])), excessHe + excessN2);
                }
                long t = zoneTime + surfaceTime;
                gradN2[i] = criticalVolume(initialN2[i], regenCrushN2[i], t);
                gradHe[i] = criticalVolume(initialHe[i], regenCrushHe[i], t);
            }
        }
    }

    /** Crushing pressure left when the crushed nucleus has regenerated by the factor left. */
    private static long regenerate(long r0, long crush, long left) {
        if (crush <= 0) {
            return 0;
        }
        long crushed = radiusAfterCrush(r0, crush);
        long regenerated = r0 + MathFP.mul(crushed - r0, left);
        return MathFP.mul(TWO_SKIN, MathFP.div(ONE, regenerated) - MathFP.div(ONE, r0));
    }

    private static long timeConstant(long halfTime) {
        return MathFP.div(halfTime, LN2);
    }

    /**
     * Critical volume: the gradient G that keeps the released gas volume at lambda over the
     * decompression and surface phase time t: G (G - G0) t = lambda (gamma/gamma_c)
     * (G - (gamma/gamma_c) crush), the larger root.
     */
    private static long criticalVolume(long initial, long crush, long t) {
        if (t < ONE) {
            t = ONE;
        }
        long b = initial + MathFP.div(MathFP.mul(LAMBDA, TENSION_RATIO), t);
        long c = MathFP.div(MathFP.mul(MathFP.mul(TENSION_RATIO, TENSION_RATIO), MathFP.mul(LAMBDA, crush)), t);
        long d = MathFP.mul(b, b) - 4 * c;
        long g = (b + MathFP.sqrt(d > 0 ? d : 0)) / 2;
        return g > initial ? g : initial;
    }

    /**
     * One ascent with the gradients in gradN2/gradHe: free ascent over the stop grid while the
     * ceiling allows the next depth, then a stop at every depth of the grid (whole minutes, at
     * least one; the extra minutes after a gas switch first) until the ceiling with the
     * gradients Boyle compensated from the first stop to the next stop is no deeper than that
     * stop.
     */
    private void schedule(long fromDepth) {
        firstStopDepth = 0;
        decoZoneStart = -1;
        for (int i = 0; i < 16; i++) {
            maxActual[i] = 0;
        }
        long cur = fromDepth;
        setGasForDepth(cur);
        long lastSuper = watchZone(cur, -1, runTime);
        long lastTime = runTime;
        while (cur > 0) {
            long next = stopAbove(cur);
            if (cur != fromDepth && ceiling(gradN2, gradHe) > next) {
                break;
            }
            travel(cur, next, sd.Rate_Ascent);
            cur = next;
            lastSuper = watchZone(cur, lastSuper, lastTime);
            lastTime = runTime;
            if (cur > 0) {
                setGasForDepth(cur);
            }
        }
        if (decoZoneStart < 0) {
            decoZoneStart = runTime;
        }
        long anchor = cur;
        while (cur > 0) {
            long next = stopAbove(cur);
            compensate(anchor, next);
            long minutes = MathFP.toFP(extraStopMinutes > 0 ? extraStopMinutes : 1);
            extraStopMinutes = 0;
            segment(cur, cur, minutes);
            watchZone(cur, 0, runTime);
            while (ceiling(decoN2, decoHe) > next) {
                if (minutes > MAX_STOP) {
                    if (ui.computationError == null) {
                        ui.computationError = "No plan: a stop at " + MathFP.toLong(cur) + "ft would last over 999 min.";
                    }
                    throw new RuntimeException("Decompression too long");
                }
                segment(cur, cur, ONE);
                minutes += ONE;
                watchZone(cur, 0, runTime);
            }
            if (firstStopDepth == 0) {
                firstStopDepth = cur;
            }
            addStopRow(cur, minutes);
            travel(cur, next, next == 0 ? sd.Rate_Last_Deco_Stop : sd.Rate_During_Deco);
            cur = next;
            watchZone(cur, 0, runTime);
            if (cur > 0) {
                setGasForDepth(cur);
            }
        }
    }

    /**
     * Supersaturation (largest tension minus ambient) at depth; records the largest per
     * compartment, and the runtime where the ascent entered the decompression zone, interpolated
     * from the previous point (lastSuper at lastTime).
     */
    private long watchZone(long depth, long lastSuper, long lastTime) {
        long ambient = depth + surface;
        long most = Long.MIN_VALUE;
        for (int i = 0; i < 16; i++) {
            long s = pN2[i] + pHe[i] + OTHER_GASES - ambient;
            if (s > maxActual[i]) {
                maxActual[i] = s;
            }
            if (s > most) {
                most = s;
            }
        }
        if (decoZoneStart < 0 && most >= 0) {
            if (lastSuper < 0 && most > lastSuper) {
                decoZoneStart = lastTime + MathFP.div(MathFP.mul(runTime - lastTime, -lastSuper), most - lastSuper);
            } else {
                decoZoneStart = runTime;
            }
        }
        return most;
    }

    /** Deco gradients for the next stop: the bubbles of the first stop grown by Boyle's law. */
    private void compensate(long firstStop, long next) {
        long p1 = firstStop + surface, p2 = next + surface;
        for (int i = 0; i < 16; i++) {
            decoN2[i] = boyle(gradN2[i], p1, p2);
            decoHe[i] = boyle(gradHe[i], p1, p2);
        }
    }

    /**
     * The bubble radius of gradient g1 at ambient p1 grows to r2 at p2 with
     * (p + 2 gamma / r) r^3 constant; the compensated gradient belongs to r2.
     */
    private static long boyle(long g1, long p1, long p2) {
        if (g1 <= 0 || p2 >= p1) {
            return g1;
        }
        long r1 = MathFP.div(GRADIENT_RADIUS, g1);
        long inside = p1 + MathFP.div(TWO_GAMMA, r1);
        long c = MathFP.mul(inside, cube(r1));
        long lo = r1;
        long hi = MathFP.mul(r1, MathFP.exp(MathFP.div(MathFP.log(MathFP.div(inside, p2)), MathFP.toFP(3)))) + 1;
        for (int n = 0; n < 32; n++) {
            long r = (lo + hi) / 2;
            long f = MathFP.mul(p2, cube(r)) + MathFP.mul(TWO_GAMMA, MathFP.mul(r, r)) - c;
            if (f > 0) {
                hi = r;
            } else {
                lo = r;
            }
        }
        return MathFP.div(GRADIENT_RADIUS, (lo + hi) / 2);
    }

    /**
     * Deepest depth (fsw gauge) the tissues tolerate: tension of the inert and other gases
     * minus the allowable gradient, weighted by the He and N2 loadings.
     */
    private long ceiling(long[] gN2, long[] gHe) {
        long deepest = 0;
        for (int i = 0; i < 16; i++) {
            long p = pN2[i] + pHe[i];
            if (p <= 0) {
                continue;
            }
            long g = MathFP.div(MathFP.mul(gN2[i], pN2[i]) + MathFP.mul(gHe[i], pHe[i]), p);
            long tolerated = p + OTHER_GASES - g;
            if (tolerated - surface > deepest) {
                deepest = tolerated - surface;
            }
        }
        return deepest;
    }
}
