package BrabeNia;

/**
 * Decompression engine: Buehlmann ZH-L16B (16 compartments, N2 and He) with gradient factors
 * (Baker: Gradient_Factor_Lo at the first stop, Gradient_Factor_Hi at the surface), open circuit
 * and CCR. It computes the whole dive series (surface intervals, altitude) and writes the plan of
 * the last dive into the UserInterface's public *_Last_Dive fields.
 *
 * Everything but the stop schedule is shared with CalculateDiveSeriesVPMB, which overrides
 * decompress() and the hooks startSeries(), surfaceInterval() and afterSegment().
 * All depths and pressures are MathFP feet of sea water (fsw), times MathFP minutes.
 */
public class CalculateDiveSeries extends Thread {

    public volatile boolean calculationReady = false;

    protected BrabeNia_2 JD;
    protected SettingsData sd;
    protected GasData gd;
    protected DiveData dd;
    protected UserInterface ui;

    /** ZH-L16B half-times in minutes (compartment 1b), N2 and He. */
    protected static final long[] N2_HALFTIME = fp(new String[] {"5.0", "8.0", "12.5", "18.5", "27.0",
        "38.3", "54.3", "77.0", "109.0", "146.0", "187.0", "239.0", "305.0", "390.0", "498.0", "635.0"});
    protected static final long[] HE_HALFTIME = fp(new String[] {"1.88", "3.02", "4.72", "6.99", "10.21",
        "14.48", "20.53", "29.11", "41.20", "55.19", "70.69", "90.34", "115.29", "147.42", "188.24", "240.03"});

    // ZH-L16B M-value coefficients: a in bar (converted to fsw below), b without unit.
    private static final long[] N2_A = fsw(new String[] {"1.1696", "1.0000", "0.8618", "0.7562", "0.6667",
        "0.5600", "0.4947", "0.4500", "0.4187", "0.3798", "0.3497", "0.3223", "0.2850", "0.2737", "0.2523", "0.2327"});
    private static final long[] N2_B = fp(new String[] {"0.5578", "0.6514", "0.7222", "0.7825", "0.8126",
        "0.8434", "0.8693", "0.8910", "0.9092", "0.9222", "0.9319", "0.9403", "0.9477", "0.9544", "0.9602", "0.9653"});
    private static final long[] HE_A = fsw(new String[] {"1.6189", "1.3830", "1.1919", "1.0458", "0.9220",
        "0.8205", "0.7305", "0.6502", "0.5950", "0.5545", "0.5333", "0.5189", "0.5181", "0.5176", "0.5172", "0.5119"});
    private static final long[] HE_B = fp(new String[] {"0.4770", "0.5747", "0.6527", "0.7223", "0.7582",
        "0.7957", "0.8279", "0.8553", "0.8757", "0.8903", "0.8997", "0.9073", "0.9122", "0.9171", "0.9217", "0.9267"});

    private static final long LN2 = MathFP.toFP("0.693147");
    private static final long FSW_PER_ATA = MathFP.toFP(33);
    private static final long ONE = MathFP.toFP(1);
    private static final long HALF = MathFP.toFP("0.5");
    private static final long HUNDRED = MathFP.toFP(100);
    private static final long PIECE = MathFP.toFP(10); // longest depth change per Schreiner step
    private static final long MAX_STOP = MathFP.toFP(999); // longer stops are reported as an error
    // NOAA single exposure CNS limits (minutes) for PO2 0.6 .. 1.6 ata in steps of 0.1
    private static final long[] CNS_LIMIT = {720, 570, 450, 360, 300, 240, 210, 180, 150, 120, 45};

    /** Tissue inert gas pressures (fsw, absolute). */
    protected long[] pN2 = new long[16];
    protected long[] pHe = new long[16];
    /** Surface pressure (fsw) of the current calculation. */
    protected long surface;
    /** Water vapour pressure in the lungs (fsw). */
    protected long waterVapour = MathFP.toFP("2.042");
    /** Minutes since the start of the current dive. */
    protected long runTime;
    /** Gas index: the open circuit mix, or the CCR diluent. */
    protected int currentMix;
    /** CCR setpoint (ata), 0 on open circuit. */
    protected long currentSetpoint;
    /** Breathing open circuit (OC mode, or the CCR bailout ascent). */
    protected boolean ocNow;
    /** Depth (ft) of the first stop that got time, 0 when none; set by decompress(). */
    protected long firstStopDepth;
    /** Index of the dive being computed and whether it is the last one. */
    protected int diveIndex;
    protected boolean lastDive;
    /** Whole minutes owed to the next stop after a switch to an OC deco mix. */
    protected long extraStopMinutes;

