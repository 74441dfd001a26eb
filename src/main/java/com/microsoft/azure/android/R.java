package com.microsoft.azure.android;

public final class R {
    private R() {
    }

    /**
     * Stub class for string resources.
     */
    public static final class string {
        public static final int dummyString = 0x7f0c008c;

        private string() {
        }
    }
}
