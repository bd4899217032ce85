/*
 * Holds a grid cell's text and Bitmap, set once by the constructor. The Bitmap reference is kept
 * exactly as passed.
 */
package dornero.xm.app.dornero.bean;

import android.graphics.Bitmap;

/**
 * 分类格子: 文字和图标
 */
public class I_ChaKan_Message_Grid_Bean {
    private String text;
    private Bitmap img;

    public I_ChaKan_Message_Grid_Bean(String text, Bitmap img) {
        this.text = text;
        this.img = img;
    }

    public String getText() {
        return text;
    }

    public Bitmap getImg() {
        return img;
    }
}
