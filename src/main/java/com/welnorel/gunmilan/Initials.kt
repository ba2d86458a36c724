/*
 * Pairs an id with a display name, which toString returns alone.
 */
package com.welnorel.gunmilan

/**
 * One entry of assets/initial.json. The spinners show its name.
 */
class Initials(val id: String, val name: String) {
    override fun toString() = name
}
