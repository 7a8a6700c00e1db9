package cn.alvato.carbox.ui.car.scan.data;

/**
 * Scores a scan: each fault code found lowers the score.
 */
public interface PcodeGrade {
	/**
	 * The score after taking the fault code into account, starting from the current score.
	 */
	public int grade(int currentScore, PcodeBean pcode);
}
