/*
 * Holds user profile fields as seven strings. The no-argument constructor leaves every field null,
 * while the other sets all seven. Only nickname and headimg have getters, so the rest cannot be
 * read from outside.
 */
package dornero.xm.app.dornero.bean;

/**
 * 用户信息
 */
public class UserInfoBean {
    private String nickname;
    private String headimg;
    private String sex;
    private String phone;
    private String username;
    private String openid;
    private String has_password;

    public UserInfoBean() {
    }

    public UserInfoBean(String nickname, String headimg, String sex, String phone, String username, String openid, String has_password) {
        this.nickname = nickname;
        this.headimg = headimg;
        this.sex = sex;
        this.phone = phone;
        this.username = username;
        this.openid = openid;
        this.has_password = has_password;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimg() {
        return headimg;
    }
}
