/*
 * Runs one of two static BluetoothConfig tasks on the stored Observer, chosen by kind.
 */
package com.galdalia.config;

import androidx.lifecycle.Observer;

public final class BluetoothOwnerRunnable implements Runnable
{
    public final int kind;
    public final Observer owner;

    public BluetoothOwnerRunnable(final Observer owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Only 0 selects runPrimaryOwnerTask; every other value, such as 1 or 7, falls to
        // runSecondaryOwnerTask.
        switch (this.kind) {
            case 0: {
                BluetoothConfig.runPrimaryOwnerTask(this.owner);
                return;
            }
            default: {
                BluetoothConfig.runSecondaryOwnerTask(this.owner);
                return;
            }
        }
    }
}
