/*
 * Turns the Bluetooth adapter on and blocks until the shared receiver reports a settled state or
 * the wait times out. enableBluetooth registers the static receiver, calls enable() and then waits
 * on the static lock. On STATE_ON, STATE_OFF or ERROR, the receiver unregisters itself, disables
 * the adapter again and calls notifyAll on that lock. The receiver and the lock are both static,
 * so concurrent callers share them.
 */
package app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.log.LogUtil;

/**
 * enableBluetooth blocks its caller up to 3 seconds until the receiver sees the adapter turn on,
 * return to off or report an error.
 */
public final class BluetoothUtil {
    private static BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.debug("BluetoothUtil", "BroadcastReceiver, action =" + action);

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				LogUtil.debug("BluetoothUtil", "BroadcastReceiver, state =" + state);
				// On STATE_ON, STATE_OFF or ERROR the receiver unregisters itself, turns Bluetooth back off
				// and wakes the waiting caller. Intermediate states such as STATE_TURNING_ON are
				// ignored.
				if (state == BluetoothAdapter.ERROR || state == BluetoothAdapter.STATE_ON
						|| state == BluetoothAdapter.STATE_OFF) {
					context.unregisterReceiver(BluetoothUtil.receiver);
					BluetoothUtil.turnOffBluetooth(context);
					synchronized (BluetoothUtil.lock) {
						BluetoothUtil.lock.notifyAll();
					}
				}
			}
		}
    };

    /**
     * Monitor shared by the waiting caller and the receiver; notifyAll wakes every thread waiting
     * in enableBluetooth.
     */
    private static Object lock = new Object();
    
	static BroadcastReceiver getReceiver() {
		return BluetoothUtil.receiver;
	}    

	static Object getLock() {
		return BluetoothUtil.lock;
	}
	
	static void turnOffBluetooth(Context context) {
		BluetoothUtil.disableBluetooth(context);
	}
	
	/**
	 * Uses the process-wide default adapter rather than the Context's BluetoothManager, and does
	 * nothing on a device without Bluetooth.
	 */
	private static void disableBluetooth(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null) {
			boolean result = adapter.disable();
			LogUtil.debug("BluetoothUtil", "disbaleBluetooth, result =" + result);
		}
	}
	
	/**
	 * Nothing happens when there is no adapter or it is already on. The receiver is registered
	 * before enable() so the state broadcast cannot be missed. If enable() returns false, no
	 * broadcast is expected, so the receiver is unregistered at once.
	 */
	public static void enableBluetooth(Context context) {
		BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = btManager.getAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(BluetoothUtil.receiver, filter);
			boolean result = adapter.enable();
			LogUtil.debug("BluetoothUtil", "enableBluetooth, result =" + result);
			if (!result) {
				context.unregisterReceiver(BluetoothUtil.receiver);
			} else {
				synchronized (BluetoothUtil.lock) {
					try {
						LogUtil.debug("BluetoothUtil", "wait to turn bluetooth on");
						// Returns after at most 3000 ms even if no terminal state arrived; in that
						// case the receiver stays registered until a later one does.
						BluetoothUtil.lock.wait(3000);
					} catch (InterruptedException exception) {
						LogUtil.errorException("BluetoothUtil", exception);
					}
				}
			}
		}
	}
}