    private boolean ccr;
    private boolean decoPhase;
    private int levelMix;
    private long levelSetpoint;
    private long[] gasUse;
    // CNS % at the end of the last dive: earlier dives count with a 90 min half-time
    private long cns;
    private long otu;
    private int rows;
    private boolean tooManyRows;
    private volatile boolean stopped;

    private long[] savedN2 = new long[16];
    private long[] savedHe = new long[16];
    private long[] savedGas;
    private long savedRunTime, savedCns, savedOtu, savedSetpoint, savedExtra, savedFirstStop;
    private int savedRows, savedMix;
    private boolean savedOc, savedDeco;

    public CalculateDiveSeries(BrabeNia_2 JD, SettingsData sd, GasData gd, DiveData dd, UserInterface ui) {
        this.JD = JD;
        this.sd = sd;
        this.gd = gd;
        this.dd = dd;
        this.ui = ui;
        gasUse = new long[JD.MAX_MIXES + 1];
        savedGas = new long[JD.MAX_MIXES + 1];
    }

    /** Computes the series; any failure ends as computationError, so the UI never waits forever. */
    public void run() {
        try {
            calculate();
        } catch (Throwable t) {
            if (ui.computationError == null) {
                ui.computationError = "Calculation failed: " + t.toString();
            }
        }
        calculationReady = true;
    }

    public void stopIt() {
        stopped = true;
    }

    private void calculate() {
        int dives = 0;
        while (dives < JD.MAX_DIVES && dd.Dive_Profile[dives][0][0] != 9999) {
            dives++;
        }
        if (dives == 0 || dd.Dive_Profile[0][0][0] == 999) {
            ui.computationError = "No dive to calculate.";
            return;
        }
        ccr = sd.BrabeNia_Type == 1;
        surface = sd.calcBarometricPressure(sd.Altitude_of_Dive);
        otu = 0;
        cns = 0;
        startSeries();
        long airN2 = MathFP.mul(surface - waterVapour, MathFP.toFP("0.79"));
        for (int i = 0; i < 16; i++) {
            pN2[i] = airN2;
            pHe[i] = 0;
        }
        for (int d = 0; d < dives; d++) {
            if (stopped) {
                ui.computationError = "Calculation stopped.";
                return;
            }
            diveIndex = d;
            lastDive = d == dives - 1;
            if (d > 0) {
                long si = MathFP.toFP(dd.Surface_Interval[d - 1]);
                airAtSurface(si);
                surfaceInterval(si);
            }
            dive(d);
        }
        finish();
    }

    /** Off-gassing on air at the surface; CNS falls with a half-time of 90 min. */
    private void airAtSurface(long minutes) {
        if (minutes <= 0) {
            return;
        }
        long inspired = MathFP.mul(surface - waterVapour, MathFP.toFP("0.79"));
        for (int i = 0; i < 16; i++) {
            pN2[i] = schreiner(pN2[i], inspired, 0, minutes, N2_HALFTIME[i]);
            pHe[i] = schreiner(pHe[i], 0, 0, minutes, HE_HALFTIME[i]);
        }
        cns = MathFP.mul(cns, MathFP.exp(-MathFP.div(MathFP.mul(LN2, minutes), MathFP.toFP(90))));
    }

