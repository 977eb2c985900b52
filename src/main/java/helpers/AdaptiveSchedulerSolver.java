package helpers;

/**
 * Holds no state or members and cannot be instantiated, so it exists only as a type name.
 */
final class AdaptiveSchedulerSolver {
    static final SchedulerEngine.CoreApi CORE = null;

    private AdaptiveSchedulerSolver() {
    }

}
