// Stand-in for the PostHog Android SDK (not served): only the members the app calls.
package com.posthog.android.replay;

/** Session-replay switches: text and image masking, logcat capture, screenshots, debounce. */
public class PostHogSessionReplayConfig {
    private boolean maskAllTextInputs = true;
    private boolean maskAllImages = true;
    private boolean captureLogcat = true;
    private boolean screenshot = false;
    private long debouncerDelayMs = 1000L;

    public PostHogSessionReplayConfig() {
    }

    public boolean getMaskAllTextInputs() {
        return maskAllTextInputs;
    }

    public void setMaskAllTextInputs(boolean value) {
        maskAllTextInputs = value;
    }

    public boolean getMaskAllImages() {
        return maskAllImages;
    }

    public void setMaskAllImages(boolean value) {
        maskAllImages = value;
    }

    public boolean getCaptureLogcat() {
        return captureLogcat;
    }

    public void setCaptureLogcat(boolean value) {
        captureLogcat = value;
    }

    public boolean getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(boolean value) {
        screenshot = value;
    }

    public long getDebouncerDelayMs() {
        return debouncerDelayMs;
    }

    public void setDebouncerDelayMs(long value) {
        debouncerDelayMs = value;
    }
}
