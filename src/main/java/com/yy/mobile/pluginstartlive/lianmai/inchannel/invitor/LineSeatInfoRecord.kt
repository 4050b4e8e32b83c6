/*
 * Keeps a set of seat infos that can be added, removed, cleared and iterated, one at a time or by
 * list.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor

import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo

import java.util.concurrent.CopyOnWriteArraySet

class LineSeatInfoRecord : Iterable<LineSeatInfo> {

    /**
     * The set drops duplicates (compared by equals) and allows changes while other threads
     * iterate.
     */
    private val seatInfos = CopyOnWriteArraySet<LineSeatInfo>()

    fun add(seatInfo: LineSeatInfo) {
        seatInfos.add(seatInfo)
    }

    fun add(seatInfo: List<LineSeatInfo>) {
        seatInfos.addAll(seatInfo)
    }

    fun remove(seatInfo: LineSeatInfo) {
        seatInfos.remove(seatInfo)
    }

    fun remove(seatInfo: List<LineSeatInfo>) {
        seatInfos.removeAll(seatInfo)
    }

    fun clear() {
        seatInfos.clear()
    }

    /**
     * Each iterator walks a snapshot taken when it is created, so later changes do not show up in
     * it.
     */
    override fun iterator(): Iterator<LineSeatInfo> {
        return seatInfos.iterator()
    }
}
