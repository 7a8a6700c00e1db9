package cn.alvato.carbox.ui.car.scan.data;

import cn.alvato.carbox.ui.car.ScanActivity;

/**
 * Takes a fixed amount off per code by system: powertrain 10, chassis 8, body 5, network 5,
 * other 3; the score does not go below 0.
 */
public class SimplePcodeGrade implements PcodeGrade {

	@Override
	public int grade(int currentScore, PcodeBean pcode) {
		int minus;
		switch (pcode.getType()) {
		case ScanActivity.P:
			minus = 10;
			break;
		case ScanActivity.C:
			minus = 8;
			break;
		case ScanActivity.B:
		case ScanActivity.U:
			minus = 5;
			break;
		default:
			minus = 3;
			break;
		}
		return Math.max(0, currentScore - minus);
	}
}