    private void dive(int d) {
        runTime = 0;
        rows = 0;
        extraStopMinutes = 0;
        firstStopDepth = 0;
        decoPhase = false;
        for (int m = 0; m < gasUse.length; m++) {
            gasUse[m] = 0;
        }
        long depth = 0;
        for (int l = 0; l <= JD.MAX_LEVELS && dd.Dive_Profile[d][l][0] != 999; l++) {
            long target = MathFP.toFP(dd.Dive_Profile[d][l][0]);
            long minutes = MathFP.toFP(dd.Dive_Profile[d][l][1]);
            levelMix = (int) dd.Dive_Profile[d][l][2];
            levelSetpoint = ccr ? dd.Dive_Profile[d][l][3] : 0;
            currentMix = levelMix;
            currentSetpoint = levelSetpoint;
            ocNow = !ccr;
            if (target != depth) {
                long rate = l == 0 ? sd.Rate_Initial_Descent : (target > depth ? sd.Rate_Descent : sd.Rate_During_Dive);
                travel(depth, target, rate);
                afterSegment(target);
                if (l == 0 && lastDive) {
                    ui.RunTimeInitialDescent = runTime;
                }
            }
            segment(target, target, minutes);
            afterSegment(target);
            writeRow(target, minutes, false);
            depth = target;
        }
        decoPhase = true;
        if (ccr && lastDive && ui.bailoutCCRFlag) {
            ocNow = true;
            currentSetpoint = 0;
        }
        decompress(depth);
    }

    /** Writes the results of the last dive into the UserInterface. */
    private void finish() {
        if (tooManyRows) {
            ui.computationError = "Too many stops to show. Use a larger stop step size.";
            return;
        }
        if (firstStopDepth == 0) {
            ui.computationError = "No deco stop needed, direct ascent possible.";
            ui.directAscentMessage = true;
            return;
        }
        ui.Segment_Depth_Last_Dive[rows] = 9999;
        ui.Segment_Depth_Last_Dive[rows + 1] = MathFP.toLong(firstStopDepth);
        int mixes = 0;
        while (mixes < JD.MAX_MIXES && gd.Fraction_Oxygen[mixes] != 9999) {
            ui.Needed_Gas_Last_Dive[mixes] = wholeUp(gasUse[mixes]);
            mixes++;
        }
        ui.Needed_Gas_Last_Dive[mixes] = 9999;
        ui.Complete_Runtime = wholeUp(runTime);
        ui.diveCNS = cns;
        ui.diveseriesOTU = otu;
    }

    // ------------------------------------------------------------------ shared building blocks

    /**
     * Schreiner update of all compartments for a linear depth change (or constant depth) over
     * minutes with the current gas; adds runtime, gas use, CNS and OTU.
     */
    protected void segment(long startDepth, long endDepth, long minutes) {
        if (minutes <= 0) {
            return;
        }
        long change = endDepth > startDepth ? endDepth - startDepth : startDepth - endDepth;
        int pieces = (int) MathFP.toLong(MathFP.floor(MathFP.div(change, PIECE))) + 1;
        long t = MathFP.div(minutes, MathFP.toFP(pieces));
        for (int p = 0; p < pieces; p++) {
            long d0 = startDepth + MathFP.div(MathFP.mul(endDepth - startDepth, MathFP.toFP(p)), MathFP.toFP(pieces));
            long d1 = startDepth + MathFP.div(MathFP.mul(endDepth - startDepth, MathFP.toFP(p + 1)), MathFP.toFP(pieces));
            long n0 = inspiredPressure(false, d0), n1 = inspiredPressure(false, d1);
            long h0 = inspiredPressure(true, d0), h1 = inspiredPressure(true, d1);
            long rn = MathFP.div(n1 - n0, t), rh = MathFP.div(h1 - h0, t);
            for (int i = 0; i < 16; i++) {
                pN2[i] = schreiner(pN2[i], n0, rn, t, N2_HALFTIME[i]);
                pHe[i] = schreiner(pHe[i], h0, rh, t, HE_HALFTIME[i]);
            }
            long mid = (d0 + d1) / 2;
            oxygen(partialO2(mid), t);
            if (ocNow) {
                long rmv = decoPhase ? sd.RMV_During_Deco : sd.RMV_During_Dive;
                gasUse[currentMix] += MathFP.mul(MathFP.mul(rmv, MathFP.div(mid + surface, surface)), t);
            }
        }
        runTime += minutes;
    }

    /** Travels from one depth to another at a whole ft/min rate; returns the minutes. */
    protected long travel(long from, long to, long rateFtPerMin) {
        long change = from > to ? from - to : to - from;
        long minutes = MathFP.div(change, MathFP.toFP(rateFtPerMin > 0 ? rateFtPerMin : 1));
        segment(from, to, minutes);
        return minutes;
    }

