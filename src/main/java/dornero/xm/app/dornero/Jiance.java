/*
 * Stores the Application object statically in onCreate so that getInstans can return it anywhere
 * in the process.
 */
package dornero.xm.app.dornero;

import android.app.Application;

public class Jiance extends Application{
	public static Jiance _instans;

	@Override
	public void onCreate() {
		super.onCreate();
		_instans = this;
	}

	public static Jiance getInstans(){
		return _instans;
	}
	}
