package com.telnonex.dashboard.lib.helper;

/**
 * A thread that runs codeToExecute() again and again, sleeping between the runs, until it is
 * stopped. It can be paused and resumed.
 */
public abstract class ThreadBase extends Thread {
	protected volatile boolean mIsRunning = true;
	protected volatile boolean mIsPaused = false;
	protected int mSleepTime;

	public ThreadBase(int sleepTime) {
		mSleepTime = sleepTime;
	}

	public abstract void codeToExecute();

	@Override
	public void run() {
		while (mIsRunning) {
			if (!mIsPaused)
				codeToExecute();
			try {
				Thread.sleep(mSleepTime);
			} catch (InterruptedException e) {
				// stopThread interrupts the sleep
			}
		}
	}

	public void setPaused(boolean paused) {
		mIsPaused = paused;
	}

	public void stopThread() {
		mIsRunning = false;
		interrupt();
	}
}