    /**
     * The next stop shallower than depth: multiples of the step size above the last stop depth,
     * then the last stop depth, then the surface (0).
     */
    protected long stopAbove(long depth) {
        long last = MathFP.toFP(sd.Last_Deco_Stop_Depth);
        if (depth <= last) {
            return 0;
        }
        long step = MathFP.toFP(sd.Deco_Stop_Step_Size > 0 ? sd.Deco_Stop_Step_Size : 1);
        long k = MathFP.floor(MathFP.div(depth, step));
        long g = MathFP.mul(k, step);
        if (g >= depth) {
            g -= step;
        }
        return g > last ? g : last;
    }

    /** Chooses the breathing gas for an ascent at that depth (ft). */
    protected void setGasForDepth(long depth) {
        int d = diveIndex;
        if (ccr && !ocNow) {
            int best = -1;
            for (int i = 0; i < JD.MAX_CCR_DECO_SETTINGS && dd.CCR_Deco_Settings[d][i][0] != 999; i++) {
                if (MathFP.toFP(dd.CCR_Deco_Settings[d][i][0]) >= depth
                        && (best < 0 || dd.CCR_Deco_Settings[d][i][0] < dd.CCR_Deco_Settings[d][best][0])) {
                    best = i;
                }
            }
            if (best >= 0) {
                currentMix = (int) dd.CCR_Deco_Settings[d][best][1];
                currentSetpoint = dd.CCR_Deco_Settings[d][best][2];
            } else {
                currentMix = levelMix;
                currentSetpoint = levelSetpoint;
            }
            return;
        }
        int best = -1;
        for (int i = 0; i < JD.MAX_DECO_MIXES && dd.Deco_Settings[d][i][0] != 999; i++) {
            int mix = (int) dd.Deco_Settings[d][i][1];
            if (lastDive && ui.bailoutFlag && !ccr && mix == ui.bailoutGasLoss) {
                continue;
            }
            if (MathFP.toFP(dd.Deco_Settings[d][i][0]) >= depth
                    && (best < 0 || gd.Fraction_Oxygen[mix] > gd.Fraction_Oxygen[(int) dd.Deco_Settings[d][best][1]])) {
                best = i;
            }
        }
        int mix = best >= 0 ? (int) dd.Deco_Settings[d][best][1] : levelMix;
        if (mix != currentMix && best >= 0) {
            extraStopMinutes += dd.Deco_Settings[d][best][2];
        }
        currentMix = mix;
        currentSetpoint = 0;
    }

    /** Writes one stop row of the last dive. */
    protected void addStopRow(long depth, long minutes) {
        writeRow(depth, minutes, ccr && ocNow);
    }

    private void writeRow(long depth, long minutes, boolean ocRow) {
        if (!lastDive) {
            return;
        }
        if (rows > JD.MAX_SEGMENTS - 2) {
            tooManyRows = true;
            return;
        }
        ui.Segment_Depth_Last_Dive[rows] = MathFP.toLong(depth);
        ui.Segment_Time_Last_Dive[rows] = MathFP.toLong(minutes);
        ui.Run_Time_Last_Dive[rows] = wholeUp(runTime);
        ui.Segment_Mix_Last_Dive[rows] = currentMix;
        // the setpoint of a loop row, the mix's PO2 on open circuit
        ui.Segment_PPO2_Last_Dive[rows] = !ocNow && currentSetpoint > 0 ? currentSetpoint : partialO2(depth);
        ui.Segment_DECOFlag_Last_Dive[rows] = ocRow ? 1 : 0;
        rows++;
    }

    /** Inspired N2 or He pressure (fsw) at depth with the current gas. */
    protected long inspiredPressure(boolean helium, long depth) {
        long dry = depth + surface - waterVapour;
        if (dry < 0) {
            dry = 0;
        }
        long fInert = gd.Fraction_Nitrogen[currentMix] + gd.Fraction_Helium[currentMix];
        long fGas = helium ? gd.Fraction_Helium[currentMix] : gd.Fraction_Nitrogen[currentMix];
        if (fGas <= 0 || fInert <= 0) {
            return 0;
        }
        long open = MathFP.div(MathFP.mul(dry, MathFP.toFP(fGas)), HUNDRED);
        if (ocNow || currentSetpoint <= 0) {
            return open;
        }
        long loop = dry - MathFP.mul(currentSetpoint, FSW_PER_ATA);
        if (loop < 0) {
            loop = 0;
        }
        loop = MathFP.div(MathFP.mul(loop, MathFP.toFP(fGas)), MathFP.toFP(fInert));
        // the loop never holds less O2 than the diluent
        return loop < open ? loop : open;
    }

