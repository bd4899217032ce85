/*
 * Holds a title, a Bitmap and a colour string. The constructor takes the Bitmap second, before
 * colors, unlike I_Release_Two_Lsit_Bean.
 */
package dornero.xm.app.dornero.bean;

import android.graphics.Bitmap;

/**
 * 子分类: 标题, 图标和颜色
 */
public class I_Work_Message_Two_Bean {
    private String title;
    private Bitmap img;
    private String colors;

    public I_Work_Message_Two_Bean(String title, Bitmap img, String colors) {
        this.title = title;
        this.img = img;
        this.colors = colors;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getImg() {
        return img;
    }

    public String getColors() {
        return colors;
    }
}
