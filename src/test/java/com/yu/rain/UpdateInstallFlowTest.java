/*
 * Checks that UpdateInstallFlow.resume reports each step once: a flow built in PERMISSION gives
 * INSTALL and then NONE, after permission() or installer() it gives SHOW, and a flow built from 7
 * reports READY.
 */
package com.yu.rain;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UpdateInstallFlowTest {
    @Test public void returningFromSettingsOrInstallerDecidesTheNextStepOnce() {
        UpdateInstallFlow flow = new UpdateInstallFlow(UpdateInstallFlow.PERMISSION);
        assertEquals(UpdateInstallFlow.Return.INSTALL, flow.resume(true));
        assertEquals(UpdateInstallFlow.Return.NONE, flow.resume(true));
        flow.permission();
        assertEquals(UpdateInstallFlow.Return.SHOW, flow.resume(false));
        flow.installer();
        assertEquals(UpdateInstallFlow.Return.SHOW, flow.resume(true));
        assertEquals(UpdateInstallFlow.READY, new UpdateInstallFlow(7).phase());
    }
}
