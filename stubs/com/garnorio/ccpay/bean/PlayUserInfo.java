/*
 * Stand-in for the payment and login SDK's role data (PlayUserInfo), which no registry serves:
 * the fields that GleeActivity sets and reads.
 */
package com.garnorio.ccpay.bean;

/**
 * Holds role data with a setter for every field but getters only for role ID, level and creation
 * time; CCPaySdk's submitExtraData and pay4OLGame log it through toString, which prints all twelve
 * fields.
 */
public class PlayUserInfo {
    private int serverID;
    private String serverName;
    private String roleName;
    private String roleID;
    private String vip;
    private int moneyNum;
    private int roleLevel;
    private String partyName;
    private long roleCreateTime;
    private int roleGender;
    private long roleLevelUpTime;
    private int dataType;

    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public void setMoneyNum(int moneyNum) {
        this.moneyNum = moneyNum;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public long getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public void setRoleGender(int roleGender) {
        this.roleGender = roleGender;
    }

    public void setRoleLevelUpTime(long roleLevelUpTime) {
        this.roleLevelUpTime = roleLevelUpTime;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return "PlayUserInfo{serverID=" + serverID + ", serverName=" + serverName
                + ", roleName=" + roleName + ", roleID=" + roleID + ", vip=" + vip
                + ", moneyNum=" + moneyNum + ", roleLevel=" + roleLevel
                + ", partyName=" + partyName + ", roleCreateTime=" + roleCreateTime
                + ", roleGender=" + roleGender + ", roleLevelUpTime=" + roleLevelUpTime
                + ", dataType=" + dataType + "}";
    }
}
