/*
 * An EditText that only forwards the inflation constructor, so XML layouts can name it.
 */
package dornero.xm.app.dornero.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 搜索输入框
 */
public class SearchEditText extends EditText {

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
