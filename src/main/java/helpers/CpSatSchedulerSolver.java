package helpers;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Holds no state or members and cannot be instantiated, so it exists only as a type name.
 */
final class CpSatSchedulerSolver {
    private CpSatSchedulerSolver() {
    }

    /** What a time-boxed search for a timetable keeping every hard rule found. */
    enum Feasibility { FEASIBLE, INFEASIBLE, UNKNOWN }

    static SchedulerEngine.GenerationResult generate(Consumer<SchedulerEngine.GenerationProgress> onProgress,
                                                     BooleanSupplier cancelRequested) {
        throw new UnsupportedOperationException("TODO issue 4");
    }

    /**
     * Whether a timetable exists that keeps every hard rule of the data (blocks, day limits, strict
     * relations, locked entries), searched for at most the given seconds.
     */
    static Feasibility checkHardRules(SchedulerEngine.ProjectData data, double maxSeconds) {
        return Feasibility.UNKNOWN;
    }
}
