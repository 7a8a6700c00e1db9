package cn.alvato.carbox.ui.car.scan.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the rows of a scan script.
 */
public interface ILrcBuilder {
	public List<LrcRow> getLrcRows(InputStream in) throws IOException;
}
