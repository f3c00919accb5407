package com.telnonex.dashboard.standin;

/**
 * Stand-in camera (a device), not the app: one PTP responder that answers operations the way a
 * camera body does. This part holds what every body answers (device info, sessions); the vendor
 * bodies add their own operations.
 */
public class StandInCamera {
	public static final int OK = 0x2001;
	public static final int GENERAL_ERROR = 0x2002;
	public static final int SESSION_NOT_OPEN = 0x2003;
	public static final int OPERATION_NOT_SUPPORTED = 0x2005;
	public static final int PARAMETER_NOT_SUPPORTED = 0x2006;
	public static final int SESSION_ALREADY_OPEN = 0x201E;

	/** The answer to one operation: optional data-in payload, response code and parameters. */
	public static class Reply {
		public byte[] data;
		public int code;
		public int[] params;

		public Reply(int code, byte[] data, int... params) {
			this.code = code;
			this.data = data;
			this.params = params;
		}
	}

	public final int vendorId;
	public final int productId;
	public final String vendorName;
	public final String productName;
	public final int vendorExtensionId;
	protected int mSessionId = 0;

	public StandInCamera(int vendorId, int productId, String vendorName, String productName, int vendorExtensionId) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.vendorName = vendorName;
		this.productName = productName;
		this.vendorExtensionId = vendorExtensionId;
	}

	public boolean isSessionOpen() {
		return mSessionId != 0;
	}

	/** Operations the body lists in its device info. */
	protected int[] operations() {
		return new int[] {0x1001, 0x1002, 0x1003};
	}

	protected int[] events() {
		return new int[0];
	}

	protected int[] properties() {
		return new int[0];
	}

	/** Answers one operation; dataOut is the payload of the host's data phase or null. */
	public synchronized Reply handle(int code, int[] params, byte[] dataOut) {
		switch (code) {
			case 0x1001:
				return new Reply(OK, deviceInfo());
			case 0x1002:
				if (params.length < 1 || params[0] == 0)
					return new Reply(PARAMETER_NOT_SUPPORTED, null);
				if (mSessionId != 0)
					return new Reply(SESSION_ALREADY_OPEN, null, mSessionId);
				mSessionId = params[0];
				return new Reply(OK, null);
			case 0x1003:
				if (mSessionId == 0)
					return new Reply(SESSION_NOT_OPEN, null);
				mSessionId = 0;
				return new Reply(OK, null);
			default:
				if (mSessionId == 0)
					return new Reply(SESSION_NOT_OPEN, null);
				return handleInSession(code, params, dataOut);
		}
	}

	protected Reply handleInSession(int code, int[] params, byte[] dataOut) {
		return new Reply(OPERATION_NOT_SUPPORTED, null);
	}

	protected byte[] deviceInfo() {
		return new PtpData()
				.u16(100)
				.u32(vendorExtensionId)
				.u16(100)
				.string("")
				.u16(0)
				.u16Array(operations())
				.u16Array(events())
				.u16Array(properties())
				.u16Array(new int[] {0x3801})
				.u16Array(new int[] {0x3801})
				.string(vendorName)
				.string(productName)
				.string("1.00")
				.string(String.format("%08d", productId))
				.toBytes();
	}
}
