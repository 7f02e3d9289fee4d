package com.melrelix.web.util

import com.melrelix.core.Name

/**
 * The shape of the explorer tree as the browser shows it: the children fetched for each group and
 * which groups are expanded. It gives the row at which a name is shown.
 */
class TreeState {

    private val children = mutableMapOf<Name, List<Name>>()
    private val groups = mutableSetOf<Name>(Name.ROOT)
    private val expanded = mutableSetOf<Name>(Name.ROOT)
    private val cache = mutableListOf<Name>()

    /**
     * Adds a child fetched for a group. The children are collected until flushCache names their
     * group, unless flush is set, which stores the child under its own group at once.
     */
    @Synchronized
    fun add(name: Name, isGroup: Boolean, flush: Boolean) {
        // A name fetched as a non-group loses any earlier group mark, so it no longer counts as
        // expandable in getIndex.
        if (isGroup) groups.add(name) else groups.remove(name)
        if (flush) {
            val group = name.group ?: Name.ROOT
            // distinct() keeps a name added twice from taking two rows; sorted() keeps the group's
            // children in name order.
            children[group] = ((children[group] ?: emptyList()) + name).distinct().sorted()
        } else {
            cache.add(name)
        }
    }

    /**
     * Stores the children collected since the last flush as the children of the group; the root,
     * collected as the tree's top row, is not a child of itself.
     */
    @Synchronized
    fun flushCache(group: Name) {
        // Replaces, rather than extends, the group's earlier children, so names gone since the
        // last fetch drop out.
        children[group] = cache.filter { it != group }
        cache.clear()
    }

    /**
     * Forgets the children of a group and of the groups below it, so they are fetched again.
     */
    @Synchronized
    fun removeChildren(group: Name) {
        // The group itself stays in groups and expanded, so it reopens in the same state once its
        // children are fetched again.
        children.remove(group)?.forEach { removeChildren(it) }
    }

    @Synchronized
    fun collapse(name: Name) {
        expanded.remove(name)
    }

    @Synchronized
    fun expand(name: Name) {
        expanded.add(name)
    }

    /**
     * The row of the name counting from the root's row, 0, through the expanded groups; -1 when
     * the name is not shown.
     */
    @Synchronized
    fun getIndex(name: Name): Int {
        // Example: root with children a (an expanded group holding x and y) and b gives rows root
        // 0, a 1, x 2, y 3, b 4; with a collapsed, b is at 2. A group whose children are not
        // fetched adds no rows.
        var index = 0
        fun find(node: Name): Boolean {
            if (node == name) return true
            // Counts every row passed before the name; when the name is never reached the count is
            // discarded.
            index++
            if (node in groups && node in expanded) {
                children[node]?.forEach { if (find(it)) return true }
            }
            return false
        }
        return if (find(Name.ROOT)) index else -1
    }
}
