/*
 * Wraps one int background value given to the constructor.
 */
package dornero.xm.app.dornero.bean;

/**
 * 可选的背景颜色
 */
public class ReLEASE_Mess_Color_Bean {
    private int background;

    public ReLEASE_Mess_Color_Bean(int background) {
        this.background = background;
    }

    public int getBackground() {
        return background;
    }
}
