/*
 * Names the three states a line inviter can be in, from inviting to idle.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor

enum class InviterState {

    /**
     * 邀请中状态。自定义的状态。一般发起邀请之后都是邀请中
     */
    Inviting,

    /**
     * 连接状态。接受邀请之后的状态
     */
    Connect,

    /**
     * 空闲状态。拒绝邀请或者所有人下麦之后的状态
     */
    Idle
}
