/*
 * Keeps up to four camera ids in stable slots. reconcile resizes the list to count, empties
 * unpinned slots whose id is no longer live, then fills empty slots in order with live ids not yet
 * placed. Pinned slots keep their id even after it stops being live.
 */
package com.gardebex.phonecam

internal class CameraSlots {
    private val slots = mutableListOf<String?>()
    private val pins = mutableSetOf<Int>()

    fun clear() {
        slots.clear()
        pins.clear()
    }

    fun isPinned(index: Int) = index in pins

    fun retains(id: String) = pins.any { slots.getOrNull(it) == id }

    fun pin(index: Int, value: Boolean) {
        if (index !in slots.indices || slots[index] == null) return
        if (value) pins.add(index) else pins.remove(index)
    }

    fun reconcile(live: List<String>, count: Int): List<String?> {
        require(count in 1..4)
        while (slots.size > count) slots.removeAt(slots.lastIndex)
        pins.removeAll { it >= count }
        while (slots.size < count) slots.add(null)

        val liveSet = live.distinct().toSet()
        for (i in slots.indices) if (i !in pins && slots[i] !in liveSet) slots[i] = null
        val occupied = slots.filterNotNull().toMutableSet()
        val newcomers = live.distinct().filter { it !in occupied }.iterator()
        // For example, with slots [a, b] and live ids [c, a], slot b is emptied and c fills it,
        // giving [a, c].
        for (i in slots.indices) if (slots[i] == null && newcomers.hasNext()) slots[i] = newcomers.next()
        return slots.toList()
    }
}
