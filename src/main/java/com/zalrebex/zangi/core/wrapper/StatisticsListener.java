package com.zalrebex.zangi.core.wrapper;

/**
 * Receives call statistics as send and receive counts, loss, rtt and jitter values, plus a
 * per-session peer-to-peer sending state.
 */
public interface StatisticsListener {
	void updateStatistic(int send, int recv , double lost, double rtt, double jitter, int tx, int rx);

	void updateBCStatistic(int i, int j , int k);

	void updateP2PStatistic(String sessionId, boolean seding);
}
