package vn.zenderix.DBTools;

/**
 * Helpers for binary values written as hexadecimal text.
 */
public class ESIValueLOB {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ESIValueLOB() {
	}

	/** Two hex digits (either case) per byte; null for null, odd-length or non-hex text. */
	public static byte[] hexToBytes(String hex) {
		if (hex == null || hex.length() % 2 != 0) return null;
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) return null;
			b[i] = (byte) (hi << 4 | lo);
		}
		return b;
	}

	/** Two lowercase hex digits per byte; null for null. */
	public static String bytesToHex(byte[] b) {
		if (b == null) return null;
		char[] c = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			c[2 * i] = HEX[(b[i] >> 4) & 0xf];
			c[2 * i + 1] = HEX[b[i] & 0xf];
		}
		return new String(c);
	}
}
