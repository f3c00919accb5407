package com.telnonex.dashboard.lib.ptp.communicator;

import com.telnonex.dashboard.lib.ptp.PtpSession;

import java.net.Socket;

/**
 * The server side of the phone-to-phone link. The client phone speaks the bridge server's
 * framing: after its welcome this side opens the client's camera with command 1 and ids 0/0 and
 * learns the vendor and product from the reply.
 */
public class PtpNetworkCommunicator extends PtpNetworkCommunicatorNew {

	public interface PtpNetCommunicatorListener {
		void onPtpNetCommunicatorInitialized();

		void onPtpNetCommunicatorClosed(PtpCommunicatorBase communicator);
	}

	public PtpNetworkCommunicator(Socket client, PtpSession ptpSession) {
		super(client, ptpSession);
	}

	@Override
	protected void doStartCommunicator() {
		super.doStartCommunicator();
		connectToDevice(0, 0);
	}
}
