package com.telnonex.dashboard.lib.helper;

/**
 * Work done at the times a TimedIntervalHelper is set to; it sets the next time itself.
 */
public interface TimedIntervalTask {
	void onTimedIntervalEvent(TimedIntervalHelper helper);
}