    /** PO2 (ata) at depth: the mix on open circuit, the setpoint (capped at ambient) on CCR. */
    private long partialO2(long depth) {
        long ambient = depth + surface;
        long open = MathFP.div(MathFP.mul(ambient, MathFP.toFP(gd.Fraction_Oxygen[currentMix])), MathFP.mul(FSW_PER_ATA, HUNDRED));
        if (ocNow || currentSetpoint <= 0) {
            return open;
        }
        long po2 = currentSetpoint;
        long cap = MathFP.div(ambient, FSW_PER_ATA);
        if (po2 > cap) {
            po2 = cap;
        }
        return po2 < open ? open : po2;
    }

    /** Adds CNS (NOAA limits) and OTU for minutes at a PO2. */
    private void oxygen(long po2, long minutes) {
        if (po2 <= HALF) {
            return;
        }
        otu += MathFP.mul(minutes, MathFP.pow(MathFP.div(po2 - HALF, HALF), MathFP.toFP("0.83")));
        long limit;
        long tenth = MathFP.toFP("0.1");
        if (po2 <= MathFP.toFP("0.6")) {
            limit = MathFP.toFP(CNS_LIMIT[0]);
        } else if (MathFP.div(po2 - MathFP.toFP("0.6"), tenth) >= MathFP.toFP(10)) {
            limit = MathFP.toFP(CNS_LIMIT[10]);
        } else {
            long x = MathFP.div(po2 - MathFP.toFP("0.6"), tenth);
            int i = (int) MathFP.toLong(MathFP.floor(x));
            long frac = x - MathFP.floor(x);
            limit = MathFP.toFP(CNS_LIMIT[i]) + MathFP.mul(frac, MathFP.toFP(CNS_LIMIT[i + 1] - CNS_LIMIT[i]));
        }
        cns += MathFP.div(MathFP.mul(minutes, HUNDRED), limit);
    }

    /** Schreiner equation: compartment pressure after t minutes with inspired p0 changing at rate r. */
    private static long schreiner(long p, long p0, long rate, long t, long halfTime) {
        long k = MathFP.div(LN2, halfTime);
        long rk = MathFP.div(rate, k);
        return p0 + MathFP.mul(rate, t) - rk - MathFP.mul(p0 - p - rk, MathFP.exp(-MathFP.mul(k, t)));
    }

    /** A MathFP value rounded up to a whole number. */
    private static long wholeUp(long x) {
        long f = MathFP.floor(x);
        return MathFP.toLong(f) + (x - f > MathFP.toFP("0.0001") ? 1 : 0);
    }

    protected void saveState() {
        System.arraycopy(pN2, 0, savedN2, 0, 16);
        System.arraycopy(pHe, 0, savedHe, 0, 16);
        System.arraycopy(gasUse, 0, savedGas, 0, gasUse.length);
        savedRunTime = runTime;
        savedCns = cns;
        savedOtu = otu;
        savedRows = rows;
        savedMix = currentMix;
        savedSetpoint = currentSetpoint;
        savedOc = ocNow;
        savedDeco = decoPhase;
        savedExtra = extraStopMinutes;
        savedFirstStop = firstStopDepth;
    }

    protected void restoreState() {
        System.arraycopy(savedN2, 0, pN2, 0, 16);
        System.arraycopy(savedHe, 0, pHe, 0, 16);
        System.arraycopy(savedGas, 0, gasUse, 0, gasUse.length);
        runTime = savedRunTime;
        cns = savedCns;
        otu = savedOtu;
        rows = savedRows;
        currentMix = savedMix;
        currentSetpoint = savedSetpoint;
        ocNow = savedOc;
        decoPhase = savedDeco;
        extraStopMinutes = savedExtra;
        firstStopDepth = savedFirstStop;
    }

