/*
 * Holds a row's title, its colour string and a Bitmap, all set by the constructor, with no
 * setters.
 */
package dornero.xm.app.dornero.bean;

import android.graphics.Bitmap;

/**
 * 分类列表的一行: 标题, 颜色和图标
 */
public class I_Release_Two_Lsit_Bean {
    private String title;
    private String colors;
    private Bitmap bitmap;

    public I_Release_Two_Lsit_Bean(String title, String colors, Bitmap bitmap) {
        this.title = title;
        this.colors = colors;
        this.bitmap = bitmap;
    }

    public String getTitle() {
        return title;
    }

    public String getColors() {
        return colors;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
