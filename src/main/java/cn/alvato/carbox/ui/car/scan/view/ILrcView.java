package cn.alvato.carbox.ui.car.scan.view;

import java.util.List;

/**
 * A view that plays the scan script: seeking to a time highlights the row of that time.
 */
public interface ILrcView {

	public void setLrc(List<LrcRow> rows);

	public void setListener(LrcViewListener listener);

	/**
	 * Back to the first row, ready to play again.
	 */
	public void reset();

	/**
	 * Time in milliseconds from the start of the script. May be called from any thread.
	 */
	public void seekLrcToTime(long time);

	/**
	 * Called on the main thread.
	 */
	public interface LrcViewListener {
		/**
		 * A new row has become the current one.
		 */
		public void onLrcSeeked(int newPosition, LrcRow row);

		/**
		 * The time has reached the last row (at once when there are no rows). Called once per
		 * play.
		 */
		public void onLrcFinish(int newPosition, LrcRow row);
	}
}
