package lib.common.event;

import java.util.LinkedHashMap;

/** Replacement for the event library's types: only the parameter map that the app fills. */
public final class Event {
    private Event() {
    }

    /** Event parameters, kept in the order they were put. */
    public static class Params extends LinkedHashMap<String, String> {
    }
}
