/*
 * Repeats F_Release_List_Bean with the same seven-argument constructor and adds no fields, so it
 * differs only as a type.
 */
package dornero.xm.app.dornero.bean;

/**
 * 信息列表的一行 (全部信息页), 字段同 F_Release_List_Bean
 */
public class F_Release_two_List_Bean extends F_Release_List_Bean {

    public F_Release_two_List_Bean(String title, String subtitle, String phone, String boder, String colors, String cate, String time) {
        super(title, subtitle, phone, boder, colors, cate, time);
    }
}
