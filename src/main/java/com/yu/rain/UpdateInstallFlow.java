/*
 * Keeps, as a saveable int, whether the user left for the install-permission page or the
 * installer, and resume maps it to the next action on return.
 */
package com.yu.rain;

/** 记录用户离开时所在的系统页面，返回后据此决定下一步。 */
final class UpdateInstallFlow {
    static final int READY = 0;
    static final int PERMISSION = 1;
    static final int INSTALLER = 2;

    enum Return { NONE, SHOW, INSTALL }

    private int phase;

    UpdateInstallFlow(int restored) {
        // Any unknown restored value falls back to READY.
        phase = restored == PERMISSION || restored == INSTALLER ? restored : READY;
    }

    int phase() { return phase; }
    void permission() { phase = PERMISSION; }
    void installer() { phase = INSTALLER; }
    void reset() { phase = READY; }

    /**
     * phase is reset before deciding, so a second call returns NONE; leaving from the permission
     * page with permission granted gives INSTALL, otherwise SHOW.
     */
    Return resume(boolean permissionGranted) {
        int entering = phase;
        phase = READY;
        if (entering == PERMISSION && permissionGranted) return Return.INSTALL;
        if (entering == PERMISSION || entering == INSTALLER) return Return.SHOW;
        return Return.NONE;
    }
}
