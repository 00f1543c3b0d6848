/*
 * Holds one contact's mobile number, name, message and etc value as public fields set by the
 * constructor.
 */
package kr.belritia.wisesns;

public class UserData
{

    public String mobile;
    public String name;
    public String message;
    public String etc;

    public UserData(String mobile, String name, String message, String etc)
    {
        this.mobile = mobile;
        this.name = name;
        this.message = message;
        this.etc = etc;
    }

}
