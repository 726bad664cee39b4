/*
 * Plain data holder for a member's account: id and names, storage space figures, and VIP, level
 * and status flags, with no behavior of its own.
 */
package com.cyvolio.remotedownload.vo;

/**
 * 用户信息：除了一下变量，其他均为只读。
 * _username，_nickname，available_space，max_space，isNew。
 */
public class MemberInfo {
    public long userid;
    public String _username;
    public String _nickname;
    /** 可用(容量)空间 **/
    public long available_space;
    /** 最大(容量)空间 **/
    public long max_space;
    public boolean isVip;
    public String expire_date;
    public int level;
    public boolean is_platinum;
    public int vip_rank;
    public boolean isExp;
    public boolean isNew;
}
