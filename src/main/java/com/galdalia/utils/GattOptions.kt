package com.galdalia.utils

/**
 * GATT settings for a BluFi connection: the MTU to request once the services are found.
 */
class GattOptions(private val mtu: Int) {
    fun getMtuTarget(): Int = mtu
}
