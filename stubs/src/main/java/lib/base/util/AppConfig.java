package lib.base.util;

/** Replacement for the base library's configuration: the builder only keeps what it is given. */
public final class AppConfig {
    private AppConfig() {
    }

    public static class Builder {
        private boolean enabled;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
