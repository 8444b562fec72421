/*
 * Runs one of two static BluetoothConfig tasks against the stored receiver, chosen by kind.
 */
package com.galdalia.config;

public final class BluetoothConfigRunnable implements Runnable
{
    public final int kind;
    public final BluetoothConfig receiver;

    public BluetoothConfigRunnable(final BluetoothConfig bluetoothConfig, final int kind) {
        this.kind = kind;
        this.receiver = bluetoothConfig;
    }
    
    @Override
    public final void run() {
        // Only 0 selects the primary task; any other value, such as 1 or -3, takes the default
        // branch to runSecondaryConfigTask.
        switch (this.kind) {
            case 0: {
                BluetoothConfig.runPrimaryConfigTask(this.receiver);
                return;
            }
            default: {
                BluetoothConfig.runSecondaryConfigTask(this.receiver);
                return;
            }
        }
    }
}