    // ------------------------------------------------------------------ hooks for VPM-B

    protected void startSeries() {
    }

    protected void surfaceInterval(long minutes) {
    }

    protected void afterSegment(long depth) {
    }

    // ------------------------------------------------------------------ ZH-L16B schedule

    /**
     * Ascends from the last level to the surface. Free ascent while the ceiling at GF low allows
     * the next stop; from the first stop on the gradient factor runs linearly from GF low there to
     * GF high at the surface, and each stop lasts (whole minutes) until the ceiling at the next
     * stop's gradient factor is no deeper than that stop.
     */
    protected void decompress(long fromDepth) {
        long gfLo = MathFP.div(MathFP.toFP(sd.Gradient_Factor_Lo), HUNDRED);
        long gfHi = MathFP.div(MathFP.toFP(sd.Gradient_Factor_Hi), HUNDRED);
        long cur = fromDepth;
        firstStopDepth = 0;
        setGasForDepth(cur);
        while (cur > 0) {
            long next = stopAbove(cur);
            // the bottom is left even when its ceiling is deeper, unless the bottom is a stop depth
            if (ceiling(gfLo) > next && (cur != fromDepth || stopAbove(cur + ONE) == cur)) {
                break;
            }
            travel(cur, next, sd.Rate_Ascent);
            cur = next;
            if (cur > 0) {
                setGasForDepth(cur);
            }
        }
        long anchor = cur;
        while (cur > 0) {
            long next = stopAbove(cur);
            long gf = gfHi - MathFP.div(MathFP.mul(gfHi - gfLo, next), anchor);
            long minutes = 0;
            while (ceiling(gf) > next) {
                if (minutes > MAX_STOP || stopped) {
                    ui.computationError = stopped ? "Calculation stopped." : "Decompression too long: a stop at "
                        + MathFP.toLong(cur) + "ft would last over " + MathFP.toLong(MAX_STOP) + "min.";
                    throw new RuntimeException(ui.computationError);
                }
                segment(cur, cur, ONE);
                minutes += ONE;
            }
            // extra minutes after a gas switch come on top of the time the stop needs
            segment(cur, cur, MathFP.toFP(extraStopMinutes));
            minutes += MathFP.toFP(extraStopMinutes);
            extraStopMinutes = 0;
            if (minutes > 0) {
                if (firstStopDepth == 0) {
                    firstStopDepth = cur;
                }
                addStopRow(cur, minutes);
            }
            travel(cur, next, next == 0 ? sd.Rate_Last_Deco_Stop : sd.Rate_During_Deco);
            cur = next;
            if (cur > 0) {
                setGasForDepth(cur);
            }
        }
    }

    /** Deepest depth (fsw gauge) the tissues tolerate at gradient factor gf (a fraction). */
    private long ceiling(long gf) {
        long deepest = 0;
        for (int i = 0; i < 16; i++) {
            long p = pN2[i] + pHe[i];
            if (p <= 0) {
                continue;
            }
            long a = MathFP.div(MathFP.mul(N2_A[i], pN2[i]) + MathFP.mul(HE_A[i], pHe[i]), p);
            long b = MathFP.div(MathFP.mul(N2_B[i], pN2[i]) + MathFP.mul(HE_B[i], pHe[i]), p);
            if (b <= 0) {
                continue; // next to no inert gas: this compartment limits no ascent
            }
            long tolerated = MathFP.div(p - MathFP.mul(a, gf), MathFP.div(gf, b) - gf + ONE);
            if (tolerated - surface > deepest) {
                deepest = tolerated - surface;
            }
        }
        return deepest;
    }

    private static long[] fp(String[] values) {
        long[] r = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            r[i] = MathFP.toFP(values[i]);
        }
        return r;
    }

    /** a values in bar to fsw (1 bar = 33 / 1.01325 fsw). */
    private static long[] fsw(String[] values) {
        long[] r = fp(values);
        long bar = MathFP.div(MathFP.toFP(33), MathFP.toFP("1.01325"));
        for (int i = 0; i < r.length; i++) {
            r[i] = MathFP.mul(r[i], bar);
        }
        return r;
    }
}
