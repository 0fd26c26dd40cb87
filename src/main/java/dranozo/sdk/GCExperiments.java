package dranozo.sdk;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The experiments that the server assigns (1016). Callers that need one before they arrive wait
 * for them.
 */
public class GCExperiments {
    public interface Callback {
        void onVariant(String variant);
    }

    public static class Experiment {
        public final String name;
        public final String variant;
        public final String value;

        public Experiment(String name, String variant, String value) {
            this.name = name;
            this.variant = variant;
            this.value = value;
        }
    }

    private static HashMap<String, Experiment> experiments;
    private static final ArrayList<Runnable> waiting = new ArrayList<>();

    /** Calls back with the experiment's variant, or the default, once experiments are known. */
    public static void waitFor(String name, String defaultVariant, Callback callback) {
        Runnable call = () -> {
            Experiment experiment = experiments.get(name);
            callback.onVariant(experiment == null ? defaultVariant : experiment.variant);
        };
        synchronized (waiting) {
            if (experiments == null) {
                waiting.add(call);
                return;
            }
        }
        call.run();
    }

    /** The experiment's value, or the default while it is unknown. */
    public static String get(String name, String defaultValue) {
        synchronized (waiting) {
            Experiment experiment = experiments == null ? null : experiments.get(name);
            return experiment == null ? defaultValue : experiment.value;
        }
    }

    public static void setExperiments(HashMap<String, Experiment> newExperiments) {
        ArrayList<Runnable> calls;
        synchronized (waiting) {
            experiments = newExperiments;
            calls = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable call : calls) {
            call.run();
        }
    }
}
