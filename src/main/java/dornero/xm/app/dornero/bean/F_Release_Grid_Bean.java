/*
 * Holds a title and an int background, set once by the constructor, with a getter for each.
 */
package dornero.xm.app.dornero.bean;

/**
 * 标题和背景图片
 */
public class F_Release_Grid_Bean {
    private String title;
    private int background;

    public F_Release_Grid_Bean(String title, int background) {
        this.title = title;
        this.background = background;
    }

    public String getTitle() {
        return title;
    }

    public int getBackground() {
        return background;
    }
}
