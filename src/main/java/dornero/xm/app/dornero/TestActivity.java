/*
 * Shows the test_my_view layout and does nothing else.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_my_view);
	}
}
