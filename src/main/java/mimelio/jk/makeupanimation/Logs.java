/*
 * Sends each message to the error-level log under the tag "Logs".
 */
package mimelio.jk.makeupanimation;

import android.util.Log;

public class Logs {
	public static void Logshow(String str){
		Log.e("Logs", str);
	}

}
