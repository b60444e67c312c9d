package info.dorvinex.app;

/** Limits interstitials within one session: every N-th action, a cooldown and a cap. */
class AdSessionPolicy {
    private int actions = 0;
    private int shown = 0;
    private long lastShownAt = 0L;

    /** Counts one action; true when it is the everyActions-th, the cooldown has passed and the cap is not reached. */
    boolean eligible(long now, int everyActions, int cooldownSeconds, int sessionCap) {
        actions++;
        return actions % Math.max(1, everyActions) == 0
            && (shown == 0 || now - lastShownAt >= cooldownSeconds * 1000L)
            && shown < sessionCap;
    }

    /** Records an ad that was shown. */
    void record(long now) {
        shown++;
        lastShownAt = now;
    }
}
