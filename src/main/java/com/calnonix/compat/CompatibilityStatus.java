package com.calnonix.compat;

/**
 * Whether the hooked mods match what the mixins expect; built by CalnoNix.checkCompatibility().
 */
public record CompatibilityStatus(Support oritech) {
    public record Support(String mod, boolean supported, String detail) {
        public String shortDisplay() {
            return supported ? mod + " supported" : mod + " unsupported (" + detail + ")";
        }
    }
}
