/*
 * Holds a title, a subtitle and an int background, set once by the constructor and read back
 * through getters. None of the values is checked.
 */
package dornero.xm.app.dornero.bean;

/**
 * 标题, 副标题和背景图片
 */
public class F_Release_Ex_Two_List_Bean {
    private String title;
    private String subtitle;
    private int background;

    public F_Release_Ex_Two_List_Bean(String title, String subtitle, int background) {
        this.title = title;
        this.subtitle = subtitle;
        this.background = background;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getBackground() {
        return background;
    }
}
