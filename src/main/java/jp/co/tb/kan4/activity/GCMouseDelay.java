/*
 * Delays button and pointer events before handing them to an Android Handler. Producers call
 * sendDeviceAxis or sendMouse to append a timestamped GCMouseStatus, and cancelInput drops or
 * marks queued button entries. run, on its own thread, polls every 5 ms and sends at most one aged
 * entry per pass. It sends message 15 carrying {axis, value} or message 16 carrying {axisx, x,
 * axisy, y}, under "sendValue". The constructor creates the queue and sets the handler, so it must
 * run before any send or cancel.
 */
package jp.co.tb.kan4.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import jp.ralrerio.util.Log;

/**
 * Background thread that holds button and pointer events in a queue and forwards each to the
 * handler only after it has aged past a delay. The queue and all flags are static, so every
 * instance and every caller shares one queue, and each use of the queue holds the class lock.
 */
public class GCMouseDelay extends Thread{

	/**
	 * A press queued less than this many milliseconds before cancelInput with sw 0 is marked
	 * check, which moves it to the longer delay.
	 */
	private static final int MOUSE_SHORT_TOUCH = 100;
	/**
	 * Age in milliseconds an entry must exceed before run sends it: the first value for unmarked
	 * entries, the second for entries whose check is set.
	 */
	private static final int MOUSE_DELAY_TYPE1 = 120;
	private static final int MOUSE_DELAY_TYPE2 = 300;

	private static final int MESSAGE_TYPE_DELAY_SEND_INPUT = 15;
	private static final int MESSAGE_TYPE_DELAY_SEND_POS = 16;

	private static final String MESSAGE_KEY = "sendValue";

	private static boolean isRun;
	private static int sync_status;

	private static Handler mHandler;
	private static ArrayList<GCMouseStatus> queue;
	private static boolean isWrite;


	public GCMouseDelay(Handler listener){
		isRun = false;
		sync_status = 1;
		queue = new ArrayList<>();
		sync_status = 0;
		isWrite = false;
		mHandler = listener;
	}


	public static boolean sendInput(int input, int sw) {
		return sendDeviceAxis(0, input, sw);
	}

	public static synchronized boolean sendDeviceAxis(int deviceId, int axis, int val) {
		while (isWrite) {
			try { Thread.sleep(1); } catch (InterruptedException ex) { ; }
		}
		sync_status = 2;

		GCMouseStatus status = new GCMouseStatus();
		status.type = 1;
		status.time = System.currentTimeMillis();
		status.device_number = deviceId;
		status.axis = axis;
		status.value = val;
		// A release is marked whenever any queued press of the same device and axis is marked, so
		// a short tap's release waits as long as its press. For example, a marked press queued at
		// t=0 goes out after t=300, and its release queued at t=50 goes out after t=350, so the
		// pair keeps its order.
		if (val == 0) {
			for (int i = queue.size() - 1; i >= 0; i--) {
				GCMouseStatus isdown = queue.get(i);
				if(isdown.type == 1
						&& isdown.device_number == deviceId
						&& isdown.axis == axis
						&& isdown.value == 1
						&& isdown.check){
					status.check = true;
					break;
				}
			}
		}
		queue.add(status);

		sync_status = 0;
		return true;
	}

	public static synchronized boolean sendMouse(int axisx, int x, int axisy, int y) {
		while (isWrite) {
			try { Thread.sleep(1); } catch (InterruptedException ex) { ; }
		}
		sync_status = 3;

		GCMouseStatus status = new GCMouseStatus();
		status.type = 2;
		status.time = System.currentTimeMillis();
		status.axisx = axisx;
		status.axisy = axisy;
		status.x = x;
		status.y = y;
		queue.add(status);

		sync_status = 0;
		return true;
	}

	public boolean cancelInput(int input,int sw){
		return cancelInput(0, input,sw);
	}
	public boolean cancelInput(int deviceId, int input, int sw){
		synchronized (GCMouseDelay.class) {
			while (isWrite) {
				try { Thread.sleep(1); } catch (InterruptedException ex) { ; }
			}
			sync_status = 4;

			long nowTime = System.currentTimeMillis();
			boolean result = false;
			for (int i = 0; i < queue.size(); i++) {
				GCMouseStatus isdown = queue.get(i);
				if (isdown.type == 1
						&& isdown.device_number == deviceId
						&& isdown.axis == input) {
					// A nonzero sw removes every entry for this device and axis; sw 0 removes
					// releases and other non-1 values but keeps presses. Returns true only if
					// something was removed.
					if (sw != 0 || isdown.value != 1) {
						result = true;
						queue.remove(i);
						// stay on the same index after removal
						i--;
					} else {
						// For example, a press queued at t=1000 and cancelled at t=1060 is 60 ms
						// old, so it is marked and sent after 300 ms rather than 120.
						if (nowTime - isdown.time < MOUSE_SHORT_TOUCH) {
							isdown.check = true;
						}
					}
				}
			}

			sync_status = 0;
			return result;
		}
	}

	/**
	 * isRun is static, so this ends the loop of whichever thread is running after its current
	 * pass. Called before run starts, it has no effect, since run sets the flag first.
	 */
	public void Stop() {
		isRun = false;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority( android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_AUDIO );

		isRun = true;
		Log.d("RUN MOUSE DELAY");
		while (isRun) {
			synchronized (GCMouseDelay.class) {
				isWrite = true;
				long currentTime = System.currentTimeMillis();

				// Only the first aged entry in queue order is sent per pass. Removing it and
				// breaking at once keeps the index valid.
				for(int i = 0; i < queue.size(); i++){
					GCMouseStatus status = queue.get(i);
					if (status == null) {
						queue.remove(i);
						break;
					}

					boolean send = false;
					if (status.check && currentTime - status.time > MOUSE_DELAY_TYPE2) {
						send = true;
					}
					if (!status.check && currentTime - status.time > MOUSE_DELAY_TYPE1) {
						send = true;
					}

					if (send != true) continue;

					Bundle bundle = new Bundle();
					switch (status.type) {
						case 1:
						bundle.putIntArray(
							MESSAGE_KEY,
							new int[]{
									status.axis, status.value
							});
						Message sendInputMsg = mHandler.obtainMessage(MESSAGE_TYPE_DELAY_SEND_INPUT);
						sendInputMsg.setData(bundle);
						mHandler.sendMessage(sendInputMsg);
						break;

						case 2:
							bundle.putIntArray(
								MESSAGE_KEY,
								new int[]{
										status.axisx, status.x,
										status.axisy, status.y
								});
							Message sendPosMsg = mHandler.obtainMessage(MESSAGE_TYPE_DELAY_SEND_POS);
							sendPosMsg.setData(bundle);
							mHandler.sendMessage(sendPosMsg);
						break;
					}

					queue.remove(i);
					break;
				}
				isWrite = false;
			}

			try { Thread.sleep(5); } catch (InterruptedException ex) { ; }
		}
	}
}
