/*
 * States of the invited side, from idle through invited and establishing to connected.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee

enum class InviteeState {

    /**
     * 空闲状态。没有邀请或者连麦结束之后的状态
     */
    Idle,

    /**
     * 被邀请状态。收到邀请之后的状态
     */
    Invited,

    /**
     * 建立中状态。接受邀请失败之后的状态，可以再次接受
     */
    Establishing,

    /**
     * 连接状态。接受邀请成功之后的状态
     */
    Connect
}
